package com.dalteria.searchai.inference.core.ir.lir.scratch;

import com.dalteria.searchai.inference.core.ir.lir.BufferRef;

import java.util.Objects;

/**
 * Live interval of a virtual buffer: the contiguous range of step indices
 * from first use to last use.
 *
 * @param buffer    the virtual buffer
 * @param firstUse  step index of the first use
 * @param lastUse   step index of the last use
 */
public record LivenessInterval(BufferRef buffer, int firstUse, int lastUse) {
    private static final String[] messages;

    // Decodes the packed, length-prefixed message strings.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u001d';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 91;
                        break;
                    case 4:
                        key = 126;
                        break;
                    case 5:
                        key = 96;
                        break;
                    default:
                        key = 83;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (105 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else {
                break;
            }
        }
        messages = decoded;
    }

    public LivenessInterval {
        Objects.requireNonNull(buffer, messages[2]);
        if (firstUse < 0) throw new IllegalArgumentException(messages[0]);
        if (lastUse < firstUse) throw new IllegalArgumentException(messages[1]);
    }

    /** Returns true if this interval overlaps with the other. */
    public boolean overlaps(LivenessInterval other) {
        return this.lastUse >= other.firstUse && other.lastUse >= this.firstUse;
    }

    /** Returns the duration in steps. */
    public int duration() { return lastUse - firstUse + 1; }
}
