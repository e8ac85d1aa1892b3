/*
 * JSON-bound request body for the mrank tag clear endpoint, carrying the API key, collection name,
 * query tag and a list of URLs; MRankService passes it unchanged to
 * MRankServiceImpl.clearMRankQuery.
 */
package com.dalteria.api.restjson.mrank;

import java.util.List;

public class MRankClearRequest {
    private String apikey;
    private String colname;
    private String queryTag;
    /**
     * Unlike the other mrank request bodies, this one holds several URLs at once.
     */
    private List<String> url;

    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getQueryTag() {
        return queryTag;
    }

    public void setQueryTag(String queryTag) {
        this.queryTag = queryTag;
    }

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }

}
