/*
 * Wraps the list of processing items. Annotations on both the field and the getter bind it to the
 * JSON key "AIProcessing", and the list is null until set.
 */
package com.dalteria.api.web.ui.ai;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AIProcessingList {

    @JsonProperty("AIProcessing")
    private List<AIProcessingItem> processingItemList;

    @JsonProperty("AIProcessing")
    public List<AIProcessingItem> getProcessingItemList() {
        return processingItemList;
    }

    public void setProcessingItemList(List<AIProcessingItem> processingItemList) {
        this.processingItemList = processingItemList;
    }
}
