/*
 * Static factory that turns a seed into the default key implementation.
 */
package com.dalteria.searchai.inference.core.random;

public final class RandomKeys {

    private RandomKeys() {}

    public static RandomKey key(long seed) {
        return SplitRandomKey.create(seed);
    }
}
