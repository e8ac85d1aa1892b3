/*
 * Holds three public SharePoint setting names, assigned once while the class initializes from a
 * packed string table. The fields are final and static, so every reader in the JVM sees the same
 * values after class loading.
 */
package com.dalteria.scanner.storm.sharepoint;

public class SharePointConstants {
    public final static String SHAREPOINT_TYPE;
    public final static String SHAREPOINT_ONLINE_USERNAME;
    public final static String SHAREPOINT_ONLINE_PASSWORD;

    static {
        String[] strings = new String[3];
        // One call fills all three slots; index 0 becomes the type, 1 the user name and 2 the
        // password.
        unscramble(strings, 0, "", 7, 59);
        SHAREPOINT_ONLINE_USERNAME = strings[1];
        SHAREPOINT_TYPE = strings[0];
        SHAREPOINT_ONLINE_PASSWORD = strings[2];
    }

    // Decodes length-prefixed, XOR-masked entries from the packed data into the table.
    private static int unscramble(String[] table, int count, String data, int length, int key) {
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles with period 7 over the char index, and each value is XORed with
                // the key before it is applied.
                switch (index % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 27;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    case 4:
                        mask = 20;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interned so that equal names share one instance.
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }
}
