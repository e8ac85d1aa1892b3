/*
 * Mutable state for one search, kept in a single object: the request inputs (query, limit,
 * attempts, headers, payload, collection), the model and LLM service, and result fields (answer,
 * chunks, sources, total, error, done).
 */
package com.dalteria.searchai.search;

import com.dalteria.index.Collection;
import com.dalteria.searchai.chatbot.LLMService;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

final class SearchSession {
    Collection collection;
    Map<String, Object> payload;
    Map<String, String> headers;
    String query;
    int limit;
    int attempts;
    String model;
    Response response;
    LLMService llmService;
    String answer;
    List<Map<String, Object>> chunks;
    List<Map<String, Object>> sources;
    int total;
    String error;
    boolean done;

    /**
     * Starts a session with only the response set; every other field keeps its Java default of
     * null, zero or false.
     */
    static SearchSession forResponse(Response response) {
        SearchSession session = new SearchSession();
        session.response = response;
        return session;
    }
}
