/*
 * Packs two ints into one long and splits it back; pack, high and low round-trip any pair.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

/** Packs two ints into one long, the first in the high half. */
final class IntPairCodec {
    private IntPairCodec() {
    }

    static long pack(int high, int low) {
        // The mask stops a negative low from sign-extending over the high half, so pack(1, -1) is
        // 0x00000001FFFFFFFF rather than -1.
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    static int high(long packed) {
        return (int) (packed >>> 32);
    }

    static int low(long packed) {
        return (int) packed;
    }
}
