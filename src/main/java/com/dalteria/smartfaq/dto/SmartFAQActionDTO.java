/*
 * Carries one user action on a Smart FAQ: the uid of the entry and the action name as a plain
 * string that is not checked here.
 */
package com.dalteria.smartfaq.dto;

/**
 * A user action on a Smart FAQ (upvote, downvote, click, open, show).
 */
public class SmartFAQActionDTO {
    private String uid;
    private String action;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
