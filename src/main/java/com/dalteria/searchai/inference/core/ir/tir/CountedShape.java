/*
 * Pairs a count with a data type and shape as one record.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

record CountedShape(long count, DataType dataType, Shape shape) {}
