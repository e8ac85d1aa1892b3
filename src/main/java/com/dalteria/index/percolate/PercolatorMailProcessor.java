/*
 * Turns a list of matched documents into an HTML unordered list of links for an alert email; an
 * empty list gives just <ul></ul>.
 */
package com.dalteria.index.percolate;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders the documents matched by a percolator alert as the HTML list that goes into the alert email.
 */
final class PercolatorMailProcessor {

	private PercolatorMailProcessor() {
	}

	static String processmessagestomail(Map<String, String> percolatordetails, List<EmailMessage> messages) {
		StringBuilder html = new StringBuilder("<ul>");
		for (EmailMessage message : messages) {
			String url = message.getUrl() == null ? "" : message.getUrl();
			// A null or blank title falls back to the URL, and a null URL becomes an empty string,
			// so a message with neither shows an empty link.
			String title = message.getTitle() == null || message.getTitle().isBlank() ? url : message.getTitle();
			// URL, title and description are all HTML-escaped, so a & in a URL becomes &amp;
			// inside the href.
			html.append("<li><a href=\"").append(StringEscapeUtils.escapeHtml4(url)).append("\">")
					.append(StringEscapeUtils.escapeHtml4(title)).append("</a>");
			if (message.getDescription() != null && !message.getDescription().isBlank()) {
				html.append("<br/>").append(StringEscapeUtils.escapeHtml4(message.getDescription()));
			}
			html.append("</li>");
		}
		return html.append("</ul>").toString();
	}
}
