/*
 * Carries either one Zendesk item to index or a raw batch of items for the master, plus the
 * subdomain and auth header needed to reach the source. Lombok generates a getter and setter for
 * each field, with no checks.
 */
package com.dalteria.scanner.akka.to.zendesk;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A Zendesk ticket or help center article to index, or a batch of raw items for the master. */
@Getter
@Setter
public class ZendeskURLToIndex {

	/**
	 * A primitive, so an id that was never set reads as 0, not null.
	 */
	private long id;
	private String title;
	private String body;
	private String htmlUrl;
	private String locale;
	private String createdAt;
	private String updatedAt;
	private List<String> labelNames;
	/** Kind of the items (tickets or articles). */
	private String contentType;
	private String subdomain;
	private String authHeader;
	/** Raw items of a batch; null marks the end of a batch for the master. */
	private List<Map<String, Object>> items;
	/** {@link ZendeskPageStore#TO_INDEX} or {@link ZendeskPageStore#FETCH_DONE}. */
	private Object status;
	/**
	 * Every item of a batch can point to the same store, so each one updates the same counters.
	 */
	private ZendeskPageStore zendeskPageStore;
}
