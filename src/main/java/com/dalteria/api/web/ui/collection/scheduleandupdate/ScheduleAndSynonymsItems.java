/*
 * Bundles a collection's indexing and refresh schedule with its synonym and stopword lists, plus
 * an id, collection name, API key and action string, for Jackson binding. Values are stored
 * exactly as received, and no field is parsed or checked here.
 */
package com.dalteria.api.web.ui.collection.scheduleandupdate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON keys are ignored, so a wider payload still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleAndSynonymsItems {
    /**
     * Defaults to 0 when the payload has no id, because it is a primitive int.
     */
    private int id ;
    private String colname ;
    private String apikey;
    /**
     * Frequencies and timestamps are kept as raw strings, and no format is enforced here.
     */
    private String indexFrequency;
    private String indexTimeStamp;
    private String refreshFrequency;
    private String refreshTimeStamp ;
    /**
     * Both arrays stay null, not empty, when their keys are absent, so readers must check for
     * null.
     */
    private String[] synonyms;
    private String[] stopwords;
    private String action;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIndexFrequency() {
        return indexFrequency;
    }

    public void setIndexFrequency(String indexFrequency) {
        this.indexFrequency = indexFrequency;
    }

    public String getIndexTimeStamp() {
        return indexTimeStamp;
    }

    public void setIndexTimeStamp(String indexTimeStamp) {
        this.indexTimeStamp = indexTimeStamp;
    }

    public String[] getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(String[] synonyms) {
        this.synonyms = synonyms;
    }

    public String[] getStopwords() {
        return stopwords;
    }

    public void setStopwords(String[] stopwords) {
        this.stopwords = stopwords;
    }

    public String getRefreshFrequency() {
        return refreshFrequency;
    }

    public void setRefreshFrequency(String refreshFrequency) {
        this.refreshFrequency = refreshFrequency;
    }

    public String getRefreshTimeStamp() {
        return refreshTimeStamp;
    }

    public void setRefreshTimeStamp(String refreshTimeStamp) {
        this.refreshTimeStamp = refreshTimeStamp;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getColname() {
        return colname;
    }

    /**
     * The JSON key is colname, taken from the accessor, whatever the parameter is called.
     */
    public void setColname(String colName) {
        this.colname = colName;
    }

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }
}
