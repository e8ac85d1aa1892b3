/*
 * Serves POST requests for an AI overview, and the same logic is also callable as a plain method.
 * generateOverviewForMcp validates the query and calls retrieve for passages: the request's own
 * chunks, or keyword and vector hits fused and reordered by boostStructured. It optionally gathers
 * knowledge graph triples, builds a prompt from the numbered passages and facts, and calls the
 * task's LLM; parseAnswer then maps the JSON of the reply onto the response. Failures travel as
 * exceptions: IllegalArgumentException means a bad request and IllegalStateException means
 * retrieval or the model failed, and the REST method maps these to 400 and 503.
 */
package com.dalteria.searchai.search;

import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.Triple;
import com.dalteria.kg.query.ContextAwareRAG;
import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.chatbot.ThinkingConfig;
import com.dalteria.searchai.prompt.PersonalizedPromptBuilder;
import com.dalteria.searchai.utils.SearchIndexUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI overview of a query: the passages the hybrid search finds for the query in the collections (or the chunks sent
 * with the request) and, when asked, the knowledge graph facts relevant to it are the content of the AI overview prompt
 * of PersonalizedPromptBuilder (or of the prompt of the request's task), given to the LLM of that task (in thinking mode
 * when asked); its answer in JSON gives an overview, key points, the numbers of the passages it cites and follow-up
 * questions.
 */
@Path("v2/api/ai-overview")
public class AIOverviewService {

