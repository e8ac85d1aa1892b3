/*
 * A literal index value as a leaf node with no inputs. Its value type is fixed to I64.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * Index constant.
 */
public record IConst(int id, long value) implements LIRExprNode {
    public IConst(long value) {
        this(LIRExprNode.nextId(), value);
    }

    @Override
    public LIRExprKind kind() {
        return LIRExprKind.I_CONST;
    }

    @Override
    public DataType dataType() {
        // Index expressions all report I64, so an index constant can be used wherever another
        // index node fits.
        return DataType.I64;
    }

    @Override
    public LIRExprNode[] inputs() {
        return new LIRExprNode[]{};
    }
}
