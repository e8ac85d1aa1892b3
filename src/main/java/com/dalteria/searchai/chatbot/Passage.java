/*
 * Holds one retrieved text passage (content, url, uid, relevance score, structured flag) together
 * with optional metadata, named-entity and knowledge-graph string lists. The JSON creator binds
 * only the five core properties, and the annotated accessors map the structured flag to the JSON
 * name "isStructured". The with* methods replace a whole group of fields at once and return this
 * so that calls can be chained after construction. The has* checks and getAll* methods read across
 * a group and tolerate null lists, which the plain setters can leave behind.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Passage {
    private String content;
    private String url;
    private String uid;
    /**
     * No range is enforced; whatever the caller or the JSON supplies is stored as is.
     */
    private double score;
    /**
     * Exposed in JSON as "isStructured" rather than "structured" through the annotated accessors
     * below.
     */
    private boolean structured;

    // Metadata fields
    private String title;
    private String description;
    /**
     * Every list starts empty, so the getters return a non-null list until a setter stores null.
     */
    private List<String> topics = new ArrayList<>();
    private List<String> mlTopics = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();
    private String author;
    private String section;
    private String lastModified;

    // Entity fields
    private List<String> entityPersons = new ArrayList<>();
    private List<String> entityOrgs = new ArrayList<>();
    private List<String> entityLocations = new ArrayList<>();
    private List<String> entityProducts = new ArrayList<>();

    // Knowledge Graph fields
    private List<String> relatedEntities = new ArrayList<>();  // KG related entities
    private List<String> kgFacts = new ArrayList<>();          // KG facts/triples

    /**
     * Leaves the core fields at null, 0.0 and false while the list fields keep their empty initial
     * lists.
     */
    public Passage() {}

    /**
     * Jackson calls this constructor with the five named properties. The other fields are then
     * filled through their setters, or left at their defaults when absent from the JSON.
     */
    @JsonCreator
    public Passage(
        @JsonProperty("content") String content,
        @JsonProperty("url") String url,
        @JsonProperty("uid") String uid,
        @JsonProperty("score") double score,
        @JsonProperty("isStructured") boolean isStructured) {
        this();
        this.content = content;
        this.url = url;
        this.uid = uid;
        this.score = score;
        this.structured = isStructured;
    }

    // Builder-style methods for metadata
    public Passage withMetadata(String title, String description, List<String> topics,
            List<String> mlTopics, List<String> keywords, String author,
            String section, String lastModified) {
        // A null list argument becomes a fresh empty list, but a non-null list is stored by
        // reference, so later changes the caller makes to it show up in this passage. The string
        // fields are taken as given, including null.
        this.title = title;
        this.description = description;
        this.topics = topics != null ? topics : new ArrayList<>();
        this.mlTopics = mlTopics != null ? mlTopics : new ArrayList<>();
        this.keywords = keywords != null ? keywords : new ArrayList<>();
        this.author = author;
        this.section = section;
        this.lastModified = lastModified;
        return this;
    }

    public Passage withEntities(List<String> persons, List<String> orgs,
            List<String> locations, List<String> products) {
        // Applies the same null-to-empty rule as withMetadata and also keeps caller lists by
        // reference.
        this.entityPersons = persons != null ? persons : new ArrayList<>();
        this.entityOrgs = orgs != null ? orgs : new ArrayList<>();
        this.entityLocations = locations != null ? locations : new ArrayList<>();
        this.entityProducts = products != null ? products : new ArrayList<>();
        return this;
    }

    @JsonProperty("content")
    public String getContent() { return content; }

    @JsonProperty("url")
    public String getUrl() { return url; }

    @JsonProperty("uid")
    public String getUid() { return uid; }

    @JsonProperty("score")
    public double getScore() { return score; }

    /**
     * Annotated with the same names as the getters so that serialization and deserialization use
     * the same JSON keys.
     */
    @JsonProperty("content")
    public void setContent(String content) { this.content = content; }

    @JsonProperty("url")
    public void setUrl(String url) { this.url = url; }

    @JsonProperty("uid")
    public void setUid(String uid) { this.uid = uid; }

    @JsonProperty("score")
    public void setScore(double score) { this.score = score; }

    @JsonProperty("isStructured")
    public boolean isStructured() { return structured; }

    @JsonProperty("isStructured")
    public void setStructured(boolean structured) { this.structured = structured; }

    // Metadata getters
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public List<String> getTopics() { return topics; }
    /**
     * Unlike withMetadata, the plain setters store null unchanged, which is why hasMetadata and
     * getAllTopics check for null.
     */
    public void setTopics(List<String> topics) { this.topics = topics; }

    public List<String> getMlTopics() { return mlTopics; }
    public void setMlTopics(List<String> mlTopics) { this.mlTopics = mlTopics; }

    public List<String> getKeywords() { return keywords; }
    public void setKeywords(List<String> keywords) { this.keywords = keywords; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    public String getSection() { return section; }
    public void setSection(String section) { this.section = section; }

    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }

    // Entity getters
    public List<String> getEntityPersons() { return entityPersons; }
    public void setEntityPersons(List<String> entityPersons) { this.entityPersons = entityPersons; }

    public List<String> getEntityOrgs() { return entityOrgs; }
    public void setEntityOrgs(List<String> entityOrgs) { this.entityOrgs = entityOrgs; }

    public List<String> getEntityLocations() { return entityLocations; }
    public void setEntityLocations(List<String> entityLocations) { this.entityLocations = entityLocations; }

    public List<String> getEntityProducts() { return entityProducts; }
    public void setEntityProducts(List<String> entityProducts) { this.entityProducts = entityProducts; }

    // Knowledge Graph getters
    public List<String> getRelatedEntities() { return relatedEntities; }
    public void setRelatedEntities(List<String> relatedEntities) { this.relatedEntities = relatedEntities; }

    public List<String> getKgFacts() { return kgFacts; }
    public void setKgFacts(List<String> kgFacts) { this.kgFacts = kgFacts; }

    // Builder method for KG data
    public Passage withKGData(List<String> relatedEntities, List<String> kgFacts) {
        // Uses the same null-to-empty replacement as the other builders and returns this for
        // chaining.
        this.relatedEntities = relatedEntities != null ? relatedEntities : new ArrayList<>();
        this.kgFacts = kgFacts != null ? kgFacts : new ArrayList<>();
        return this;
    }

    /**
     * Check if this passage has any metadata
     */
    public boolean hasMetadata() {
        // Only title, description, topics and mlTopics count here; keywords, author, section and
        // lastModified do not. A title of "" counts as metadata because only null is checked,
        // while a passage with just an author returns false.
        return title != null
                || description != null
                || (topics != null && !topics.isEmpty())
                || (mlTopics != null && !mlTopics.isEmpty());
    }

    /**
     * Check if this passage has any entity information
     */
    public boolean hasEntities() {
        // Returns true as soon as any of the four entity lists is non-null and non-empty.
        return (entityPersons != null && !entityPersons.isEmpty())
                || (entityOrgs != null && !entityOrgs.isEmpty())
                || (entityLocations != null && !entityLocations.isEmpty())
                || (entityProducts != null && !entityProducts.isEmpty());
    }

    /**
     * Get all topics combined (topics + mlTopics)
     */
    public List<String> getAllTopics() {
        // Builds a new list with topics first and mlTopics after, keeping duplicates. For example,
        // topics [a, b] and mlTopics [b] give [a, b, b]. Changing the result leaves the passage
        // unchanged.
        List<String> allTopics = new ArrayList<>();
        if (topics != null) allTopics.addAll(topics);
        if (mlTopics != null) allTopics.addAll(mlTopics);
        return allTopics;
    }

    /**
     * Get all entities combined from all types
     */
    public List<String> getAllEntities() {
        // The order is persons, orgs, locations, then products, with duplicates across types kept.
        // A null list is skipped, so the result is empty rather than null when nothing is set.
        List<String> allEntities = new ArrayList<>();
        if (entityPersons != null) allEntities.addAll(entityPersons);
        if (entityOrgs != null) allEntities.addAll(entityOrgs);
        if (entityLocations != null) allEntities.addAll(entityLocations);
        if (entityProducts != null) allEntities.addAll(entityProducts);
        return allEntities;
    }

    /**
     * Check if this passage has Knowledge Graph data
     */
    public boolean hasKGData() {
        // Returns true if either the related-entity list or the fact list holds at least one
        // element.
        return (relatedEntities != null && !relatedEntities.isEmpty())
                || (kgFacts != null && !kgFacts.isEmpty());
    }
}
