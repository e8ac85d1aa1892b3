/*
 * Immutable layout that maps a coordinate to an offset as the dot product of the coordinate with a
 * stride, over a possibly nested shape. Coalescing flattens the modes and merges adjacent ones
 * whose strides chain contiguously. Composition and inversion describe a coordinate map as a
 * lambda and hand it to buildLayout, which probes each flat mode with a unit coordinate to get its
 * stride and then checks every coordinate against those strides. Complement sorts the modes by
 * stride and fills the gaps between them. logicalDivide and logicalProduct are built from
 * complement, compose and concat. Error texts come from MESSAGES, which the static initializer
 * fills before it creates the shared SCALAR.
 */
package com.dalteria.searchai.inference.core.impl;

import com.dalteria.searchai.inference.core.Indexing;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;
import com.dalteria.searchai.inference.core.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

final class ShapeStrideLayout implements Layout {

    // Singleton scalar layout shared across all scalar views.
    private static final Layout SCALAR;
    /**
     * Error texts looked up by fixed index at each throw site; the array has 19 slots, and the
     * highest index used is 18.
     */
    private static final String[] MESSAGES;

    private final Shape shape;
    private final Stride stride;

    private ShapeStrideLayout(Shape shape, Stride stride) {
        Objects.requireNonNull(shape);
        Objects.requireNonNull(stride);
        // Shape and stride must agree on the count of leaf modes, so a shape (2,(3,4)) needs a
        // stride with three leaf values; the deeper congruence check below runs only when
        // assertions are enabled.
        if (shape.flatRank() != stride.flatRank()) {
            throw new IllegalArgumentException(MESSAGES[12] + shape.flatRank() + MESSAGES[4] + stride.flatRank() + MESSAGES[18] + shape + MESSAGES[8] + stride + "");
        } else {
            assert shape.isCongruentWith(stride);
            this.shape = shape;
            this.stride = stride;
        }
    }

    @Override
    public Shape shape() {
        return shape;
    }

    @Override
    public Stride stride() {
        return stride;
    }

    @Override
    public Layout modeAt(int index) {
        // The sub-layout pairs the mode's shape with the mode's stride and keeps that mode's own
        // nesting.
        Shape modeShape = shape.modeAt(index);
        Stride modeStride = stride.modeAt(index);
        return new ShapeStrideLayout(modeShape, modeStride);
    }

    @Override
    public Layout coalesce() {
        // A rank-zero layout has no modes to merge.
        if (shape.flatRank() == 0) {
            return this;
        }
        // Flattening first lets nested modes take part in merging as one plain list of dim/stride
        // pairs.
        Layout working = flatten();

        long[] dims = working.shape().toArray();
        long[] strides = working.stride().toArray();

        long[] outDims = new long[dims.length];
        long[] outStrides = new long[strides.length];
        int outRank = 0;

        for (int i = 0; i < dims.length; i++) {
            long dim = dims[i];
            long str = strides[i];
            // A size-1 mode only ever takes coordinate 0, so it adds nothing to any offset and is
            // dropped whatever its stride.
            if (dim == 1) {
                continue;
            }
            if (outRank == 0) {
                outDims[0] = dim;
                outStrides[0] = str;
                outRank = 1;
                continue;
            }

            long prevDim = outDims[outRank - 1];
            long prevStr = outStrides[outRank - 1];
            // The previous mode can absorb this one when its stride equals this mode's span. For
            // example, dims (2,4) with strides (4,1) give a span of 4*1 = 4 at i = 1, which
            // matches prevStr 4, so the pair becomes (8):(1). The multiplyExact calls throw
            // ArithmeticException on overflow.
            long expectedStride = Math.multiplyExact(dim, str);
            if (prevStr == expectedStride) {
                // merging contiguous modes
                outDims[outRank - 1] = Math.multiplyExact(prevDim, dim);
                // The merged mode steps at the inner, faster mode's stride.
                outStrides[outRank - 1] = str;
            } else {
                outDims[outRank] = dim;
                outStrides[outRank] = str;
                outRank++;
            }
        }

        // Every mode had size 1, so a single size-1 mode with stride 0 stands for the whole
        // layout.
        if (outRank == 0) {
            return Layout.of(Shape.flat(1L), Stride.flat(0L));
        }
        // If no merges happened and no size-1 modes were dropped, return the flattened layout.
        if (outRank == dims.length) {
            return working;
        }

        // Trims the output buffers to the modes that were actually kept.
        long[] shrinkDims = Arrays.copyOf(outDims, outRank);
        long[] shrinkStrides = Arrays.copyOf(outStrides, outRank);
        return Layout.of(Shape.flat(shrinkDims), Stride.flat(shrinkStrides));
    }

