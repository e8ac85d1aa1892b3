/*
 * Keeps merchandising rules as JSON documents in the merchandising_rules search index, keyed by
 * rule id, through the shared SearchClient. Reads convert the stored maps back into rules with
 * Jackson. Writes serialize the rule and then refresh the index, so the next list call sees the
 * change. When the index does not exist, reads return absent or empty results instead of failing.
 */
package com.dalteria.api.web.ui.merchandising;

import java.io.IOException;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Stores the merchandising rules in their index: get, save, activate, delete and list with filters and paging. */
public class MerchandisingRuleStore {

	private static final SBLogger logger = LogManager.getLogger(MerchandisingRuleStore.class.getName());
	static final String INDEX = "merchandising_rules";
	private static final MerchandisingRuleStore instance = new MerchandisingRuleStore();

	/**
	 * Unknown properties are ignored, so stored documents with extra fields still load as rules.
	 */
	private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public static MerchandisingRuleStore getInstance() {
		return instance;
	}

	/** A page of rules and how many match in all. */
	public static class SearchResult {
		public long total = 0;
		public java.util.List<MerchandisingRule> rules = new java.util.ArrayList<>();
	}

	/**
	 * The client is fetched from the factory on every use rather than kept in a field.
	 */
	private SearchClient client() {
		return SearchClientFactory.getClient();
	}

	public MerchandisingRule get(String ruleId) {
		// A missing index means there is no such rule, not an error.
		if (ruleId == null || !client().hasIndex(INDEX)) {
			return null;
		}
		try {
			Map<String, Object> doc = client().getDocument(INDEX, ruleId);
			return doc == null ? null : mapper.convertValue(doc, MerchandisingRule.class);
		} catch (IOException e) {
			logger.error("Cannot read merchandising rule " + ruleId + ": " + e.getMessage());
			return null;
		}
	}

	public void save(MerchandisingRule rule) {
		try {
			// The rule id is used as the document id, so saving again with the same id targets the
			// same document.
			if (!client().indexDocument(INDEX, rule.getId(), mapper.writeValueAsString(rule))) {
				throw new IllegalStateException("Cannot save merchandising rule " + rule.getId());
			}
			// The refresh makes the saved rule visible to searches at once, so a list call right
			// after save finds it.
			client().refreshIndex(INDEX);
		} catch (IOException e) {
			// Failures become an unchecked IllegalStateException, whereas get returns null on
			// failure.
			throw new IllegalStateException("Cannot save merchandising rule " + rule.getId() + ": " + e.getMessage(), e);
		}
	}

	/** Switches the rule on or off; null when there is no such rule. */
	public MerchandisingRule setActive(String ruleId, boolean active) {
		MerchandisingRule rule = get(ruleId);
		if (rule != null) {
			rule.setActive(active);
			// updatedAt is an ISO instant string, and list sorts on it newest first, so a toggled
			// rule moves to the top.
			rule.setUpdatedAt(java.time.Instant.now().toString());
			save(rule);
		}
		return rule;
	}

	public boolean delete(String ruleId) {
		// Short-circuits: a null id or a missing index returns false without calling
		// deleteDocument, and only a successful delete triggers a refresh.
		boolean deleted = ruleId != null && client().hasIndex(INDEX) && client().deleteDocument(INDEX, ruleId);
		if (deleted) {
			client().refreshIndex(INDEX);
		}
		return deleted;
	}

	public SearchResult list(String colId, String ruleType, String search, int page, int pageSize) {
		// A null status means no status filter.
		return list(colId, ruleType, null, search, page, pageSize);
	}

	/** The rules of the collection of the type and status whose name or keywords hold the text, newest first. */
	public SearchResult list(String colId, String ruleType, String status, String search, int page, int pageSize) {
		SearchResult result = new SearchResult();
		if (!client().hasIndex(INDEX)) {
			return result;
		}
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		// Null or blank filters are skipped; with none given, the query matches every rule.
		if (colId != null && !colId.isBlank()) {
			query.filter(QueryBuilders.termQuery("colId", colId));
		}
		if (ruleType != null && !ruleType.isBlank()) {
			query.filter(QueryBuilders.termQuery("ruleType", ruleType));
		}
		if (status != null && !status.isBlank()) {
			query.filter(QueryBuilders.termQuery("status", status));
		}
		if (search != null && !search.isBlank()) {
			// The text search is the only clause that scores; the others filter without scoring.
			query.must(QueryBuilders.multiMatchQuery(search.trim(), "name", "keywords"));
		}
		// Pages start at 1 and are clamped. With pageSize 20, page 0 or 1 starts at 0 and page 3
		// starts at 40. A pageSize below 1 becomes 1.
		int size = Math.max(1, pageSize);
		// trackTotalHits(true) asks for an exact total instead of a capped count, and unmappedType
		// lets the sort run even when no document has an updatedAt field yet.
		SearchResponse response = client().search(new SearchSourceBuilder().query(query).trackTotalHits(true)
				.from((Math.max(1, page) - 1) * size).size(size)
				.sort(SortBuilders.fieldSort("updatedAt").order(SortOrder.DESC).unmappedType("keyword")), INDEX);
		// A missing total counts as 0.
		result.total = response.getHits().getTotalHits() == null ? 0 : response.getHits().getTotalHits().value;
		for (SearchHit hit : response.getHits().getHits()) {
			result.rules.add(mapper.convertValue(hit.getSourceAsMap(), MerchandisingRule.class));
		}
		return result;
	}
}
