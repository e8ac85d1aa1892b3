package com.dalteria.searchai.inference.runtime.cpu.engine;

public interface MoeGgufRunner$TokenSink { void accept(String piece); }
