/*
 * Shared structural helper for the C-like emitters: pulls the values a block yields at its end.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.ir.lir.Block;
import com.dalteria.searchai.inference.core.ir.lir.Yield;

import java.util.List;

/**
 * Structural helpers shared by the C-like emitters.
 */
public final class CLikeSourceSupport {
    private CLikeSourceSupport() {
    }

    /** The block's closing yield, or an empty one when it has none. */
    public static Yield extractYield(Block block) {
        // Only a Yield in last position counts; an empty block or a different last statement
        // produces a yield with no values.
        return !block.statements().isEmpty() && block.statements().getLast() instanceof Yield yield
                ? yield : new Yield(List.of());
    }
}
