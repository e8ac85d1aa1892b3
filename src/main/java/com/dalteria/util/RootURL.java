package com.dalteria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a file path to the URL of the mapped directory that holds it.
 * A mapping entry is a directory path followed by the URL it is published under.
 */
public final class RootURL {

	/** Start of the URL in a mapping entry. */
	private static final Pattern URL_START = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://");

	/** Separator characters between the directory path and the URL of an entry. */
	private static final Pattern TRAILING_SEPARATOR = Pattern.compile("[|;,=>#\\s]+$");

	private RootURL() {
	}

	/**
	 * Returns the URL of the longest mapped directory containing the path, or "" when none does.
	 */
	public static String getDomainMapping(Iterable<?> mappedUrls, String path) {
		if (mappedUrls == null || path == null) {
			return "";
		}
		String file = normalize(path);
		String domain = "";
		int bestLength = -1;
		for (Object entry : mappedUrls) {
			if (entry == null) {
				continue;
			}
			String mapping = entry.toString().trim();
			Matcher url = URL_START.matcher(mapping);
			// An entry with no scheme, or one that starts with it, has no directory part and is
			// skipped.
			if (!url.find() || url.start() == 0) {
				continue;
			}
			String dir = normalize(TRAILING_SEPARATOR.matcher(mapping.substring(0, url.start())).replaceAll(""));
			if (dir.isEmpty()) {
				continue;
			}
			// The added slash stops /data/abc from matching a /data/ab mapping; an exact match
			// with the directory also counts.
			boolean inside = file.equals(dir) || file.startsWith(dir.endsWith("/") ? dir : dir + "/");
			// The longest directory wins, so with /data and /data/docs both mapped,
			// /data/docs/a.txt gets the second URL. Because the test is strict, a tie keeps the
			// entry seen first.
			if (inside && dir.length() > bestLength) {
				bestLength = dir.length();
				domain = mapping.substring(url.start()).trim();
			}
		}
		return domain;
	}

	/**
	 * Only trims and turns backslashes into slashes, so case and dot segments are compared as
	 * given.
	 */
	private static String normalize(String path) {
		return path.trim().replace('\\', '/');
	}
}
