/*
 * Models one Smart FAQ entry for JSON exchange through Jackson. It holds the question, answer and
 * link, the collection assignment, status and type, a priority, counters of user reactions, and
 * the created and updated stamps as strings. Null fields are left out of the written JSON. Unknown
 * properties are ignored on reading, so documents with extra fields still bind.
 */
package com.dalteria.smartfaq.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One Smart FAQ entry as stored in the Smart FAQ index and exchanged with the UI.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartFaqDto {
    private String uid;
    private String question;
    private String answer;
    private String url;
    private String collection;
    /**
     * Kept beside collection as a separate plain string; no code here links the two.
     */
    private String collections;
    private String status;
    private String questionType;
    /**
     * The int fields default to 0 and, being primitives, are never null, so the NON_NULL rule
     * still writes them into the JSON.
     */
    private int priority;
    /**
     * Upvote through show are counters of the upvote, downvote, click, open and show actions. This
     * class only stores them and has no logic that increments them.
     */
    private int upvote;
    private int downvote;
    private int clicks;
    private int open;
    private int show;
    /**
     * Timestamps are kept as strings, so their format is not checked here.
     */
    private String created;
    private String updated;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }
    public String getCollections() { return collections; }
    public void setCollections(String collections) { this.collections = collections; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getQuestionType() { return questionType; }
    public void setQuestionType(String questionType) { this.questionType = questionType; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getUpvote() { return upvote; }
    public void setUpvote(int upvote) { this.upvote = upvote; }
    public int getDownvote() { return downvote; }
    public void setDownvote(int downvote) { this.downvote = downvote; }
    public int getClicks() { return clicks; }
    public void setClicks(int clicks) { this.clicks = clicks; }
    public int getOpen() { return open; }
    public void setOpen(int open) { this.open = open; }
    public int getShow() { return show; }
    public void setShow(int show) { this.show = show; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }
}
