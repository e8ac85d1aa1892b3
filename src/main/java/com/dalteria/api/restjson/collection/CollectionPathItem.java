/*
 * Holds a collection's crawl scope (root URLs, allowed and disallowed paths, and allowed formats)
 * as a Jackson-bound JSON object keyed by apikey and colname.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionPathItem {
    
    private String apikey;
    private String colname;
    /**
     * Lists start null, so a key missing from the request stays null and is omitted from output,
     * and readers must check for null before iterating. Setters keep the caller's list reference.
     */
    private List<String> rooturls = null;
    private List<String> allowpaths = null;
    private List<String> disallowpaths = null;
    private List<String> allowformat = null;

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

    public List<String> getRooturls() {
        return rooturls;
    }

    public void setRooturls(List<String> rooturls) {
        this.rooturls = rooturls;
    }

    public List<String> getAllowpaths() {
        return allowpaths;
    }

    public void setAllowpaths(List<String> allowpaths) {
        this.allowpaths = allowpaths;
    }

    public List<String> getDisallowpaths() {
        return disallowpaths;
    }

    public void setDisallowpaths(List<String> disallowpaths) {
        this.disallowpaths = disallowpaths;
    }

    public List<String> getAllowformat() {
        return allowformat;
    }

    public void setAllowformat(List<String> allowformat) {
        this.allowformat = allowformat;
    }

}
