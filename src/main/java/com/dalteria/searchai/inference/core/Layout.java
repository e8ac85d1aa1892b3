/*
 * Declares the layout algebra over hierarchical shapes and strides, and supplies the stride-only
 * parts as default methods: row-major construction, flattening, offset span, and the injectivity,
 * bijectivity and contiguity tests. Every static constructor forwards to the factory in the impl
 * package. The defaults read only shape() and stride() through their leaf arrays, except
 * isInjective, which also relies on coalesce().
 */
package com.dalteria.searchai.inference.core;

import com.dalteria.searchai.inference.core.impl.LayoutFactory;

/**
 * Maps logical coordinates of a {@link Shape} to element offsets through a congruent {@link Stride}.
 */
public interface Layout {

    Shape shape();

    Stride stride();

    Layout modeAt(int index);

    /** Equivalent layout with size-1 modes dropped and contiguous modes merged. */
    Layout coalesce();

    boolean canCoalesce(int mode);

    Layout coalesce(int mode);

    boolean isCongruentWith(Layout other);

    Layout compose(Layout inner);

    Layout inverse();

    Layout complement(long codomainSpanTarget);

    Layout logicalDivide(Layout tiler);

    Layout logicalProduct(Layout other);

    static Layout of(Shape shape, Stride stride) {
        return LayoutFactory.of(shape, stride);
    }

    static Layout scalar() {
        return LayoutFactory.scalar();
    }

    /** Row-major (C order) layout: the last leaf dimension has stride 1. */
    static Layout rowMajor(Shape shape) {
        long[] dims = shape.toArray();
        long[] strides = new long[dims.length];
        long running = 1;
        for (int i = dims.length - 1; i >= 0; i--) {
            strides[i] = running;
            // A zero dimension counts as 1 here so that the strides of earlier dimensions stay
            // nonzero; for (2,0,3) the strides are (3,3,1).
            running = Math.multiplyExact(running, Math.max(dims[i], 1L));
        }
        return of(shape, Stride.template(shape, strides));
    }

    static Layout rowMajor(long[] dims) {
        return rowMajor(Shape.flat(dims));
    }

    /** Same leaf dimensions and strides without nesting. */
    default Layout flatten() {
        return of(Shape.flat(shape().toArray()), Stride.flat(stride().toArray()));
    }

    /** One past the largest offset reached (0 for an empty layout). */
    default long cosize() {
        if (shape().hasZeroElements()) {
            return 0;
        }
        long max = 0;
        for (int i = 0; i < shape().flatRank(); i++) {
            // Absolute strides are used, so a negative stride counts its reach as if it were
            // positive. Shape (2,3) with strides (3,1) gives 1*3+2*1=5, so the cosize is 6.
            max = Math.addExact(max, Math.multiplyExact(shape().flatAt(i) - 1, Math.abs(stride().flatAt(i))));
        }
        return max + 1;
    }

    /** True when distinct coordinates map to distinct offsets. */
    default boolean isInjective() {
        Layout c = coalesce();
        long[] dims = c.shape().toArray();
        long[] strides = c.stride().toArray();
        Integer[] order = new Integer[dims.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Modes are walked from the smallest absolute stride upward. Each mode with more than one
        // element must start at or beyond the span already covered by the smaller ones. If the
        // coalesced modes were (2,2) with strides (1,1), the second stride 1 is below span 2, so
        // the layout is not injective.
        java.util.Arrays.sort(order, java.util.Comparator.comparingLong(i -> Math.abs(strides[i])));
        long span = 1;
        for (int i : order) {
            if (dims[i] <= 1) {
                continue;
            }
            if (Math.abs(strides[i]) < span) {
                return false;
            }
            span = Math.multiplyExact(Math.abs(strides[i]), dims[i]);
        }
        return true;
    }

    /** True when the layout is injective and covers exactly {@code [0, size)}. */
    default boolean isBijective() {
        return isInjective() && cosize() == shape().size();
    }

    /**
     * True when the leaf modes from {@code fromMode} on are laid out row-major contiguously
     * (size-1 dimensions are ignored).
     */
    default boolean isSuffixContiguous(int fromMode) {
        long expected = 1;
        long[] dims = shape().toArray();
        long[] strides = stride().toArray();
        // Scans backwards, expecting each stride to equal the product of the later non-unit
        // dimensions; shape (4,1,3) needs strides (3, anything, 1).
        for (int i = dims.length - 1; i >= fromMode; i--) {
            if (dims[i] == 1) {
                continue;
            }
            if (strides[i] != expected) {
                return false;
            }
            expected = Math.multiplyExact(expected, dims[i]);
        }
        return true;
    }
}
