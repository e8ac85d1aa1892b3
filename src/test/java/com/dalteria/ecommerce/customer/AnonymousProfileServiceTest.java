/*
 * Checks that anonymous profiles keep each search or viewed product once, most recent last,
 * trimmed to MAX_ITEMS. It also checks that blank visitor ids or null items create no profile.
 */
package com.dalteria.ecommerce.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class AnonymousProfileServiceTest {

	@Test
	void keepsTheMostRecentItemsOnce() {
		AnonymousProfileService service = new AnonymousProfileService();
		service.recordSearch("p1", "shoes");
		service.recordSearch("p1", "boots");
		// The repeat moves shoes behind boots instead of adding a second entry.
		service.recordSearch("p1", "shoes");
		assertEquals(List.of("boots", "shoes"), service.getProfile("p1").getSearchQueries());

		// Views sku0 to sku(MAX_ITEMS + 2) overflow by three, so sku0 to sku2 drop out and sku3
		// becomes the oldest kept.
		for (int i = 0; i < AnonymousProfileService.MAX_ITEMS + 3; i++) {
			service.recordProductView("p1", "sku" + i);
		}
		List<String> viewed = service.getProfile("p1").getViewedProductIds();
		assertEquals(AnonymousProfileService.MAX_ITEMS, viewed.size());
		assertEquals("sku3", viewed.get(0));
		assertEquals("sku" + (AnonymousProfileService.MAX_ITEMS + 2), viewed.get(viewed.size() - 1));
	}

	@Test
	void ignoresVisitorsAndItemsWithoutValue() {
		AnonymousProfileService service = new AnonymousProfileService();
		service.recordAddToCart(" ", "sku1");
		service.recordAddToCart("p2", null);
		// A blank visitor id and a null item both leave no profile behind.
		assertNull(service.getProfile(" "));
		assertNull(service.getProfile("p2"));
	}
}
