/*
 * Immutable launch geometry. The constructor rejects any grid or block dimension below 1 and any
 * negative shared memory size.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * Grid and block dimensions of a kernel launch, and its dynamic shared memory.
 */
public record LaunchConfig(int gridX, int gridY, int gridZ, int blockX, int blockY, int blockZ, int sharedMemoryBytes) {
    public LaunchConfig {
        // For example, grid(0) fails here. grid(128) gives 128 x 1 x 1 blocks of 1 x 1 x 1 threads
        // with no shared memory.
        if (gridX < 1 || gridY < 1 || gridZ < 1 || blockX < 1 || blockY < 1 || blockZ < 1 || sharedMemoryBytes < 0) {
            throw new IllegalArgumentException("invalid launch configuration");
        }
    }

    /** A 1-D grid of {@code gridX} blocks of one thread; chain {@link #block}. */
    public static LaunchConfig grid(int gridX) {
        return new LaunchConfig(gridX, 1, 1, 1, 1, 1, 0);
    }

    public LaunchConfig block(int blockX) {
        return new LaunchConfig(gridX, gridY, gridZ, blockX, blockY, blockZ, sharedMemoryBytes);
    }
}
