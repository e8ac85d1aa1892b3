package com.dalteria.ecommerce.model;

import java.util.Locale;

/**
 * Kinds of entities of the product knowledge graph: the products and what enrichment finds in them.
 * {@link #getValue()} is the name stored in the index.
 */
public enum ProductEntityType {
	PRODUCT, BRAND, CATEGORY, FEATURE, USE_CASE, PERSONA, TECHNOLOGY;

	public String getValue() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The type of a stored name (case ignored), null for an unknown one. */
	public static ProductEntityType fromValue(String value) {
		if (value != null) {
			for (ProductEntityType type : values()) {
				if (type.getValue().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return null;
	}
}
