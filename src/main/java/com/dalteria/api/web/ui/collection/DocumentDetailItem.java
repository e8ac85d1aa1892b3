/*
 * Carries the full detail of one indexed document: where it came from and when it was indexed, its
 * extracted text and metadata, machine-generated versions of that metadata, its review state,
 * knowledge-graph data and free-form custom fields. Jackson skips unknown keys when reading and,
 * because of NON_NULL, leaves out null properties when writing. Primitive fields are always
 * written, since they cannot be null, while the boxed and reference fields appear only once set.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentDetailItem {

    /**
     * A numeric collection id. As a primitive it is written even when unset, as 0.
     */
    private int collectionId;
    private String uid;
    private String url;
    /**
     * Both dates are kept as raw strings, so no format is checked or converted here.
     */
    private String indexDate;
    private String lastModifiedDate;
    private String title;
    private String description;
    private String content;
    private String contentType;
    /**
     * Boxed so that an unknown size can be null and dropped from the output, where a primitive
     * would print 0.
     */
    private Long size;
    private String keywords;
    private String topics;
    private String author;
    private String language;
    /**
     * Each llmGenerated field sits beside its plain counterpart (title, description, topics,
     * keywords) rather than replacing it, so both can be sent. The summary has no plain
     * counterpart.
     */
    private String llmGeneratedTitle;
    private String llmGeneratedDescription;
    private String llmGeneratedTopics;
    private String llmGeneratedKeywords;
    private String llmGeneratedSummary;
    /**
     * The four flags are primitives, so each is always written and defaults to false when the JSON
     * lacks it.
     */
    private boolean approved;
    private boolean needsReview;
    private boolean hasKgData;
    private boolean encrypted;
    /**
     * Boxed like size, so it is omitted until set, even when hasKgData is true; nothing here ties
     * the two together.
     */
    private Integer kgTripleCount;
    /**
     * Stored by reference. An empty list is still written, since NON_NULL drops only null.
     */
    private List<String> kgEntities;
    /**
     * Values hold whatever Jackson builds from the JSON, such as strings, numbers, booleans,
     * nested maps or lists. The setter stores the map reference as given.
     */
    private Map<String, Object> customFields;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIndexDate() {
        return indexDate;
    }

    public void setIndexDate(String indexDate) {
        this.indexDate = indexDate;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLlmGeneratedTitle() {
        return llmGeneratedTitle;
    }

    public void setLlmGeneratedTitle(String llmGeneratedTitle) {
        this.llmGeneratedTitle = llmGeneratedTitle;
    }

    public String getLlmGeneratedDescription() {
        return llmGeneratedDescription;
    }

    public void setLlmGeneratedDescription(String llmGeneratedDescription) {
        this.llmGeneratedDescription = llmGeneratedDescription;
    }

    public String getLlmGeneratedTopics() {
        return llmGeneratedTopics;
    }

    public void setLlmGeneratedTopics(String llmGeneratedTopics) {
        this.llmGeneratedTopics = llmGeneratedTopics;
    }

    public String getLlmGeneratedKeywords() {
        return llmGeneratedKeywords;
    }

    public void setLlmGeneratedKeywords(String llmGeneratedKeywords) {
        this.llmGeneratedKeywords = llmGeneratedKeywords;
    }

    public String getLlmGeneratedSummary() {
        return llmGeneratedSummary;
    }

    public void setLlmGeneratedSummary(String llmGeneratedSummary) {
        this.llmGeneratedSummary = llmGeneratedSummary;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isNeedsReview() {
        return needsReview;
    }

    public void setNeedsReview(boolean needsReview) {
        this.needsReview = needsReview;
    }

    public boolean isHasKgData() {
        return hasKgData;
    }

    public void setHasKgData(boolean hasKgData) {
        this.hasKgData = hasKgData;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Integer getKgTripleCount() {
        return kgTripleCount;
    }

    public void setKgTripleCount(Integer kgTripleCount) {
        this.kgTripleCount = kgTripleCount;
    }

    public List<String> getKgEntities() {
        return kgEntities;
    }

    public void setKgEntities(List<String> kgEntities) {
        this.kgEntities = kgEntities;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }
}
