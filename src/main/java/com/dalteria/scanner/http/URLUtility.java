/*
 * Static helpers for urls; the class cannot be instantiated.
 */
package com.dalteria.scanner.http;

import java.net.URI;
import java.net.URISyntaxException;

/** Url helpers of the http crawl. */
public final class URLUtility {

	private URLUtility() {
	}

	/**
	 * Resolves a (possibly relative) location, e.g. of a redirect, against the url it was found at.
	 * A location that cannot be resolved is returned as it is.
	 */
	public static String resolveBase(String base, String location) {
		try {
			return new URI(base).resolve(new URI(location.trim().replace(" ", "%20"))).toString();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return location;
		}
	}
}
