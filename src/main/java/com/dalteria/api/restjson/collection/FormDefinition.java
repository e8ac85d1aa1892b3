/*
 * Describes a form as a URL, an action and a list of FormItem name/value pairs, bound to the
 * hyphenated JSON keys "form-url" and "form-action" and to "form".
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class FormDefinition {

    @JsonProperty("form-url")
    private String formUrl = "";

    @JsonProperty("form-action")
    private String formAction = "";

    /**
     * Unlike the two strings, which start empty, this list starts null, so code reading it must
     * handle input that had no "form" key.
     */
    @JsonProperty("form")
    private List<FormItem> formItems;

    public String getFormURL() {
        return formUrl;
    }

    public void setFormURL(String formURL) {
        this.formUrl = formURL;
    }

    public String getFormAction() {
        return formAction;
    }

    public void setFormAction(String formAction) {
        this.formAction = formAction;
    }

    public List<FormItem> getFormItems() {
        return formItems;
    }

    public void setFormItems(List<FormItem> formItems) {
        this.formItems = formItems;
    }

}
