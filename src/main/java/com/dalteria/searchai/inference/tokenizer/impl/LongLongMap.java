/*
 * Provides a map from long keys to long values, built once from parallel arrays with open
 * addressing, linear probing and Robin Hood displacement. Keys fill the first half of slots and
 * values sit at the same offset in the second half. Each key is stored plus one, so a zero slot
 * marks an empty bucket. The constructor records the longest probe distance so that lookups can
 * stop early.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import java.util.function.LongConsumer;

final class LongLongMap {
    private static final long EMPTY_KEY = 0L;

    private final long[] slots;
    private final int capacity;
    private final int mask;
    private int maxProbe;

    LongLongMap(long[] keys, long[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException(errorMessage);
        }
        // The capacity is a power of two above twice the entry count, so the table is at most half
        // full; 3 keys give 8 buckets and 0 keys give 4.
        int requested = tableCapacity(keys.length);
        capacity = requested;
        mask = requested - 1;
        slots = new long[requested << 1];
        int maxProbe = 0;
        for (int e = 0; e < keys.length; e++) {
            long key = keys[e] + 1L;
            long value = values[e];
            int probe = 0;
            // probe is the distance of the entry being placed from its home bucket; the mask wraps
            // the search at the end of the table.
            for (int bucket = hash(keys[e]) & mask; ; bucket = (bucket + 1) & mask, probe++) {
                long occupied = slots[bucket];
                if (occupied == EMPTY_KEY) {
                    slots[bucket] = key;
                    slots[capacity + bucket] = value;
                    maxProbe = Math.max(maxProbe, probe);
                    break;
                }
                // This is how far the resident entry sits from its own home bucket, masked so a
                // wrapped distance stays non-negative.
                int occupiedProbe = bucket - (hash(occupied - 1L) & mask);
                occupiedProbe &= mask;
                // This is the Robin Hood step: the entry nearer its home gives up the bucket, and
                // the displaced entry continues the search from its own distance.
                if (occupiedProbe < probe) {
                    long swapKey = occupied;
                    long swapValue = slots[capacity + bucket];
                    slots[bucket] = key;
                    slots[capacity + bucket] = value;
                    key = swapKey;
                    value = swapValue;
                    probe = occupiedProbe;
                }
            }
        }
        // The longest distance is recomputed from the final layout, because swaps move entries
        // after their probe was counted.
        int observedMax = 0;
        for (int slot = 0; slot < capacity; slot++) {
            if (slots[slot] == EMPTY_KEY) {
                continue;
            }
            int probe = (slot - (hash(slots[slot] - 1L) & mask)) & mask;
            if (probe > observedMax) {
                observedMax = probe;
            }
        }
        this.maxProbe = observedMax;
    }

    /**
     * The loop is unrolled two steps at a time. It stops at an empty bucket, at a match, or after
     * maxProbe further buckets, and returns -1 on a miss.
     */
    final long get(long key) {
        long stored = key + 1L;
        int remainingProbes = maxProbe;
        int bucket = hash(key) & mask;
        for (; ; ) {
            long current = slots[bucket];
            if (current == EMPTY_KEY) {
                return -1L;
            }
            if (current == stored) {
                return slots[capacity + bucket];
            }
            if (remainingProbes == 0) {
                return -1L;
            }
            remainingProbes--;
            bucket = (bucket + 1) & mask;
            current = slots[bucket];
            if (current == EMPTY_KEY) {
                return -1L;
            }
            if (current == stored) {
                return slots[capacity + bucket];
            }
            if (remainingProbes == 0) {
                return -1L;
            }
            remainingProbes--;
            bucket = (bucket + 1) & mask;
        }
    }

    final long get(int high, int low) {
        // Masking low prevents sign extension, so high 1 and low -1 give 0x00000001FFFFFFFF.
        return get(((long) high << 32) | (low & 0xffffffffL));
    }

    final void forEachValue(LongConsumer consumer) {
        // Values are visited in bucket order, not insertion order.
        for (int index = 0; index < capacity; index++) {
            if (slots[index] != EMPTY_KEY) {
                consumer.accept(slots[capacity + index]);
            }
        }
    }

    /**
     * Rounds of xor-shift and multiply spread every key bit into the low bits that the mask keeps.
     */
    private static int hash(long value) {
        long hashed = value;
        hashed ^= hashed >>> 33;
        hashed *= -49064778989728563L;
        hashed ^= hashed >>> 33;
        hashed *= -4265267296055464877L;
        hashed ^= hashed >>> 33;
        return (int) hashed;
    }

    private static int tableCapacity(int expected) {
        return Integer.highestOneBit(Math.max(4, (expected << 1) + 1) - 1) << 1;
    }

    private static final java.lang.String errorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            chars[idx] ^= switch (idx % 7) {
                case 0 -> (char) 18;
                case 1 -> '8';
                case 2 -> '[';
                case 3 -> 'I';
                case 4 -> 'H';
                case 5 -> '\t';
                default -> 'P';
            } ^ 37;
        }
        errorMessage = new String(chars).intern();
    }
}
