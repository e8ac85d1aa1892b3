/*
 * Holds per-collection product knowledge-graph settings exchanged as JSON: extraction toggles with
 * a confidence floor, similarity options, and relationship-inference toggles. Every field except
 * collectionId has an initializer. Because Jackson builds the object with the implicit no-arg
 * constructor and calls setters only for the properties present, a body that omits a field keeps
 * its default rather than false or zero. All fields are primitives and so can never be null, which
 * means the NON_NULL rule never drops any of them on write.
 */
package com.dalteria.api.web.ui.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Product Knowledge Graph Settings Model for API communication
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductKGSettingsItem {

    // Extraction settings
    private int collectionId;
    /**
     * Defaults to true like every other toggle here, so a request has to send false explicitly to
     * switch a toggle off.
     */
    private boolean enabled = true;
    private boolean extractFeatures = true;
    private boolean extractUseCases = true;
    private boolean extractPersonas = true;
    private boolean extractProsAndCons = true;
    /**
     * Defaults to 0.7 when the JSON omits it. The setter stores any double as given.
     */
    private double minExtractionConfidence = 0.7;

    // Similarity settings
    private boolean computeSimilarityOnIndex = true;
    /**
     * Defaults to 0.75; like the confidence floor, it is stored unchanged.
     */
    private double similarityThreshold = 0.75;
    /**
     * Defaults to 10. The setter accepts any int, including zero or a negative value.
     */
    private int maxSimilarProducts = 10;

    // Relationship settings
    private boolean autoCreateRelationships = true;
    private boolean inferCompatibility = true;
    private boolean inferUpgrades = true;

    /**
     * collectionId has no initializer, so it is 0 whenever the JSON leaves it out.
     */
    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExtractFeatures() {
        return extractFeatures;
    }

    public void setExtractFeatures(boolean extractFeatures) {
        this.extractFeatures = extractFeatures;
    }

    public boolean isExtractUseCases() {
        return extractUseCases;
    }

    public void setExtractUseCases(boolean extractUseCases) {
        this.extractUseCases = extractUseCases;
    }

    public boolean isExtractPersonas() {
        return extractPersonas;
    }

    public void setExtractPersonas(boolean extractPersonas) {
        this.extractPersonas = extractPersonas;
    }

    public boolean isExtractProsAndCons() {
        return extractProsAndCons;
    }

    public void setExtractProsAndCons(boolean extractProsAndCons) {
        this.extractProsAndCons = extractProsAndCons;
    }

    public double getMinExtractionConfidence() {
        return minExtractionConfidence;
    }

    public void setMinExtractionConfidence(double minExtractionConfidence) {
        this.minExtractionConfidence = minExtractionConfidence;
    }

    public boolean isComputeSimilarityOnIndex() {
        return computeSimilarityOnIndex;
    }

    public void setComputeSimilarityOnIndex(boolean computeSimilarityOnIndex) {
        this.computeSimilarityOnIndex = computeSimilarityOnIndex;
    }

    public double getSimilarityThreshold() {
        return similarityThreshold;
    }

    public void setSimilarityThreshold(double similarityThreshold) {
        this.similarityThreshold = similarityThreshold;
    }

    public int getMaxSimilarProducts() {
        return maxSimilarProducts;
    }

    public void setMaxSimilarProducts(int maxSimilarProducts) {
        this.maxSimilarProducts = maxSimilarProducts;
    }

    public boolean isAutoCreateRelationships() {
        return autoCreateRelationships;
    }

    public void setAutoCreateRelationships(boolean autoCreateRelationships) {
        this.autoCreateRelationships = autoCreateRelationships;
    }

    public boolean isInferCompatibility() {
        return inferCompatibility;
    }

    public void setInferCompatibility(boolean inferCompatibility) {
        this.inferCompatibility = inferCompatibility;
    }

    public boolean isInferUpgrades() {
        return inferUpgrades;
    }

    public void setInferUpgrades(boolean inferUpgrades) {
        this.inferUpgrades = inferUpgrades;
    }
}
