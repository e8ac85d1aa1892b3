/*
 * Runs nearest-neighbour queries over the comma-joined collection indices and turns each match
 * into a SearchResultDocument whose source holds the chunk metadata, text and score. Facet filters
 * are applied after the query, so the fetch size doubles until enough matches pass or no more can
 * come back. searchResultsRRF and searchResultsRerank take the keyword and vector responses, pull
 * out their sources and merge them on a shared identity key into one list sorted by fused score.
 * That fused score replaces each source's score. All methods are static and keep no state between
 * calls.
 */
package com.dalteria.searchai.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalteria.api.restjson.search.FacetRequestItem;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;

/**
 * Vector (k nearest neighbour) search over the embedded chunks of the collections, and the fusion of keyword and
 * vector results: weighted reciprocal rank fusion, or a weighted sum of the normalised scores.
 */
public final class VectorSearch {

	/** Rank constant of the reciprocal rank fusion. */
	static final int RRF_K = 60;

	/** Most chunks one nearest neighbour request asks for (the default result window of an index). */
	static final int MAX_FETCH = 10000;

	private VectorSearch() {
	}

	/**
	 * This is a nearest-neighbour search with no facet filtering.
	 */
	public static SearchResponse knnSearch(List<String> collections, List<Float> vector, int k, double threshold) {
		return knnSearchWithFacets(collections, vector, k, threshold, null);
	}

	/** The k chunks nearest the vector with at least the score, of documents passing the request's facet filters. */
	public static SearchResponse knnSearchWithFacets(List<String> collections, List<Float> vector, int k,
			double threshold, SearchRequest request) {
		// The boxed list is unboxed element by element, so a null element throws a
		// NullPointerException.
		float[] values = new float[vector.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = vector.get(i);
		}
		// A store is built for every call. Joining the collections with commas lets one request
		// cover all of their indices.
		SBOpensearchEmbeddingStore store = SBOpensearchEmbeddingStore.builder()
				.openSearchClient(OpensearchJavaClient.getInstance().getClient()).indexName(String.join(",", collections))
				.build();
		List<SearchResultDocument> documents = new ArrayList<>();
		// Filtering happens after retrieval, so fetching k matches can leave fewer than k that
		// pass. With k = 10, the fetch size goes 10, 20, 40 … 5120, then caps at 10000.
		int fetch = k;
		while (true) {
			List<EmbeddingMatch<TextSegment>> matches = store.search(EmbeddingSearchRequest.builder()
					.queryEmbedding(Embedding.from(values)).maxResults(fetch).minScore(threshold).build()).matches();
			// Each round queries again from the top, so the previous round's documents are
			// discarded and the list is rebuilt.
			documents.clear();
			for (EmbeddingMatch<TextSegment> match : matches) {
				if (documents.size() >= k) {
					break;
				}
				// Text and score are written into a new map built from the metadata, and they
				// override any metadata keys with the same names.
				Map<String, Object> source = new LinkedHashMap<>(match.embedded().metadata().toMap());
				source.put("text", match.embedded().text());
				source.put("score", match.score());
				if (passesFacets(source, request == null ? null : request.getFacets())) {
					SearchResultDocument document = new SearchResultDocument();
					document.setSource(source);
					documents.add(document);
				}
			}
			// The loop stops when k documents pass, when the store returned fewer matches than
			// asked (none left above the threshold), or when the cap has been reached.
			if (documents.size() >= k || matches.size() < fetch || fetch >= MAX_FETCH) {
				break;
			}
			fetch = Math.min(fetch * 2, MAX_FETCH);
		}
		SearchResponse response = new SearchResponse();
		response.setResult(documents);
		// hits is the number of documents returned, not a total count of all matches.
		response.setHits(documents.size());
		response.setIndexIDs(collections);
		return response;
	}

	/** Whether the document has, for every facet with a filter, one of the filter's values. */
	static boolean passesFacets(Map<String, Object> source, List<FacetRequestItem> facets) {
		if (facets == null) {
			return true;
		}
		for (FacetRequestItem facet : facets) {
			// A facet with no name or an empty filter places no restriction on the document.
			if (facet.getName() == null || facet.getFilter() == null || facet.getFilter().isEmpty()) {
				continue;
			}
			Object value = source.get(facet.getName());
			// A list field is checked element by element, a single value is treated as a
			// one-element list, and a missing field becomes an empty list and therefore fails the
			// facet.
			List<?> values = value instanceof List<?> list ? list : value == null ? List.of() : List.of(value);
			// Values are compared as strings, so a numeric field value 42 matches a filter value
			// "42".
			if (values.stream().map(String::valueOf).noneMatch(facet.getFilter()::contains)) {
				return false;
			}
		}
		return true;
	}

	public static List<SearchResultDocument> searchResultsRRF(SearchResponse keyword, SearchResponse vector,
			double keywordWeight, double vectorWeight) {
		return fuseRanks(sources(keyword), sources(vector), keywordWeight, vectorWeight);
	}

	/**
	 * This fuses the lists by normalised scores rather than by rank positions.
	 */
	public static List<SearchResultDocument> searchResultsRerank(SearchResponse keyword, SearchResponse vector,
			double keywordWeight, double vectorWeight) {
		return fuseScores(sources(keyword), sources(vector), keywordWeight, vectorWeight);
	}

