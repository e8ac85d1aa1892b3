package com.dalteria.searchai.inference.core.ir.lir;

/**
 * A single node in a singly linked list of expression entries.
 *
 * <p>
 * Each node carries a reference to a {@link LIRExprNode}, an integer index
 * associated with it, and a pointer to the next node.
 */
final class ExprChainNode {

	/** The expression node referenced by this chain entry. */
	final LIRExprNode expr;
	/** The index associated with {@link #expr}. */
	final int index;
	/** The next node in the list, or {@code null}. */
	ExprChainNode next;

	/**
	 * Creates a new chain node.
	 *
	 * @param expr  the expression node
	 * @param index the index associated with the expression
	 * @param next  the next node in the list, or {@code null}
	 */
	ExprChainNode(LIRExprNode expr, int index, ExprChainNode next) {
		this.expr = expr;
		this.index = index;
		this.next = next;
	}
}
