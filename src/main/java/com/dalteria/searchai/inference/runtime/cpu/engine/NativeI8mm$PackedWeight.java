package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.lang.foreign.MemorySegment;

public record NativeI8mm$PackedWeight(MemorySegment qi8, MemorySegment scales, int N, int K) {}
