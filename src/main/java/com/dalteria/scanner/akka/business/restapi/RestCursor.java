/*
 * Immutable holder of an integer index, a label string and a value string, all set once at
 * construction.
 */
package com.dalteria.scanner.akka.business.restapi;

class RestCursor {
	final int index;
	final String label;
	final String value;

	RestCursor(int index, String label, String value) {
		this.index = index;
		this.label = label;
		this.value = value;
	}
}
