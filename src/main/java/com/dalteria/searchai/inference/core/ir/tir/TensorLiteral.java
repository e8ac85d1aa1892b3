package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

/**
 * A tensor constant: the raw bits of its value together with its
 * data type and shape.
 */
record TensorLiteral(long rawBits, DataType dataType, Shape shape) {}
