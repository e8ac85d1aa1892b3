/*
 * The common type of kernel arguments: either a buffer or a scalar, each with an element type.
 */
package com.dalteria.searchai.inference.core.ir.lir;

import com.dalteria.searchai.inference.core.DataType;

/**
 * A kernel argument: a buffer or a scalar.
 */
public sealed interface LIRInput permits BufferRef, ScalarInput {
    DataType dataType();
}
