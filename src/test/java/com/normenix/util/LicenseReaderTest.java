/*
 * Checks that LicenseReader lists root attributes, child elements and their attributes in document
 * order and stores their trimmed text, and that unclosed XML throws IOException.
 */
package com.normenix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LicenseReaderTest {

	private static LicenseReader reader(String xml) {
		return new LicenseReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void readsFeaturesInDocumentOrder() throws IOException {
		List<String> names = new ArrayList<>();
		Properties values = new Properties();
		reader("<license signature=\"ab01\" edition=\"pro\"><customer id=\"7\"> ACME </customer><expiration>2030-1-1</expiration></license>")
				.read(names, values);
		// Names come from the root's attributes first, then each child followed by its own
		// attributes; the spaces around customer's text are trimmed.
		assertEquals(List.of("signature", "edition", "customer", "id", "expiration"), names);
		assertEquals("ACME", values.getProperty("customer"));
		assertEquals("2030-1-1", values.getProperty("expiration"));
	}

	@Test
	void refusesMalformedFiles() {
		assertThrows(IOException.class, () -> reader("<license>").read(new ArrayList<>(), new Properties()));
	}
}
