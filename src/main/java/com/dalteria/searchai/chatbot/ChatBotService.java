/*
 * REST endpoints for chatbots over collections. Definitions are kept as Properties in ConfigFile:
 * a comma-separated collection list and a creation time. A chat reads up to six earlier messages
 * and has the model rewrite the question as a standalone one. It then keyword-searches the
 * chatbot's collections with that rewrite, optionally adds knowledge graph facts, and sends the
 * prompt, passages, history and raw question to the task's LLMService. Stored chats index the
 * question and the answer as separate documents in the chatbot index; updateAction votes on those
 * documents and deleteChatBot clears them by chatbot name.
 */
package com.dalteria.searchai.chatbot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.index.query.QueryBuilders;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.query.ContextAwareRAG;
import com.dalteria.searchai.smartfaq.SmartFAQGenerator;
import com.dalteria.smartfaq.dto.SmartFaqDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Chatbots over collections: their definitions (name and collections, kept in the configuration), the chat itself
 * (question made standalone with the conversation's history, passages searched in the collections and, when asked,
 * their knowledge graph facts; answer of the chat model from them, in thinking mode when asked), the stored
 * conversations, votes and follow-up suggestions (the questions of the Smart FAQs that SmartFAQGenerator draws from the
 * answer for the first collection).
 */
@Path("v1/chatbot")
public class ChatBotService {

	private static final SBLogger logger = LogManager.getLogger(ChatBotService.class.getName());
	/** LLM task of the chatbots. */
	static final String TASK = "chatbot";
	/**
	 * Property keys of a chatbot's settings: COLLECTIONS holds names joined with commas, CREATED
	 * an ISO-8601 instant.
	 */
	static final String COLLECTIONS = "collections";
	static final String CREATED = "created";
	/**
	 * How many earlier messages history returns, and how many passages (and knowledge graph facts
	 * per collection) go into the prompt.
	 */
	static final int HISTORY_MESSAGES = 6;
	static final int PASSAGES = 5;
	private static final ObjectMapper mapper = new ObjectMapper();

	/** Time of the last synchronisation of the answer cache. */
	public static volatile long lastCacheSyncTime;

	@POST
	@Path("create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response createChatBot(ChatItem item) throws DalteRiaException {
		String name = item == null ? null : item.getChatbotname();
		// The name must be 1 to 64 letters, digits, '-' or '_': "hr-bot_2" passes, "hr bot" fails
		// with 4001. The name keys both the settings and the stored messages.
		if (name == null || !name.matches("[A-Za-z0-9_-]{1,64}")) {
			return status(400, 4001, "The chatbot name may hold letters, digits, '-' and '_' only");
		}
		// The list and the single collectionname are merged, the single one last; duplicates are
		// kept.
		List<String> names = new ArrayList<>();
		if (item.getCollectionnames() != null) {
			names.addAll(item.getCollectionnames());
		}
		if (item.getCollectionname() != null && !item.getCollectionname().isBlank()) {
			names.add(item.getCollectionname());
		}
		if (names.isEmpty()) {
			return status(400, 4002, "A chatbot needs at least one collection");
		}
		for (String collection : names) {
			// Every name must resolve after trimming or nothing is saved; names are stored as sent
			// and trimmed again when read.
			if (CollectionManager.getInstance().getCollection(collection.trim()) == null) {
				return status(404, 4004, "Collection not found: " + collection);
			}
		}
		// Saving an existing name updates it: its collections are replaced, while putIfAbsent
		// keeps the first creation time.
		Properties settings = ConfigFile.getChatBotSettings(name);
		settings = settings == null ? new Properties() : settings;
		settings.setProperty(COLLECTIONS, String.join(",", names));
		settings.putIfAbsent(CREATED, Instant.now().toString());
		ConfigFile.setChatBotSettings(name, settings);
		return Response.ok(new CommonResponse(200, "Chatbot " + name + " saved", true)).build();
	}

