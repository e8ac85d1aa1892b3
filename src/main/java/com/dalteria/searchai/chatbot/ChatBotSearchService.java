/*
 * Exposes two POST endpoints that search an index of chatbot conversation messages through one
 * static SearchClient. searchConversationsByConversationId checks the request and queries by
 * conversation id within one chatbot. It turns each hit into a Conversation with toConversation,
 * adds FAQ fields from findFaqByMessageId, and groups the results by conversation id.
 * searchMessages runs a text match on the message field, with optional vote and date-range
 * filters, and returns a flat list. Every field name, index name and message is read by position
 * from the STRINGS table, which the static block fills at class load.
 */
package com.dalteria.searchai.chatbot;

import com.dalteria.DalteRiaException;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.searchai.chatbot.chatactions.ChatActionsResponseItem;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

@Path("/v1/chatsearch")
public class ChatBotSearchService {

	/**
	 * Code below reads this table by fixed position, so the positions must match the order in
	 * which decodeStrings writes its entries.
	 */
	private static final String[] STRINGS;
	private static SearchClient searchClient;
	/**
	 * Instance fields are set up after the static block has run, so STRINGS is already filled when
	 * this name is read.
	 */
	private SBLogger logger = LogManager.getLogger(STRINGS[22]);

	static {
		String[] decoded = new String[41];
		// The first call fills the array from index 0 and returns the next free index, and the
		// second call continues from there; this array has 41 slots.
		int count = decodeStrings(decoded, 0, "", 4, 32);
		decodeStrings(decoded, count, "", 21, 56);
		STRINGS = decoded;
		searchClient = SearchClientFactory.getClient();
	}

