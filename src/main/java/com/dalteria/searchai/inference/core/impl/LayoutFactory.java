/*
 * Lets the static constructors of the Layout interface, which lives in another package, create
 * instances of the package-private implementation by forwarding to its static factories.
 */
package com.dalteria.searchai.inference.core.impl;

import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.Stride;

/**
 * Public entry to the package-private {@link ShapeStrideLayout} implementation of {@link Layout}.
 */
public final class LayoutFactory {
    private LayoutFactory() {
    }

    public static Layout of(Shape shape, Stride stride) {
        return ShapeStrideLayout.of(shape, stride);
    }

    public static Layout scalar() {
        return ShapeStrideLayout.scalar();
    }
}
