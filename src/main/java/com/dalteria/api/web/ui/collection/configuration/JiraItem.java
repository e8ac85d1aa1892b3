/*
 * A Jackson-bound JSON object holding a collection id, a query, a project key, a start value and a
 * page token as plain get/set properties. Unknown JSON fields are ignored when reading, and null
 * string fields are left out when writing.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JiraItem {

    /**
     * Primitive ints default to 0 when the JSON omits them, and NON_NULL never drops them because
     * they cannot be null.
     */
    private int collectionId;
    private String query;
    private String projectKey;
    private int startAt;

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
    /**
     * This field is declared after its accessors. Jackson binds it through the get/set pair, so
     * its position in the class has no effect.
     */
    private String nextPageToken;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }
}
