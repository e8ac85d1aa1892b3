package com.dalteria.searchai.inference.runtime.vision;

/** Weights for a normalized two-layer MLP block. */
record MlpBlockWeights(
        float[] nw, float[] nb,
        float[][] fc1W, float[] fc1B,
        float[][] fc2W, float[] fc2B) {}
