/*
 * Keeps one fixed list of the five strategy instances, built on the first lookup. It resolves a
 * settings name to one of them by comparing trimmed, lower-cased names.
 */
package com.dalteria.searchai.chunking;

import java.util.List;
import java.util.Locale;

/** The chunking strategies, found by name. */
public final class ChunkingStrategies {

	private static volatile List<ChunkingStrategy> strategies;

	private ChunkingStrategies() {
	}

	static List<ChunkingStrategy> all() {
		// The list is built on the first call, and later calls return the same immutable List.of
		// instance.
		if (strategies == null) {
			strategies = List.of(new ParagraphChunkingStrategy(), new SentenceChunkingStrategy(),
					new RecursiveChunkingStrategy(), new SemanticChunkingStrategy(), new StructuralChunkingStrategy());
		}
		return strategies;
	}

	/** The strategy of the name (case and blanks ignored), null for an unknown name. */
	public static ChunkingStrategy resolve(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}
		// For example, " Sentence " becomes "sentence" and matches a strategy whose name
		// lower-cases to the same text; the first match in list order wins.
		String wanted = name.trim().toLowerCase(Locale.ROOT);
		for (ChunkingStrategy strategy : all()) {
			if (strategy.name().toLowerCase(Locale.ROOT).equals(wanted)) {
				return strategy;
			}
		}
		return null;
	}
}
