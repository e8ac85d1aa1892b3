/*
 * Carries the tuning details that SearchResponse holds in its tuning field, as a plain Jackson
 * bean of seven strings and one flag. Jackson reads and writes the strings under the keys tune.0
 * through tune.6, while the flag keeps its default property name.
 */
package com.dalteria.api.restjson.search;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TuneResponseItem {
    @JsonProperty("tune.0")
    private String tuneTitle;
    @JsonProperty("tune.1")
    private String tuneDesc;
    @JsonProperty("tune.2")
    private String tuneKey;
    @JsonProperty("tune.3")
    private String tuneURL;
    @JsonProperty("tune.4")
    private String tuneDoc;
    @JsonProperty("tune.5")
    private String tuneURLWeight;
    @JsonProperty("tune.6")
    private String clickWeight;
    /**
     * Boxed Boolean, so the flag stays null until it is set rather than defaulting to false;
     * Jackson names it tune from its getter and setter.
     */
    private Boolean tune;

    public String getTuneTitle() {
        return tuneTitle;
    }

    public void setTuneTitle(String tuneTitle) {
        this.tuneTitle = tuneTitle;
    }

    public String getTuneDesc() {
        return tuneDesc;
    }

    public void setTuneDesc(String tuneDesc) {
        this.tuneDesc = tuneDesc;
    }

    public String getTuneKey() {
        return tuneKey;
    }

    public void setTuneKey(String tuneKey) {
        this.tuneKey = tuneKey;
    }

    public String getTuneURL() {
        return tuneURL;
    }

    public void setTuneURL(String tuneURL) {
        this.tuneURL = tuneURL;
    }

    public String getTuneDoc() {
        return tuneDoc;
    }

    public void setTuneDoc(String tuneDoc) {
        this.tuneDoc = tuneDoc;
    }

    public String getTuneURLWeight() {
        return tuneURLWeight;
    }

    public void setTuneURLWeight(String tuneURLWeight) {
        this.tuneURLWeight = tuneURLWeight;
    }

    public Boolean getTune() {
        return tune;
    }

    public void setTune(Boolean tune) {
        this.tune = tune;
    }

    public String getClickWeight() {
        return clickWeight;
    }

    public void setClickWeight(String clickWeight) {
        this.clickWeight = clickWeight;
    }


}
