/*
 * Compares keys by their string form, ignoring case.
 */
package com.dalteria.scanner.http;

import java.util.Comparator;

/** Orders the keys of the authenticators (protocol, host and port) regardless of case, as host names are. */
public class StringKeyComparator implements Comparator<Object> {

	@Override
	public int compare(Object a, Object b) {
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}
}
