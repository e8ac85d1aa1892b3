package com.dalteria.searchai.inference.core.impl;

import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.ir.tir.ViewKind;

/**
 * Result describing the derived view kind, layout, byte offset and whether lazy indexing is needed.
 */
public record ViewTransforms$ViewTransformSpec(
    ViewKind kind,
    Layout layout,
    long byteOffsetDelta,
    boolean needsLazyIndexing) {
    
    private static boolean enabled = false; // Static field common to all record instances

    static {
        if( isDisabled() ) {
            setEnabled( true );
        }
    }
    
    public static ViewTransforms$ViewTransformSpec simple(
            final ViewKind kind,
            final Layout layout,
            final long byteOffsetDelta) {
        return new ViewTransforms$ViewTransformSpec(kind, layout, byteOffsetDelta, false);
    }

    public static ViewTransforms$ViewTransformSpec lazy(
            final ViewKind kind,
            final Layout layout,
            final long byteOffsetDelta) {
        return new ViewTransforms$ViewTransformSpec(kind, layout, byteOffsetDelta, true);
    }

    public static void setEnabled(final boolean flag) {
        enabled = flag;
    }
    
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns {@code true} when the flag is not set.
     */
    public static boolean isDisabled() {
        if (!getEnabled()) {
            return true;
        } else {
            return false;
        }
    }
}