	/**
	 * Null responses, null result lists and documents without a source are skipped, so either side
	 * may contribute nothing.
	 */
	private static List<Map<String, Object>> sources(SearchResponse response) {
		List<Map<String, Object>> sources = new ArrayList<>();
		if (response != null && response.getResult() != null) {
			for (SearchResultDocument document : response.getResult()) {
				if (document.getSource() != null) {
					sources.add(document.getSource());
				}
			}
		}
		return sources;
	}

	/** Identity of a result: its URL, else its uid, else its id. */
	static String key(Map<String, Object> source) {
		// The first non-null field wins: with no url and a uid of 7, the key is "7".
		for (String field : new String[] { "url", "uid", "id" }) {
			if (source.get(field) != null) {
				return String.valueOf(source.get(field));
			}
		}
		// A source with none of these fields is keyed by its own object identity, so it never
		// merges with an entry from the other list.
		return String.valueOf(System.identityHashCode(source));
	}

	/**
	 * Weighted reciprocal rank fusion: a document scores weight / (RRF_K + rank) in each list it is in (the best
	 * chunk of a document counts); highest fused score first.
	 */
	static List<SearchResultDocument> fuseRanks(List<Map<String, Object>> keyword, List<Map<String, Object>> vector,
			double keywordWeight, double vectorWeight) {
		Map<String, Double> scores = new HashMap<>();
		// The two passes share both maps, and the LinkedHashMap records the first-seen order with
		// keyword results first; that order breaks ties in ranked.
		Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
		addRanks(keyword, keywordWeight, scores, documents);
		addRanks(vector, vectorWeight, scores, documents);
		return ranked(scores, documents);
	}

	private static void addRanks(List<Map<String, Object>> list, double weight, Map<String, Double> scores,
			Map<String, Map<String, Object>> documents) {
		// Only the first occurrence of a key in a list gets a rank, and later duplicates use up no
		// rank: keys A, A, B give A rank 1 and B rank 2.
		Map<String, Boolean> seen = new HashMap<>();
		int rank = 0;
		for (Map<String, Object> source : list) {
			String key = key(source);
			if (seen.putIfAbsent(key, true) != null) {
				continue;
			}
			rank++;
			// Scores from both lists are summed. With weights of 0.5, keyword rank 1 plus vector
			// rank 3 gives 0.5/61 + 0.5/63 ≈ 0.0161.
			scores.merge(key, weight / (RRF_K + rank), Double::sum);
			// When a document is in both lists, the keyword source is kept because it is added
			// first.
			documents.putIfAbsent(key, source);
		}
	}

	/**
	 * Weighted sum of the scores of each list brought to 0..1 by its highest and lowest score; a document missing
	 * from a list gets nothing from it; highest first.
	 */
	static List<SearchResultDocument> fuseScores(List<Map<String, Object>> keyword, List<Map<String, Object>> vector,
			double keywordWeight, double vectorWeight) {
		Map<String, Double> scores = new HashMap<>();
		Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
		addNormalised(keyword, keywordWeight, scores, documents);
		addNormalised(vector, vectorWeight, scores, documents);
		return ranked(scores, documents);
	}

	private static void addNormalised(List<Map<String, Object>> list, double weight, Map<String, Double> scores,
			Map<String, Map<String, Object>> documents) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (Map<String, Object> source : list) {
			min = Math.min(min, score(source));
			max = Math.max(max, score(source));
		}
		Map<String, Double> best = new HashMap<>();
		for (Map<String, Object> source : list) {
			// Scores 2, 5 and 8 normalise to 0, 0.5 and 1. When every score in the list is equal,
			// each becomes 1.0.
			double normalised = max > min ? (score(source) - min) / (max - min) : 1.0;
			// When a document has several chunks, its best normalised score within this list is
			// the one that counts.
			best.merge(key(source), normalised, Math::max);
			documents.putIfAbsent(key(source), source);
		}
		best.forEach((key, value) -> scores.merge(key, weight * value, Double::sum));
	}

	private static double score(Map<String, Object> source) {
		// A missing or non-numeric score counts as 0.
		return source.get("score") instanceof Number n ? n.doubleValue() : 0;
	}

	private static List<SearchResultDocument> ranked(Map<String, Double> scores, Map<String, Map<String, Object>> documents) {
		List<String> keys = new ArrayList<>(documents.keySet());
		// Results are sorted by fused score, highest first. The sort is stable, so ties keep their
		// first-seen order.
		Collections.sort(keys, (a, b) -> Double.compare(scores.getOrDefault(b, 0.0), scores.getOrDefault(a, 0.0)));
		List<SearchResultDocument> results = new ArrayList<>();
		for (String key : keys) {
			// The source is copied so the caller's input documents keep their original score; the
			// copy's score is replaced with the fused value.
			Map<String, Object> source = new LinkedHashMap<>(documents.get(key));
			source.put("score", scores.getOrDefault(key, 0.0));
			SearchResultDocument document = new SearchResultDocument();
			document.setSource(source);
			results.add(document);
		}
		return results;
	}
}
