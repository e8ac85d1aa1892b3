/*
 * Immutable 128-bit key held as two longs: a seed is mixed into both halves, and split or foldIn
 * mix the current halves with a caller value to build a new key, leaving the receiver unchanged.
 * Equality and hashing use only the two halves, so the same derivation steps from the same seed
 * give equal keys.
 */
package com.dalteria.searchai.inference.core.random;

import java.util.Objects;

final class SplitRandomKey implements RandomKey {

    /**
     * Holds the second decoded constant, while algorithmTag() returns the third and toString() the
     * first.
     */
    static final String TAG;
    private final long stateHi;
    private final long stateLo;
    private static final String[] STRINGS;

    // Decodes the class's string constants.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0011';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask = switch (i % 7) {
                    case 0 -> 59;
                    case 1 -> 38;
                    case 2 -> 84;
                    case 3 -> 63;
                    case 4 -> 48;
                    case 5 -> 6;
                    default -> 125;
                };
                chars[i] = (char) (chars[i] ^ (21 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Each chunk is followed by one char that gives the next chunk's length, and the loop
            // ends once no chars remain after a chunk.
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
        TAG = STRINGS[1];
    }

    private SplitRandomKey(long stateHi, long stateLo) {
        this.stateHi = stateHi;
        this.stateLo = stateLo;
    }

    /**
     * The two distinct constants make hi and lo differ for the same seed; without them seed 0
     * would give an all-zero state, since mix(0) is 0.
     */
    static SplitRandomKey create(long seed) {
        long hi = mix(seed ^ 0x243f6a8885a308d3L);
        long lo = mix(seed ^ 0x13198a2e03707344L);
        return new SplitRandomKey(hi, lo);
    }

    @Override
    public String algorithmTag() {
        return STRINGS[2];
    }

    @Override
    public RandomKey split(long streamId) {
        // Rotating streamId by 17 bits for the low half feeds the two halves different inputs, and
        // the added constants make split(n) mix different values than foldIn(n).
        long hi = mix(stateHi ^ streamId ^ 0x9e3779b97f4a7c15L);
        long lo = mix(stateLo ^ Long.rotateLeft(streamId, 17) ^ 0xbf58476d1ce4e5b9L);
        return new SplitRandomKey(hi, lo);
    }

    @Override
    public RandomKey foldIn(long value) {
        return new SplitRandomKey(mix(stateHi ^ value), mix(stateLo ^ Long.rotateLeft(value, 23)));
    }

    long stateHi() {
        return stateHi;
    }

    long stateLo() {
        return stateLo;
    }

    /**
     * Each step is a bijection on long, either an xor-shift or a multiply by an odd constant, so
     * distinct inputs always give distinct outputs.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SplitRandomKey other
            && stateHi == other.stateHi
            && stateLo == other.stateLo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stateHi, stateLo);
    }

    @Override
    public String toString() {
        return STRINGS[0];
    }
}
