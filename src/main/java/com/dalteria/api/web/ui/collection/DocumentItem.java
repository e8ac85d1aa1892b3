/*
 * Describes one indexed document as a flat JSON-bound bean: its collection, URL, index and
 * modification dates, uid, status flags and generated title, description and topics. Jackson
 * ignores unknown properties when reading and omits null strings when writing, but the primitive
 * flags and collection id are written every time.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DocumentItem {

    /**
     * Jackson derives the property name from the getter, so this appears as collectionID in JSON,
     * and renaming the getter changes the wire name.
     */
    private int collectionID;
    private String url;
    private String indexDate;
    private String lastModifiedDate;
    private String uid;
    /**
     * The explicit false initializers match Java's defaults, and since these are primitives a
     * missing JSON value reads as false rather than null.
     */
    private boolean content = false;
    private boolean encrypted = false;
    private boolean needsReview = false;
    private boolean approved = false;
    private String generatedTitle;
    private String generatedDescription;
    private String generatedTopics;
    /**
     * Named in all lower case, so its JSON property is contenttype, unlike the camel-cased fields
     * above it; it has no other handling here.
     */
    private String contenttype;

    public String getContenttype() {
        return contenttype;
    }

    public void setContenttype(String contenttype) {
        this.contenttype = contenttype;
    }

    public int getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(int collectionID) {
        this.collectionID = collectionID;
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    /**
     * The boolean accessors use the is prefix, which Jackson maps to the properties content,
     * encrypted, needsReview and approved.
     */
    public boolean isContent() {
        return content;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isNeedsReview() {
        return needsReview;
    }

    public void setNeedsReview(boolean needsReview) {
        this.needsReview = needsReview;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public String getGeneratedTitle() {
        return generatedTitle;
    }

    public void setGeneratedTitle(String generatedTitle) {
        this.generatedTitle = generatedTitle;
    }

    public String getGeneratedDescription() {
        return generatedDescription;
    }

    public void setGeneratedDescription(String generatedDescription) {
        this.generatedDescription = generatedDescription;
    }

    public String getGeneratedTopics() {
        return generatedTopics;
    }

    public void setGeneratedTopics(String generatedTopics) {
        this.generatedTopics = generatedTopics;
    }

}