    @Override
    public boolean canCoalesce(int mode) {
        // The rank counts top-level modes. Pairs are (i, i + 1), so there must be at least two
        // modes, and the last mode has no right neighbour.
        int l = shape.rank();
        if (l < 2) {
            return false;
        }
        int i = Util.wrapAround(mode, l);
        if (i == l - 1) {
            return false;
        }
        // p is null when either mode is nested and does not reduce to one dim/stride pair.
        ModePair p = modePairAt(i);
        // This is the same test coalesce(int) makes, so when it returns false, coalesce(mode)
        // returns this unchanged.
        return p != null && fitsWithin(p.leftStride, p.rightDim, p.rightStride);
    }

    @Override
    public Layout coalesce(int mode) {
        int l = shape.rank();
        if (l < 2) {
            return this;
        }
        int i = Util.wrapAround(mode, l);
        if (i == l - 1) {
            return this;
        }
        ModePair p = modePairAt(i);
        // Any mode that cannot be merged leaves the layout as it is rather than throwing.
        if (p == null || !fitsWithin(p.leftStride, p.rightDim, p.rightStride)) {
            return this;
        }
        // A fully flat layout is merged with plain array copies; otherwise replaceModes keeps the
        // nesting of the untouched modes.
        if (shape.isFlat() && stride.isFlat()) {
            return modeMerge(i, p);
        }
        return replaceModes(i, p);
    }

    // Reads the modes at index and index + 1 as single dim/stride pairs, or null when either
    // does not coalesce to rank one.
    private ModePair modePairAt(int index) {
        if (this.shape.isFlat() && this.stride.isFlat()) {
            // In the flat case both modes are read directly, with no coalescing.
            return new ModePair(shape.flatAt(index), stride.flatAt(index), shape.flatAt(index + 1), stride.flatAt(index + 1));
        }
        // Each nested mode is coalesced on its own so that, for example, a mode (2,4):(4,1)
        // reduces to (8):(1) and can be paired.
        Layout left = modeAt(index).coalesce();
        Layout right = modeAt(index + 1).coalesce();
        if (left.shape().rank() == 1 && right.shape().rank() == 1) {
            return new ModePair(left.shape().flatAt(0), left.stride().flatAt(0), right.shape().flatAt(0), right.stride().flatAt(0));
        }
        return null;
    }

    // Merges two adjacent modes using flat-array operations.
    // Called when both shape and stride are flat (the is-flat guard in coalesce(int)).
    private Layout modeMerge(int bestIdx, ModePair p) {
        long[] dims = shape.toArray();
        long[] strs = stride.toArray();

        // The merged mode has leftDim * rightDim elements; multiplyExact throws on overflow.
        long mergedDim = Math.multiplyExact(p.leftDim, p.rightDim);

        long[] newDims = new long[dims.length - 1];
        long[] newStrs = new long[strs.length - 1];

        // The copy keeps modes before bestIdx, writes the merged mode at bestIdx and shifts
        // everything after bestIdx + 1 left by one. For example, dims (2,3,4) with bestIdx 1
        // become (2,12).
        System.arraycopy(dims, 0, newDims, 0, bestIdx);
        System.arraycopy(strs, 0, newStrs, 0, bestIdx);
        newDims[bestIdx] = mergedDim;
        // The merged mode takes the right stride, because the right mode is the inner one whose
        // span the left stride matched.
        newStrs[bestIdx] = p.rightStride;
        System.arraycopy(dims, bestIdx + 2, newDims, bestIdx + 1, dims.length - bestIdx - 2);
        System.arraycopy(strs, bestIdx + 2, newStrs, bestIdx + 1, strs.length - bestIdx - 2);

        Shape newShape = Shape.flat(newDims);
        Stride newStride = Stride.flat(newStrs);
        return Layout.of(newShape, newStride);
    }

