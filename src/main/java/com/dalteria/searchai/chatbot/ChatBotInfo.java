/*
 * Describes one chatbot for reporting: conversation and message counts, vote totals, last-use and
 * last-trained dates, a progress string and its collection sources. Four constructors fill
 * different subsets of these fields. Any field a constructor skips keeps its Java default, meaning
 * zero counts and null dates, lists and progress. Only the first constructor sets
 * collectionSources, and it turns null into an empty list.
 */
package com.dalteria.searchai.chatbot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatBotInfo {

    /**
     * Full form with collection sources; progress is left null.
     */
    public ChatBotInfo(String chatBotName, long numConversations, long numMessages, Date lastUsedDate,
                       long totalUpvotes, long totalDownvotes, String lastTrainedDate, List<CollectionSourceInfo> collectionSources) {
        this.chatBotName = chatBotName;
        this.numConversations = numConversations;
        this.numMessages = numMessages;
        this.lastUsedDate = lastUsedDate;
        this.totalUpvotes = totalUpvotes;
        this.totalDownvotes = totalDownvotes;
        this.lastTrainedDate = lastTrainedDate;
        // Only this constructor guarantees a non-null list. getCollectionSources can return null
        // for objects built by the other constructors or after setCollectionSources(null).
        this.collectionSources = collectionSources != null ? collectionSources : new ArrayList<>();
    }

    /**
     * Same counts as the first form, but it takes a progress string instead of collection sources,
     * which stay null.
     */
    public ChatBotInfo(String chatBotName, long numConversations, long numMessages, Date lastUsedDate,
                       long totalUpvotes, long totalDownvotes, String lastTrainedDate, String progress) {
        this.chatBotName = chatBotName;
        this.numConversations = numConversations;
        this.numMessages = numMessages;
        this.lastUsedDate = lastUsedDate;
        this.totalUpvotes = totalUpvotes;
        this.totalDownvotes = totalDownvotes;
        this.lastTrainedDate = lastTrainedDate;
        this.progress = progress;
    }

    /**
     * Sets only the name and training date: counts are zero, and lastUsedDate, progress and
     * collectionSources are null.
     */
    public ChatBotInfo(String chatBotName, String lastTrainedDate) {
        this.chatBotName = chatBotName;
        this.lastTrainedDate = lastTrainedDate;
        this.progress = null;
    }

    /**
     * Like the two-argument form, but it also records a progress value.
     */
    public ChatBotInfo(String chatBotName, String lastTrainedDate, String progress) {
        this.chatBotName = chatBotName;
        this.lastTrainedDate = lastTrainedDate;
        this.progress = progress;
    }

    private String chatBotName;
    private long numConversations;
    private long numMessages;
    private Date lastUsedDate;
    private long totalUpvotes;
    private long totalDownvotes;
    /**
     * Unlike the other fields this one is package-private, so classes in this package can read or
     * assign it directly. It is held as text rather than a Date, so its format is whatever the
     * caller supplies.
     */
    String lastTrainedDate;
    private List<CollectionSourceInfo> collectionSources;

    private String progress;

    public String getChatBotName() {
        return chatBotName;
    }

    public void setChatBotName(String chatBotName) {
        this.chatBotName = chatBotName;
    }

    public long getNumConversations() {
        return numConversations;
    }

    public void setNumConversations(long numConversations) {
        this.numConversations = numConversations;
    }

    public long getNumMessages() {
        return numMessages;
    }

    public void setNumMessages(long numMessages) {
        this.numMessages = numMessages;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public long getTotalUpvotes() {
        return totalUpvotes;
    }

    public void setTotalUpvotes(long totalUpvotes) {
        this.totalUpvotes = totalUpvotes;
    }

    public long getTotalDownvotes() {
        return totalDownvotes;
    }

    public void setTotalDownvotes(long totalDownvotes) {
        this.totalDownvotes = totalDownvotes;
    }

    public String getLastTrainedDate() {
        return lastTrainedDate;
    }

    public void setLastTrainedDate(String lastTrainedDate) {
        this.lastTrainedDate = lastTrainedDate;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public List<CollectionSourceInfo> getCollectionSources() {
        return collectionSources;
    }

    /**
     * Stores the given reference, including null, without the empty-list substitution the first
     * constructor applies.
     */
    public void setCollectionSources(List<CollectionSourceInfo> collectionSources) {
        this.collectionSources = collectionSources;
    }
}
