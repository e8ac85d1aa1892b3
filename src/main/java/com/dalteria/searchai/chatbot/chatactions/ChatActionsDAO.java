/*
 * Stores chat actions as JSON documents in the chat_actions index of the shared search client,
 * with the action's uid as the document id. Reads first try the id and then an exact term match on
 * the name, so callers can pass either a uid or a name. Writes refresh the index right away, so a
 * following list or lookup sees the change. A missing index reads as no data, and read errors are
 * logged and treated as not found.
 */
package com.dalteria.searchai.chatbot.chatactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Stores the chat actions (buttons such as links, downloads, emails offered with chatbot answers for keywords) in
 * their index, by uid; an action can also be found by its name.
 */
public class ChatActionsDAO {

	private static final SBLogger logger = LogManager.getLogger(ChatActionsDAO.class.getName());
	static final String INDEX = "chat_actions";
	/**
	 * The instance is created eagerly and shared; it keeps no per-call state besides the mapper.
	 */
	private static final ChatActionsDAO instance = new ChatActionsDAO();

	/**
	 * Stored fields that Action does not declare are ignored instead of failing convertValue.
	 */
	private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public static ChatActionsDAO getInstance() {
		return instance;
	}

	private SearchClient client() {
		// The client is fetched from the factory on every use rather than being held.
		return SearchClientFactory.getClient();
	}

	/** The action of the uid, else of the name; null when there is none. */
	public Action load(String uidOrName) {
		Map<String, Object> doc = document(uidOrName);
		return doc == null ? null : mapper.convertValue(doc, Action.class);
	}

	/** The stored fields of the action of the uid or name (empty when there is none). */
	public HashMap<String, Object> getChatAction(String uidOrName) {
		Map<String, Object> doc = document(uidOrName);
		return doc == null ? new HashMap<>() : new HashMap<>(doc);
	}

	private Map<String, Object> document(String key) {
		// A missing index returns null without touching the client further, the same as an unknown
		// key.
		if (key == null || !client().hasIndex(INDEX)) {
			return null;
		}
		try {
			// A hit on the document id wins; the name search runs only when no document has that
			// id.
			Map<String, Object> doc = client().getDocument(INDEX, key);
			if (doc != null) {
				return doc;
			}
			SearchHit[] hits = client().search(new SearchSourceBuilder().size(1)
					.query(QueryBuilders.termQuery("name", key)), INDEX).getHits().getHits();
			return hits.length == 0 ? null : hits[0].getSourceAsMap();
		} catch (IOException e) {
			logger.error("Cannot read chat action " + key + ": " + e.getMessage());
			return null;
		}
	}

	public boolean upsertChatAction(Action action) {
		try {
			boolean done = client().indexDocument(INDEX, action.getUid(), mapper.writeValueAsString(action));
			// The index is refreshed even when indexDocument reports failure, and the result is
			// taken from indexDocument alone.
			client().refreshIndex(INDEX);
			return done;
		} catch (IOException e) {
			logger.error("Cannot save chat action " + action.getUid() + ": " + e.getMessage());
			return false;
		}
	}

	/** Deletes the action of the uid or name. */
	public boolean deleteChatAction(String uidOrName) {
		Map<String, Object> doc = document(uidOrName);
		// The id to delete comes from the stored document's uid field, so deleting by name removes
		// the action found for that name. The argument is used only when the document has no uid
		// field.
		Object uid = doc == null ? null : doc.getOrDefault("uid", uidOrName);
		boolean deleted = uid != null && client().deleteDocument(INDEX, String.valueOf(uid));
		if (deleted) {
			client().refreshIndex(INDEX);
		}
		return deleted;
	}

	/**
	 * The actions from the offset, at most size, sorted, of the chatbot (all when null) whose fields hold one of the
	 * keywords (all when none).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<HashMap> getChatActionsList(int from, int size, String sortField, String sortDir, String chatbot,
			String[] fields, String[] keywords) {
		List<HashMap> actions = new ArrayList<>();
		// Without the index the empty list is returned, not an error.
		if (!client().hasIndex(INDEX)) {
			return actions;
		}
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		if (chatbot != null && !chatbot.isBlank()) {
			// The chatbot is applied as a filter, so it narrows the results without affecting the
			// score.
			query.filter(QueryBuilders.matchQuery("chatBots", chatbot));
		}
		if (keywords != null && keywords.length > 0) {
			// minimumShouldMatch(1) means any single keyword is enough. For example, keywords
			// ["reset", "password"] match an action that holds either word.
			BoolQueryBuilder any = QueryBuilders.boolQuery().minimumShouldMatch(1);
			for (String keyword : keywords) {
				any.should(fields == null || fields.length == 0 ? QueryBuilders.queryStringQuery(keyword)
						: QueryBuilders.multiMatchQuery(keyword, fields));
			}
			query.must(any);
		}
		// Negative offsets become 0 and sizes below 1 become 1; for example, size 0 still returns
		// up to one action.
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).from(Math.max(0, from)).size(Math.max(1, size));
		if (sortField != null && !sortField.isBlank()) {
			source.sort(SortBuilders.fieldSort(sortField)
					.order("desc".equalsIgnoreCase(sortDir) ? SortOrder.DESC : SortOrder.ASC).unmappedType("keyword"));
		}
		for (SearchHit hit : client().search(source, INDEX).getHits().getHits()) {
			actions.add(new HashMap(hit.getSourceAsMap()));
		}
		return actions;
	}
}
