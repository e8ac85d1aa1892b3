/*
 * Plain holder for an API key, a collection name and an action string, with no Jackson
 * annotations.
 */
package com.dalteria.api.restjson.collection;

class CollectionActionRequest {
    private String apiKey;
    private String colName;
    private String action;

    /**
     * Jackson names the property after this accessor pair, so the JSON key is "apikey", not the
     * field name apiKey; likewise "colname" below.
     */
    public String getApikey() {
        return apiKey;
    }

    public void setApikey(String apikey) {
        this.apiKey = apikey;
    }


    public String getColname() {
        return colName;
    }

    public void setColname(String colname) {
        this.colName = colname;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
