/*
 * Carries the filter for an analytics download: a query with its type, collections given as
 * strings, and a start and end date, all set through plain setters.
 */
package com.dalteria.api.web.ui.analytics;

import java.util.List;

public class AnalyticsDownloadItem {

    private String query;
    private String queryType;
    /**
     * Unlike the click and suggest items, collections come as a list of strings, and the field is
     * null when absent.
     */
    private List<String> collection;
    /**
     * Dates stay as raw strings, and no parsing or ordering check happens here.
     */
    private String startDate;
    private String endDate;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public List<String> getCollection() {
        return collection;
    }

    public void setCollection(List<String> collection) {
        this.collection = collection;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
