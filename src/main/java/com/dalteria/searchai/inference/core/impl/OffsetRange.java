/*
 * An immutable pair of offset bounds, both set once by the constructor.
 */
package com.dalteria.searchai.inference.core.impl;

/**
 * Smallest and largest element offset a layout reaches.
 */
final class OffsetRange {
    final long minOffset;
    final long maxOffset;

    OffsetRange(long minOffset, long maxOffset) {
        this.minOffset = minOffset;
        this.maxOffset = maxOffset;
    }
}
