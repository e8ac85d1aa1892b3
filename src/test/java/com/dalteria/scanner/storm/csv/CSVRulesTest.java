/*
 * Covers two CSV indexing rules. A stored file state asks for reprocessing when either the
 * modification time or the size differs from the recorded value. The bolt indexes only record
 * maps, never an error map, and gives records a uid that does not depend on key insertion order.
 */
package com.dalteria.scanner.storm.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CSVRulesTest {

	@Test
	void fileIsReprocessedWhenItsTimeOrSizeChanged() {
		// The 1000 and 20 are the recorded values that needsReprocessing compares against.
		CSVFileState state = new CSVFileState("/d/a.csv", "a.csv", 1000L, 20L, "md5", "2024-01-01", 3, "done");
		assertFalse(state.needsReprocessing(1000L, 20L));
		assertTrue(state.needsReprocessing(2000L, 20L));
		assertTrue(state.needsReprocessing(1000L, 21L));
	}

	@Test
	void boltIndexesRecordsNotTheErrorNoticeAndTheirUidIgnoresColumnOrder() {
		// a and b hold the same two entries inserted in opposite orders, so equal uids show that
		// column order is ignored.
		Map<String, String> a = new LinkedHashMap<>(Map.of("name", "x"));
		a.put("id", "job-1");
		Map<String, String> b = new LinkedHashMap<>();
		b.put("id", "job-1");
		b.put("name", "x");
		assertTrue(CSVBolt.isRecord(a));
		assertFalse(CSVBolt.isRecord(Map.of("error", "no file")));
		assertEquals(CSVBolt.uid(a), CSVBolt.uid(b));
	}
}
