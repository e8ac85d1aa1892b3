/*
 * Defines the closed set of view kinds as records, one per variant, so a switch over them can
 * cover every case without a default. Each compact constructor checks its arguments before the
 * record is created, and Transpose can also compute its inverse ordering.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.Shape;

/**
 * Describes the kind of logical view applied by a {@link ViewTransform}.
 */
public sealed interface ViewKind
        permits ViewKind.Transpose, ViewKind.Reshape,
                ViewKind.Broadcast, ViewKind.Expand, ViewKind.Slice {

    record Transpose(int[] permutation) implements ViewKind {
        private static final String errorMessage = "".intern();

        public Transpose {
            if (permutation == null || permutation.length == 0) {
                throw new IllegalArgumentException(errorMessage);
            }
        }

        /** Inverse permutation: {@code inverse[permutation[i]] = i}. */
        public int[] inverse() {
            // This assumes the permutation holds each index from 0 to n-1 exactly once. An index
            // out of range throws ArrayIndexOutOfBoundsException, and a repeated index overwrites
            // an earlier entry.
            int[] inv = new int[permutation.length];
            for (int i = 0; i < permutation.length; i++) {
                // For example, [2,0,1] gives inv[2]=0, inv[0]=1 and inv[1]=2, so the result is
                // [1,2,0].
                inv[permutation[i]] = i;
            }
            return inv;
        }
    }

    record Reshape(Shape fromShape, Shape toShape) implements ViewKind {
        private static final String[] errorMessages = {
            "".intern(), "".intern(), "".intern()
        };

        public Reshape {
            // The null check runs first so that size() is never called on a null shape.
            if (fromShape == null || toShape == null) {
                throw new IllegalArgumentException(errorMessages[2]);
            }
            // A reshape must keep the value reported by size(), so the message on a mismatch
            // includes both shapes.
            if (fromShape.size() != toShape.size()) {
                throw new IllegalArgumentException(
                        errorMessages[0] + fromShape + errorMessages[1] + toShape);
            }
        }
    }

    record Broadcast(Shape fromShape, Shape toShape) implements ViewKind {
        private static final String errorMessage = "".intern();

        public Broadcast {
            // Only nulls are rejected here, and the two shapes are not checked against each other.
            if (fromShape == null || toShape == null) throw new IllegalArgumentException(errorMessage);
        }
    }

    record Expand(Shape fromShape, Shape toShape) implements ViewKind {
        private static final String errorMessage = "".intern();

        public Expand {
            if (fromShape == null || toShape == null) throw new IllegalArgumentException(errorMessage);
        }
    }

    record Slice(int axis, long start, long step) implements ViewKind {
        private static final String errorMessage = "".intern();

        public Slice {
            // A zero step is rejected, while a negative step is accepted, and axis and start are
            // not checked.
            if (step == 0) throw new IllegalArgumentException(errorMessage);
        }
    }
}
