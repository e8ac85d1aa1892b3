/*
 * Lists the five states that building a smart suggest index can report.
 */
package com.dalteria.api.restjson.smartsuggest;

/** State of the building of a smart suggest index. */
public enum indexingStatus {
	IDLE, INPROGRESS, INDEXING, COMPLETE, FAILED
}
