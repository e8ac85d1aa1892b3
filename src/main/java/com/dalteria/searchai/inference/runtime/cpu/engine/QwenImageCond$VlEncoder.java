package com.dalteria.searchai.inference.runtime.cpu.engine;

/** Condition encoder that turns a tokenized prompt and vision embeddings into hidden states. */
public interface QwenImageCond$VlEncoder {
    /** @param inputIds tokenized prompt; @param pixelEmbeds vision embeddings */
    float[][] hiddenStates(int[] inputIds, float[][] pixelEmbeds);
}