    private Layout replaceModes(int index, ModePair p) {
        long mergedDim = Math.multiplyExact(p.leftDim, p.rightDim);
        Shape mergedShape = Shape.flat(mergedDim);
        Stride mergedStride = Stride.flat(p.rightStride);

        // Replacing first and then removing index + 1 keeps both indices valid, since the replaced
        // mode still sits at index.
        Shape shapeResult = shape.replace(index, mergedShape).remove(index + 1);
        Stride strideResult = stride.replace(index, mergedStride).remove(index + 1);
        return Layout.of(shapeResult, strideResult);
    }

    @Override
    public boolean isCongruentWith(Layout other) {
        Objects.requireNonNull(other);
        // Both shape and stride must match in structure for two layouts to be congruent.
        return shape.isCongruentWith(other.shape()) && stride.isCongruentWith(other.stride());
    }

    @Override
    public Layout compose(Layout inner) {
        Objects.requireNonNull(inner);
        // The result has the inner layout's shape, and each coordinate goes through inner and then
        // this; buildLayout throws with MESSAGES[1] when that map cannot be written as strides.
        return buildLayout(inner.shape(), (coord) -> {
            return offsetOf(inner, coord);
        }, MESSAGES[1]);
    }

    @Override
    public Layout inverse() {
        if (!this.isBijective()) {
            throw new IllegalArgumentException(MESSAGES[2]);
        } else {
            OffsetRange range = offsetRange(this);
            // The offsets must cover exactly [0, size - 1].
            if (range.minOffset != 0 || range.maxOffset != shape.size() - 1) {
                throw new IllegalArgumentException(MESSAGES[11]);
            }
            // inv maps each offset to the linear index of the coordinate that reaches it. The new
            // layout reads its own coordinate as a linear position in shape and looks that
            // position up, which undoes this layout.
            long[] inv = inverseTable();
            return buildLayout(shape, (coord) -> {
                // The int cast holds because inverseTable rejects sizes above Integer.MAX_VALUE.
                return inv[(int) Indexing.coordToLinear(shape, coord)];
            }, MESSAGES[15]);
        }
    }

    @Override
    public Layout complement(long codomainSpanTarget) {
        if (codomainSpanTarget <= 0) {
            throw new IllegalArgumentException(MESSAGES[6]);
        }
        // A layout without elements covers nothing; tile the whole codomain row-major.
        if (this.shape.hasZeroElements()) {
            return Layout.rowMajor(new long[]{codomainSpanTarget});
        }
        // Coalescing first means injectivity and the gap walk see merged modes.
        Layout c = this.coalesce();
        if (!c.isInjective()) {
            throw new IllegalArgumentException(MESSAGES[3]);
        }
        // Only modes with more than one element count; an empty list means the layout reaches only
        // offset 0.
        List<DimStride> modes = collectModes(c);
        if (modes.isEmpty()) {
            return Layout.rowMajor(new long[]{codomainSpanTarget});
        }
        for (DimStride m : modes) {
            // The gap walk below needs nonnegative strides.
            if (m.stride < 0) {
                throw new IllegalArgumentException(MESSAGES[5]);
            }
        }
        modes.sort(Comparator.comparingLong((m) -> {
            return m.stride;
        }));

        // Walk modes by increasing stride, inserting a gap mode whenever a stride lies beyond the covered span.
        List<Long> compDims = new ArrayList<>();
        List<Long> compStrides = new ArrayList<>();
        long covered = 1L;
        for (DimStride m : modes) {
            // Each stride must be a multiple of the span covered so far. For example, modes (2:1)
            // and (3:4) start with covered = 1. The first gives mStr 1, adds no gap and sets
            // covered to 2. The second gives 4 % 2 = 0 and mStr 2, adds the gap (2:2) and sets
            // covered to 2*2*3 = 12.
            if (m.stride % covered != 0) {
                throw new IllegalArgumentException(MESSAGES[9]);
            }
            long mStr = m.stride / covered;
            if (mStr > 1) {
                compDims.add(mStr);
                compStrides.add(covered);
            }
            // covered now spans the gap mode and this mode as well.
            covered = Math.multiplyExact(Math.multiplyExact(covered, mStr), m.dim);
        }

        // Append the trailing gap to reach codomainSpanTarget (tile factor t = ceil(codomainSpanTarget / covered)).
        long tile = ceilDiv(codomainSpanTarget, covered);
        if (tile > 1) {
            compDims.add(tile);
            compStrides.add(covered);
        }
        // No gaps and no tiling means the layout already fills the target, so the complement is a
        // scalar.
        if (compDims.isEmpty()) {
            return Layout.scalar();
        }
        long[] outD = toLongArray(compDims);
        long[] outS = toLongArray(compStrides);
        // Coalescing merges gap modes that turn out adjacent.
        return Layout.of(Shape.flat(outD), Stride.flat(outS)).coalesce();
    }

