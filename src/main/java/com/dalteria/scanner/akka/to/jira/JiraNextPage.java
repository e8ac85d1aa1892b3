/*
 * Pairs a project key with a next-page token string; both stay null until set through their
 * setters.
 */
package com.dalteria.scanner.akka.to.jira;

public class JiraNextPage {

    private String projectKey;
    private String nextPageToken;

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
