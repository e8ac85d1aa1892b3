/*
 * Primitive IR operations used while tracing. The abstract methods each append one node. The
 * default methods derive whole-tensor sums, reshaping views and broadcasts from those primitives,
 * so an implementation only has to supply the abstract set.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.impl.ViewTransforms;
import com.dalteria.searchai.inference.core.impl.ViewTransforms.ViewTransformSpec;

/**
 * Tensor operations that build IR while a computation is traced (see {@link Tracer}); operands
 * and results are traced tensors.
 */
public interface IRContext {
    Tensor add(Tensor a, Tensor b);

    Tensor subtract(Tensor a, Tensor b);

    Tensor multiply(Tensor a, Tensor b);

    Tensor divide(Tensor a, Tensor b);

    Tensor min(Tensor a, Tensor b);

    Tensor max(Tensor a, Tensor b);

    Tensor negate(Tensor x);

    Tensor abs(Tensor x);

    Tensor exp(Tensor x);

    Tensor log(Tensor x);

    Tensor sqrt(Tensor x);

    Tensor sin(Tensor x);

    Tensor cos(Tensor x);

    Tensor tanh(Tensor x);

    Tensor reciprocal(Tensor x);

    Tensor bitwiseNot(Tensor x);

    Tensor bitwiseAnd(Tensor a, Tensor b);

    Tensor bitwiseOr(Tensor a, Tensor b);

    Tensor bitwiseXor(Tensor a, Tensor b);

    Tensor leftShift(Tensor a, Tensor b);

    Tensor rightShift(Tensor a, Tensor b);

    Tensor rightShiftUnsigned(Tensor a, Tensor b);

    Tensor logicalNot(Tensor x);

    Tensor logicalAnd(Tensor a, Tensor b);

    Tensor logicalOr(Tensor a, Tensor b);

    Tensor logicalXor(Tensor a, Tensor b);

    Tensor equal(Tensor a, Tensor b);

    Tensor lessThan(Tensor a, Tensor b);

    Tensor where(Tensor condition, Tensor trueValue, Tensor falseValue);

    /**
     * The separate axis parameter plus the varargs guarantee at least one reduced axis.
     */
    Tensor sum(Tensor x, DataType accumulatorType, boolean keepDims, int axis, int... axes);

    Tensor product(Tensor x, DataType accumulatorType, boolean keepDims, int axis, int... axes);

    Tensor max(Tensor x, boolean keepDims, int axis, int... axes);

    Tensor min(Tensor x, boolean keepDims, int axis, int... axes);

    Tensor gather(Tensor input, Tensor indices, int axis);

    Tensor dot(Tensor a, Tensor b, DataType accumulatorType);

    Tensor matmul(Tensor a, Tensor b);

    Tensor batchedMatmul(Tensor a, Tensor b);

    Tensor viewTransform(Tensor input, ViewTransformSpec spec);

    Tensor reshape(Tensor input, Shape newShape);

    Tensor to(Tensor input, Device targetDevice);

    Tensor contiguous(Tensor input);

    Tensor cast(Tensor input, DataType targetType);

    /** Sum over the given axes (not kept). */
    default Tensor sum(Tensor x, DataType accumulatorType, int axis, int... axes) {
        // Reduced axes are dropped from the result shape.
        return sum(x, accumulatorType, false, axis, axes);
    }

    /** Sum of all elements. */
    default Tensor sum(Tensor x, DataType accumulatorType) {
        int rank = x.shape().rank();
        // A rank-0 tensor has nothing to reduce, so it is only cast to the accumulator type.
        if (rank == 0) {
            return cast(x, accumulatorType);
        }
        // For example, rank 3 yields axis 0 plus rest [1,2], reducing every axis to a scalar.
        int[] rest = new int[rank - 1];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = i + 1;
        }
        return sum(x, accumulatorType, false, 0, rest);
    }

    /** Reshaping view. */
    default Tensor view(Tensor x, Shape shape) {
        // Same operation as reshape.
        return reshape(x, shape);
    }

    /** Broadcasting view to {@code shape}. */
    default Tensor broadcast(Tensor x, Shape shape) {
        // Equal shapes return x itself without adding a node. Otherwise the broadcast transform is
        // derived from x's layout.
        return x.shape().equals(shape) ? x : viewTransform(x, ViewTransforms.broadcast(x.layout(), shape));
    }
}
