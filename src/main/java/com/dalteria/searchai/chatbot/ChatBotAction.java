/*
 * Carries a message id and an action for one chatbot message, with a no-arg constructor and
 * setters so it can be bound as a bean.
 */
package com.dalteria.searchai.chatbot;

public class ChatBotAction
{
    private String messageId;
    private String action;

    public ChatBotAction(){

    }

    public ChatBotAction(String message_id,String action) {
        this.messageId = message_id;
        this.action = action;
    }

    /**
     * The accessors are named message_id while the field is messageId, so bean-based mapping sees
     * a property called message_id.
     */
    public String getMessage_id() {
        return messageId;
    }

    public void setMessage_id(String message_id) {
        this.messageId = message_id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
