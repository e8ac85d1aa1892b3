package com.dalteria.searchai.inference.core.random;

/**
 * Random key.
 *
 * <p>A RandomKey does not provide mutable stream methods such as nextInt()
 * or nextLong(). New keys are derived through deterministic operations
 * such as split or foldIn.</p>
 */
public interface RandomKey {

    String algorithmTag();

    RandomKey split(long streamId);

    RandomKey foldIn(long value);

    static RandomKey of(long seed) {
        return RandomKeys.key(seed);
    }
}
