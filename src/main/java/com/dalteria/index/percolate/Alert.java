/*
 * Holds one alert's fixed settings plus the details of the document it matched, and writes them as
 * a new record into the match index. The document fields start as empty strings, so any left unset
 * are stored as empty rather than missing.
 */
package com.dalteria.index.percolate;

import com.dalteria.index.CollectionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A match of a stored alert query against a newly indexed document; {@link #addalerttoindex()} records it
 * where {@link PercolatorScheduler} finds the matches of the alert.
 */
class Alert {
	final String name;
	final String query;
	final String emailAddress;
	final Date lastRun;
	final int clientId;

	String url = "";
	String htmlContent = "";
	String docId = "";
	String title = "";
	String language = "";
	String content = "";

	Alert(String name, String query, String emailAddress, Date lastRun, int clientId) {
		this.name = name;
		this.query = query;
		this.emailAddress = emailAddress;
		this.lastRun = lastRun;
		this.clientId = clientId;
	}

	void addalerttoindex() {
		Map<String, Object> source = new HashMap<>();
		source.put(PercolatorScheduler.getPercolatorField(), name);
		source.put("query", query);
		source.put("email", emailAddress);
		// The client id is stored as a string, not a number.
		source.put(PercolatorScheduler.getColField(), String.valueOf(clientId));
		source.put(PercolatorScheduler.getUidField(), docId);
		source.put(PercolatorScheduler.getUrlField(), url);
		source.put(PercolatorScheduler.getTitleField(), title);
		source.put("language", language);
		source.put(PercolatorScheduler.getDescriptionField(), content);
		source.put("htmlcontent", htmlContent);
		// matchdate is the time of writing; lastRun is not part of the record.
		source.put("matchdate", new Date());
		// actionGet blocks until the index request completes, so callers wait on the cluster round
		// trip.
		CollectionManager.getInstance().getNode().client()
				.prepareIndex(PercolatorScheduler.getMatchIndex(), PercolatorScheduler.getMatchType())
				.setSource(source).execute().actionGet();
	}
}
