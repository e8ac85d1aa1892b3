/*
 * A counted loop node with loop-carried scalar variables. The bounds and step are expressions
 * evaluated before the loop. IterArg pairs each variable's name with its starting value, SRef
 * reads the variable inside the body, and the body's closing Yield gives the next values in
 * IterArg order. inputs() lists every operand in a fixed order that nodes walking the IR depend
 * on.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code for (indexName = lowerBound; indexName < upperBound; indexName += step) body}. Each
 * iteration argument is a scalar variable set to its initial value before the loop and to the
 * matching value of the body's {@link Yield} after every iteration; {@link SRef}s read it.
 */
public record StructuredFor(int id, String indexName, LIRExprNode lowerBound, LIRExprNode upperBound,
                            LIRExprNode step, List<IterArg> iterArgs, Block body) implements LIRExprNode {

    /** A loop-carried scalar variable and its value before the first iteration. */
    public record IterArg(String name, LIRExprNode init) {
    }

    public StructuredFor {
        // The iteration arguments become an unmodifiable copy; the body Block already copies its
        // own statements.
        iterArgs = List.copyOf(iterArgs);
    }

    public StructuredFor(String indexName, LIRExprNode lowerBound, LIRExprNode upperBound, LIRExprNode step,
                         List<IterArg> iterArgs, Block body) {
        this(LIRExprNode.nextId(), indexName, lowerBound, upperBound, step, iterArgs, body);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.STRUCTURED_FOR;
    }

    @Override
    public DataType dataType() {
        return null;
    }

    @Override
    public LIRExprNode[] inputs() {
        // The order is lower bound, upper bound, step, each init in iterArgs order, then the body;
        // the Yield values are reached only through the body.
        List<LIRExprNode> all = new ArrayList<>(List.of(lowerBound, upperBound, step));
        iterArgs.forEach(a -> all.add(a.init()));
        all.add(body);
        return all.toArray(LIRExprNode[]::new);
    }
}
