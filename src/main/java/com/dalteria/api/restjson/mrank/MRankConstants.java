/*
 * Holds three string constants that are unpacked from character chunks when the class loads, and
 * the class cannot be instantiated.
 */
package com.dalteria.api.restjson.mrank;

public class MRankConstants {

    public static final String MRANK_DOC_RANK;
    public static final String MRANK_DOC_QUERY;
    public static final String MRANK;
    private static final String[] tokens;

    static {
        // The strings are packed in two blocks, each decoded with its own seed
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk; after each chunk, the character that follows it gives the
        // length of the next chunk.
        int chunkLength = 3;
        int position = -1;
        int seed = 37;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each character is XORed with seed ^ mask, and the mask cycles through seven
                // values by index % 7; with seed 37, index 0 uses 37 ^ 107 = 78.
                switch (index % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Interning makes each decoded constant share the pooled String instance for equal
            // text.
            decoded[count++] = new String(chars).intern();
            // While chunks remain, read the next length and stay in the same block; otherwise
            // switch to the second block or stop.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The second block restarts at position -1 with its own packed text, a first length of
            // 10 ('\n') and seed 19.
            packed = "";
            packedLength = "".length();
            chunkLength = '\n';
            position = -1;
            seed = 19;
            secondBlock = true;
        }
        // Slots 0 to 2 feed the public constants, and slot 3 is kept only for the constructor's
        // message.
        tokens = decoded;
        MRANK_DOC_QUERY = tokens[1];
        MRANK_DOC_RANK = tokens[0];
        MRANK = tokens[2];
    }

    private MRankConstants() {
        // Throwing here makes even reflective instantiation fail.
        throw (new IllegalStateException(tokens[3]));
    }
}
