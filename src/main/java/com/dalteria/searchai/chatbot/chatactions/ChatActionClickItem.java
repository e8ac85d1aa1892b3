/*
 * Holds the query, name, uid and url of one chat action click as a mutable bean with plain getters
 * and setters and no checks, so any field may be null.
 */
package com.dalteria.searchai.chatbot.chatactions;

public class ChatActionClickItem {
    private String query;
    private String name;
    private String uid;
    private String url;

    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
}
