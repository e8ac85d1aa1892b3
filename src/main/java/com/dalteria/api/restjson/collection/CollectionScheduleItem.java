/*
 * Pairs a collection, identified by apikey and colname, with ScheduleStatus values for its index
 * and clear actions in a Jackson-bound JSON object.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionScheduleItem {

    private String apikey;
    private String colname;
    /**
     * Either schedule may be null, and a null schedule is omitted from serialized output.
     */
    private ScheduleStatus index;
    private ScheduleStatus clear;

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

    public ScheduleStatus getIndex() {
        return index;
    }

    public void setIndex(ScheduleStatus index) {
        this.index = index;
    }

    public ScheduleStatus getClear() {
        return clear;
    }

    public void setClear(ScheduleStatus clear) {
        this.clear = clear;
    }
}
