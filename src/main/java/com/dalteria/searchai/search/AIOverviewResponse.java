/*
 * Holds the result of an overview request as a mutable bean whose fields Jackson reads through the
 * getters. The class-level NON_NULL rule drops every unset object field from the JSON. As a
 * result, one class serves both short and detailed replies, depending on which setters were
 * called.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * With NON_NULL, a field is written only when it is not null; success and insufficientSupport are
 * primitive booleans, so they always appear, as false if never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AIOverviewResponse {
    private boolean success;
    private String query;
    private String overview;
    private List<String> keyPoints;
    private List<Map<String, Object>> citations;
    private List<String> followupQuestions;
    private List<Map<String, Object>> nextSteps;
    private boolean insufficientSupport;

    /**
     * These fields stay null unless a caller sets them, and in that case they are left out of the
     * serialized output rather than written as null.
     */
    private List<Map<String, Object>> chunks;
    private List<Map<String, Object>> kgFacts;
    private String rawResponse;
    private String model;
    private String promptTask;
    /**
     * thinking and debug are free-form maps, so their keys are whatever the caller put in, and
     * they are written out as nested JSON objects.
     */
    private Map<String, Object> thinking;
    private Map<String, Object> debug;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public String getOverview() { return overview; }
    public void setOverview(String overview) { this.overview = overview; }

    public List<String> getKeyPoints() { return keyPoints; }
    public void setKeyPoints(List<String> keyPoints) { this.keyPoints = keyPoints; }

    public List<Map<String, Object>> getCitations() { return citations; }
    public void setCitations(List<Map<String, Object>> citations) { this.citations = citations; }

    public List<String> getFollowupQuestions() { return followupQuestions; }
    public void setFollowupQuestions(List<String> followupQuestions) { this.followupQuestions = followupQuestions; }

    public List<Map<String, Object>> getNextSteps() { return nextSteps; }
    public void setNextSteps(List<Map<String, Object>> nextSteps) { this.nextSteps = nextSteps; }

    public boolean isInsufficientSupport() { return insufficientSupport; }
    public void setInsufficientSupport(boolean insufficientSupport) { this.insufficientSupport = insufficientSupport; }

    public List<Map<String, Object>> getChunks() { return chunks; }
    public void setChunks(List<Map<String, Object>> chunks) { this.chunks = chunks; }

    public List<Map<String, Object>> getKgFacts() { return kgFacts; }
    public void setKgFacts(List<Map<String, Object>> kgFacts) { this.kgFacts = kgFacts; }

    public String getRawResponse() { return rawResponse; }
    public void setRawResponse(String rawResponse) { this.rawResponse = rawResponse; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getPromptTask() { return promptTask; }
    public void setPromptTask(String promptTask) { this.promptTask = promptTask; }

    public Map<String, Object> getThinking() { return thinking; }
    public void setThinking(Map<String, Object> thinking) { this.thinking = thinking; }

    public Map<String, Object> getDebug() { return debug; }
    /**
     * Each setter keeps the exact reference passed in, so a list or map that is changed after
     * being set is serialized in its changed state.
     */
    public void setDebug(Map<String, Object> debug) { this.debug = debug; }
}