    @Override
    public Layout logicalDivide(Layout tiler) {
        Objects.requireNonNull(tiler);
        // The tiler is paired with its complement over this layout's size, and this layout is
        // composed with the pair, so the result splits the domain into tile and rest.
        Layout comp = tiler.complement(shape.size());
        return compose(concat(tiler, comp));
    }

    @Override
    public Layout logicalProduct(Layout other) {
        Objects.requireNonNull(other);
        // The complement is sized to this layout's size times other's cosize. It is composed with
        // other and then appended after this layout as a second mode.
        Layout comp = complement(Math.multiplyExact(shape.size(), other.cosize()));
        Layout secondPart = comp.compose(other);
        return concat(this, secondPart);
    }

    // Maps a coordinate through the inner layout and then through this layout.
    private long offsetOf(Layout inner, long[] coord) {
        // The inner offset is treated as a linear index into this shape, turned back into a
        // coordinate and then dotted with this layout's strides.
        long intermediate = linearOffset(inner, coord);
        checkIndex(intermediate);
        long[] dimCoord = Indexing.linearToCoord(shape, intermediate);
        return linearOffset(this, dimCoord);
    }

    // Range-check linear index before converting back to dim coordinates.
    private void checkIndex(long linear) {
        // The valid linear range is [0, size - 1], and the error message reports that upper bound.
        long size = shape.size();
        if (linear < 0 || linear >= size) {
            throw new IllegalArgumentException(MESSAGES[10] + (size - 1) + "");
        }
    }

