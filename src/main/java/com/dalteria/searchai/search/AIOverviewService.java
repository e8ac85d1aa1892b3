package com.dalteria.searchai.search;

import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AI overview of a query: the passages nearest the query in the collections' vector index (or the chunks sent with
 * the request) are given to the LLM, which answers in JSON with an overview, key points, the numbers of the passages
 * it cites and follow-up questions.
 */
@Path("v2/api/ai-overview")
public class AIOverviewService {

    static final String TASK = "ai_overview";
    private static final int DEFAULT_PASSAGES = 6;
    private static final int MAX_PASSAGE_CHARS = 1500;
    private static final SBLogger logger = LogManager.getLogger(AIOverviewService.class.getName());
    private final ObjectMapper mapper = new ObjectMapper();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response generateOverview(AIOverviewRequest request) {
        try {
            return Response.ok(generateOverviewForMcp(request)).build();
        } catch (IllegalArgumentException e) {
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
        if (request == null || request.getQuery() == null || request.getQuery().isBlank()) {
            throw new IllegalArgumentException("query is required");
        }
        AIOverviewResult retrieved = retrieve(request);
        if (retrieved.status() != 200) {
            throw retrieved.status() == 400 ? new IllegalArgumentException(retrieved.error())
                    : new IllegalStateException(retrieved.error());
        }
        AIOverviewResponse response = new AIOverviewResponse();
        response.setQuery(request.getQuery());
        response.setPromptTask(request.getPromptTask());
        List<Map<String, Object>> chunks = retrieved.chunks();
        if (request.isIncludeChunks()) {
            response.setChunks(chunks);
        }
        if (chunks.isEmpty()) {
            response.setSuccess(true);
            response.setInsufficientSupport(true);
            return response;
        }
        String task = request.getPromptTask() == null || request.getPromptTask().isBlank() ? TASK : request.getPromptTask();
        Collection first = firstCollection(request);
        String model = LLMService.getModelForCollectionOrTask(first, task);
        Map<String, Object> body = new LinkedHashMap<>();
        if (model != null) {
            body.put("model", model);
        }
        body.put("messages", List.of(Map.of("role", "system", "content", systemPrompt(request)),
                Map.of("role", "user", "content", userPrompt(request.getQuery(), chunks))));
        body.put("temperature", 0.2);
        String answer;
        try {
            answer = LLMService.getInstanceForCollectionOrTask(first, task).chat(body, request.isDebug());
        } catch (LLMServiceException e) {
            logger.error("AI overview failed: " + e.getMessage(), e);
            throw new IllegalStateException("The language model failed: " + e.getMessage(), e);
        }
        response.setModel(model);
        parseAnswer(answer, chunks, request, response);
        response.setSuccess(true);
        return response;
    }

    /** The request's chunks, or the passages nearest the query in its collections. */
    AIOverviewResult retrieve(AIOverviewRequest request) {
        if (request.getChunks() != null) {
            return new AIOverviewResult(200, null, request.getChunks());
        }
        List<String> indices = new ArrayList<>();
        for (Collection c : collections(request)) {
            indices.add(c.getFileName());
        }
        if (indices.isEmpty()) {
            return new AIOverviewResult(400, "No collection found for cname/col", List.of());
        }
        try {
            List<Float> vector = EmbeddingModelSingleton.getInstance().embed(request.getQuery()).content().vectorAsList();
            int k = request.getPassages() > 0 ? request.getPassages() : DEFAULT_PASSAGES;
            SearchResponse found = VectorSearch.knnSearch(indices, vector, k, request.getVectorThreshold());
            List<Map<String, Object>> chunks = new ArrayList<>();
            for (SearchResultDocument d : found.getResult()) {
                chunks.add(d.getSource());
            }
            return new AIOverviewResult(200, null, chunks);
        } catch (RuntimeException e) {
            logger.error("AI overview retrieval failed: " + e.getMessage(), e);
            return new AIOverviewResult(500, "Passages could not be retrieved: " + e.getMessage(), List.of());
        }
    }

    private static List<Collection> collections(AIOverviewRequest request) {
        CollectionManager manager = CollectionManager.getInstance();
        List<Collection> found = new ArrayList<>();
        for (List<String> names : new List[] { request.getCname(), request.getCol() }) {
            if (names == null) {
                continue;
            }
            for (String name : names) {
                String n = name == null ? "" : name.trim();
                Collection c = n.isEmpty() ? null : n.chars().allMatch(Character::isDigit)
                        ? manager.getCollection(Integer.parseInt(n)) : manager.getCollection(n);
                if (c != null && !found.contains(c)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    private static Collection firstCollection(AIOverviewRequest request) {
        List<Collection> found = request.getCname() == null && request.getCol() == null ? List.of() : collections(request);
        return found.isEmpty() ? null : found.get(0);
    }

    static String systemPrompt(AIOverviewRequest request) {
        return "Answer the user's query only from the numbered sources. Reply with one JSON object: {\"overview\": "
                + "at most " + request.getMaxWords() + " words, \"keyPoints\": [strings], \"citations\": [source numbers], "
                + "\"followupQuestions\": [strings]" + (request.isIncludeNextSteps() ? ", \"nextSteps\": [{\"action\": string}]" : "")
                + ", \"insufficientSupport\": true when the sources do not answer the query}.";
    }

    static String userPrompt(String query, List<Map<String, Object>> chunks) {
        StringBuilder sb = new StringBuilder("Query: ").append(query).append("\n\nSources:\n");
        for (int i = 0; i < chunks.size(); i++) {
            Map<String, Object> c = chunks.get(i);
            Object text = c.getOrDefault("text", c.getOrDefault("content", ""));
            String t = String.valueOf(text);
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
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        Map<String, Object> json;
        try {
            json = start < 0 || end < start ? null : mapper.readValue(raw.substring(start, end + 1), new MapTypeReference(this));
        } catch (JsonProcessingException e) {
            json = null;
        }
        if (json == null) {
            response.setOverview(raw);
            response.setInsufficientSupport(raw.isEmpty());
            return;
        }
        response.setOverview(json.get("overview") == null ? null : String.valueOf(json.get("overview")));
        response.setKeyPoints(mapper.convertValue(json.getOrDefault("keyPoints", List.of()), new StringListTypeReference(this)));
        response.setFollowupQuestions(
                mapper.convertValue(json.getOrDefault("followupQuestions", List.of()), new StringListTypeReference(this)));
        if (request.isIncludeNextSteps() && json.get("nextSteps") instanceof List<?>) {
            response.setNextSteps(mapper.convertValue(json.get("nextSteps"), new MapListTypeReference(this)));
        }
        response.setInsufficientSupport(Boolean.TRUE.equals(json.get("insufficientSupport")));
        if (request.isIncludeCitations() && json.get("citations") instanceof List<?> cited) {
            List<Map<String, Object>> citations = new ArrayList<>();
            for (Object n : cited) {
                int index;
                try {
                    index = Integer.parseInt(String.valueOf(n).replaceAll("[^0-9]", ""));
                } catch (NumberFormatException e) {
                    continue;
                }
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
}
