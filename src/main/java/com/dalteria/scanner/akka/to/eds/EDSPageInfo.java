/*
 * Holds page metadata (path, title, description, image, modification time, robots directive,
 * content type and a JSON index row), filled through setters. A static table of four strings is
 * built once at class load. It supplies the robots token that isNoIndex tests for and the labels
 * that toString places between fields.
 */
package com.dalteria.scanner.akka.to.eds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.json.JSONObject;

@NoArgsConstructor
@Setter
@Getter
public class EDSPageInfo {
    private String path;
    private String title;
    private String description;
    private String image;
    private String lastModified;
    private String robots;
    private String contentType;
    private JSONObject indexRow;
    /**
     * Filled by two decodeAll calls. The second starts at the slot the first returned, and
     * together they must write no more than four entries.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[4];
        int count = decodeAll("", '\u0012', 35, decoded, 0);
        decodeAll("", '\n', 20, decoded, count);
        STRINGS = decoded;
    }

    public EDSPageInfo(final String path) {

        this.path = path;

    }

    // Decodes the length-prefixed, XOR-masked strings packed into the blob; returns the next free slot
    private static int decodeAll(final String blob, final int firstLength, final int key, final String[] out, int count) {
        final int length = blob.length();
        int chunkLength = firstLength;
        // Starts at -1 because the loop pre-increments it, so the first chunk begins at index 0
        // with firstLength chars. Each later chunk begins one past its length char.
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each char is XORed with key XOR a seven-step mask cycle, so char k uses mask(k %
                // 7); for example, k = 8 uses mask(1) = 48.
                chars[k] = (char) (chars[k] ^ (key ^ mask(k % 7)));
            }
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stops once a chunk's end reaches or passes the blob's end. Otherwise the char at pos
            // gives the next chunk's length.
            if (pos >= length) {
                return count;
            }
            chunkLength = blob.charAt(pos);
        }
    }

    /**
     * Positions 0 to 5 map to fixed values, and any other position, including 6, gives 77.
     */
    private static int mask(final int position) {
        switch (position) {
            case 0:
                return 53;
            case 1:
                return 48;
            case 2:
                return 118;
            case 3:
                return 32;
            case 4:
                return 47;
            case 5:
                return 9;
            default:
                return 77;
        }
    }

    /**
     * Lowercases robots before the substring test, and a null robots value returns false.
     */
    public boolean isNoIndex() {
        if (this.robots != null && this.robots.toLowerCase().contains(STRINGS[1])) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // A null path or title appears as "null" in the result.
        return STRINGS[0] + this.path + STRINGS[2] + this.title + STRINGS[3] + (this.isNoIndex() + "");
    }
}
