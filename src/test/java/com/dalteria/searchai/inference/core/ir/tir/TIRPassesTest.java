/*
 * Covers two tensor-graph passes. Common subexpression elimination merges nodes that compute the
 * same thing, even when they are built as separate objects, and keeps different computations
 * apart. The constant folder evaluates unary, binary and cast operations on scalar constants and
 * returns null where it will not fold.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class TIRPassesTest {

    /**
     * Scalar constants hold their value as raw bits in a long, so an FP32 value is stored as its
     * int bit pattern.
     */
    private static long f32(float v) {
        return Float.floatToRawIntBits(v);
    }

    @Test
    void cseMergesEqualSubexpressionsOnly() {
        ScalarConstant c = ScalarConstant.broadcast(f32(2f), DataType.FP32, Shape.of(4));
        TIRNode exp1 = new UnaryOp(UnaryOperator.EXP, c);
        // exp2 is built on a fresh but equal constant, and sum2 names the same axis as -1, so sum1
        // and sum2 merge.
        TIRNode exp2 = new UnaryOp(UnaryOperator.EXP, ScalarConstant.broadcast(f32(2f), DataType.FP32, Shape.of(4)));
        TIRNode log = new UnaryOp(UnaryOperator.LOG, c);
        TIRNode sum1 = new ReductionOp(ReductionOperator.SUM, exp1, new int[]{0}, false, DataType.FP32);
        TIRNode sum2 = new ReductionOp(ReductionOperator.SUM, exp2, new int[]{-1}, false, DataType.FP32);
        TIRNode sumLog = new ReductionOp(ReductionOperator.SUM, log, new int[]{0}, false, DataType.FP32);

        TIRGraph out = new TIRCSEPass().run(new TIRGraph(List.of(), List.of(sum1, sum2, sumLog)));

        assertSame(out.outputs().get(0), out.outputs().get(1));
        assertNotSame(out.outputs().get(0), out.outputs().get(2));
        // Reducing the only axis without keeping it leaves a scalar.
        assertEquals(Shape.scalar(), out.outputs().get(0).shape());
        assertEquals(5, out.topologicalOrder().size()); // one constant, exp, log and two sums
    }

    @Test
    void constantFoldingFollowsTypeRules() {
        ScalarConstant a = ScalarConstant.of(f32(1.5f), DataType.FP32);
        ScalarConstant b = ScalarConstant.of(f32(2.25f), DataType.FP32);
        assertEquals(3.75f, Float.intBitsToFloat((int) IRConstantFolder.foldBinary(BinaryOperator.ADD, a, b).rawBits()));
        assertEquals(-1.5f, Float.intBitsToFloat((int) IRConstantFolder.foldUnary(UnaryOperator.NEGATE, a).rawBits()));

        ScalarConstant seven = ScalarConstant.of(7, DataType.I32);
        ScalarConstant zero = ScalarConstant.of(0, DataType.I32);
        // The bitwise NOT of 7 in two's complement is -8.
        assertEquals(-8, IRConstantFolder.foldUnary(UnaryOperator.BITWISE_NOT, seven).rawBits());
        // Integer division by zero is not folded and gives null.
        assertNull(IRConstantFolder.foldBinary(BinaryOperator.DIVIDE, seven, zero));
        // FP32 and I32 operands are not folded together, so mixed types give null.
        assertNull(IRConstantFolder.foldBinary(BinaryOperator.ADD, a, seven));

        // Casting -2.75 to I8 truncates toward zero, which gives -2.
        ScalarConstant cast = IRConstantFolder.foldCast(ScalarConstant.of(f32(-2.75f), DataType.FP32), DataType.I8);
        assertEquals(DataType.I8, cast.dataType());
        assertEquals(-2, cast.rawBits());
    }
}