	@POST
	@Path("delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response deleteChatBot(ChatItem item) throws DalteRiaException {
		String name = item == null ? null : item.getChatbotname();
		// The settings are removed first. Only when that succeeds are the chatbot's stored
		// messages deleted, and only if the index exists.
		if (name == null || !ConfigFile.removeChatBot(name)) {
			return status(404, 4004, "Chatbot not found: " + name);
		}
		SearchClient client = SearchClientFactory.getClient();
		if (client.hasIndex(ChatBotConstants.INDEX_CHAT_BOT)) {
			client.deleteByQuery(QueryBuilders.termQuery(ChatBotConstants.FIELDS.chatbotname.toString(), name),
					ChatBotConstants.INDEX_CHAT_BOT);
		}
		return Response.ok(new CommonResponse(200, "Chatbot " + name + " deleted", true)).build();
	}

	/** The chatbots whose name contains the filter (case ignored), by name, one page. */
	@GET
	@Path("list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER" })
	public Response listChatBots(@QueryParam("page") @DefaultValue("1") int page,
			@QueryParam("size") @DefaultValue("10") int size, @QueryParam("filter") String filter) throws DalteRiaException {
		List<ChatBotInfo> all = new ArrayList<>();
		for (Map.Entry<String, Properties> chatbot : ConfigFile.getChatBots().entrySet()) {
			String name = chatbot.getKey();
			if (filter == null || filter.isBlank() || name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
				ChatBotInfo info = new ChatBotInfo(name, chatbot.getValue().getProperty(CREATED, ""));
				info.setCollectionSources(sources(chatbot.getValue()));
				all.add(info);
			}
		}
		all.sort((a, b) -> a.getChatBotName().compareToIgnoreCase(b.getChatBotName()));
		// Size and page are clamped. With 23 matches and size 10, lastPage is (23+9)/10 = 3, page
		// 5 becomes 3 and the page holds items 20 to 22. With no matches, lastPage is 1 and the
		// page is empty.
		int pageSize = Math.max(1, size);
		int lastPage = Math.max(1, (all.size() + pageSize - 1) / pageSize);
		int current = Math.min(Math.max(1, page), lastPage);
		List<ChatBotInfo> items = all.subList(Math.min(all.size(), (current - 1) * pageSize),
				Math.min(all.size(), current * pageSize));
		// Copied because subList is a view backed by all.
		return Response.ok(new PaginatedResponse<>(current, lastPage, new ArrayList<>(items), all.size())).build();
	}

	@POST
	@Path("chat")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER" })
	public Response chatBot(ChatItem item) throws DalteRiaException {
		return chat(item, true, false);
	}

	@POST
	@Path("chat/suggestions")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER" })
	public Response chatBotWithSuggestions(ChatItem item) throws DalteRiaException {
		// Like chat, but also returns follow-up questions drawn from the answer.
		return chat(item, true, true);
	}

	/** A chat that is not stored (to try a chatbot out). */
	@POST
	@Path("test")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response chatBotTest(ChatItem item) throws DalteRiaException {
		return chat(item, false, false);
	}

	/** Records the user's up or down vote on an answer. */
	@POST
	@Path("action")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER" })
	public Response updateAction(ChatBotAction action) throws DalteRiaException {
		// A null action, an unknown action or a missing message id gives 400 before the index is
		// touched.
		int vote = action == null ? 0 : vote(action.getAction());
		if (vote == 0 || action.getMessage_id() == null) {
			return status(400, 4001, "Unknown action");
		}
		try {
			XContentBuilder update = XContentFactory.jsonBuilder().startObject()
					.field(ChatBotConstants.FIELDS.user_vote.toString(), vote).endObject();
			// The message id is the chatbot index document id (save uses one UUID for both), so
			// the vote is written onto that document; false means there is no such document.
			boolean done = SearchClientFactory.getClient().updateDocument(ChatBotConstants.INDEX_CHAT_BOT,
					action.getMessage_id(), update);
			return done ? Response.ok(new CommonResponse(200, "Vote recorded", true)).build()
					: status(404, 4004, "Message not found: " + action.getMessage_id());
		} catch (Exception e) {
			throw new DalteRiaException(e.getMessage());
		}
	}

	/** +1 for an up vote, -1 for a down vote, 0 for anything else. */
	static int vote(String action) {
		if (action == null) {
			return 0;
		}
		// Compared, ignoring case, against the two ChatBotConstants actions.
		return action.equalsIgnoreCase(ChatBotConstants.ACTION_UP_VOTE) ? 1
				: action.equalsIgnoreCase(ChatBotConstants.ACTION_DOWN_VOTE) ? -1 : 0;
	}

	private Response chat(ChatItem item, boolean store, boolean suggest) throws DalteRiaException {
		String name = item == null ? null : item.getChatbotname();
		Properties settings = name == null ? null : ConfigFile.getChatBotSettings(name);
		// Without saved settings, a test call (store false) that names a collectionname still runs
		// over that one collection; stored chats always need a saved chatbot.
		if (settings == null && !store && item != null && item.getCollectionname() != null
				&& !item.getCollectionname().isBlank()) {
			// A try-out over one collection, without a chatbot
			settings = new Properties();
			settings.setProperty(COLLECTIONS, item.getCollectionname().trim());
		}
		// A null item also ends here, since name and settings are then null.
		if (settings == null) {
			return status(404, 4004, "Chatbot not found: " + name);
		}
		if (item.getQuestion() == null || item.getQuestion().isBlank()) {
			return status(400, 4003, "The question is missing");
		}
		// A blank id starts a new conversation; the id is returned so that the client can continue
		// it.
		String conversationId = item.getConversation_id() == null || item.getConversation_id().isBlank()
				? UUID.randomUUID().toString() : item.getConversation_id();
		try {
			LLMService llm = LLMService.getInstanceForTask(TASK);
			List<Conversation> history = history(name, conversationId);
			String question = item.getQuestion().trim();
			// With earlier messages, the model rewrites a follow-up such as "and its price?" to
			// stand alone. That rewrite only drives the search, and an empty rewrite keeps the
			// original question.
			if (!history.isEmpty()) {
				String standalone = ask(llm, LLMPromptManager.getInstance().getStandaloneQuestionPrompt(name), history,
						question, null).getContent();
				question = standalone == null || standalone.isBlank() ? question : standalone.trim();
			}
			List<String> collections = collections(settings, item);
			List<Passage> passages = passages(question, collections);
			// Facts go into a copy so that the sources below list only search passages.
			List<Passage> context = new ArrayList<>(passages);
			if (Boolean.TRUE.equals(item.getUseKg())) {
				context.addAll(facts(question, collections));
			}
			String instructions = LLMPromptManager.getInstance().getUnstructuredDataPrompt(name) + "\n\n"
					+ LLMPromptManager.getInstance().formatPassages(context);
			ThinkingConfig thinking = thinking(item);
			// The answer call gets the raw question, not the rewrite, since the model also sees
			// the history.
			LLMResponse response = ask(llm, instructions, history, item.getQuestion().trim(), thinking);
			String answer = response.getContent();

			Map<String, Object> result = new LinkedHashMap<>();
			result.put("chatbotname", name);
			result.put("conversation_id", conversationId);
			// Messages are stored only after the model answers, so a failed call stores nothing.
			// The returned message_id is the assistant message's, the one votes target.
			if (store) {
				save(name, conversationId, "user", item.getQuestion().trim());
				result.put("message_id", save(name, conversationId, "assistant", answer));
			}
			result.put("answer", answer);
			// Reasoning is returned only when thinking was on, the request asked to include it,
			// and the model sent some.
			if (thinking != null && thinking.isIncludeThinkingInResponse() && response.getReasoningContent() != null
					&& !response.getReasoningContent().isBlank()) {
				result.put("thinking", response.getReasoningContent());
			}
			List<Map<String, Object>> sources = new ArrayList<>();
			for (Passage passage : passages) {
				Map<String, Object> source = new LinkedHashMap<>();
				source.put("title", passage.getTitle());
				source.put("url", passage.getUrl());
				sources.add(source);
			}
			result.put("sources", sources);
			if (suggest && answer != null) {
				// Suggestions use only the first collection, which is null when that name no
				// longer resolves.
				Collection first = collections.isEmpty() ? null
						: CollectionManager.getInstance().getCollection(collections.get(0));
				List<String> suggestions = new ArrayList<>();
				for (SmartFaqDto faq : SmartFAQGenerator.getInstance().generateSmartFAQs(first, null, answer,
						first == null ? null : first.getName(), false)) {
					suggestions.add(faq.getQuestion());
				}
				result.put("suggestions", suggestions);
			}
			return Response.ok(result).build();
		} catch (LLMServiceException e) {
			logger.error("Chatbot " + name + " failed: " + e.getMessage());
			return status(503, 5003, "The chat model is not available: " + e.getMessage());
		}
	}

	/** The reasoning the request asks the model for; null when it asks for none. */
	private static ThinkingConfig thinking(ChatItem item) {
		// Null or false useThinking means a plain call; options left unset in the request keep
		// whatever ThinkingConfig starts with.
		if (!Boolean.TRUE.equals(item.getUseThinking())) {
			return null;
		}
		ThinkingConfig config = new ThinkingConfig().setEnabled(true);
		if (item.getThinkingBudget() != null) {
			// The one budget is set under both names.
			config.setBudgetTokens(item.getThinkingBudget()).setThinkingBudget(item.getThinkingBudget());
		}
		if (item.getReasoningEffort() != null) {
			config.setReasoningEffort(item.getReasoningEffort());
		}
		if (item.getIncludeThinkingInResponse() != null) {
			config.setIncludeThinkingInResponse(item.getIncludeThinkingInResponse());
		}
		return config;
	}

	/** The knowledge graph facts relevant to the question in those collections that have a knowledge graph. */
	private static List<Passage> facts(String question, List<String> collections) {
		List<Passage> facts = new ArrayList<>();
		for (String name : collections) {
			Collection collection = CollectionManager.getInstance().getCollection(name);
			// Missing collections and those without a knowledge graph are skipped. A failing graph
			// is logged and skipped, so the other collections still contribute.
			if (collection == null || !KnowledgeGraphConfig.isEnabledForCollection(collection)) {
				continue;
			}
			try {
				for (String fact : ContextAwareRAG.getInstance().getQueryRelevantFacts(question,
						collection.getCollectionID(), PASSAGES)) {
					// Facts become passages with no url or id and a score of 0.
					facts.add(new Passage(fact, null, null, 0, false));
				}
			} catch (Exception e) {
				logger.error("Knowledge graph facts of " + name + " failed: " + e.getMessage());
			}
		}
		return facts;
	}

	/** The model's answer; in thinking mode when a thinking configuration is given. */
	private static LLMResponse ask(LLMService llm, String instructions, List<Conversation> history, String question,
			ThinkingConfig thinking) throws LLMServiceException {
		List<Map<String, Object>> messages = new ArrayList<>();
		// Message order is the system prompt, then the history oldest first, then the question.
		messages.add(Map.of("role", "system", "content", instructions));
		for (Conversation message : history) {
			if (message.getMessage() != null) {
				// Any role but assistant is sent as user; messages without text are left out.
				messages.add(Map.of("role", "assistant".equals(message.getRole()) ? "assistant" : "user", "content",
						message.getMessage()));
			}
		}
		messages.add(Map.of("role", "user", "content", question));
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("messages", messages);
		LLMResponse response = thinking == null ? llm.chatWithUsage(payload, false)
				: llm.chatWithThinking(payload, thinking, false);
		// A null response becomes an empty one, so callers read its content as null instead of
		// failing.
		return response == null ? new LLMResponse(null, 200, null) : response;
	}

	/** The last messages of the conversation, oldest first. */
	private static List<Conversation> history(String name, String conversationId) {
		try {
			ConversationMessage request = new ConversationMessage();
			request.setChatbotname(name);
			request.setConversation_id(conversationId);
			request.setSize(HISTORY_MESSAGES);
			request.setSort("desc");
			// Asks for the newest HISTORY_MESSAGES in descending order, then reverses them to
			// oldest first; the subList keeps the newest six if more come back.
			List<Conversation> messages = new ArrayList<>(new ChatBotSearchService().searchConversationsByConversationId(request)
					.getOrDefault(conversationId, List.of()));
			Collections.reverse(messages);
			return messages.size() > HISTORY_MESSAGES ? messages.subList(messages.size() - HISTORY_MESSAGES, messages.size())
					: messages;
		} catch (Exception e) {
			// Any failure yields no history, and the chat goes on as a first question.
			logger.debug("No history for conversation " + conversationId + ": " + e.getMessage());
			return List.of();
		}
	}

	private static List<String> collections(Properties settings, ChatItem item) {
		List<String> names = new ArrayList<>();
		// Collections in the request override the chatbot's own. The configured list is split on
		// commas, trimmed and cleared of blanks: "docs, ,faq" gives [docs, faq].
		if (item.getCollectionnames() != null && !item.getCollectionnames().isEmpty()) {
			names.addAll(item.getCollectionnames());
		} else {
			for (String name : settings.getProperty(COLLECTIONS, "").split(",")) {
				if (!name.isBlank()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	private static List<CollectionSourceInfo> sources(Properties settings) {
		List<CollectionSourceInfo> sources = new ArrayList<>();
		for (String name : settings.getProperty(COLLECTIONS, "").split(",")) {
			// Names that no longer resolve to a collection are left out of the listing.
			Collection collection = name.isBlank() ? null : CollectionManager.getInstance().getCollection(name.trim());
			if (collection != null) {
				CollectionSourceInfo source = new CollectionSourceInfo();
				source.setCollectionId(collection.getCollectionID());
				source.setCollectionName(collection.getName());
				sources.add(source);
			}
		}
		return sources;
	}

	/** The best passages for the question in the collections, by the keyword search. */
	private static List<Passage> passages(String question, List<String> collections) {
		List<Passage> passages = new ArrayList<>();
		try {
			SearchRequest request = new SearchRequest();
			request.setQuery(question);
			request.setCname(collections);
			request.setPageSize(PASSAGES);
			// One keyword search across all the collections at once, asking for a page of PASSAGES
			// results.
			SearchResponse response = CollectionManager.getInstance().getKeywordSearchAPI().search(request, null, null);
			for (SearchResultDocument doc : response == null ? List.<SearchResultDocument>of() : response.getResult()) {
				Map<String, Object> source = doc.getSource();
				// Text is content, else description. A non-numeric score counts as 0, and id
				// becomes the string "null" when it is absent.
				Object content = source.getOrDefault("content", source.get("description"));
				Passage passage = new Passage(content == null ? "" : content.toString(),
						(String) source.get("url"), String.valueOf(source.get("id")),
						source.get("score") instanceof Number n ? n.doubleValue() : 0, false);
				passage.setTitle((String) source.get("title"));
				passages.add(passage);
			}
		} catch (Exception e) {
			// A failed search keeps whatever passages were built before it, and the model answers
			// with those.
			logger.error("Search of the chatbot passages failed: " + e.getMessage());
		}
		return passages;
	}

	/** Stores a message of the conversation; returns its id. */
	private static String save(String name, String conversationId, String role, String message) {
		// The UUID is both the document id and the message_id, which updateAction relies on.
		String id = UUID.randomUUID().toString();
		Map<String, Object> doc = new LinkedHashMap<>();
		doc.put(ChatBotConstants.FIELDS.chatbotname.toString(), name);
		doc.put(ChatBotConstants.FIELDS.conversation_id.toString(), conversationId);
		doc.put(ChatBotConstants.FIELDS.message_id.toString(), id);
		doc.put(ChatBotConstants.FIELDS.role.toString(), role);
		doc.put(ChatBotConstants.FIELDS.message.toString(), message);
		// Stored in epoch milliseconds.
		doc.put(ChatBotConstants.FIELDS.created.toString(), new Date().getTime());
		try {
			SearchClientFactory.getClient().indexDocument(ChatBotConstants.INDEX_CHAT_BOT, id, mapper.writeValueAsString(doc));
		} catch (Exception e) {
			// Storage failures are only logged; the id is still returned.
			logger.error("Cannot store the chatbot message: " + e.getMessage());
		}
		return id;
	}

	private static Response status(int httpStatus, int code, String message) {
		return Response.status(httpStatus).entity(new CommonResponse(code, message, false)).build();
	}
}
