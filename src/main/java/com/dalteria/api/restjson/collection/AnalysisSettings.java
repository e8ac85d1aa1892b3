/*
 * Jackson-bound bean for a collection's text-analysis options: unknown JSON keys are ignored on
 * read and null fields are left out on write. Every field starts null, so only options that were
 * set appear in the output. Three option groups (sentiment, entity and the one written as
 * "cognitive") each have a companion "-field" key, and the entity and cognitive groups add a
 * library or model key.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class AnalysisSettings {

    /**
     * With no annotation the JSON key is the field name, "sentiment"; the same holds for "entity"
     * below.
     */
    private String sentiment;

    @JsonProperty("sentiment-field")
    private String sentimentField;

    private String entity;

    @JsonProperty("entity-field")
    private String entityField;

    @JsonProperty("entity-lib")
    private String entityLib;

    /**
     * The Java name and the JSON key differ. Renaming this field or its accessors leaves the wire
     * key "cognitive" intact, but editing the annotation changes what clients must send; the two
     * properties below follow the same pattern.
     */
    @JsonProperty("cognitive")
    private String deeplearning;

    @JsonProperty("cognitive-model")
    private String deeplearningModel;

    @JsonProperty("cognitive-field")
    private String deeplearningField;

    public String getSentiment() {
        return sentiment;
    }

    public void setSentiment(String sentiment) {
        this.sentiment = sentiment;
    }

    public String getSentimentField() {
        return sentimentField;
    }

    public void setSentimentField(String sentimentField) {
        this.sentimentField = sentimentField;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityField() {
        return entityField;
    }

    public void setEntityField(String entityField) {
        this.entityField = entityField;
    }

    public String getEntityLib() {
        return entityLib;
    }

    public void setEntityLib(String entityLib) {
        this.entityLib = entityLib;
    }

    public String getDeeplearning() {
        return deeplearning;
    }

    public void setDeeplearning(String deeplearning) {
        this.deeplearning = deeplearning;
    }

    public String getDeeplearningModel() {
        return deeplearningModel;
    }

    public void setDeeplearningModel(String deeplearningModel) {
        this.deeplearningModel = deeplearningModel;
    }

    public String getDeeplearningField() {
        return deeplearningField;
    }

    public void setDeeplearningField(String deeplearningField) {
        this.deeplearningField = deeplearningField;
    }
}
