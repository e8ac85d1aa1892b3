/*
 * One name/value pair of a form, read and written under the keys "name" and "value"; unknown keys
 * are ignored.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class FormItem {

    /**
     * Both strings start empty rather than null, so a key missing from the input still serializes
     * as an empty string under NON_NULL; only an explicit JSON null is omitted.
     */
    @JsonProperty("name")
    private String name = "";

    @JsonProperty("value")
    private String value = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
