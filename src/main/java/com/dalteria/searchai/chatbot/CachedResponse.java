/*
 * Holds one cached chatbot answer as immutable public fields: raw and cited text, a fact score,
 * passages, an embedding stored as floats and a timestamp. One constructor builds it from live
 * results and the other is used by Jackson to rebuild it, and both leave the fields in the same
 * shape.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.data.embedding.Embedding;

import java.util.List;

public class CachedResponse {
    public final String rawResponse;
    public final String citedResponse;
    public final int factScore;
    /**
     * The passages list is stored as given by both constructors, so the final field does not stop
     * changes made through the caller's reference.
     */
    public final List<Passage> passages;
    public final List<Float> embedding;
    public final long lastUpdated;

    public CachedResponse(String rawResponse, String citedResponse, int factScore,
    		List<Passage> passages, Embedding embedding, long lastUpdated) {
        this.rawResponse = rawResponse;
        this.citedResponse = citedResponse;
        this.factScore = factScore;
		this.passages = passages;
        // Converting the Embedding to a plain float list lets Jackson serialise the field and read
        // it back through the other constructor; a null embedding stays null.
        this.embedding = (embedding != null) ? embedding.vectorAsList() : null;
        this.lastUpdated = lastUpdated;
    }

    // Jackson constructor
    @JsonCreator
    public CachedResponse(@JsonProperty("rawResponse") String rawResponse,
                          @JsonProperty("citedResponse") String citedResponse,
                          @JsonProperty("factScore") int factScore,
						  @JsonProperty("passages") List<Passage> passages,
                          @JsonProperty("embedding") List<Float> embedding,
                          @JsonProperty("lastUpdated") long lastUpdated) {
        this.rawResponse = rawResponse;
        this.citedResponse = citedResponse;
        this.factScore = factScore;
		this.passages = passages;
        // The deserialised list is stored as read, matching what the first constructor produces
        // from an Embedding.
        this.embedding = embedding;
        this.lastUpdated = lastUpdated;
    }
}
