/*
 * Describes one collection for display and JSON exchange: its identity, type and language,
 * document and query counts, last update, crawl state, and flags for encryption, public access,
 * RAG, knowledge-graph data, raw HTML storage, auto relevance and index cloning. It is
 * Serializable, and Jackson skips unknown keys. When Jackson fills it through the no-arg
 * constructor, keys missing from the JSON leave encrypted, crawlerStatus and cloneIndex false,
 * publicCollection true and crawlStatus at the shared default.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionItem implements Serializable {

    /**
     * Fixed so that Java serialization accepts streams written with the same value. Changing it
     * makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -3195910235869925403L;
    private int id;
    private int no;
    private String name;
    private String type;
    private String displayType;
    private String language;
    private long documents;
    private Date lastUpdate;
    private boolean crawlerStatus = false;
    private long queries;
    private boolean encrypted = false;
    private boolean publicCollection = true;
    /**
     * Reads the static default. Static initialization finishes before any constructor runs, so
     * every new item starts with the same string.
     */
    private String crawlStatus = CollectionItem.defaultCrawlStatus;
    private boolean ragEnabled;
    private boolean kgEnabled;
    private boolean storeRawHtml;
    private long kgEntityCount;
    private long kgTripleCount;
    private boolean autoRelevance;
    private boolean cloneIndex = false;

    /**
     * Declared static final, so it is assigned exactly once, at the end of the static block.
     */
    private static final String defaultCrawlStatus;// Default crawl status

    static {
        // Decodes the default crawl status
        char[] chars = "".toCharArray();
        // The key cycles with the character's position modulo 7, so the same mask repeats every
        // seven characters.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 51;
                    break;
                case 4:
                    key = 122;
                    break;
                case 5:
                    key = 116;
                    break;
                default:
                    key = 87;
                    break;
            }
            // XOR with 79 ^ key is its own inverse: applying the same mask twice returns the
            // original character.
            chars[index] = (char) (chars[index] ^ (79 ^ key));
        }
        // Interning makes this the pooled instance, so an equal interned string compares identical
        // with ==.
        defaultCrawlStatus = new String(chars).intern();
    }

    public boolean isAutoRelevance() {
        return autoRelevance;
    }

    public void setAutoRelevance(boolean autoRelevance) {
        this.autoRelevance = autoRelevance;
    }

    public boolean isCloneIndex() {
        return cloneIndex;
    }

    public void setCloneIndex(boolean cloneIndex) {
        this.cloneIndex = cloneIndex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getDocuments() {
        return documents;
    }

    public void setDocuments(long documents) {
        this.documents = documents;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Stores the caller's Date reference itself, so later changes to that Date object also change
     * this item's lastUpdate.
     */
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * getCrawlerStatus and isCrawlerStatus both return the same field, so either accessor name
     * gives the same value.
     */
    public boolean getCrawlerStatus() {
        return crawlerStatus;
    }

    public void setCrawlerStatus(boolean crawlerStatus) {
        this.crawlerStatus = crawlerStatus;
    }

    public boolean isCrawlerStatus() {
        return crawlerStatus;
    }

    public long getQueries() {
        return queries;
    }

    public void setQueries(long queries) {
        this.queries = queries;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isPublicCollection() {
        return publicCollection;
    }

    public void setPublicCollection(boolean publicCollection) {
        this.publicCollection = publicCollection;
    }

    public String getCrawlStatus() {
        return crawlStatus;
    }

    public void setCrawlStatus(String crawlStatus) {
        this.crawlStatus = crawlStatus;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public boolean isRagEnabled() { return ragEnabled; }

    public void setRagEnabled(boolean ragEnabled) { this.ragEnabled = ragEnabled; }

    public boolean isKgEnabled() { return kgEnabled; }

    public void setKgEnabled(boolean kgEnabled) { this.kgEnabled = kgEnabled; }

    public boolean isStoreRawHtml() { return storeRawHtml; }

    public void setStoreRawHtml(boolean storeRawHtml) { this.storeRawHtml = storeRawHtml; }

    /**
     * The knowledge-graph counts are plain longs with no link to kgEnabled, and they default to 0.
     */
    public long getKgEntityCount() { return kgEntityCount; }

    public void setKgEntityCount(long kgEntityCount) { this.kgEntityCount = kgEntityCount; }

    public long getKgTripleCount() { return kgTripleCount; }

    public void setKgTripleCount(long kgTripleCount) { this.kgTripleCount = kgTripleCount; }
}
