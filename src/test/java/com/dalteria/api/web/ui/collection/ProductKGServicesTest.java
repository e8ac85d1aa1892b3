/*
 * Checks that settings written to Properties read back with their types, with the collection id
 * taken from the caller and defaults filling missing keys.
 */
package com.dalteria.api.web.ui.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ProductKGServicesTest {

	@Test
	void storedSettingsReadBackTypedWithDefaultsForTheRest() {
		ProductKGSettingsItem item = new ProductKGSettingsItem();
		item.setCollectionId(7);
		item.setExtractPersonas(false);
		item.setSimilarityThreshold(0.9);
		Properties stored = ProductKGServices.write(item);
		// The collection id is not stored; read takes it from its second argument, here 3 instead
		// of 7.
		assertFalse(stored.containsKey("collectionId"));
		// Removing the key shows the default of 10 for a missing maximum.
		stored.remove("maxSimilarProducts");
		ProductKGSettingsItem read = ProductKGServices.read(stored, 3);
		assertEquals(3, read.getCollectionId());
		assertFalse(read.isExtractPersonas());
		assertEquals(0.9, read.getSimilarityThreshold());
		assertEquals(10, read.getMaxSimilarProducts());
		// Empty properties give settings that are enabled.
		assertTrue(ProductKGServices.read(new Properties(), 3).isEnabled());
	}
}
