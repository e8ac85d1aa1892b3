package com.dalteria.searchai.chatbot.chatactions;

/** An action offered with a chatbot answer: its kind, resource (such as a link), description and button text. */
public class ChatActionsResponseItem {

	private String actionType;
	/**
	 * The resource is free text; no format is checked, so a link or an address is stored exactly
	 * as given.
	 */
	private String actionResource;
	private String description;
	private String buttonDisplay;

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionResource() {
		return actionResource;
	}

	public void setActionResource(String actionResource) {
		this.actionResource = actionResource;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getButtonDisplay() {
		return buttonDisplay;
	}

	public void setButtonDisplay(String buttonDisplay) {
		this.buttonDisplay = buttonDisplay;
	}
}
