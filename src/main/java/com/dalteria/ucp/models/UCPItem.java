/*
 * Describes a catalog item in UCP form, with nested value types for prices, ratings and images.
 * Price also carries the amounts of checkout lines and totals.
 */
package com.dalteria.ucp.models;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A catalog item as the UCP endpoints describe it. */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UCPItem {

	private String itemId;
	private String title;
	private String description;
	private String sku;
	private String brand;
	private String category;
	private List<String> categories;
	private Price price;
	private Price salePrice;
	private String availability;
	private String condition;
	private Rating rating;
	private List<Image> images;
	private String url;
	private Map<String, Object> attributes;

	/** An amount in a currency. */
	@Getter
	@Setter
	@NoArgsConstructor
	public static class Price {
		/**
		 * A double amount, so sums follow binary floating point; for example, 0.1 + 0.2 gives
		 * 0.30000000000000004.
		 */
		private double amount;
		private String currency;

		/**
		 * Sets the fields directly, since Lombok adds no all-args constructor to this class.
		 */
		public static Price of(double amount, String currency) {
			Price price = new Price();
			price.amount = amount;
			price.currency = currency;
			return price;
		}

		/** The price of a known amount, null without one. */
		public static Price of(Double amount, String currency) {
			// The null check guards the unboxing, so a null amount yields a null Price. A Double
			// argument resolves to this overload and a double argument to the primitive one.
			return amount == null ? null : of(amount.doubleValue(), currency);
		}
	}

	/** Average rating and number of reviews. */
	@Getter
	@Setter
	public static class Rating {
		/**
		 * Rating has no NON_NULL rule, but its primitive fields cannot be null anyway.
		 */
		private double value;
		private int count;
	}

	/** An image of the item. */
	@Getter
	@Setter
	@NoArgsConstructor
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Image {
		private String url;
		private String type;
		private String altText;

		public Image(String url) {
			this.url = url;
		}
	}
}
