package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.ByteLevel;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.util.Map;

/**
 * A flat, open-addressing hash map from a byte-token key (the byte-level decoded token piece) to
 * its vocabulary id. The build probe mirrors {@link #lookup}; the two should stay in parity.
 *
 * <p>When several vocabulary entries share a byte key, the last one in iteration order wins.</p>
 */
final class ByteKeyIndex {

    private final byte[][] keys;
    private final int[] values;
    private final int[] hashes;
    private final int mask;
    private final int maxKeyLength;

    private ByteKeyIndex(byte[][] keys, int[] values, int[] hashes, int mask, int maxKeyLength) {
        this.keys = keys;
        this.values = values;
        this.hashes = hashes;
        this.mask = mask;
        this.maxKeyLength = maxKeyLength;
    }

    static ByteKeyIndex build(Vocabulary vocabulary) {
        return build(vocabulary, null);
    }

    /**
     * @param valueMask optional per-id filter; when non-null only ids with {@code valueMask[id] == true}
     *                  are indexed.
     */
    static ByteKeyIndex build(Vocabulary vocabulary, boolean[] valueMask) {
        int size = 1;
        int target = Math.max(16, vocabulary.size() * 2);
        while (size < target) {
            size <<= 1;
        }
        byte[][] keys = new byte[size][];
        int[] values = new int[size];
        int[] hashes = new int[size];
        java.util.Arrays.fill(values, -1);
        int mask = size - 1;
        int maxKeyLength = 0;

        for (Map.Entry<String, Integer> entry : vocabulary) {
            int id = entry.getValue();
            if (valueMask != null && (id < 0 || id >= valueMask.length || !valueMask[id])) {
                continue;
            }
            byte[] key = ByteLevel.decode(entry.getKey());
            if (key.length == 0) {
                continue;
            }
            if (key.length > maxKeyLength) {
                maxKeyLength = key.length;
            }
            int hash = hashBytes(key, key.length);
            int idx = hash & mask;
            while (values[idx] != -1) {
                // An equal key reuses its slot, so the later entry replaces it.
                if (hashes[idx] == hash && keysEqual(keys[idx], key, key.length)) {
                    break;
                }
                idx = (idx + 1) & mask;
            }
            keys[idx] = key;
            values[idx] = id;
            hashes[idx] = hash;
        }
        return new ByteKeyIndex(keys, values, hashes, mask, maxKeyLength);
    }

    /** Returns the vocabulary id whose byte key equals {@code key[0..length)}, or -1. */
    int lookup(byte[] key, int length) {
        if (length <= 0 || length > maxKeyLength || values.length == 0) {
            return -1;
        }
        int hash = hashBytes(key, length);
        int idx = hash & mask;
        while (values[idx] != -1) {
            if (hashes[idx] == hash && keysEqual(keys[idx], key, length)) {
                return values[idx];
            }
            idx = (idx + 1) & mask;
        }
        return -1;
    }

    private static int hashBytes(byte[] key, int length) {
        int hash = 1;
        // Unrolled for short keys; longer keys fall back to the loop.
        switch (length) {
            case 1: return 31 + key[0];
            case 2: return (31 + key[0]) * 31 + key[1];
            case 3: return ((31 + key[0]) * 31 + key[1]) * 31 + key[2];
            case 4: return (((31 + key[0]) * 31 + key[1]) * 31 + key[2]) * 31 + key[3];
            default:
                break;
        }
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + key[i];
        }
        return hash;
    }

    private static boolean keysEqual(byte[] a, byte[] b, int length) {
        if (a == null || a.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
