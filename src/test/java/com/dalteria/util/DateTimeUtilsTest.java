/*
 * Checks ISO timestamps formatted in UTC with milliseconds, and how parseIso treats offsets, local
 * times, blank input and bad input.
 */
package com.dalteria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateTimeUtilsTest {

	@Test
	void isoTimestampsKeepMillisecondsAndRoundTrip() {
		Date date = new Date(1_700_000_000_123L);
		String iso = DateTimeUtils.formatIso(date);
		assertEquals("2023-11-14T22:13:20.123Z", iso);
		assertEquals(date, DateTimeUtils.toDate(DateTimeUtils.parseIso(iso)));
		// formatIso takes either a Date or epoch milliseconds and gives the same text for both.
		assertEquals(iso, DateTimeUtils.formatIso(date.getTime()));
	}

	@Test
	void elasticsearchFormatIsInUtc() {
		ZonedDateTime paris = ZonedDateTime.of(2024, 6, 1, 12, 0, 0, 0, ZoneId.of("Europe/Paris"));
		// Noon in Paris under summer time is 10:00 UTC.
		assertEquals("2024-06-01T10:00:00.000Z", DateTimeUtils.formatForElasticsearch(paris));
	}

	@Test
	void parseIsoTakesOffsetsAndLocalTimesAsUtcAndRejectsGarbage() {
		assertEquals(DateTimeUtils.parseIso("2024-01-01T10:00:00Z").toInstant(),
				DateTimeUtils.parseIso("2024-01-01T12:00:00+02:00").toInstant());
		assertEquals(DateTimeUtils.parseIso("2024-01-01T10:00:00Z").toInstant(),
				DateTimeUtils.parseIso("2024-01-01T10:00:00").toInstant());
		// Blank text gives null and unparseable text throws DateTimeParseException; above, a time
		// without an offset is read as UTC.
		assertNull(DateTimeUtils.parseIso(" "));
		assertThrows(DateTimeParseException.class, () -> DateTimeUtils.parseIso("yesterday"));
	}
}
