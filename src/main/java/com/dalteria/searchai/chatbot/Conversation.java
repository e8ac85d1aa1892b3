/*
 * Plain bean for one stored chatbot message, read back when a conversation's history is loaded.
 * Its snake_case fields are named like the FIELDS constants ChatBotService writes.
 */
package com.dalteria.searchai.chatbot;

import java.util.List;
import com.dalteria.searchai.chatbot.chatactions.ChatActionsResponseItem;

/** One stored message of a chatbot conversation: who wrote it, its text (and revision), the user's vote, the Smart FAQ it came from and the actions offered with it. */
public class Conversation {

	private String chatbotname;
	private String conversation_id;
	/**
	 * Also the id of the document in the chatbot index, so votes are written against it.
	 */
	private String message_id;
	/**
	 * Epoch milliseconds, as ChatBotService.save writes it.
	 */
	private Long created;
	/**
	 * ChatBotService writes "user" or "assistant"; when replayed, any role other than assistant is
	 * sent to the model as user.
	 */
	private String role;
	private String message;
	private String revised_message;
	/**
	 * Set by updateAction to 1 for an up vote or -1 for a down vote; null until voted.
	 */
	private Integer user_vote;
	private String smart_faq_uid;
	private List<ChatActionsResponseItem> actions;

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

	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public Long getCreated() {
		return created;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRevised_message() {
		return revised_message;
	}

	public void setRevised_message(String revised_message) {
		this.revised_message = revised_message;
	}

	public Integer getUser_vote() {
		return user_vote;
	}

	public void setUser_vote(Integer user_vote) {
		this.user_vote = user_vote;
	}

	public String getSmart_faq_uid() {
		return smart_faq_uid;
	}

	public void setSmart_faq_uid(String smart_faq_uid) {
		this.smart_faq_uid = smart_faq_uid;
	}

	public List<ChatActionsResponseItem> getActions() {
		return actions;
	}

	public void setActions(List<ChatActionsResponseItem> actions) {
		this.actions = actions;
	}
}
