/*
 * Holds AI-related connection settings as a Jackson-bound bean: two endpoint/collection string
 * pairs plus an OCR flag. Unknown JSON keys are skipped rather than rejected. The two constructors
 * that take arguments fill different pairs and leave the other pair null. Jackson builds the
 * object through the no-arg constructor and the setters.
 */
package com.dalteria.api.web.ui.ai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIItem {

    private String smartSuggestEndPoints;
    private String smartSuggestCollection;
    private String textProcessingEndPoints;
    private String textProcessingCollection;

    /**
     * Boxed, but never null within this class: it starts at false, and both the setter and the
     * three-argument constructor take a primitive, so the unboxing in isEnableOCR cannot meet
     * null.
     */
    private Boolean enableOCR = false;

    public String getTextProcessingCollection() {
        return textProcessingCollection;
    }

    public void setTextProcessingCollection(String textProcessingCollection) {
        this.textProcessingCollection = textProcessingCollection;
    }

    public String getSmartSuggestEndPoints() {
        return smartSuggestEndPoints;
    }

    public void setSmartSuggestEndPoints(String smartSuggestEndPoints) {
        this.smartSuggestEndPoints = smartSuggestEndPoints;
    }

    public String getSmartSuggestCollection() {
        return smartSuggestCollection;
    }

    public void setSmartSuggestCollection(String smartSuggestCollection) {
        this.smartSuggestCollection = smartSuggestCollection;
    }

    public String getTextProcessingEndPoints() {
        return textProcessingEndPoints;
    }

    public void setTextProcessingEndPoints(String textProcessingEndPoints) {
        this.textProcessingEndPoints = textProcessingEndPoints;
    }

    public boolean isEnableOCR() {
        return enableOCR;
    }

    public void setEnableOCR(boolean enableOCR) {
        this.enableOCR = enableOCR;
    }

    public AIItem() { }

    /**
     * Leaves both smartSuggest fields null; for example, new AIItem("e", "c", true) sets only the
     * text-processing pair and OCR.
     */
    public AIItem(String textProcessingEndPoints, String textProcessingCollection, boolean enableOCR) {
        this.textProcessingEndPoints = textProcessingEndPoints;
        this.textProcessingCollection = textProcessingCollection;
        this.enableOCR = enableOCR;
    }

    /**
     * Leaves the text-processing pair null and enableOCR at its false default.
     */
    public AIItem(String smartSuggestEndPoints, String smartSuggestCollection) {
        this.smartSuggestEndPoints = smartSuggestEndPoints;
        this.smartSuggestCollection = smartSuggestCollection;
    }

}
