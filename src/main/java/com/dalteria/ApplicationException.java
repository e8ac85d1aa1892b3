/*
 * Checked exception that carries a message for the user together with a separate explanation.
 * Class initialization builds a small decoded string table whose first entry stands in for a null
 * message and whose second becomes the fallback explanation. Each construction also checks the
 * string table shared through DalteRiaException and, when that table is set, gives SBLogger a
 * fresh one-slot table.
 */
package com.dalteria;

import com.dalteria.index.SBLogger;

/**
 * Exception used to represent application errors to the user.
 */

public class ApplicationException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String explanation;
    private static final String fallbackExplanation;
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk; each later chunk's length is the character just after the
        // previous chunk.
        char chunkLength = '\u001d';
        // Starts at -1 because the loop increments before slicing, so the first chunk begins at
        // index 0.
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Masks repeat every seven positions within a chunk, so position 8 gets the same
                // mask as position 1.
                switch (pos % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 126;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (109 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // each following chunk is prefixed by its length
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        strings = decoded;
        fallbackExplanation = ApplicationException.strings[1];
    }

    /**
     * Constructs an <code>ApplicationException</code> with the specified message and explanation.
     *
     * @param message     the detail message
     * @param explanation the explanation
     */
    public ApplicationException(String message, String explanation) {
        // A null message is replaced by the first decoded entry.
        super(message == null ? strings[0] : message);
        String[] exceptionStrings = DalteRiaException.getStrings();
        this.explanation = explanation;
        // SBLogger's table is replaced only when DalteRiaException's table is non-null.
        if (exceptionStrings != null) {
            SBLogger.setStrings(new String[1]);
        }
    }

    /**
     * Returns the detailed explanation.
     */
    public String getExplanation() {
        return this.explanation;
    }
}