    // Builds the table from offset to linear coordinate index.
    private long[] inverseTable() {
        long size = shape.size();
        // A Java array cannot hold more than Integer.MAX_VALUE elements.
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(MESSAGES[14]);
        }
        long[] data = new long[(int) size];
        // The value -1 marks an offset not yet reached; collectInverse relies on it to detect both
        // duplicates and gaps.
        Arrays.fill(data, -1);
        collectInverse(this, data);
        return data;
    }

    @Override
    public String toString() {
        return shape.toString() + "" + stride.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares shape and stride through the Layout interface, so another
        // implementation with equal parts also counts as equal; hashCode uses the same two fields.
        return other instanceof Layout && Objects.equals(shape, ((Layout) other).shape()) && Objects.equals(this.stride, ((Layout) other).stride());
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, stride);
    }

    // Builds a layout over shape whose strides reproduce the given coordinate map.
    private static Layout buildLayout(Shape shape, CoordMapper fn, String errorMsg) {
        // With no coordinates to probe, zero strides stand in for the map.
        if (shape.hasZeroElements()) {
            return Layout.of(shape, Stride.zeros(shape));
        }
        long[] strideData = buildStrides(shape, fn, errorMsg);
        Stride template = Stride.template(shape, strideData);
        return Layout.of(shape, template);
    }

    // Derives one stride per flat mode from unit coordinates and checks that the map is linear.
    private static long[] buildStrides(Shape shape, CoordMapper fn, String errorMsg) {
        int r = shape.flatRank();
        long[] result = new long[r];
        long[] zeros = new long[r];
        // A map that strides can express must send the all-zero coordinate to offset 0.
        if (fn.apply(zeros) != 0) {
            throw new IllegalArgumentException(errorMsg);
        }

        for (int j = 0; j < r; j++) {
            // A mode of size 1 can only take coordinate 0, so its stride is irrelevant and set to
            // 0.
            if (shape.flatAt(j) > 1) {
                long[] unitVec = zeros.clone();
                unitVec[j] = 1;
                result[j] = fn.apply(unitVec);
            } else {
                result[j] = 0;
            }
        }
        // Unit probes fix the strides only if the map is linear, so every coordinate is checked;
        // this costs shape.size() calls of fn.
        if (verifyCoordinates(shape, result, fn)) {
            return result;
        }
        throw new IllegalArgumentException(errorMsg);
    }

    // Checks every coordinate of shape against the stride dot product.
    private static boolean verifyCoordinates(Shape shape, long[] strides, CoordMapper fn) {
        long[] dims = shape.toArray();
        long[] curIdx = new long[dims.length];

        // The walk starts at the all-zero coordinate and stops after the last one in row-major
        // order.
        for (; ; ) {
            if (fn.apply(curIdx) != dotProduct(strides, curIdx)) {
                return false;
            }
            if (!incrementCoordinate(curIdx, dims)) {
                return true;
            }
        }
    }

    // Fills data[offset] with the linear coordinate index that maps to it.
    private static void collectInverse(Layout layout, long[] data) {
        Shape shape = layout.shape();
        if (shape.hasZeroElements()) {
            return;
        }
        long[] dims = shape.toArray();
        long[] curIdx = new long[dims.length];

        while (true) {
            // Every offset must index data, whose length is this layout's size.
            long offsets = linearOffset(layout, curIdx);
            if (offsets < 0 || offsets >= data.length) {
                throw new IllegalArgumentException(MESSAGES[17]);
            }
            // An offset that is already filled means two coordinates share it, so the layout is
            // not injective.
            if (data[(int) offsets] != -1) {
                throw new IllegalArgumentException(MESSAGES[16]);
            }
            data[(int) offsets] = Indexing.coordToLinear(shape, curIdx);
            if (!incrementCoordinate(curIdx, dims)) {
                break;
            }
        }

        // Any slot still at -1 is an offset that no coordinate reached.
        for (long v : data) {
            if (v < 0) {
                throw new IllegalArgumentException(MESSAGES[11]);
            }
        }
    }

    private static long linearOffset(Layout layout, long[] coord) {
        long[] strides = layout.stride().toArray();
        return dotProduct(strides, coord);
    }

    private static long dotProduct(long[] strides, long[] coord) {
        // Strides and coordinate must have the same flat length.
        if (strides.length != coord.length) {
            throw new IllegalArgumentException(MESSAGES[13] + strides.length + MESSAGES[7] + coord.length);
        } else {
            long result = 0;

            for (int i = 0; i < strides.length; ++i) {
                // Exact arithmetic turns overflow into an ArithmeticException instead of a wrong
                // offset.
                long product = Math.multiplyExact(strides[i], coord[i]);
                result = Math.addExact(result, product);
            }

            return result;
        }
    }

    // Advances coord in row-major order; returns false after the last coordinate.
    private static boolean incrementCoordinate(long[] coord, long[] dims) {
        // The last index moves fastest. For example, with dims (2,3), (0,2) becomes (1,0); from
        // (1,2) every position wraps and the method returns false, leaving coord all zeros.
        for (int it = dims.length - 1; it >= 0; --it) {
            ++coord[it];
            if (coord[it] < dims[it]) {
                return true;
            }
            coord[it] = 0;
        }

        return false;
    }

    // Smallest and largest offset the layout can reach.
    private static OffsetRange offsetRange(Layout layout) {
        if (layout.shape().hasZeroElements()) {
            // An empty layout gets max below min, marking a range that holds no offsets.
            return new OffsetRange(0, -1);
        }
        long minOffset = 0;
        long maxOffset = 0;
        long[] dims = layout.shape().toArray();
        long[] strides = layout.stride().toArray();
        for (int i = 0; i < dims.length; ++i) {
            // Each mode adds (dim - 1) * stride to the maximum, or to the minimum when negative.
            // For example, dims (3,2) with strides (2,-5) give the range -5..4.
            if (dims[i] > 1) {
                long extent = Math.multiplyExact(dims[i] - 1, strides[i]);
                if (extent < 0) {
                    minOffset = Math.addExact(minOffset, extent);
                } else {
                    maxOffset = Math.addExact(maxOffset, extent);
                }
            }
        }

        return new OffsetRange(minOffset, maxOffset);
    }

    // True when the left stride equals the span of the right mode.
    private static boolean fitsWithin(long sLeft, long dRight, long rRight) {
        // For example, a right mode (4):(1) spans 4, so a left stride of 4 lets the two modes
        // merge into (16):(1) when the left dim is 4.
        long rCovered = Math.multiplyExact(dRight, rRight);
        return sLeft == rCovered;
    }

    // Modes with more than one element, as dim/stride pairs.
    private static List<DimStride> collectModes(Layout layout) {
        long[] dims = layout.shape().toArray();
        long[] strides = layout.stride().toArray();
        List<DimStride> result = new ArrayList<>(dims.length);

        for (int i = 0; i < dims.length; ++i) {
            if (dims[i] > 1) {
                result.add(new DimStride(dims[i], strides[i]));
            }
        }

        return result;
    }

    private static long ceilDiv(long dividend, long divisor) {
        // The caller passes a covered span that is at least 1. For example, ceilDiv(24,12) is 2
        // and ceilDiv(25,12) is 3.
        if (divisor > 0) {
            long quotient = dividend / divisor;
            long remainder = dividend % divisor;
            return remainder == 0 ? quotient : Math.addExact(quotient, 1L);
        } else {
            throw new IllegalArgumentException(MESSAGES[0]);
        }
    }

    private static long[] toLongArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            result[i] = list.get(i);
        }
        return result;
    }

    // Concatenates two layouts mode-wise.
    private static Layout concat(Layout first, Layout second) {
        // The shapes and the strides are each joined in the same order, which keeps the result
        // congruent.
        return Layout.of(Shape.of(first.shape(), second.shape()), Stride.of(first.stride(), second.stride()));
    }

    public static Layout of(Shape shape, Stride stride) {
        return new ShapeStrideLayout(shape, stride);
    }

    // Singleton scalar layout factory method.
    public static Layout scalar() {
        // Every call returns the same instance, created at class initialization.
        return SCALAR;
    }

    static {
        // MESSAGES is filled before SCALAR is built, so the constructor's error text is available
        // during initialization.
        String[] decodedMessages = new String[19];
        int messageCount = 0;
        String tempEncodedSegment = "";
        int segmentLength = tempEncodedSegment.length();
        char currentDelta = '\u0017';
        int currentOffset = -1;
        int key = 116;
        boolean secondBlock = false;

        while (true) {
            currentOffset++;
            char[] chars = tempEncodedSegment.substring(currentOffset, currentOffset + currentDelta).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int maskConstant;
                switch (index % 7) {
                    case 0:
                        maskConstant = 103;
                        break;
                    case 1:
                        maskConstant = 83;
                        break;
                    case 2:
                        maskConstant = 36;
                        break;
                    case 3:
                        maskConstant = 56;
                        break;
                    case 4:
                        maskConstant = 15;
                        break;
                    case 5:
                        maskConstant = 118;
                        break;
                    default:
                        maskConstant = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ maskConstant));
            }
            decodedMessages[messageCount++] = new String(chars).intern();

            // Each following segment is prefixed by its length.
            if ((currentOffset += currentDelta) < segmentLength) {
                currentDelta = tempEncodedSegment.charAt(currentOffset);
                continue;
            }
            if (secondBlock) {
                break;
            }

            // Switch to the second encoded block, which uses its own key.
            tempEncodedSegment = "";
            segmentLength = tempEncodedSegment.length();
            currentDelta = '8';
            currentOffset = -1;
            key = 121;
            secondBlock = true;
        }

        MESSAGES = decodedMessages;
        SCALAR = of(Shape.scalar(), Stride.scalar());
    }

}
