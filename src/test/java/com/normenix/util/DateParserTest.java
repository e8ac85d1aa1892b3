package com.normenix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DateParserTest {

	@Test
	void licenceDatesAreStrictYearMonthDay() {
		Date date = DateParser.toUtilDate("2025-3-9");
		DateParser parts = new DateParser(date);
		assertEquals(2025, parts.getYear());
		assertEquals(3, parts.getMonth());
		assertEquals(9, parts.getDayOfMonth());
		assertEquals(date, DateParser.toUtilDate("2025-03-09"));
		assertNull(DateParser.toUtilDate("2025-2-30"));
		assertNull(DateParser.toUtilDate("9/3/2025"));
	}
}
