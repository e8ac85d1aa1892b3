package com.dalteria.ecommerce.abtest;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for ProductSearchConfig.
 */
public class ProductSearchConfig$Builder {
	private final ProductSearchConfig config = new ProductSearchConfig();

	public ProductSearchConfig$Builder nameBoost(double boost) {
		config.nameBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder brandBoost(double boost) {
		config.brandBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder categoryBoost(double boost) {
		config.categoryBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder descriptionBoost(double boost) {
		config.descriptionBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder featureBoost(double boost) {
		config.featureBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder skuBoost(double boost) {
		config.skuBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder personaWeight(double weight) {
		config.personaWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder useCaseWeight(double weight) {
		config.useCaseWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder behaviorWeight(double weight) {
		config.behaviorWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder personaReranking(boolean enabled) {
		config.personaReranking = enabled;
		return this;
	}

	public ProductSearchConfig$Builder priceSensitivity(double sensitivity) {
		config.priceSensitivity = sensitivity;
		return this;
	}

	public ProductSearchConfig$Builder marginBoost(double boost) {
		config.marginBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder inventoryPriority(double priority) {
		config.inventoryPriority = priority;
		return this;
	}

	public ProductSearchConfig$Builder newProductBoost(double boost) {
		config.newProductBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder promotionBoost(double boost) {
		config.promotionBoost = boost;
		return this;
	}

	public ProductSearchConfig$Builder ratingWeight(double weight) {
		config.ratingWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder popularityWeight(double weight) {
		config.popularityWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder vectorWeight(double weight) {
		config.vectorWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder vectorThreshold(double threshold) {
		config.vectorThreshold = threshold;
		return this;
	}

	public ProductSearchConfig$Builder imageSearchEnabled(boolean enabled) {
		config.imageSearchEnabled = enabled;
		return this;
	}

	public ProductSearchConfig$Builder imageSimilarityWeight(double weight) {
		config.imageSimilarityWeight = weight;
		return this;
	}

	public ProductSearchConfig$Builder pageSize(int size) {
		config.pageSize = size;
		return this;
	}

	public ProductSearchConfig$Builder facetsEnabled(boolean enabled) {
		config.facetsEnabled = enabled;
		return this;
	}

	public ProductSearchConfig$Builder maxFacetValues(int max) {
		config.maxFacetValues = max;
		return this;
	}

	public ProductSearchConfig$Builder facetFields(List<String> fields) {
		config.facetFields = new ArrayList<>(fields);
		return this;
	}

	public ProductSearchConfig$Builder defaultSort(String sort) {
		config.defaultSort = sort;
		return this;
	}

	public ProductSearchConfig$Builder relatedProductsEnabled(boolean enabled) {
		config.relatedProductsEnabled = enabled;
		return this;
	}

	public ProductSearchConfig$Builder relatedProductsCount(int count) {
		config.relatedProductsCount = count;
		return this;
	}

	public ProductSearchConfig$Builder relatedProductsAlgorithm(String algorithm) {
		config.relatedProductsAlgorithm = algorithm;
		return this;
	}

	public ProductSearchConfig$Builder excludeOutOfStock(boolean exclude) {
		config.excludeOutOfStock = exclude;
		return this;
	}

	public ProductSearchConfig$Builder minRating(double rating) {
		config.minRating = rating;
		return this;
	}

	public ProductSearchConfig$Builder priceRange(Double min, Double max) {
		config.minPrice = min;
		config.maxPrice = max;
		return this;
	}

	public ProductSearchConfig build() {
		return new ProductSearchConfig(config);
	}
}
