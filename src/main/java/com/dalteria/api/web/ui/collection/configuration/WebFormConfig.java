/*
 * Bean describing a web form by its URL, its action and a list of FormItem name and value pairs.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
class WebFormConfig {
    private String formURL = "";
    private String formAction = "";
    /**
     * Stays null when the JSON has no formItems key, while formURL and formAction default to empty
     * strings.
     */
    private List<FormItem> formItems;

    public String getFormURL() {
        return formURL;
    }

    public void setFormURL(String formURL) {
        this.formURL = formURL;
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
