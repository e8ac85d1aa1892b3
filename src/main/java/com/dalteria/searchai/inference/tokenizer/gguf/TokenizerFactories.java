/*
 * Groups five string-keyed tables: factories that build a tokenization model, normalizer or
 * splitter from a GGUF, plus two string-to-string name maps. The constructor stores the maps as
 * passed, so later changes by their owner show through here.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.Normalizer;
import com.dalteria.searchai.inference.tokenizer.Splitter;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;

import java.util.Map;
import java.util.function.Function;

final class TokenizerFactories {
	final Map<String, Function<GGUF, TokenizationModel>> modelFactories;
	final Map<String, Function<GGUF, Normalizer>> normalizerFactories;
	final Map<String, Function<GGUF, Splitter>> splitterFactories;
	final Map<String, String> modelNames;
	final Map<String, String> typeNames;

	TokenizerFactories(
			Map<String, Function<GGUF, TokenizationModel>> modelFactories,
			Map<String, Function<GGUF, Normalizer>> normalizerFactories,
			Map<String, Function<GGUF, Splitter>> splitterFactories,
			Map<String, String> modelNames,
			Map<String, String> typeNames) {
		this.modelFactories = modelFactories;
		this.normalizerFactories = normalizerFactories;
		this.splitterFactories = splitterFactories;
		this.modelNames = modelNames;
		this.typeNames = typeNames;
	}
}
