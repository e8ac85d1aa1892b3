package com.dalteria.searchai.inference.runtime.vision;

import java.lang.foreign.MemorySegment;

/** Off-heap weight and bias segments for a linear layer. */
record LinearWeights(MemorySegment w, MemorySegment bias, int out, int in) {}
