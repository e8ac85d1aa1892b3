/*
 * Checks the two ways VectorSearch merges two weighted hit lists by url: rank fusion and score
 * fusion.
 */
package com.dalteria.searchai.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dalteria.api.restjson.search.SearchResultDocument;

class VectorSearchTest {

	private static Map<String, Object> hit(String url, double score) {
		return Map.of("url", url, "score", score);
	}

	private static List<Object> urls(List<SearchResultDocument> results) {
		return results.stream().map(d -> d.getSource().get("url")).toList();
	}

	@Test
	void rankFusionFavoursDocumentsFoundByBothSearches() {
		List<SearchResultDocument> fused = VectorSearch.fuseRanks(
				List.of(hit("a", 9), hit("b", 8), hit("c", 7)),
				List.of(hit("c", 0.9), hit("c", 0.8), hit("d", 0.7)), 0.5, 0.5);
		assertEquals(List.of("c", "a", "b", "d"), urls(fused));
		// c ranks 3rd in the first list and 1st in the second, so it scores 0.5/(60+3) +
		// 0.5/(60+1); its repeated hit adds nothing.
		assertEquals(0.5 / 63 + 0.5 / 61, (double) fused.get(0).getSource().get("score"), 1e-12);
	}

	@Test
	void scoreFusionNormalisesEachList() {
		List<SearchResultDocument> fused = VectorSearch.fuseScores(
				List.of(hit("a", 20), hit("b", 10)),
				List.of(hit("b", 0.9), hit("c", 0.5)), 0.3, 0.7);
		assertEquals(List.of("b", "a", "c"), urls(fused));
		// Min-max scaling makes b 0 in the first list and 1 in the second, so it scores 0.3·0 +
		// 0.7·1 = 0.7.
		assertEquals(0.7, (double) fused.get(0).getSource().get("score"), 1e-12);
	}
}
