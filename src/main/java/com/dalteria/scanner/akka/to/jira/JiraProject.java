/*
 * Mutable holder for a Jira project's id, key, name and url, all strings that stay null until
 * their setters are called.
 */
package com.dalteria.scanner.akka.to.jira;

public class JiraProject {
    private String id;
    private String key;
    private String name;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
