package com.dalteria.index.percolate;

import com.dalteria.index.CollectionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A match of a stored alert query against a newly indexed document; {@link #addalerttoindex()} records it
 * in the percolator index for the alert's email.
 */
class Alert {
	/** Mapping type of the recorded matches in the percolator index. */
	static final String MATCH_TYPE = "alertmatch";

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
		source.put("percolatorname", name);
		source.put("query", query);
		source.put("email", emailAddress);
		source.put("col", String.valueOf(clientId));
		source.put("uid", docId);
		source.put("url", url);
		source.put("title", title);
		source.put("language", language);
		source.put("description", content);
		source.put("htmlcontent", htmlContent);
		source.put("matchdate", new Date());
		CollectionManager.getInstance().getNode().client()
				.prepareIndex(Percolator.PERCOLATOR_INDEX, MATCH_TYPE)
				.setSource(source).execute().actionGet();
	}
}
