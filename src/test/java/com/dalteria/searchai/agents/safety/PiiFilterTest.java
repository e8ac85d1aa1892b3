/*
 * Checks that PiiFilter replaces e-mail addresses, phone numbers, SSNs and card numbers with
 * bracketed labels and counts each one. A 16-digit run that fails the Luhn check is left alone,
 * and a kind that is switched off passes through unmasked.
 */
package com.dalteria.searchai.agents.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PiiFilterTest {

	@Test
	void masksEachKindOfPersonalData() {
		PiiFilter.FilterResult r = new PiiFilter().filter(
				"Mail jane.doe@example.com, call +1 555-123-4567, SSN 123-45-6789, card 4111 1111 1111 1111.");
		assertEquals("Mail [EMAIL], call [PHONE], SSN [SSN], card [CREDIT_CARD].", r.getMaskedText());
		assertEquals(4, r.getPiiCount());
	}

	@Test
	void leavesDigitRunsThatFailTheLuhnCheck() {
		// This number differs from the card number above only in its last digit, which breaks the
		// checksum.
		PiiFilter.FilterResult r = new PiiFilter().filter("Order 4111111111111112 shipped");
		assertFalse(r.containsPii());
		assertEquals("Order 4111111111111112 shipped", r.getMaskedText());
	}

	@Test
	void switchedOffKindsStayVisible() {
		PiiFilter filter = new PiiFilter();
		// With e-mail masking off, only the SSN is replaced and counted.
		filter.setMaskEmails(false);
		PiiFilter.FilterResult r = filter.filter("jane@example.com 078-05-1120");
		assertEquals("jane@example.com [SSN]", r.getMaskedText());
		assertEquals(1, r.getPiiCount());
		assertFalse(new PiiFilter().containsPii(null));
		assertTrue(new PiiFilter().containsPii("x@y.org"));
	}
}
