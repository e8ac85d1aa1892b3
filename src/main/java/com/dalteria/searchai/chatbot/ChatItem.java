/*
 * Request body of the chatbot endpoints, bound from JSON by field name. The same shape defines a
 * chatbot on create (name plus collections) and carries a chat (conversation, question and model
 * options).
 */
package com.dalteria.searchai.chatbot;

import java.util.List;

/** A chat request to a chatbot (or the definition of a chatbot): its name, collections, conversation, question and the reasoning options of the model. */
public class ChatItem {

	private String chatbotname;
	/**
	 * On create it is added to collectionnames. In a chat it only matters for a test run without a
	 * saved chatbot, where it is the one collection searched.
	 */
	private String collectionname;
	/**
	 * In a chat, a non-empty list overrides the chatbot's configured collections.
	 */
	private List<String> collectionnames;
	/**
	 * Null or blank starts a new conversation with a fresh UUID.
	 */
	private String conversation_id;
	private String question;
	/**
	 * Boolean wrappers: only TRUE turns an option on, while null and false both mean off.
	 */
	private Boolean useKg;
	private Boolean useThinking;
	private Boolean includeThinkingInResponse;
	private String reasoningEffort;
	/**
	 * Sent to the model both as budget tokens and as the thinking budget.
	 */
	private Integer thinkingBudget;

	public String getChatbotname() {
		return chatbotname;
	}

	public void setChatbotname(String chatbotname) {
		this.chatbotname = chatbotname;
	}

	public String getCollectionname() {
		return collectionname;
	}

	public void setCollectionname(String collectionname) {
		this.collectionname = collectionname;
	}

	public List<String> getCollectionnames() {
		return collectionnames;
	}

	public void setCollectionnames(List<String> collectionnames) {
		this.collectionnames = collectionnames;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public Boolean getUseKg() {
		return useKg;
	}

	public void setUseKg(Boolean useKg) {
		this.useKg = useKg;
	}

	public Boolean getUseThinking() {
		return useThinking;
	}

	public void setUseThinking(Boolean useThinking) {
		this.useThinking = useThinking;
	}

	public Boolean getIncludeThinkingInResponse() {
		return includeThinkingInResponse;
	}

	public void setIncludeThinkingInResponse(Boolean includeThinkingInResponse) {
		this.includeThinkingInResponse = includeThinkingInResponse;
	}

	public String getReasoningEffort() {
		return reasoningEffort;
	}

	public void setReasoningEffort(String reasoningEffort) {
		this.reasoningEffort = reasoningEffort;
	}

	public Integer getThinkingBudget() {
		return thinkingBudget;
	}

	public void setThinkingBudget(Integer thinkingBudget) {
		this.thinkingBudget = thinkingBudget;
	}
}
