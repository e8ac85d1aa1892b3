/*
 * Immutable record holding a list of TIR nodes alongside a list of tensors.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.ir.tir.TIRNode;

import java.util.List;

record LoweredGraph(List<TIRNode> nodes, List<Tensor> tensors) {
}
