/*
 * A scalar literal kept as raw bits plus a type, with no inputs. It uses the bit layout that
 * formatScalarValue decodes.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Scalar constant given by its raw bits.
 */
public record SConst(int id, long rawBits, DataType dataType) implements LIRExprNode {
    /**
     * The bits are stored as given; nothing narrows them to the width of dataType.
     */
    public SConst(long rawBits, DataType dataType) {
        this(LIRExprNode.nextId(), rawBits, dataType);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.S_CONST;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{};
    }
}
