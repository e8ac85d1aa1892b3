/*
 * Describes one AI processing job as a Jackson-bound bean: the target endpoint and collection, a
 * record id, flags for OCR, title replacement and sentiment/entity output, and topic labels. By
 * default Jackson names the JSON properties after the accessors, so the keys are enableOCR,
 * collectionID and id rather than the field names ocrEnabled, collectionId and recordId. A static
 * int array, slots, is shared by every instance and has no link to the per-item fields.
 */
package com.dalteria.api.web.ui.ai;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIProcessingItem {

    private String endpoint;
    private String collection;
    private boolean ocrEnabled;
    /**
     * Defaults to true, so items built by the two-argument or no-arg constructor replace the title
     * unless a setter changes it.
     */
    private boolean replaceTitle = true;

    private int collectionId = 0;
    private String recordId;
    
    private boolean sentimentEntity = false;
    private String topicLabels;

    /**
     * slots starts as null, and the static block assigns a five-element array only when slots is
     * already non-null at class load.
     */
    private static int[] slots;

    static {
        if(getSlots() !=null){
            setSlots(new int[5]);
        }
    }
    
    //#################################### CTOR ###################################

    public AIProcessingItem(String id, String endpoint, String collection, boolean enableOCR, boolean replaceTitle, boolean sentimentEntity, String topicLabels){
        this.endpoint = endpoint;
        this.collection = collection;
        this.ocrEnabled = enableOCR;
        this.replaceTitle = replaceTitle;
        this.recordId = id;
        this.sentimentEntity = sentimentEntity;
        this.topicLabels = topicLabels;
    }

    public AIProcessingItem(String endpoint, String collection){
        this.endpoint = endpoint;
        this.collection = collection;
    }

    public AIProcessingItem(){}

    //#################################### END CTOR ###################################

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public boolean isEnableOCR() {
        return ocrEnabled;
    }

    public void setEnableOCR(boolean enableOCR) {
        this.ocrEnabled = enableOCR;
    }

    public int getCollectionID() {
        return collectionId;
    }

    public void setCollectionID(int collectionID) {
        this.collectionId = collectionID;
    }

    public boolean isReplaceTitle() {
        return replaceTitle;
    }

    public void setReplaceTitle(boolean replaceTitle) {
        this.replaceTitle = replaceTitle;
    }

    public String getId() {
        return recordId;
    }

    public void setId(String id) {
        this.recordId = id;
    }

    public boolean isSentimentEntity() {
		return sentimentEntity;
	}

	public void setSentimentEntity(boolean sentimentEntity) {
		this.sentimentEntity = sentimentEntity;
	}

	public String getTopicLabels() {
		return topicLabels;
	}

	public void setTopicLabels(String topicLabels) {
		this.topicLabels = topicLabels;
	}

    /**
     * Replaces the array for all instances at once and keeps the reference it is given.
     */
    public static void setSlots(int[] slots) {
        AIProcessingItem.slots = slots;
    }

    public static int[] getSlots() {
        return slots;
    }

}
