/*
 * Sealed source of tensor data with input tensors, named attributes, and execute() producing a
 * memory view.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.List;
import java.util.Map;

sealed interface Operation permits ArangeOp, ConstantTensor, ShapedRandomTensor, TirGraphExecutor {
    List<Tensor> inputs();
    Map<String, Object> attributes();
    MemoryView<?> execute();
}
