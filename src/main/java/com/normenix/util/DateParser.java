/*
 * Holds a date as a local calendar day in the system time zone. It also parses year-month-day text
 * into a Date at the start of that day, so both directions agree while the zone stays the same.
 */
package com.normenix.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;

/**
 * Licence dates, written as year-month-day ("2025-3-31" or "2025-03-31") in the local time zone.
 */
public class DateParser {

	/**
	 * STRICT rejects impossible days such as month 2 day 30. It needs "uuuu" because a strict
	 * "yyyy" would also require an era.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuu-M-d")
			.withResolverStyle(ResolverStyle.STRICT);

	private final LocalDate date;

	public DateParser(Date date) {
		this.date = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public int getYear() {
		return date.getYear();
	}

	/** Month of the year, 1 to 12. */
	public int getMonth() {
		return date.getMonthValue();
	}

	public int getDayOfMonth() {
		return date.getDayOfMonth();
	}

	/** Returns the start of the given day, or null when the text is not a valid date. */
	public static Date toUtilDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			LocalDate day = LocalDate.parse(text.trim(), FORMAT);
			return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			// Bad text gives null instead of an exception.
			return null;
		}
	}
}