    /**
     * Number of passages used when the request asks for zero or fewer.
     */
    private static final int DEFAULT_PASSAGES = 6;
    /**
     * Each passage's text is cut to this many characters in the prompt; titles are not cut.
     */
    private static final int MAX_PASSAGE_CHARS = 1500;
    private static final SBLogger logger = LogManager.getLogger(AIOverviewService.class.getName());
    private final ObjectMapper mapper = new ObjectMapper();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response generateOverview(AIOverviewRequest request) {
        try {
            // The shared method's result becomes the 200 body; other runtime exceptions are not
            // caught here and propagate to the framework.
            return Response.ok(generateOverviewForMcp(request)).build();
        } catch (IllegalArgumentException e) {
            // Both error branches return the same body shape: success false plus the exception
            // message.
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("success", false, "error", e.getMessage()))
                    .build();
        } catch (IllegalStateException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(Map.of("success", false, "error", e.getMessage())).build();
        }
    }

    /**
     * The overview of the request's query.
     *
     * @throws IllegalArgumentException without a query or collection
     * @throws IllegalStateException when the passages cannot be retrieved or the LLM fails
     */
    public AIOverviewResponse generateOverviewForMcp(AIOverviewRequest request) {
        // A null request is treated the same as a missing query.
        if (request == null || request.getQuery() == null || request.getQuery().isBlank()) {
            throw new IllegalArgumentException("query is required");
        }
        AIOverviewResult retrieved = retrieve(request);
        // retrieve reports failures as statuses rather than exceptions. Here 400 (no collection
        // resolved) becomes IllegalArgumentException, and any other non-200 status, such as the
        // 500 of a failed search, becomes IllegalStateException.
        if (retrieved.status() != 200) {
            throw retrieved.status() == 400 ? new IllegalArgumentException(retrieved.error())
                    : new IllegalStateException(retrieved.error());
        }
        AIOverviewResponse response = new AIOverviewResponse();
        response.setQuery(request.getQuery());
        response.setPromptTask(request.getPromptTask());
        List<Map<String, Object>> chunks = retrieved.chunks();
        // Chunks are echoed back only on request, but they feed the prompt either way.
        if (request.isIncludeChunks()) {
            response.setChunks(chunks);
        }
        // Triples are fetched once and reused for the facts list, the debug count and the prompt
        // text. With knowledge graph context off they are an empty list, so facts() adds nothing.
        List<Triple> triples = request.isIncludeKgContext() ? triples(request) : List.of();
        if (request.isIncludeKgContext()) {
            List<Map<String, Object>> facts = new ArrayList<>();
            for (Triple t : triples) {
                facts.add(Map.of("subject", t.subjectName(), "predicate", t.getDisplayPredicate(), "object",
                        t.objectName(), "confidence", t.confidence()));
            }
            response.setKgFacts(facts);
        }
        if (request.isDebug()) {
            Map<String, Object> debug = new LinkedHashMap<>();
            debug.put("searchType", request.getSearchType());
            debug.put("vectorWeight", request.getVectorWeight());
            debug.put("structuredBoost", request.getStructuredBoost());
            debug.put("passages", chunks.size());
            debug.put("kgFacts", triples.size());
            response.setDebug(debug);
        }
        // With no passages the LLM is never called: the response is a success flagged
        // insufficientSupport, with no overview.
        if (chunks.isEmpty()) {
            response.setSuccess(true);
            response.setInsufficientSupport(true);
            return response;
        }
        // A blank promptTask counts as none and falls back to the builder's AI overview task.
        boolean ownTask = request.getPromptTask() != null && !request.getPromptTask().isBlank();
        String task = ownTask ? request.getPromptTask() : PersonalizedPromptBuilder.getAIOverviewTask();
        // May be null when no collection resolves, such as for a request that sends chunks without
        // cname or col; the prompt builder, the model lookup and the LLM lookup all receive that
        // null.
        Collection first = firstCollection(request);
        // Facts follow the passages in the same content block; facts() returns an empty string
        // when there are no triples.
        String content = userPrompt(request.getQuery(), chunks) + facts(triples);
        String prompt = ownTask
                ? PersonalizedPromptBuilder.builder().forTask(task).forCollection(first).withContent(content).build()
                : PersonalizedPromptBuilder.buildAIOverviewPrompt(content, null, first, null);
        String model = LLMService.getModelForCollectionOrTask(first, task);
        Map<String, Object> body = new LinkedHashMap<>();
        // The model key is left out of the body when no model is found for the collection or task.
        if (model != null) {
            body.put("model", model);
        }
        body.put("messages", List.of(Map.of("role", "user", "content", prompt)));
        body.put("temperature", 0.2);
        String answer;
        try {
            LLMService llm = LLMService.getInstanceForCollectionOrTask(first, task);
            // Thinking mode uses the same message body plus a ThinkingConfig built from the
            // request; the budget value is set both as budgetTokens and as thinkingBudget.
            if (request.isUseThinking()) {
                ThinkingConfig thinking = new ThinkingConfig().setEnabled(true)
                        .setMaxTokens(request.getThinkingMaxTokens())
                        .setBudgetTokens(request.getThinkingBudget()).setThinkingBudget(request.getThinkingBudget())
                        .setReasoningEffort(request.getReasoningEffort()).setThinkingLevel(request.getThinkingLevel())
                        .setIncludeThinkingInResponse(request.isIncludeThinkingInResponse());
                LLMResponse reply = llm.chatWithThinking(body, thinking, request.isDebug());
                // A null reply becomes a null answer, which parseAnswer turns into an empty
                // overview flagged insufficientSupport.
                answer = reply == null ? null : reply.getContent();
                // Reasoning is returned only when the request asks for it and the reply actually
                // carries reasoning content.
                if (reply != null && thinking.isIncludeThinkingInResponse() && reply.getReasoningContent() != null) {
                    response.setThinking(
                            Map.of("content", reply.getReasoningContent(), "tokens", reply.getReasoningTokens()));
                }
            } else {
                answer = llm.chat(body, request.isDebug());
            }
        } catch (LLMServiceException e) {
            logger.error("AI overview failed: " + e.getMessage(), e);
            throw new IllegalStateException("The language model failed: " + e.getMessage(), e);
        }
        response.setModel(model);
        parseAnswer(answer, chunks, request, response);
        response.setSuccess(true);
        return response;
    }

    /**
     * The request's chunks, or the passages for the query in its collections: as the hybrid search finds them, the
     * keyword results weighted 1 - vectorWeight and the nearest chunks vectorWeight (a weight of 0 or 1 runs only
     * one of the searches), fused by rank; results without text content (structured hits) count structuredBoost
     * times.
     */
    AIOverviewResult retrieve(AIOverviewRequest request) {
        // Chunks supplied in the request bypass both the collection lookup and the search, even
        // when cname or col are also set, and they are used as given with no passage limit.
        if (request.getChunks() != null) {
            return new AIOverviewResult(200, null, request.getChunks());
        }
        List<String> indices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Collection c : collections(request)) {
            indices.add(c.getFileName());
            names.add(c.getName());
        }
        // Names that resolve to no collection are skipped silently; the error comes only when none
        // of them resolve.
        if (indices.isEmpty()) {
            return new AIOverviewResult(400, "No collection found for cname/col", List.of());
        }
        try {
            // Example: passages 0 gives k = 6. Each search asks for k hits, and k also caps the
            // final list after fusion.
            int k = request.getPassages() > 0 ? request.getPassages() : DEFAULT_PASSAGES;
            // Clamps the weight into [0, 1]. A weight of 1.5 becomes 1 (vector search only), -0.2
            // becomes 0 (keyword search only), and 0.7 runs both searches with weights 0.3 and
            // 0.7.
            double vectorWeight = Math.max(0, Math.min(1, request.getVectorWeight()));
            SearchResponse keyword = null;
            SearchResponse vector = null;
            if (vectorWeight < 1) {
                SearchRequest search = new SearchRequest();
                search.setQuery(request.getQuery());
                // Keyword search goes by collection names, while the vector search below goes by
                // the collections' file names.
                search.setCname(names);
                search.setPageSize(k);
                keyword = CollectionManager.getInstance().getKeywordSearchAPI().search(search, null, null);
            }
            if (vectorWeight > 0) {
                // The query is embedded with the shared embedding model, which throws
                // IllegalStateException when no provider is configured; the catch below turns that
                // into a 500 result.
                List<Float> embedding = EmbeddingModelSingleton.getInstance().embed(request.getQuery()).content()
                        .vectorAsList();
                vector = VectorSearch.knnSearch(indices, embedding, k, request.getVectorThreshold());
            }
            // One of keyword and vector may be null here, when the weight is exactly 0 or 1.
            List<SearchResultDocument> fused = VectorSearch.searchResultsRRF(keyword, vector, 1 - vectorWeight,
                    vectorWeight);
            List<Map<String, Object>> chunks = new ArrayList<>();
            // Boosting may reorder the fused list, so the cut to k happens after it; the loop
            // keeps the first k hits and skips the rest.
            for (SearchResultDocument d : boostStructured(fused, request.getStructuredBoost())) {
                if (chunks.size() < k) {
                    chunks.add(d.getSource());
                }
            }
            return new AIOverviewResult(200, null, chunks);
        } catch (Exception e) {
            logger.error("AI overview retrieval failed: " + e.getMessage(), e);
            return new AIOverviewResult(500, "Passages could not be retrieved: " + e.getMessage(), List.of());
        }
    }

    /** The results with the score of the structured hits multiplied by the boost, highest score first. */
    static List<SearchResultDocument> boostStructured(List<SearchResultDocument> results, float boost) {
        // Works on a new list, so the order of the caller's list is left untouched.
        List<SearchResultDocument> boosted = new ArrayList<>(results);
        for (SearchResultDocument d : boosted) {
            // Only hits accepted by isStructuredHit and carrying a numeric score are scaled.
            // Example: a score of 0.4 with boost 2.5 becomes 1.0.
            if (SearchIndexUtils.isStructuredHit(d) && d.getSource().get("score") instanceof Number score) {
                d.getSource().put("score", score.doubleValue() * boost);
            }
        }
        // Sorts in descending order of the score in the source map; hits without a numeric score
        // sort as 0, after any positive score. The sort is stable, so equal scores keep their
        // fused order.
        boosted.sort(Comparator.comparingDouble((SearchResultDocument d) -> d.getSource().get("score") instanceof Number n
                ? n.doubleValue() : 0).reversed());
        return boosted;
    }

    /** The knowledge graph triples relevant to the query in the request's collections that have a knowledge graph. */
    private static List<Triple> triples(AIOverviewRequest request) {
        List<Triple> triples = new ArrayList<>();
        for (Collection c : collections(request)) {
            // Skips the remaining collections once the limit is reached, and skips collections
            // without a knowledge graph; a limit of 0 or less collects nothing.
            if (triples.size() >= request.getKgFactsLimit() || !KnowledgeGraphConfig.isEnabledForCollection(c)) {
                continue;
            }
            try {
                // Each collection is asked for up to the full limit, and the inner check trims to
                // what is left, so earlier collections fill the quota first.
                for (Triple t : ContextAwareRAG.getInstance().findQueryRelevantTriples(request.getQuery(),
                        c.getCollectionID(), request.getKgFactsLimit())) {
                    if (triples.size() < request.getKgFactsLimit()) {
                        triples.add(t);
                    }
                }
            } catch (Exception e) {
                // A failing collection is logged and skipped, so its facts are simply missing from
                // the overview.
                logger.error("Knowledge graph facts of " + c.getName() + " failed: " + e.getMessage());
            }
        }
        return triples;
    }

    /** The facts as lines for the prompt; empty without facts. */
    static String facts(List<Triple> triples) {
        // The header is added only when there are facts, so an empty list adds nothing to the
        // prompt.
        StringBuilder sb = new StringBuilder(triples.isEmpty() ? "" : "Knowledge graph facts:\n");
        for (Triple t : triples) {
            sb.append("- ").append(t.subjectName()).append(' ').append(t.getDisplayPredicate()).append(' ')
                    .append(t.objectName()).append('\n');
        }
        return sb.toString();
    }

    private static List<Collection> collections(AIOverviewRequest request) {
        CollectionManager manager = CollectionManager.getInstance();
        List<Collection> found = new ArrayList<>();
        // cname entries come before col entries, so the first collection, which chooses the
        // prompt's collection and the model, comes from cname whenever one of those names
        // resolves.
        for (List<String> names : new List[] { request.getCname(), request.getCol() }) {
            if (names == null) {
                continue;
            }
            for (String name : names) {
                String n = name == null ? "" : name.trim();
                // An all-digit name is looked up as a collection id and anything else by name,
                // while blank or null names are skipped. Example: "42" finds id 42, and "news" is
                // found by name.
                Collection c = n.isEmpty() ? null : n.chars().allMatch(Character::isDigit)
                        ? manager.getCollection(Integer.parseInt(n)) : manager.getCollection(n);
                // A collection reached more than once is kept only once, as judged by equals.
                if (c != null && !found.contains(c)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    private static Collection firstCollection(AIOverviewRequest request) {
        // Skips the manager lookup when neither list is set, such as for requests that bring only
        // their own chunks.
        List<Collection> found = request.getCname() == null && request.getCol() == null ? List.of() : collections(request);
        return found.isEmpty() ? null : found.get(0);
    }

    static String userPrompt(String query, List<Map<String, Object>> chunks) {
        StringBuilder sb = new StringBuilder("Query: ").append(query).append("\n\nSources:\n");
        for (int i = 0; i < chunks.size(); i++) {
            Map<String, Object> c = chunks.get(i);
            // Passage text is taken from "text", else from "content", else empty; a null value
            // stored under "text" still wins and prints as "null".
            Object text = c.getOrDefault("text", c.getOrDefault("content", ""));
            String t = String.valueOf(text);
            // Passages are numbered from 1 in list order; the model cites these numbers and
            // parseAnswer maps them back to chunks. Example: a 2000-character text is cut to its
            // first 1500 characters.
            sb.append('[').append(i + 1).append("] ").append(c.getOrDefault("title", "")).append('\n')
                    .append(t.length() > MAX_PASSAGE_CHARS ? t.substring(0, MAX_PASSAGE_CHARS) : t).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Fills the response from the model's answer: the JSON object in it (code fences allowed), citations resolved to
     * the cited passages' title and url; an answer without JSON becomes the overview as it is.
     */
    void parseAnswer(String answer, List<Map<String, Object>> chunks, AIOverviewRequest request,
            AIOverviewResponse response) {
        String raw = answer == null ? "" : answer.trim();
        if (request.isDebug()) {
            response.setRawResponse(raw);
        }
        // Takes the span from the first '{' to the last '}', so prose or code fences around one
        // JSON object are ignored. With no braces, or with a '}' only before the first '{', json
        // stays null.
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        Map<String, Object> json;
        try {
            json = start < 0 || end < start ? null : mapper.readValue(raw.substring(start, end + 1), new MapTypeReference(this));
        } catch (JsonProcessingException e) {
            json = null;
        }
        if (json == null) {
            // Without parseable JSON, the trimmed raw answer becomes the overview, and support
            // counts as insufficient only when that answer is empty.
            response.setOverview(raw);
            response.setInsufficientSupport(raw.isEmpty());
            return;
        }
        response.setOverview(json.get("overview") == null ? null : String.valueOf(json.get("overview")));
        // keyPoints and followupQuestions default to empty lists when absent, and listOf also
        // turns a value of the wrong shape into an empty list.
        response.setKeyPoints(listOf(json.getOrDefault("keyPoints", List.of()), new StringListTypeReference(this)));
        response.setFollowupQuestions(
                listOf(json.getOrDefault("followupQuestions", List.of()), new StringListTypeReference(this)));
        // nextSteps are set only when requested and present as a list; otherwise they are left
        // unset.
        if (request.isIncludeNextSteps() && json.get("nextSteps") instanceof List<?>) {
            response.setNextSteps(listOf(json.get("nextSteps"), new MapListTypeReference(this)));
        }
        // Only a JSON boolean true sets the flag; the string "true" does not.
        response.setInsufficientSupport(Boolean.TRUE.equals(json.get("insufficientSupport")));
        if (request.isIncludeCitations() && json.get("citations") instanceof List<?> cited) {
            List<Map<String, Object>> citations = new ArrayList<>();
            for (Object n : cited) {
                int index;
                try {
                    // Citation entries may be numbers or strings: non-digits are stripped, so
                    // "[2]" gives 2, and an entry with no digits fails to parse and is skipped.
                    index = Integer.parseInt(String.valueOf(n).replaceAll("[^0-9]", ""));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Out-of-range numbers are dropped, but duplicates are kept, so citing 2 twice
                // yields two entries.
                if (index < 1 || index > chunks.size()) {
                    continue;
                }
                Map<String, Object> c = chunks.get(index - 1);
                Map<String, Object> citation = new LinkedHashMap<>();
                citation.put("index", index);
                citation.put("title", c.get("title"));
                citation.put("url", c.get("url"));
                citations.add(citation);
            }
            response.setCitations(citations);
        }
    }

    /** The value as a list of the type; empty when it is not one. */
    private <T> List<T> listOf(Object value, TypeReference<List<T>> type) {
        // Uses the shared mapper; Jackson's convertValue reports a shape mismatch as
        // IllegalArgumentException.
        try {
            return mapper.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            return List.of();
        }
    }
}
