/*
 * Holds the attributes of a reduction. Records compare array components by reference, so equals
 * and hashCode are redefined to compare the contents of axes; without this, two specs with equal
 * axes would never match.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.Arrays;

/** Reduce-specific attributes. */
record ReduceSpec(ReductionOperator op, int[] axes, boolean keepDims,
                  DataType accumulatorType) {

    /** Custom equals/hashCode so array-component comparison is correct. */
    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof ReduceSpec other)) { return false; }
        // Axes are compared element by element in order, so {0, 1} and {1, 0} are unequal.
        return op == other.op
                && keepDims == other.keepDims
                && accumulatorType == other.accumulatorType
                && axes.length == other.axes.length
                && java.util.stream.IntStream.range(0, axes.length)
                        .allMatch(i -> axes[i] == other.axes[i]);
    }

    @Override public int hashCode() {
        // Arrays.hashCode hashes axes by content, which keeps hashCode consistent with equals.
        return (31 * (31 * (31 * op.hashCode()
                + Arrays.hashCode(axes))
                + Boolean.hashCode(keepDims))
                + accumulatorType.hashCode());
    }
}
