/*
 * A TIR node record that applies a reduction operator over chosen axes of an input node and
 * reports the accumulator type as its element type. The five-argument constructor derives the
 * result shape from the input's shape: axes are wrapped into range, de-duplicated and sorted
 * ascending, and each reduced dimension then becomes 1 or is dropped, depending on keepDims. The
 * canonical constructor only null-checks its arguments, so a shape passed to it directly is not
 * compared against input and axes.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Util;

import java.util.Objects;

/**
 * Reduce a tensor over the given axes.
 *
 * <p>Reduced dimensions are either kept with size one or dropped from the result shape,
 * and the result carries the accumulator type.</p>
 */
public record ReductionOp(
        ReductionOperator op,
        TIRNode input,
        int[] axes,
        boolean keepDims,
        DataType accumulatorType,
        Shape shape
) implements TIRNode {
    public ReductionOp(ReductionOperator op, TIRNode input, int[] axes, boolean keepDims, DataType accumulatorType) {
        // input.shape() is evaluated before the canonical constructor runs, so a null input fails
        // here with NullPointerException rather than in requireNonNull.
        this(op, input, axes, keepDims, accumulatorType, reducedShape(input.shape(), axes, keepDims));
    }

    public ReductionOp {
        Objects.requireNonNull(op);
        Objects.requireNonNull(input);
        Objects.requireNonNull(axes);
        Objects.requireNonNull(accumulatorType);
        Objects.requireNonNull(shape);
    }

    @Override
    public DataType dataType() {
        return accumulatorType;
    }

    private static Shape reducedShape(Shape input, int[] axes, boolean keepDims) {
        int rank = input.rank();
        // Example: for input [2,3,4] with normalized axes {0,2}, keepDims gives [1,3,1] and
        // otherwise gives [3].
        int[] normalized = normalizeAxes(rank, axes);
        var reduced = new boolean[rank];
        for (int axis : normalized) {
            reduced[axis] = true;
        }
        if (keepDims) {
            long[] dims = new long[rank];
            for (int i = 0; i < rank; i++) {
                dims[i] = reduced[i] ? 1 : input.flatAt(i);
            }
            return Shape.flat(dims);
        }
        // normalized holds distinct axes, so its length equals the number of true entries in
        // reduced, and dims is filled exactly.
        long[] dims = new long[rank - normalized.length];
        int out = 0;
        for (int i = 0; i < rank; i++) {
            if (!reduced[i]) {
                dims[out++] = input.flatAt(i);
            }
        }
        return Shape.flat(dims);
    }

    /**
     * Each axis is passed through Util.wrapAround and must land in 0..rank-1 to index seen.
     * Repeats count once. The second pass scans dimension order, so the result is ascending
     * whatever order the input used. An empty axes array yields an empty result, which leaves the
     * shape unchanged.
     */
    private static int[] normalizeAxes(int rank, int[] axes) {
        var seen = new boolean[rank];
        int count = 0;
        for (int axis : axes) {
            int normalized = Util.wrapAround(axis, rank);
            if (!seen[normalized]) {
                seen[normalized] = true;
                count++;
            }
        }
        int[] out = new int[count];
        int idx = 0;
        for (int i = 0; i < rank; i++) {
            if (seen[i]) {
                out[idx++] = i;
            }
        }
        return out;
    }
}
