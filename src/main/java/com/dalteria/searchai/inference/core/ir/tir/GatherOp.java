/*
 * Models a gather node in the tensor IR: it picks slices of an input tensor along one axis, at
 * positions given by an integer index tensor. The static method computes the output shape that
 * callers can pass in, and the compact constructor checks the arguments on every construction. The
 * error-message prefix is built once in the static block and used only by the constructor.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Util;

import java.util.Objects;

public record GatherOp(TIRNode input, TIRNode indices, int axis,
                       Shape shape) implements TIRNode {
    private static final String ERROR_PREFIX;

    static {
        // Decodes the XOR-encoded error message prefix.
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 7) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 101;
                    break;
                case 4:
                    key = 56;
                    break;
                case 5:
                    key = 74;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[j] = (char) (chars[j] ^ (47 ^ key));
        }
        // The prefix is built once and joined with the rejected index type when the constructor
        // throws.
        ERROR_PREFIX = new String(chars).intern();
    }

    /**
     * Gather along {@code axis}: output shape is
     * {@code input.shape[:axis] ++ indices.shape ++ input.shape[axis+1:]}.
     */
    /**
     * Compute the output shape for a gather along {@code _axis}.
     */
    public static Shape computeOutputShape(Shape inputShape,
                                            Shape indicesShape, int _axis) {
        int rank = inputShape.rank();
        int indicesRank = indicesShape.rank();
        int ax = Util.wrapAround(_axis, rank);
        // The gathered axis is replaced by all index dimensions; for example, input [4,5,6],
        // indices [2,3] and axis 1 give 3-1+2 = 4 dims, [4,2,3,6].
        long[] dims = new long[rank - 1 + indicesRank];
        int c = 0;
        for (int i = 0; i < ax; i++) dims[c++] = inputShape.flatAt(i);
        for (int i = 0; i < indicesRank; i++)
            dims[c++] = indicesShape.flatAt(i);
        for (int i = ax + 1; i < rank; i++) dims[c++] = inputShape.flatAt(i);
        return Shape.flat(dims);
    }

    public GatherOp {
        Objects.requireNonNull(input);
        Objects.requireNonNull(indices);
        Objects.requireNonNull(shape);
        // The returned axis is discarded, so this call runs only for whatever checks it does
        // against the input rank.
        Util.wrapAround(axis, input.shape().rank());
        DataType idxType = indices.dataType();
        // Index elements must be of an integral type, or construction fails.
        if (!idxType.isIntegral()) {
            throw new IllegalArgumentException(ERROR_PREFIX + idxType);
        }
    }

    @Override
    public DataType dataType() {
        // The indices only choose positions, so the result keeps the input's element type.
        return input.dataType();
    }
}
