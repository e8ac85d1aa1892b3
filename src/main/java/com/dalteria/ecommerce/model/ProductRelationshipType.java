package com.dalteria.ecommerce.model;

import java.util.Locale;

/**
 * Kinds of edges of the product knowledge graph, from a product to what enrichment found in it or to another product.
 * {@link #getValue()} is the name stored in the index.
 */
public enum ProductRelationshipType {
	HAS_BRAND, IN_CATEGORY, HAS_FEATURE, FOR_USE_CASE, FOR_PERSONA, USES_TECHNOLOGY, SIMILAR_TO, COMPLEMENTS,
	ALTERNATIVE_TO, COMPATIBLE_WITH, UPGRADE_TO;

	public String getValue() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Readable form of the type, e.g. "similar to". */
	public String getDescription() {
		return name().toLowerCase(Locale.ROOT).replace('_', ' ');
	}

	/** The type of a stored name (case ignored), null for an unknown one. */
	public static ProductRelationshipType fromValue(String value) {
		if (value != null) {
			for (ProductRelationshipType type : values()) {
				if (type.getValue().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return null;
	}
}
