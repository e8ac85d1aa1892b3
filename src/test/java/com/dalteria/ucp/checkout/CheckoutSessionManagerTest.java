/*
 * Checks that recalculate sums the line totals into the subtotal and adds the chosen fulfillment
 * method's price to give the total, in the prices' currency.
 */
package com.dalteria.ucp.checkout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dalteria.ucp.models.UCPCheckout;
import com.dalteria.ucp.models.UCPItem;

class CheckoutSessionManagerTest {

	private static UCPCheckout.LineItem line(double total) {
		UCPCheckout.LineItem item = new UCPCheckout.LineItem();
		item.setTotalPrice(UCPItem.Price.of(total, "EUR"));
		return item;
	}

	@Test
	void totalsAddTheFulfillmentPrice() {
		UCPCheckout checkout = new UCPCheckout();
		checkout.getLineItems().add(line(20));
		checkout.getLineItems().add(line(5.5));
		UCPCheckout.LineItem unpriced = new UCPCheckout.LineItem();
		// A line without a total price is skipped rather than breaking the sum: 20 + 5.5 = 25.5.
		checkout.getLineItems().add(unpriced);
		CheckoutSessionManager.recalculate(checkout);
		assertEquals(25.5, checkout.getSubtotal().getAmount());
		assertEquals(25.5, checkout.getTotal().getAmount());

		UCPCheckout.FulfillmentMethod express = new UCPCheckout.FulfillmentMethod();
		express.setPrice(UCPItem.Price.of(4.5, "EUR"));
		// With a fulfillment priced at 4.5, the subtotal stays 25.5 and the total becomes 30.0.
		checkout.setFulfillment(new UCPCheckout.Fulfillment(express, null));
		CheckoutSessionManager.recalculate(checkout);
		assertEquals(25.5, checkout.getSubtotal().getAmount());
		assertEquals(30.0, checkout.getTotal().getAmount());
		assertEquals("EUR", checkout.getTotal().getCurrency());
	}
}
