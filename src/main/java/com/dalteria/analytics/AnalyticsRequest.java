/*
 * Carries the parameters of one analytics query as plain mutable fields, filled either through the
 * seven-argument constructor or through the no-argument constructor followed by setters. No field
 * is validated or parsed here, so date strings, page numbers and lists reach readers exactly as
 * they were given.
 */
package com.dalteria.analytics;

import java.util.List;

public class AnalyticsRequest {

    private String queryType;
    private List<String> collection;
    private String startDate;
    private String endDate;
    private int page;
    private String query;
    private String url;
    /**
     * The seven-argument constructor does not set this field, so it stays null unless
     * setChatbotName is called.
     */
    private List<String> chatbotName;

    /**
     * Leaves every reference field null and page at zero, for callers that fill the object through
     * setters.
     */
    public AnalyticsRequest() {}

    public AnalyticsRequest(String queryType, List<String> collection, String startDate, String endDate,
                             int page, String query, String url) {
        this.queryType = queryType;
        // The list reference is stored as passed, so later changes to the caller's list show
        // through getCollection.
        this.collection = collection;
        this.startDate = startDate;
        this.endDate = endDate;
        this.page = page;
        this.query = query;
        this.url = url;
    }

    public List<String> getChatbotName() { return chatbotName; }
    public void setChatbotName(List<String> chatbotName) { this.chatbotName = chatbotName; }

    public String getQueryType() { return queryType; }
    public void setQueryType(String queryType) { this.queryType = queryType; }

    public List<String> getCollection() { return collection; }
    public void setCollection(List<String> collection) { this.collection = collection; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
