package com.dalteria.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IndexUtilsTest {

	@Test
	void indexerFieldNamesAreReservedWhateverTheirCase() {
		assertTrue(IndexUtils.isReservedKeywords("Title"));
		assertTrue(IndexUtils.isReservedKeywords(" url "));
		assertFalse(IndexUtils.isReservedKeywords("customer_id"));
		assertFalse(IndexUtils.isReservedKeywords(null));
	}
}
