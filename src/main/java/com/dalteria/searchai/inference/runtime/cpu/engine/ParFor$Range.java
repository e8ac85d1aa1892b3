package com.dalteria.searchai.inference.runtime.cpu.engine;

public interface ParFor$Range { void run(int lo, int hi); }
