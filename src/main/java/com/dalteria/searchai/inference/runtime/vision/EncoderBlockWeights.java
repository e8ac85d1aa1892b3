package com.dalteria.searchai.inference.runtime.vision;

/** Weights for a single encoder block. */
record EncoderBlockWeights(
        float[] n1w, float[] n1b,
        float[] n2w, float[] n2b,
        float[][] qkvW, float[] qkvB,
        float[][] projW, float[] projB,
        float[][] fc1W, float[] fc1B,
        float[][] fc2W, float[] fc2B) {}
