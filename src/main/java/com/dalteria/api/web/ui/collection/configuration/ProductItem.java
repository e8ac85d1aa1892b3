/*
 * Holds one catalog product as a mutable bean whose fields Jackson binds to snake_case JSON keys
 * through @JsonProperty, so the Java field names can change without changing the JSON keys.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * ProductItem - POJO for a single product in the catalog.
 */
public class ProductItem {
    /**
     * The annotation value, not the field name, is the JSON key; renaming this field keeps
     * "product_id" in the output, while changing the annotation changes the key that payloads must
     * use.
     */
    @JsonProperty("product_id")
    private String productId;
    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("url")
    private String url;

    /**
     * A boxed Double, so a product with no price stays null instead of reading as 0.0; callers of
     * getPrice must check for null before unboxing.
     */
    @JsonProperty("price")
    private Double price;

    @JsonProperty("category")
    private String category;

    @JsonProperty("brand")
    private String brand;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("sku")
    private String sku;

    /**
     * Extra free-form attributes kept as raw Objects, so nested JSON values arrive as whatever
     * types the mapper picks and readers should check a value's type before casting it.
     */
    @JsonProperty("custom_fields")
    private Map<String, Object> customFields;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public Double getPrice() { return price; }
    public void setPrice(Double price) { this.price = price; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }

    /**
     * Returns the stored map itself rather than a copy, so a caller's changes to it also change
     * this item.
     */
    public Map<String, Object> getCustomFields() { return customFields; }
    public void setCustomFields(Map<String, Object> customFields) { this.customFields = customFields; }
}
