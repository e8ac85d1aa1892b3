package com.dalteria.scanner.storm.csv;

/**
 * Result of header detection with confidence level and details
 */
public record CSVHeaderDetector$HeaderDetectionResult(boolean hasHeaders, double confidence, String reason) {
    private static String[] controlFlags;
    private static final String[] strings;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 33;
        int offset = -1;
        setControlFlags(null);
        outer:
        while (true) {
            int seed = 123;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int key;
                    switch (pos % 7) {
                        case 0:
                            key = 117;
                            break;
                        case 1:
                            key = 59;
                            break;
                        case 2:
                            key = 59;
                            break;
                        case 3:
                            key = 37;
                            break;
                        case 4:
                            key = 29;
                            break;
                        case 5:
                            key = 41;
                            break;
                        default:
                            key = 66;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                }
                String value = new String(chars).intern();
                if (phase == 0) {
                    decoded[count++] = value;
                    offset += chunkLength;
                    if (offset >= dataLength) {
                        strings = decoded;
                        break outer;
                    }
                    chunkLength = data.charAt(offset);
                } else {
                    decoded[count++] = value;
                    offset += chunkLength;
                    if (offset < dataLength) {
                        chunkLength = data.charAt(offset);
                        continue outer;
                    }
                    data = "";
                    dataLength = data.length();
                    chunkLength = 2;
                    offset = -1;
                }
                seed = 117;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                phase = 0;
            }
        }
    }

    @Override
    public String toString() {
        return strings[0] + hasHeaders + strings[4] + 
               String.format(strings[2], confidence) + strings[1] + reason + strings[3];
    }

    public static void setControlFlags(String[] flags) {
        controlFlags = flags;
    }

    public static String[] getControlFlags() {
        return controlFlags;
    }
}
