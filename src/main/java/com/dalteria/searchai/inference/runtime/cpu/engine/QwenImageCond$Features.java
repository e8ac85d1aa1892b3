package com.dalteria.searchai.inference.runtime.cpu.engine;

public record QwenImageCond$Features(float[][] feat, int[] mask) {}
