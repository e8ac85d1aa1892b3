/*
 * Derives reproducible random numbers from a key and an element index, with no sequential state.
 * The key's two words and the index are mixed and finalised into 64 bits. The top bits of that
 * result are then scaled to a float or double in [0, 1). Only SplitRandomKey keys are accepted.
 */
package com.dalteria.searchai.inference.core.random;

/**
 * Counter-based uniform sampling from a {@link RandomKey}: element {@code i} of a stream is a pure
 * function of the key's two state words and {@code i} (splitmix64 finalizer over the mixed words),
 * so host code and kernels can produce the same values.
 */
public final class RandomAlgorithms {
    private RandomAlgorithms() {
    }

    /** First state word of the key. */
    public static long key0(RandomKey key) {
        return state(key).stateHi();
    }

    /** Second state word of the key. */
    public static long key1(RandomKey key) {
        return state(key).stateLo();
    }

    private static SplitRandomKey state(RandomKey key) {
        if (key instanceof SplitRandomKey split) {
            return split;
        }
        // Any other RandomKey implementation is rejected rather than given a default state.
        throw new IllegalArgumentException("unsupported random key " + key.getClass().getName());
    }

    /** 64 random bits for element {@code index}. */
    public static long bits(long key0, long key1, long index) {
        // The index is multiplied by an odd constant and added to key1 before the rotation, so
        // consecutive indices differ in many bits. Overflow wraps in two's complement.
        long x = key0 ^ Long.rotateLeft(key1 + index * 0x9e3779b97f4a7c15L, 29);
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    /** Uniform float in {@code [0, 1)} (24 random bits). */
    public static float uniformFp32(long index, RandomKey key) {
        // Keeps the top 24 bits, which a float holds exactly, and scales them by 2^-24. All-ones
        // bits give (2^24 - 1) / 2^24 = 0.99999994, so the result never reaches 1.
        return (bits(key0(key), key1(key), index) >>> 40) * 0x1.0p-24f;
    }

    /** Uniform double in {@code [0, 1)} (53 random bits). */
    public static double uniformFp64(long index, RandomKey key) {
        // Same scheme with the top 53 bits and 2^-53, which is the width of the double mantissa.
        return (bits(key0(key), key1(key), index) >>> 11) * 0x1.0p-53;
    }
}
