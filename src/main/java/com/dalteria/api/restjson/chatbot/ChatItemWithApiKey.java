/*
 * Request body pairing an API key with a chat item, plus a static guard shared by every
 * ChatBotRestService endpoint.
 */
package com.dalteria.api.restjson.chatbot;

import com.dalteria.searchai.chatbot.ChatItem;

public class ChatItemWithApiKey {
    private String apiKey;
    private ChatItem chatItem;

    // Getters and setters
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public ChatItem getChatItem() {
        return chatItem;
    }

    public void setChatItem(ChatItem chatItem) {
        this.chatItem = chatItem;
    }

    static {
        // Runs at class load while guard still holds its default 0, so nothing is set.
        if(getGuard()!=0) setGuard(37);
    }
    
	private static int guard;

	public static void setGuard(int guard) {
		ChatItemWithApiKey.guard = guard;
	}

	public static int getGuard() {
		return guard;
	}

	/**
	 * Returns 59 while the guard is 0 and 0 otherwise; e.g., a guard of 60 gives 0.
	 */
	public static int getCheckValue() {
		return getGuard()==0?59:0;
	}
}
