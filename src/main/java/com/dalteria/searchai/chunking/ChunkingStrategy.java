/*
 * Defines the contract for a named splitter factory. Each call to create builds a splitter from
 * the document context and the sizing, and the sizing record carries both the sizes in the
 * settings unit and character fallbacks.
 */
package com.dalteria.searchai.chunking;

import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.model.TokenCountEstimator;

/** A way of splitting documents into chunks, chosen by its name in the chunking settings. */
public interface ChunkingStrategy {

	/** Name of the strategy in the settings. */
	String name();

	DocumentSplitter create(ChunkContext context, Sizing sizing);

	/**
	 * Chunk size and overlap in the unit of the settings, the tokenizer counting tokens (null when sizes are not in
	 * tokens or no tokenizer is available) and the sizes in characters to use without a tokenizer.
	 */
	record Sizing(String unit, int size, int overlap, TokenCountEstimator tokenizer, int fallbackSize,
			int fallbackOverlap) {

		/** Whether the chunks are sized in tokens. */
		public boolean tokenMode() {
			// The choice depends only on whether a tokenizer is present; the unit string plays no
			// part.
			return tokenizer != null;
		}
	}
}
