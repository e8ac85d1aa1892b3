/*
 * Formats and parses the ISO-8601 timestamps of the index in UTC with milliseconds. Formatting
 * from a Date, epoch milliseconds or a zoned time all ends in one shared pattern.
 */
package com.dalteria.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Date and time helpers for the ISO-8601 timestamps stored in the search index (UTC, millisecond precision).
 */
public final class DateTimeUtils {

	public static final ZoneOffset UTC = ZoneOffset.UTC;

	/**
	 * Three fraction digits and an XXX offset, which prints Z for UTC, so a UTC time ends in
	 * something like .123Z.
	 */
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

	private static int[] flags;

	private DateTimeUtils() {
	}

	public static String nowUtcString() {
		return formatIso(ZonedDateTime.now(UTC));
	}

	/**
	 * Writes the time in its own zone, so a non-UTC input keeps its offset, such as +02:00.
	 * formatForElasticsearch converts to UTC first.
	 */
	public static String formatIso(ZonedDateTime dateTime) {
		return ISO.format(dateTime);
	}

	public static String formatIso(Date date) {
		return formatIso(fromDate(date));
	}

	public static String formatIso(long epochMillis) {
		return formatIso(Instant.ofEpochMilli(epochMillis).atZone(UTC));
	}

	/** Formats in UTC, whatever the zone of the given time. */
	public static String formatForElasticsearch(ZonedDateTime dateTime) {
		return formatIso(dateTime.withZoneSameInstant(UTC));
	}

	/**
	 * Parses an ISO-8601 date-time; one without an offset is taken as UTC.
	 *
	 * @return the parsed time, or null for a null or blank value
	 * @throws java.time.format.DateTimeParseException if the value is not an ISO date-time
	 */
	public static ZonedDateTime parseIso(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		// parseBest tries a zoned date-time first and falls back to a local one. Input with an
		// offset keeps it, and input without one is placed in UTC by the next line.
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(value.trim(), ZonedDateTime::from,
				LocalDateTime::from);
		return parsed instanceof ZonedDateTime zoned ? zoned : ((LocalDateTime) parsed).atZone(UTC);
	}

	public static ZonedDateTime fromDate(Date date) {
		// Converts through the instant, so the result is the same moment shown in UTC, whatever
		// the default zone is.
		return date.toInstant().atZone(UTC);
	}

	public static Date toDate(ZonedDateTime dateTime) {
		return Date.from(dateTime.toInstant());
	}

	public static int[] getFlags() {
		return flags;
	}
}
