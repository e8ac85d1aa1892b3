/*
 * Joins, stacks and splits tensors along one axis by combining primitive tensor operations rather
 * than copying raw data. concatAll flattens each input's modes, then folds the inputs left to
 * right through concatPair. concatPair builds the result from two index gathers and an
 * element-wise select. stack gives every input a new size-1 dimension at the target axis and
 * concatenates along it. split checks the axis, resolves the requested sizes against the axis
 * length, and cuts consecutive slices.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Arrays;
import java.util.Objects;

/**
 * Composite tensor helpers shared by the Tensor API: concatenation, stacking
 * and splitting built from {@code gather}, {@code where} and {@code slice}.
 */
final class TensorOps {

    /**
     * Error-message texts, chosen by index as the requireNonNull messages and the prefixes of the
     * IllegalArgumentException messages below.
     */
    private static final String[] MESSAGES;

    // Decodes the encoded message table: length-prefixed chunks XOR-ed with a
    // per-part key and a 7-entry positional mask.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '%';
        int pos = -1;
        int key = 14;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 109;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = ' ';
            pos = -1;
            key = 105;
            secondPart = true;
        }
        MESSAGES = decoded;
    }

    /** Concatenates a leading pair plus varargs along {@code axis}. */
    static Tensor concatAll(int axis, Tensor first, Tensor second, Tensor... rest) {
        Objects.requireNonNull(first, MESSAGES[14]);
        Objects.requireNonNull(second, MESSAGES[3]);
        Objects.requireNonNull(rest, MESSAGES[12]);
        // The axis is resolved against the rank of the first input's flattened shape only; the
        // other inputs' ranks are checked pair by pair in concatPair.
        Shape joined = first.shape().flattenModes();
        int concatAxis = normalizeAxis(joined.rank(), axis);
        Tensor result = concatPair(concatAxis, reshapeIfNeeded(first, joined),
                reshapeIfNeeded(second, second.shape().flattenModes()));
        // Extra inputs are appended in order, and a null entry fails before it is joined.
        for (Tensor next : rest) {
            Objects.requireNonNull(next, MESSAGES[9]);
            result = concatPair(concatAxis, result,
                    reshapeIfNeeded(next, next.shape().flattenModes()));
        }
        return result;
    }

    /** Stacks the tensors along a new {@code axis}. */
    static Tensor stack(int axis, Tensor first, Tensor second, Tensor... rest) {
        Objects.requireNonNull(first, MESSAGES[2]);
        Objects.requireNonNull(second, MESSAGES[17]);
        Objects.requireNonNull(rest, MESSAGES[5]);
        Shape joined = first.shape().flattenModes();
        // The axis is resolved against rank + 1, so the new dimension can also go after the last
        // existing one.
        int insertAxis = normalizeAxis(joined.rank() + 1, axis);
        // For example, an input of shape [2, 3] with insertAxis 1 becomes [2, 1, 3]; three such
        // inputs concatenate to [2, 3, 3].
        Shape expanded = insertDim(joined, insertAxis, 1L);
        Tensor[] parts = new Tensor[2 + rest.length];
        parts[0] = reshapeIfNeeded(first, joined).view(expanded);
        Shape second2 = second.shape().flattenModes();
        parts[1] = reshapeIfNeeded(second, second2).view(insertDim(second2, insertAxis, 1L));
        for (int i = 0; i < rest.length; i++) {
            Tensor t = Objects.requireNonNull(rest[i], MESSAGES[6]);
            Shape t2 = t.shape().flattenModes();
            parts[i + 2] = reshapeIfNeeded(t, t2).view(insertDim(t2, insertAxis, 1L));
        }
        Tensor result = parts[0];
        for (int i = 1; i < parts.length; i++) {
            // Each step joins the accumulated result with one more part along the inserted size-1
            // axis, so the axis grows by one per input.
            result = concatAll(insertAxis, result, parts[i]);
        }
        return result;
    }

    /** Splits {@code tensor} along {@code axis} into the given sizes; one size may be {@code -1}. */
    static Tensor[] split(int axis, Tensor tensor, long sizeOfSplit1, long sizeOfSplit2, long... remainingSplits) {
        Objects.requireNonNull(tensor, MESSAGES[19]);
        Objects.requireNonNull(remainingSplits, MESSAGES[24]);
        Shape shape = tensor.shape();
        int splitAxis = normalizeAxis(shape.rank(), axis);
        // The split axis must be a single flat mode.
        if (shape.modeAt(splitAxis).rank() != 1) {
            throw new IllegalArgumentException(MESSAGES[21] + axis + MESSAGES[13] + shape.modeAt(splitAxis));
        }
        long[] sizes = new long[2 + remainingSplits.length];
        sizes[0] = sizeOfSplit1;
        sizes[1] = sizeOfSplit2;
        System.arraycopy(remainingSplits, 0, sizes, 2, remainingSplits.length);
        // The arguments are packed into one array so that resolveSizes can treat the fixed pair
        // and the varargs alike.
        long[] resolved = resolveSizes(shape.size(splitAxis), sizes);
        Tensor[] pieces = new Tensor[resolved.length];
        long offset = 0;
        // Slices are laid end to end: resolved sizes [3, 5, 2] give ranges starting at 0, 3 and 8,
        // covering the whole axis of length 10.
        for (int i = 0; i < resolved.length; i++) {
            long len = resolved[i];
            pieces[i] = tensor.slice(splitAxis, offset, offset + len);
            offset += len;
        }
        return pieces;
    }

    // ---- shape helpers --------------------------------------------------

    private static int normalizeAxis(int rank, int axis) {
        return ShapeOps.wrapAxis(rank, axis);
    }

    /**
     * The tensor is returned unchanged when its shape already matches, so a view is made only when
     * flattening changed the shape.
     */
    private static Tensor reshapeIfNeeded(Tensor tensor, Shape target) {
        return tensor.shape().equals(target) ? tensor : tensor.view(target);
    }

    private static Shape insertDim(Shape shape, int axis, long value) {
        long[] current = shape.toArray();
        long[] target = new long[current.length + 1];
        int src = 0;
        // src advances only on positions other than axis: [2, 3] with axis 1 and value 1 gives [2,
        // 1, 3].
        for (int i = 0; i < target.length; i++) {
            target[i] = (i == axis) ? value : current[src++];
        }
        return Shape.flat(target);
    }

    /** Resolves a {@code -1} entry against the axis total, returning positive sizes. */
    private static long[] resolveSizes(long total, long[] sizes) {
        // unknown records the position of the single -1 entry, and known sums the explicit sizes.
        int unknown = -1;
        long known = 0;
        for (int i = 0; i < sizes.length; i++) {
            long s = sizes[i];
            if (s == -1) {
                if (unknown >= 0) {
                    // A second -1 is rejected, because the remainder could not be shared between
                    // two entries.
                    throw new IllegalArgumentException(MESSAGES[23]);
                }
                unknown = i;
            } else if (s < 1) {
                throw new IllegalArgumentException(MESSAGES[22] + s);
            } else {
                // addExact throws ArithmeticException instead of letting a very large sum wrap
                // around to a negative number.
                known = Math.addExact(known, s);
            }
        }
        long[] resolved = sizes.clone();
        if (unknown >= 0) {
            // For total 10 and sizes [3, -1, 2], known is 5, so the -1 becomes 5; a remainder of
            // zero or less is rejected.
            long remainder = total - known;
            if (remainder < 1) {
                throw new IllegalArgumentException(MESSAGES[18] + remainder);
            }
            resolved[unknown] = remainder;
        } else if (known != total) {
            throw new IllegalArgumentException(
                    MESSAGES[4] + total + MESSAGES[16] + known);
        }
        return resolved;
    }

    private static Tensor concatPair(int axis, Tensor a, Tensor b) {
        if (a.dataType() != b.dataType()) {
            throw new IllegalArgumentException(
                    MESSAGES[0] + a.dataType() + MESSAGES[7] + b.dataType());
        }
        if (!a.device().equals(b.device())) {
            throw new IllegalArgumentException(
                    MESSAGES[8] + a.device() + MESSAGES[11] + b.device());
        }
        Shape ashape = a.shape();
        Shape bshape = b.shape();
        // Ranks are compared first, so the loop below can index both dimension arrays with the
        // same i.
        if (ashape.rank() != bshape.rank()) {
            throw new IllegalArgumentException(
                    MESSAGES[15] + ashape + MESSAGES[11] + bshape);
        }
        long[] adims = ashape.toArray();
        long[] bdims = bshape.toArray();
        // Every dimension except the concatenation axis must match exactly.
        for (int i = 0; i < adims.length; i++) {
            if (i == axis) {
                continue;
            }
            if (adims[i] != bdims[i]) {
                throw new IllegalArgumentException(
                        MESSAGES[20] + i + MESSAGES[10] + adims[i] + MESSAGES[1] + bdims[i]);
            }
        }
        long lenA = adims[axis];
        // addExact fails on overflow of the combined axis length before any tensor is built.
        long lenTotal = Math.addExact(lenA, bdims[axis]);

        long[] outDims = adims.clone();
        outDims[axis] = lenTotal;
        Shape outShape = Shape.flat(outDims);

        // j ∈ [0, lenTotal); pick from a where j < lenA else from b at j - lenA
        Tensor idxOut = Tensor.iota(lenTotal, DataType.I32);
        Tensor lenAT = Tensor.scalar(lenA, DataType.I32);
        Tensor zero = Tensor.scalar(0L, DataType.I32);

        // With lenA 2 and lenTotal 5, idxOut is [0, 1, 2, 3, 4] and fromA is [true, true, false,
        // false, false].
        Tensor fromA = idxOut.lessThan(lenAT);
        Tensor idxA = fromA.where(idxOut, zero);             // idxOut for A region, else 0 (clamped)
        // idxOut minus lenA is [-2, -1, 0, 1, 2]; the select replaces the negative A-region
        // entries with 0, giving [0, 0, 0, 1, 2].
        Tensor idxB = fromA.where(zero, idxOut.subtract(lenAT)); // j-lenA for B region, else 0

        // Each operand is gathered to the full output length along axis, and the entries at the
        // other part's positions are overwritten by the final select.
        Tensor gatheredA = a.gather(idxA, axis);
        Tensor gatheredB = b.gather(idxB, axis);

        // Broadcast the i32 selector along axis, then select between the gathered parts.
        long[] selDims = new long[adims.length];
        Arrays.fill(selDims, 1L);
        selDims[axis] = lenTotal;
        // The second iota holds the same positions as idxOut, reshaped to size lenTotal on axis
        // and 1 elsewhere, so that broadcasting repeats it across every other dimension of
        // outShape.
        Tensor sel = Tensor.iota(lenTotal, DataType.I32)
                .view(Shape.flat(selDims))
                .broadcast(outShape);
        Tensor aBy = sel.lessThan(lenAT);
        // Positions below lenA along axis take the gathered A values, and the rest take the
        // gathered B values.
        return aBy.where(gatheredA, gatheredB);
    }
}
