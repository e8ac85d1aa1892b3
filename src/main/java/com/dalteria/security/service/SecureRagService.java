/*
 * Builds an answer in two steps. A secured vector search picks at most topK passages the caller
 * may read. Their string values are then numbered into a prompt and sent as a single user message
 * to the configured chat model. The response echoes the query and the sources alongside the
 * answer, so the caller can match the numbered citations to documents.
 */
package com.dalteria.security.service;

import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission-aware question answering: retrieves only the passages the caller may read (through
 * {@link SecureVectorSearchService}) and has the chat model answer from those passages alone.
 */
@Path("v2/api/secure-rag")
public class SecureRagService {

    private static final Logger log = LoggerFactory.getLogger(SecureRagService.class);
    /**
     * The budget counts characters of passage text, not tokens.
     */
    private static final int MAX_CONTEXT_CHARS = 12000;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response secureRag(@QueryParam("query") String query,
                              @QueryParam("cname") List<String> cname,
                              @QueryParam("col") List<String> col,
                              @DefaultValue("5") @QueryParam("topk") int topK,
                              @DefaultValue("0.4") @QueryParam("v.threshold") double vectorThreshold,
                              @DefaultValue("0.6") @QueryParam("minScore") double minScore,
                              @Context HttpHeaders headers) {
        Response retrieved = new SecureVectorSearchService().secureVectorSearch(query, 1, topK, cname, col,
                vectorThreshold, minScore, null, null, null, false, headers);
        // Permission or search failures are passed back as the vector search produced them, before
        // any model call.
        if (retrieved.getStatus() != 200 || !(retrieved.getEntity() instanceof SearchResponse response)) {
            return retrieved;
        }
        List<SearchResultDocument> sources = response.getResult() == null ? List.of() : response.getResult();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("query", query);
        result.put("sources", sources);
        if (sources.isEmpty()) {
            // nothing the caller may read: no answer rather than one from the model's own knowledge
            result.put("answer", null);
            return Response.ok(result).build();
        }
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", SearchAIManager.getChatModel());
            body.put("stream", false);
            // Non-streaming request with one message; the whole prompt, sources included, goes in
            // as user content.
            body.put("messages", new ArrayList<>(List.of(Map.of("role", "user", "content", prompt(query, sources)))));
            result.put("answer", LLMService.getInstance().chat(body, false));
            return Response.ok(result).build();
        } catch (Exception e) {
            log.error("Secure RAG answer failed: {}", e.getMessage(), e);
            // A failed model call is reported as a bad gateway, and the retrieved sources are not
            // returned with it.
            return Response.status(Response.Status.BAD_GATEWAY).entity(Map.of("error", String.valueOf(e.getMessage()))).build();
        }
    }

    /** The question with the numbered passages (their text fields), cut to the context budget. */
    static String prompt(String query, List<SearchResultDocument> sources) {
        StringBuilder context = new StringBuilder();
        int n = 1;
        for (SearchResultDocument source : sources) {
            StringBuilder passage = new StringBuilder();
            if (source.getSource() != null) {
                source.getSource().values().forEach(v -> {
                    // Every non-blank string value of the source map is taken, whatever its field,
                    // in the map's iteration order.
                    if (v instanceof String text && !text.isBlank()) {
                        passage.append(text).append('\n');
                    }
                });
            }
            // Stops at the first passage that would pass the budget, so later shorter passages are
            // skipped too: at 11,500 characters, a 600-character passage ends the loop. Only
            // passage text is counted, so the markers add a little beyond the limit. A first
            // passage over 12,000 characters leaves the context empty.
            if (context.length() + passage.length() > MAX_CONTEXT_CHARS) {
                break;
            }
            // Numbers advance only for passages that are added, so citations run 1, 2, 3 without
            // gaps.
            context.append('[').append(n++).append("]\n").append(passage).append('\n');
        }
        return "Answer the question using only the numbered sources below. If they do not contain the answer, say so.\n\n"
                + context + "Question: " + query;
    }
}
