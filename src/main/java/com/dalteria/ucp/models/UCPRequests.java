/*
 * Groups the request bodies of the UCP checkout endpoints as nested Lombok beans, plus a generic
 * page wrapper. The outer class cannot be instantiated.
 */
package com.dalteria.ucp.models;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bodies of the requests of the UCP checkout endpoints, and the page of a list. */
public final class UCPRequests {

	private UCPRequests() {
	}

	@Getter
	@Setter
	public static class CheckoutCreateRequest {
		/**
		 * Boxed types here and in the other requests let a missing value arrive as null instead of
		 * 0.
		 */
		private Integer collectionId;
		private UCPCheckout.Customer customer;
		private Map<String, Object> metadata;
		private List<LineItemRequest> items;
	}

	@Getter
	@Setter
	public static class CheckoutUpdateRequest {
		private UCPCheckout.Customer customer;
		private Map<String, Object> metadata;
		private FulfillmentRequest fulfillment;
	}

	@Getter
	@Setter
	public static class CheckoutCompleteRequest {
		private String paymentToken;
	}

	@Getter
	@Setter
	public static class LineItemRequest {
		private String itemId;
		private Integer quantity;
	}

	@Getter
	@Setter
	public static class LineItemUpdateRequest {
		private Integer quantity;
	}

	@Getter
	@Setter
	public static class FulfillmentRequest {
		private String methodId;
		private UCPCheckout.Address destination;
	}

	/** A page of items: the items, how many there are in all, the page size and offset. */
	@Getter
	@NoArgsConstructor
	public static class PaginatedList<T> {
		private List<T> items;
		private long total;
		private int limit;
		private int offset;

		/**
		 * The only way to fill a page, since the class has getters but no setters.
		 */
		public PaginatedList(List<T> items, long total, int limit, int offset) {
			this.items = items;
			this.total = total;
			this.limit = limit;
			this.offset = offset;
		}

		/**
		 * Derived, not stored: there are more items when the offset plus this page's item count is
		 * below the total. For example, offset 20 with 10 items out of 45 gives 30 < 45, so the
		 * result is true. A null list counts as 0 items, and Jackson exposes the value as hasMore.
		 */
		public boolean isHasMore() {
			return offset + (items == null ? 0 : items.size()) < total;
		}
	}
}
