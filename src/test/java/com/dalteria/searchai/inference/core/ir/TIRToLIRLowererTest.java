/*
 * Lowers a small tensor graph, a max over the last axis of a negated broadcast constant, into the
 * loop-level IR and checks the loops it produces. The expected form is a row loop that holds a
 * column loop. The column loop carries an accumulator as an iteration argument and yields a MAX
 * step each time. A store after the column loop writes that accumulator to the output.
 */
package com.dalteria.searchai.inference.core.ir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.ir.lir.Block;
import com.dalteria.searchai.inference.core.ir.lir.IConst;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.SBinary;
import com.dalteria.searchai.inference.core.ir.lir.SConst;
import com.dalteria.searchai.inference.core.ir.lir.SRef;
import com.dalteria.searchai.inference.core.ir.lir.Store;
import com.dalteria.searchai.inference.core.ir.lir.StructuredFor;
import com.dalteria.searchai.inference.core.ir.lir.Yield;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.ReductionOp;
import com.dalteria.searchai.inference.core.ir.tir.ReductionOperator;
import com.dalteria.searchai.inference.core.ir.tir.ScalarConstant;
import com.dalteria.searchai.inference.core.ir.tir.TIRGraph;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOp;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class TIRToLIRLowererTest {

    @Test
    void reductionOverElementwiseBecomesAccumulatingLoop() {
        // The FP32 value is passed as its raw bit pattern and broadcast to shape (2,3).
        ScalarConstant c = ScalarConstant.broadcast(Float.floatToRawIntBits(-1.5f), DataType.FP32, Shape.of(2, 3));
        // Axis -1 reduces the 3 columns, and false leaves that axis out, so the output has 2
        // elements.
        ReductionOp max = new ReductionOp(ReductionOperator.MAX, new UnaryOp(UnaryOperator.NEGATE, c),
                new int[]{-1}, false, DataType.FP32);

        LIRGraph lir = new TIRToLIRLowerer().lower(new TIRGraph(List.of(), max));

        assertEquals(List.of(), lir.inputs());
        assertEquals(2, lir.outputs().getFirst().elementCount());
        // a single top-level loop nest, as the parallel C emitter requires
        assertEquals(1, ((Block) lir.body()).statements().size());
        StructuredFor rows = assertInstanceOf(StructuredFor.class, ((Block) lir.body()).statements().getFirst());
        assertEquals(2, ((IConst) rows.upperBound()).value());
        // The column loop is the first statement of the row body and has bound 3.
        StructuredFor cols = assertInstanceOf(StructuredFor.class, rows.body().statements().get(0));
        assertEquals(3, ((IConst) cols.upperBound()).value());
        // The accumulator starts at negative infinity, which is the identity for max.
        SConst init = (SConst) cols.iterArgs().getFirst().init();
        assertEquals(Float.NEGATIVE_INFINITY, Float.intBitsToFloat((int) init.rawBits()));
        // The column loop's last statement yields the next accumulator value through a binary MAX.
        SBinary step = (SBinary) ((Yield) cols.body().statements().getLast()).values().getFirst();
        assertEquals(BinaryOperator.MAX, step.op());
        // The store follows the column loop in the row body and writes the accumulator by its
        // name.
        Store store = assertInstanceOf(Store.class, rows.body().statements().get(1));
        assertEquals(cols.iterArgs().getFirst().name(), ((SRef) store.value()).name());
    }
}
