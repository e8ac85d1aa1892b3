/*
 * Defines the checkout session model shared by the UCP endpoints and the session manager. Lombok
 * generates the getters and setters, and Jackson leaves null fields out of the JSON. A checkout
 * begins open, with empty item and message lists. Its nested types describe the lines, buyer,
 * address, delivery method and chosen fulfillment, and all prices use UCPItem.Price.
 */
package com.dalteria.ucp.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A checkout session of the UCP endpoints: its items, customer, fulfillment, totals and messages. */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UCPCheckout {

	/**
	 * Status values that the session manager compares against; only completed blocks further
	 * changes there.
	 */
	public static final String STATUS_OPEN = "open";
	public static final String STATUS_COMPLETED = "completed";

	private String sessionId;
	/**
	 * A primitive int, so a missing collection is 0.
	 */
	private int collectionId;
	/**
	 * New checkouts start open without any explicit set.
	 */
	private String status = STATUS_OPEN;
	private List<LineItem> lineItems = new ArrayList<>();
	private Customer customer;
	private Fulfillment fulfillment;
	/**
	 * Derived values, recomputed from the lines and the delivery price on every update; a value
	 * set by hand lasts only until then.
	 */
	private UCPItem.Price subtotal;
	private UCPItem.Price total;
	private Map<String, Object> metadata;
	private List<Message> messages = new ArrayList<>();
	/**
	 * Set by the session manager: the creation time, the last change, and the moment after which
	 * the session counts as expired.
	 */
	private Instant createdAt;
	private Instant updatedAt;
	private Instant expiresAt;

	/** An item of the checkout with its quantity and prices. */
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class LineItem {
		/**
		 * The line's own id, used to update or remove it; itemId is the catalog item the line was
		 * built from.
		 */
		private String lineItemId;
		private String itemId;
		private String title;
		private String description;
		private int quantity;
		private UCPItem.Price unitPrice;
		/**
		 * Equals unitPrice times quantity and is kept in step when the quantity changes.
		 */
		private UCPItem.Price totalPrice;
		private String imageUrl;
	}

	/** Who buys. */
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Customer {
		private String email;
		private String name;
		private String phone;
	}

	/** Where the order goes. */
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Address {
		private String name;
		private String line1;
		private String line2;
		private String city;
		private String region;
		private String postalCode;
		private String country;
	}

	/** A way of delivering the order offered by the merchant. */
	@Getter
	@Setter
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class FulfillmentMethod {
		private String id;
		private String name;
		private String description;
		private String type;
		/**
		 * Added to the checkout total when this method is chosen; a null price adds nothing.
		 */
		private UCPItem.Price price;
		/**
		 * Bounds of the delivery time in days; both are 0 when not set.
		 */
		private int estimatedDaysMin;
		private int estimatedDaysMax;
	}

	/** The chosen delivery method and destination. */
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Fulfillment {
		private FulfillmentMethod method;
		private Address destination;
	}

	/** A note about the checkout (warning, error, info). */
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Message {
		private String type;
		private String text;
	}
}
