/*
 * Holds the prompt texts a collection uses for document enrichment, FAQs, image description,
 * product discovery, knowledge-graph instructions and several visual search modes, as one
 * Jackson-bound JSON object. Every field is optional, and unknown keys are ignored on input.
 * Unlike the sibling DTOs it has no NON_NULL rule, so under Jackson's default inclusion unset
 * prompts are written out as null rather than dropped.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionPrompts {

    @JsonProperty("documentEnrichmentTitle")
    private String documentEnrichmentTitle;

    @JsonProperty("documentEnrichmentDescription")
    private String documentEnrichmentDescription;
    
    @JsonProperty("documentEnrichmentTopics")
    private String documentEnrichmentTopics;

    @JsonProperty("smartFaq")
    private String smartFaq;
    
    @JsonProperty("imageDescription")
    private String imageDescription;

    @JsonProperty("productDiscovery")
    private String productDiscovery;

    /**
     * The only multi-valued prompt: a list of instruction strings rather than a single text, and
     * null when absent.
     */
    @JsonProperty("kgInstructions")
    private List<String> kgInstructions;

    /**
     * Visual search modes follow, one string and one key each, so adding a mode means adding a
     * field plus its accessor pair.
     */
    @JsonProperty("visualSearchSimilar")
    private String visualSearchSimilar;

    @JsonProperty("visualSearchExact")
    private String visualSearchExact;

    @JsonProperty("visualSearchComplementary")
    private String visualSearchComplementary;

    @JsonProperty("visualSearchDeconstruct")
    private String visualSearchDeconstruct;

    @JsonProperty("visualSearchSuggest")
    private String visualSearchSuggest;

    /**
     * visualSearchDefault is one more independent string; nothing here falls back to it when
     * another mode's prompt is null.
     */
    @JsonProperty("visualSearchDefault")
    private String visualSearchDefault;

    @JsonProperty("visualSearchAccessorize")
    private String visualSearchAccessorize;

    @JsonProperty("visualSearchStyle")
    private String visualSearchStyle;

    /**
     * Accessors are plain pass-throughs with no defaults or trimming, so null and blank strings
     * reach callers as sent.
     */
    public String getDocumentEnrichmentTitle() {
        return documentEnrichmentTitle;
    }

    public void setDocumentEnrichmentTitle(String documentEnrichmentTitle) {
        this.documentEnrichmentTitle = documentEnrichmentTitle;
    }

    public String getDocumentEnrichmentDescription() {
        return documentEnrichmentDescription;
    }

    public void setDocumentEnrichmentDescription(String documentEnrichmentDescription) {
        this.documentEnrichmentDescription = documentEnrichmentDescription;
    }

    public String getDocumentEnrichmentTopics() {
        return documentEnrichmentTopics;
    }

    public void setDocumentEnrichmentTopics(String documentEnrichmentTopics) {
        this.documentEnrichmentTopics = documentEnrichmentTopics;
    }

    public String getSmartFaq() {
        return smartFaq;
    }

    public void setSmartFaq(String smartFaq) {
        this.smartFaq = smartFaq;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public String getProductDiscovery() {
        return productDiscovery;
    }

    public void setProductDiscovery(String productDiscovery) {
        this.productDiscovery = productDiscovery;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are visible through this
     * object.
     */
    public List<String> getKgInstructions() {
        return kgInstructions;
    }

    /**
     * Stores the given reference without copying; passing null clears the instructions.
     */
    public void setKgInstructions(List<String> kgInstructions) {
        this.kgInstructions = kgInstructions;
    }

    public String getVisualSearchSimilar() {
        return visualSearchSimilar;
    }

    public void setVisualSearchSimilar(String visualSearchSimilar) {
        this.visualSearchSimilar = visualSearchSimilar;
    }

    public String getVisualSearchExact() {
        return visualSearchExact;
    }

    public void setVisualSearchExact(String visualSearchExact) {
        this.visualSearchExact = visualSearchExact;
    }

    public String getVisualSearchComplementary() {
        return visualSearchComplementary;
    }

    public void setVisualSearchComplementary(String visualSearchComplementary) {
        this.visualSearchComplementary = visualSearchComplementary;
    }

    public String getVisualSearchDeconstruct() {
        return visualSearchDeconstruct;
    }

    public void setVisualSearchDeconstruct(String visualSearchDeconstruct) {
        this.visualSearchDeconstruct = visualSearchDeconstruct;
    }

    public String getVisualSearchSuggest() {
        return visualSearchSuggest;
    }

    public void setVisualSearchSuggest(String visualSearchSuggest) {
        this.visualSearchSuggest = visualSearchSuggest;
    }

    public String getVisualSearchDefault() {
        return visualSearchDefault;
    }

    public void setVisualSearchDefault(String visualSearchDefault) {
        this.visualSearchDefault = visualSearchDefault;
    }

    public String getVisualSearchAccessorize() {
        return visualSearchAccessorize;
    }

    public void setVisualSearchAccessorize(String visualSearchAccessorize) {
        this.visualSearchAccessorize = visualSearchAccessorize;
    }

    public String getVisualSearchStyle() {
        return visualSearchStyle;
    }

    public void setVisualSearchStyle(String visualSearchStyle) {
        this.visualSearchStyle = visualSearchStyle;
    }
}