	/**
	 * Decodes a block of length-prefixed, XOR-masked string constants into the
	 * target array, starting at the given index. Returns the next free index.
	 */
	private static int decodeStrings(String[] target, int index, String encoded, int firstLength, int key) {
		// Only the first string's length comes from a parameter; each later length is the single
		// char stored just after the previous string.
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each char is XORed with key ^ mask(j), and j restarts at 0 for every string;
				// applying the same XOR again gives back the input.
				chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
			}
			target[index++] = new String(chars).intern();
			position += length;
			// The loop ends once the read position reaches the end of the input, so the last
			// string has no length char after it.
			if (position >= encoded.length()) {
				return index;
			}
			length = encoded.charAt(position);
			position++;
		}
	}

	/**
	 * The values repeat every seven positions: position 7 gives 7 % 7 = 0 and so returns the same
	 * 125 as position 0.
	 */
	private static int mask(int position) {
		switch (position % 7) {
		case 0:
			return 125;
		case 1:
			return 53;
		case 2:
			return 124;
		case 3:
			return 118;
		case 4:
			return 10;
		case 5:
			return 10;
		default:
			return 15;
		}
	}

	@POST
	@Path("/id-search")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Map<String, List<Conversation>> searchConversationsByConversationId(ConversationMessage conversationRequest)
			throws DalteRiaException {

		SortOrder sort_order = null;

		String conversation_id = conversationRequest.getConversation_id();
		int size = conversationRequest.getSize();
		// Without a sort value the order is descending; a given value is upper-cased so "asc"
		// works, but any other word makes valueOf throw before the try block.
		sort_order = SortOrder.DESC;
		if (conversationRequest.getSort() != null) {
			sort_order = SortOrder.valueOf(conversationRequest.getSort().toUpperCase());
		}
		String chatbotname = conversationRequest.getChatbotname();
		if (conversation_id == null || conversation_id.isBlank()) {
			throw new DalteRiaException(STRINGS[31]);
		}
		// Only zero is rejected here, while searchMessages rejects any size below one.
		if (conversationRequest.getSize() == 0) {
			throw new DalteRiaException(STRINGS[40]);
		}
		if (chatbotname == null || chatbotname.isBlank()) {
			throw new DalteRiaException(STRINGS[32]);
		}
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery();

			if (conversation_id.equals("")) {
				builder.must(QueryBuilders.matchAllQuery()).mustNot(QueryBuilders.existsQuery(STRINGS[9]));
			} else {
				builder.must(QueryBuilders.matchQuery(ChatBotConstants.FIELDS.conversation_id.toString(), conversation_id));
			}

			// A filter clause needs an exact term match on the chatbot name and does not change
			// scoring.
			builder.filter(QueryBuilders.termQuery(ChatBotConstants.FIELDS.chatbotname.toString(), chatbotname));
			// Hits come back ordered on the field named by entry 27, which searchMessages also
			// uses for its date range.
			SortBuilder sortBuilder = SortBuilders.fieldSort(STRINGS[27]).order(sort_order);
			SearchSourceBuilder searchsource = new SearchSourceBuilder();
			searchsource.query(builder);
			searchsource.sort(sortBuilder);
			searchsource.size(size);
			SearchRequest searchRequest = new SearchRequest(new String[] { STRINGS[13] });

			searchRequest.source(searchsource);
			// The search call takes the source builder and an index name directly.
			SearchResponse searchResponse = searchClient.search(searchsource, STRINGS[13]);
			SearchHits hits = searchResponse.getHits();
			Map<String, List<Conversation>> lstConversations = new HashMap<String, List<Conversation>>();
			// A HashMap does not keep the order of its keys, but each list keeps its messages in
			// hit order.
			for (SearchHit searchHit : hits) {
				Map<String, Object> convMap = searchHit.getSourceAsMap();
				Conversation conversation = toConversation(convMap);

				String conversation_id_hit = conversation.getConversation_id();
				// One extra search runs per hit, so a page of n hits makes n FAQ lookups.
				Map<String, String> smartfaqschedule = findFaqByMessageId(conversation.getMessage_id());
				if (lstConversations.containsKey(conversation_id_hit)) {

					// When a FAQ entry was found, its revised message and uid are copied onto the
					// message before it is stored.
					if (smartfaqschedule != null) {
						conversation.setRevised_message(smartfaqschedule.get(STRINGS[26]));
						conversation.setSmart_faq_uid(smartfaqschedule.get(STRINGS[16]));
					}

					lstConversations.get(conversation_id_hit).add(conversation);

				} else {
					List<Conversation> lstConversation = new ArrayList<Conversation>();
					if (smartfaqschedule != null) {
						conversation.setRevised_message(smartfaqschedule.get(STRINGS[7]));
						conversation.setSmart_faq_uid(smartfaqschedule.get(STRINGS[17]));
					}

					lstConversation.add(conversation);
					lstConversations.put(conversation_id_hit, lstConversation);
				}

			}
			return lstConversations;
		} catch (Exception e) {
			logger.error(STRINGS[34], e);
			throw new DalteRiaException(STRINGS[3]);
		}

	}

	/**
	 * The casts expect the stored types; a value of another type throws ClassCastException, and
	 * the callers turn that into DalteRiaException.
	 */
	private Conversation toConversation(Map<String, Object> convMap) {
		Conversation conv = new Conversation();
		conv.setChatbotname((String) convMap.get(STRINGS[1]));
		conv.setConversation_id((String) convMap.get(STRINGS[37]));
		conv.setMessage_id((String) convMap.get(STRINGS[11]));
		conv.setCreated((Long) convMap.get(STRINGS[24]));
		conv.setMessage((String) convMap.get(STRINGS[10]));
		conv.setRole((String) convMap.get(STRINGS[4]));

		// The field read here must be present. Vote and actions are read only when it equals entry
		// 38, ignoring case.
		if (((String) convMap.get(STRINGS[0])).equalsIgnoreCase(STRINGS[38])) {
			conv.setUser_vote((Integer) convMap.get(STRINGS[20]));
			// The actions list is built only when this key is present; otherwise actions stay
			// unset.
			if (convMap.containsKey(STRINGS[12])) {
				List<ChatActionsResponseItem> lstChatActions = new ArrayList<ChatActionsResponseItem>();
				List<Map<String, String>> lstChatActionsMap = (List<Map<String, String>>) convMap.get(STRINGS[29]);
				for (Map<String, String> chatActionsMap : lstChatActionsMap) {
					ChatActionsResponseItem responseItem = new ChatActionsResponseItem();
					responseItem.setActionResource(chatActionsMap.get(STRINGS[28]));
					responseItem.setActionType(chatActionsMap.get(STRINGS[35]));
					responseItem.setDescription(chatActionsMap.get(STRINGS[33]));
					responseItem.setButtonDisplay(chatActionsMap.get(STRINGS[8]));
					lstChatActions.add(responseItem);
				}

				conv.setActions(lstChatActions);
			}

		}

		return conv;
	}

	/**
	 * Looks up the FAQ entry matching the given message id.
	 *
	 * @param messageId The message ID used to find the corresponding FAQ entry.
	 * @return Map holding the FAQ uid and revised message if found, null when
	 *         nothing matches or the search fails.
	 */
	private Map<String, String> findFaqByMessageId(String messageId) {

		SearchRequest searchRequest = new SearchRequest(new String[] { STRINGS[36] });

		SearchSourceBuilder searchBuilder = new SearchSourceBuilder();

		// Both clauses must hold: the message id must match, and a fixed field must equal a fixed
		// value.
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.matchQuery(STRINGS[30], messageId))
				.must(QueryBuilders.termQuery(STRINGS[5], STRINGS[2]));

		searchBuilder.query(builder);
		searchRequest.source(searchBuilder);
		try {
			SearchResponse response = searchClient.search(searchBuilder, STRINGS[23]);
			SearchHits hits = response.getHits();

			// Only the first hit is used, so if several FAQ entries match, the top one wins.
			if (hits.getTotalHits().value > 0) {
				SearchHit searchHit = response.getHits().getAt(0);
				Map<String, Object> faqMap = searchHit.getSourceAsMap();
				String smartFaqUid = (String) faqMap.get(STRINGS[17]);
				String revisedMessage = (String) faqMap.get(STRINGS[7]);
				Map<String, String> faq = new HashMap<String, String>();
				faq.put(STRINGS[17], smartFaqUid);
				faq.put(STRINGS[7], revisedMessage);
				return faq;
			}
		} catch (Exception e) {
			logger.error(STRINGS[19], e);
		}

		return null;
	}

	@POST
	@Path("/message-search")
	@Consumes("application/json")
	@Produces("application/json")
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public List<Conversation> searchMessages(ConversationMessage conversationRequest) throws DalteRiaException {

		String query = conversationRequest.getQuery();
		int size = conversationRequest.getSize();
		String chatbotname = conversationRequest.getChatbotname();
		// A vote of 0 means no vote filter is added.
		int user_vote = conversationRequest.getUser_vote();
		Long start_date = conversationRequest.getStart_date();
		Long end_date = conversationRequest.getEnd_date();

		if (query == null || query.isBlank()) {
			throw new DalteRiaException(STRINGS[21]);
		}
		// Size must be positive, unlike the id search, which rejects only zero.
		if (size <= 0) {
			throw new DalteRiaException(STRINGS[15]);
		}
		if (chatbotname == null || chatbotname.isBlank()) {
			throw new DalteRiaException(STRINGS[14]);
		}
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery();

			if (query.equals("")) {
				builder.must(QueryBuilders.matchAllQuery()).mustNot(QueryBuilders.existsQuery(STRINGS[39]));
			} else {
				builder.must(QueryBuilders.matchQuery(ChatBotConstants.FIELDS.message.toString(), query));
			}

			builder.filter(QueryBuilders.termQuery(ChatBotConstants.FIELDS.chatbotname.toString(), chatbotname));

			if (user_vote != 0) {
				builder.filter(QueryBuilders.termQuery(ChatBotConstants.FIELDS.user_vote.toString(), user_vote));
			}

			// The inclusive date range is applied only when both bounds are given; a single bound
			// is ignored.
			if (start_date != null && end_date != null) {
				builder.filter(QueryBuilders.rangeQuery(STRINGS[27]).gte(start_date).lte(end_date));
			}

			// The order is always ascending here; the request's sort value is not read.
			SortBuilder sortBuilder = SortBuilders.fieldSort(STRINGS[27]).order(SortOrder.ASC);
			SearchSourceBuilder searchsource = new SearchSourceBuilder();
			searchsource.query(builder);
			searchsource.sort(sortBuilder);
			searchsource.size(size);

			SearchRequest searchRequest = new SearchRequest(new String[] { STRINGS[25] });

			searchRequest.source(searchsource);
			SearchResponse searchResponse = searchClient.search(searchsource, STRINGS[13]);
			SearchHits hits = searchResponse.getHits();

			List<Conversation> transcripts = new ArrayList<Conversation>();
			// Hits are returned in order with no FAQ lookup.
			for (SearchHit searchHit : hits) {
				Map<String, Object> convMap = searchHit.getSourceAsMap();
				Conversation conversation = toConversation(convMap);
				transcripts.add(conversation);
			}

			return transcripts;
		} catch (Exception e) {
			logger.error(STRINGS[18], e);
			throw new DalteRiaException(STRINGS[6]);
		}

	}

}
