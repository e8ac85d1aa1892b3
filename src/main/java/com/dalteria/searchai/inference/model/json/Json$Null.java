package com.dalteria.searchai.inference.model.json;

/**
 * Marker object for an explicit JSON null.
 */
public final class Json$Null {
    private static final String text;

    /**
     * The canonical JSON null value.
     */
    static final Json$Null INSTANCE = new Json$Null();

    private Json$Null() {
    }

    static {
        char[] chars = "".toCharArray();
        int key = 31;
        int index = 0;

        // Decodes the obfuscated text in place.
        while (chars.length > index) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 6;
                    break;
                case 5:
                    mask = 48;
                    break;
                default:
                    mask = 48;
            }

            chars[index] = (char) (chars[index] ^ (key ^ mask));
            ++index;
        }

        text = new String(chars).intern();
    }

    @Override
    public String toString() {
        return text;
    }
}
