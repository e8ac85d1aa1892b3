/*
 * Holds one customer of a collection as plain data, with Lombok accessors and Jackson mapping;
 * CustomerProfileService converts it to a map for indexing and back from search hits. Methods
 * marked JsonIgnore are computed on each call and never written. getAverageOrderValue is written
 * as averageOrderValue but has no setter; ignoreUnknown drops it when a profile is read back. The
 * flags compare the stored order figures and dates with the class constants at call time.
 */
package com.dalteria.ecommerce.customer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A shop's customer as known to a collection: identity, marketing consent, order figures, preferences and recent
 * behaviour; the derived flags (new, high value, at risk) follow from the order figures.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerProfile {

	/** Lifetime value from which a customer is of high value. */
	static final double HIGH_VALUE_LIFETIME = 1000;
	/** Number of orders from which a customer is of high value. */
	static final int HIGH_VALUE_ORDERS = 10;
	/** Days without an order after which a customer who ordered is at risk. */
	static final int AT_RISK_DAYS = 90;
	/** Days after the first order (or the creation of the profile) during which a customer is new. */
	static final int NEW_DAYS = 30;

	private String customerId;
	private String externalId;
	private String platform;
	private int collectionId;
	private String email;
	private String firstName;
	private String lastName;
	private String phone;
	private boolean acceptsMarketing;
	private String marketingOptInLevel;
	private String customerState;
	private boolean verified;
	private String segment;
	/**
	 * Kept apart from totalSpent: isHighValue reads lifetimeValue, while getAverageOrderValue
	 * divides totalSpent.
	 */
	private double lifetimeValue;
	private int totalOrders;
	private double totalSpent;
	private String currency;
	private String pricePreference;
	private String note;
	/**
	 * Sets keep first-seen order without repeats and are written to JSON as arrays.
	 */
	private Set<String> tags = new LinkedHashSet<>();
	private Set<String> purchasedCategories = new LinkedHashSet<>();
	private Set<String> purchasedBrands = new LinkedHashSet<>();
	private Set<String> preferredCategories = new LinkedHashSet<>();
	private Set<String> preferredBrands = new LinkedHashSet<>();
	private List<String> viewedProductIds = new ArrayList<>();
	private List<String> viewedCategories = new ArrayList<>();
	private List<String> searchQueries = new ArrayList<>();
	private List<String> wishlistProductIds = new ArrayList<>();
	private List<String> cartProductIds = new ArrayList<>();
	private Map<String, Object> customAttributes = new LinkedHashMap<>();
	private Address defaultAddress;
	private List<Address> addresses = new ArrayList<>();
	private List<PurchasedProduct> recentPurchases = new ArrayList<>();
	private Instant firstOrderDate;
	private Instant lastOrderDate;
	private Instant createdAt;
	private Instant updatedAt;
	private Instant lastSyncedAt;

	@JsonIgnore
	public String getFullName() {
		// Missing parts become empty before trimming: first name Ann with no last name gives Ann,
		// and both missing gives an empty string, returned as null.
		String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return full.isEmpty() ? null : full;
	}

	/** The full name, else the email. */
	@JsonIgnore
	public String getDisplayName() {
		String full = getFullName();
		return full != null ? full : email;
	}

	/** Spent per order (0 without orders). */
	public double getAverageOrderValue() {
		// Example: 250 spent over 4 orders gives 62.5.
		return totalOrders > 0 ? totalSpent / totalOrders : 0;
	}

	/** Whole days since the last order, -1 without orders. */
	@JsonIgnore
	public int getDaysSinceLastOrder() {
		// DAYS.between counts whole days, truncating: an order 23 hours ago gives 0. A future
		// order date gives a negative count.
		return lastOrderDate == null ? -1 : (int) ChronoUnit.DAYS.between(lastOrderDate, Instant.now());
	}

	@JsonIgnore
	public boolean isHighValue() {
		// Either threshold is enough: ten orders totalling 50 still qualify, as does one order
		// with a lifetime value of 1000.
		return lifetimeValue >= HIGH_VALUE_LIFETIME || totalOrders >= HIGH_VALUE_ORDERS;
	}

	/** A customer who ordered but not for a long time. */
	@JsonIgnore
	public boolean isAtRisk() {
		// Strictly more than 90 days: 91 is at risk, 90 is not. Orders counted but no
		// lastOrderDate gives -1, so not at risk.
		return totalOrders > 0 && getDaysSinceLastOrder() > AT_RISK_DAYS;
	}

	/** A customer whose first order (or profile) is recent. */
	@JsonIgnore
	public boolean isNew() {
		Instant since = firstOrderDate != null ? firstOrderDate : createdAt;
		// Profiles with neither date count as new. The 30-day bound is inclusive.
		return since == null || ChronoUnit.DAYS.between(since, Instant.now()) <= NEW_DAYS;
	}

	/** A postal address of the customer. */
	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Address {
		private String id;
		private String firstName;
		private String lastName;
		private String company;
		private String address1;
		private String address2;
		private String city;
		private String province;
		private String provinceCode;
		private String country;
		private String countryCode;
		private String zip;
		private String phone;
		private boolean defaultAddress;

		/**
		 * isDefault and setDefault read and write the same field as the Lombok isDefaultAddress
		 * and setDefaultAddress. isDefault is ignored by Jackson, so JSON carries the flag as
		 * defaultAddress.
		 */
		@JsonIgnore
		public boolean isDefault() {
			return defaultAddress;
		}

		public void setDefault(boolean defaultAddress) {
			this.defaultAddress = defaultAddress;
		}

		/** The address on one line: street lines, zip and city, province, country; the parts given. */
		@JsonIgnore
		public String getFullAddress() {
			// zip and city are joined into one part, and blank parts are skipped. With address1 1
			// Main St, zip 12345, no city and country FR, the result is 1 Main St, 12345, FR; with
			// no zip and no city, that part disappears.
			List<String> parts = new ArrayList<>();
			for (String part : new String[] { address1, address2,
					((zip == null ? "" : zip) + " " + (city == null ? "" : city)).trim(), province, country }) {
				if (part != null && !part.isBlank()) {
					parts.add(part.trim());
				}
			}
			return String.join(", ", parts);
		}
	}

	/** A product the customer bought. */
	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PurchasedProduct {
		private String productId;
		private String productName;
		private String sku;
		private String brand;
		private String category;
		private double price;
		private int quantity;
		private String orderId;
		private Instant purchaseDate;
	}
}
