/*
 * Holds one chatbot's totals (conversations, messages, duration, upvotes and downvotes), set
 * together through the constructor and changeable one by one through setters.
 */
package com.dalteria.analytics;

public class ChatBotItem {

    private String chatbotName;
    /**
     * The counts are longs with no lower bound checked, so zero or negative values pass through
     * unchanged.
     */
    private long numConversations;
    private long numMessages;
    private long totalUpvotes;
    private long totalDownvotes;
    /**
     * No unit is fixed by this class; it keeps whatever long the constructor or setDuration
     * receives.
     */
    private long duration;

    /**
     * Duration comes fourth here, before the vote counts, unlike the field order, so positional
     * callers must pass it ahead of totalUpvotes and totalDownvotes.
     */
    public ChatBotItem(String chatbotName, long numConversations, long numMessages, long duration, long totalUpvotes, long totalDownvotes) {
        this.chatbotName = chatbotName;
        this.numConversations = numConversations;
        this.numMessages = numMessages;
        this.duration = duration;
        this.totalUpvotes = totalUpvotes;
        this.totalDownvotes = totalDownvotes;
    }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration;}

    public String getChatbotName() { return chatbotName; }
    public void setChatbotName(String chatbotName) { this.chatbotName = chatbotName; }

    public long getNumConversations() { return numConversations; }
    public void setNumConversations(long numConversations) { this.numConversations = numConversations; }

    public long getNumMessages() { return numMessages; }
    public void setNumMessages(long numMessages) { this.numMessages = numMessages; }

    public long getTotalUpvotes() { return totalUpvotes; }
    public void setTotalUpvotes(long totalUpvotes) { this.totalUpvotes = totalUpvotes; }

    public long getTotalDownvotes() { return totalDownvotes; }
    public void setTotalDownvotes(long totalDownvotes) { this.totalDownvotes = totalDownvotes; }
}
