/*
 * Kinds of shopper questions; ProductConversationState keeps the last one and prints its
 * lower-cased name in the prompt context.
 */
package com.dalteria.ecommerce.conversation;

/** What a shopper's message in a product conversation asks for. */
public enum ProductQueryType {
	PRODUCT_SEARCH, GENERAL, CONTINUATION, SLOT_FILLING,
	SINGLE_PRODUCT, PRODUCT_DETAILS, SPECIFICATIONS, AVAILABILITY, PRODUCT_REVIEW, PROS_CONS,
	COMPARISON, PRODUCT_COMPARISON, MULTI_PRODUCT, SIMILAR, ALTERNATIVE, COMPATIBLE, COMPATIBILITY, BUNDLE,
	UPGRADE, UPGRADE_OPTIONS, BUDGET, TOP_PRICED, FEATURE, USE_CASE, PERSONA, BRAND, FILTER, CATEGORY_BROWSE,
	DISCOVERY, RECOMMENDATIONS_SIMILAR, RECOMMENDATIONS_USE_CASE, RECOMMENDATIONS_PERSONA;

	/** Whether answers to this kind of question use product knowledge graph data (all but general questions). */
	public boolean benefitsFromProductKG() {
		// Only GENERAL returns false, so any constant added later counts as benefiting from the
		// graph unless excluded here.
		return this != GENERAL;
	}
}
