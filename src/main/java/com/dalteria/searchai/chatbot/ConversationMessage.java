/*
 * Holds the filters of a search over stored chatbot conversations as a plain mutable bean: the
 * chatbot and conversation, the text to find, the user vote, a time window, the number of results
 * and the sort order.
 */
package com.dalteria.searchai.chatbot;

/** A search of the stored chatbot conversations: chatbot, conversation, text, vote, period, page size and sort. */
public class ConversationMessage {

	private String chatbotname;
	private String conversation_id;
	private String query;
	/**
	 * This is a primitive int, so an unset vote reads as 0 and cannot be told apart from an
	 * explicit vote of 0.
	 */
	private int user_vote;
	/**
	 * This is boxed, so an absent bound stays null instead of becoming 0; the same holds for
	 * end_date.
	 */
	private Long start_date;
	private Long end_date;
	private int size;
	private String sort;

	public String getChatbotname() {
		return chatbotname;
	}

	public void setChatbotname(String chatbotname) {
		this.chatbotname = chatbotname;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public int getUser_vote() {
		return user_vote;
	}

	public void setUser_vote(int user_vote) {
		this.user_vote = user_vote;
	}

	public Long getStart_date() {
		return start_date;
	}

	public void setStart_date(Long start_date) {
		this.start_date = start_date;
	}

	public Long getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Long end_date) {
		this.end_date = end_date;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
}
