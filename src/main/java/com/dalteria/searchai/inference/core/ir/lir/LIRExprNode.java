/*
 * A sealed set of loop-IR node records. They share one id counter, report a value type and expose
 * their operand nodes in order. Each record's convenience constructor draws its id from nextId(),
 * so nodes built that way get distinct ids in the process.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of the loop IR: a scalar or index expression, or a statement. Every node carries a
 * process-unique {@link #id()}.
 */
public sealed interface LIRExprNode
        permits SInput, SRef, SConst, SFromIndex, SLoad, SUnary, SBinary, STernary, SCast,
        IVar, IConst, IBinary, IFromScalar, Block, Store, Yield, StructuredFor {

    int id();

    LIRExprKind kind();

    /** Value type of an expression ({@link DataType#I64} for index expressions), null for statements. */
    DataType dataType();

    /** Direct operands, in order. */
    LIRExprNode[] inputs();

    /** Next node id. */
    static int nextId() {
        // incrementAndGet is atomic, so ids stay distinct across threads; the first id handed out
        // is 1.
        return Ids.NEXT.incrementAndGet();
    }

    /**
     * Interface fields are always public, so the counter is held in this nested class to keep it
     * private.
     */
    final class Ids {
        private static final AtomicInteger NEXT = new AtomicInteger();

        private Ids() {
        }
    }
}
