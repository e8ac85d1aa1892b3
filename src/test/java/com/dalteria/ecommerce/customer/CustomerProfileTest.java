/*
 * Checks the values a customer profile derives from its order history and contact fields. These
 * are the days since the last order, the risk, new and high-value flags, the average order value,
 * the display name and the one-line address.
 */
package com.dalteria.ecommerce.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class CustomerProfileTest {

	private static Instant daysAgo(int days) {
		return Instant.now().minus(days, ChronoUnit.DAYS);
	}

	@Test
	void derivedFlagsFollowTheOrders() {
		CustomerProfile p = new CustomerProfile();
		p.setCreatedAt(daysAgo(400));
		// With no orders the day count is -1 and the average is 0.
		assertEquals(-1, p.getDaysSinceLastOrder());
		assertFalse(p.isAtRisk(), "a customer without orders is not at risk");
		assertEquals(0, p.getAverageOrderValue());

		p.setTotalOrders(4);
		p.setTotalSpent(200);
		p.setFirstOrderDate(daysAgo(300));
		// Five days past the at-risk limit marks the customer at risk; 200 spent over 4 orders
		// averages 50.
		p.setLastOrderDate(daysAgo(CustomerProfile.AT_RISK_DAYS + 5));
		assertTrue(p.isAtRisk());
		assertFalse(p.isNew());
		assertFalse(p.isHighValue());
		assertEquals(50, p.getAverageOrderValue());

		// Reaching HIGH_VALUE_ORDERS makes the customer high-value, and a recent order clears the
		// risk flag.
		p.setTotalOrders(CustomerProfile.HIGH_VALUE_ORDERS);
		p.setLastOrderDate(daysAgo(2));
		assertTrue(p.isHighValue());
		assertFalse(p.isAtRisk());
	}

	@Test
	void namesAndAddress() {
		CustomerProfile p = new CustomerProfile();
		p.setEmail("ann@example.com");
		assertEquals("ann@example.com", p.getDisplayName());
		p.setLastName("Lee");
		// A last name takes precedence over the email address.
		assertEquals("Lee", p.getDisplayName());

		CustomerProfile.Address a = new CustomerProfile.Address();
		a.setAddress1("1 Main St");
		// A blank second line is left out of the joined address, which reads address1, zip city,
		// country.
		a.setAddress2(" ");
		a.setZip("12345");
		a.setCity("Springfield");
		a.setCountry("US");
		assertEquals("1 Main St, 12345 Springfield, US", a.getFullAddress());
	}
}
