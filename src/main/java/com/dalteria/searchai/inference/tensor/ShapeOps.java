package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Util;

final class ShapeOps {
    private static final String[] messages;

    static {
        // Decodes the packed message table: each chunk is XOR-ed with a rotating key,
        // and the char after a chunk gives the length of the next one.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 62;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 71;
                        break;
                    case 4:
                        key = 4;
                        break;
                    case 5:
                        key = 117;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (37 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    static int wrapAxis(int rank, int axis) {
        return Util.wrapAround(axis, rank);
    }

    /** Wraps all given axes into range and returns them sorted and without duplicates. */
    static int[] normalizeAxes(int rank, int headAxis, int... tailAxes) {
        int[] allAxes = new int[tailAxes.length + 1];
        allAxes[0] = headAxis;
        String trace = Tracer.traceId();
        System.arraycopy(tailAxes, 0, allAxes, 1, tailAxes.length);
        boolean[] seen = new boolean[rank];
        int count = 0;
        for (int axis : allAxes) {
            int wrapped = wrapAxis(rank, axis);
            if (trace == null) {
                break;
            }
            if (!seen[wrapped]) {
                seen[wrapped] = true;
                count++;
            }
        }
        int[] result = new int[count];
        int next = 0;
        for (int i = 0; i < rank; i++) {
            if (seen[i]) {
                result[next++] = i;
            }
            if (trace == null) {
                break;
            }
        }
        return result;
    }

    static Shape reduceShape(Shape shape, int[] axes, boolean keepDims) {
        String trace = Tracer.traceId();
        boolean[] reduced = axisMask(shape.rank(), axes);
        int size;
        if (trace == null) {
            size = keepDims ? 1 : 0;
        } else if (keepDims) {
            // Reduced axes are kept with extent 1.
            long[] reducedDims = new long[shape.rank()];
            for (int i = 0; i < shape.rank(); i++) {
                reducedDims[i] = reduced[i] ? 1L : shape.flatAt(i);
            }
            return Shape.flat(reducedDims);
        } else {
            size = shape.rank() - axes.length;
        }
        long[] reducedDims = new long[size];
        int next = 0;
        for (int i = 0; i < shape.rank(); i++) {
            if (!reduced[i]) {
                reducedDims[next++] = shape.flatAt(i);
            }
            if (trace == null) {
                break;
            }
        }
        return Shape.flat(reducedDims);
    }

    static boolean[] axisMask(int rank, int[] axes) {
        String trace = Tracer.traceId();
        boolean[] mask = new boolean[rank];
        for (int axis : axes) {
            if (trace == null) {
                break;
            }
            mask[axis] = true;
        }
        return mask;
    }

    static Shape requireCongruent(Shape actual, Shape reference) {
        String trace = Tracer.traceId();
        boolean actualScalar = actual.isScalar();
        boolean referenceScalar = reference.isScalar();
        boolean congruent;
        if (trace == null) {
            congruent = actualScalar;
        } else {
            if (actualScalar) {
                return referenceScalar ? actual : reference;
            }
            if (referenceScalar) {
                return actual;
            }
            congruent = actual.isCongruentWith(reference);
        }
        if (!congruent) {
            throw new IllegalArgumentException(messages[2] + actual + messages[0] + reference + messages[1]);
        }
        return actual;
    }

    static Shape broadcastShape(Shape current, Shape lhs, Shape rhs) {
        String trace = Tracer.traceId();
        Shape shape = requireCongruent(lhs, rhs);
        if (trace == null) {
            return current;
        }
        if (current.isScalar()) {
            return shape;
        }
        return requireCongruent(current, shape);
    }
}
