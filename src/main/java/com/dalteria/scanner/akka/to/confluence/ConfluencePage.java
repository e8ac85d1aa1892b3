/*
 * Holds a Confluence page or blog post and builds its view url, encoding each segment in UTF-8.
 */
package com.dalteria.scanner.akka.to.confluence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;

/** A Confluence page or blog post read from the REST API, with the link to the next batch of its space. */
@Getter
@Setter
public class ConfluencePage {

	private long id;
	private String body;
	private String title;
	private long spaceId;
	private long parentId;
	private String authorId;
	private String createdAt;
	/** Link to the next batch of pages of the space, empty when this is the last. */
	private String next = "";
	private String spaceKey;
	/**
	 * The url has no plain setter, so it can only be built from its parts.
	 */
	@Setter(lombok.AccessLevel.NONE)
	private String url;

	/**
	 * Sets the url the page is viewed at: {@code <domain>/wiki/spaces/<space key>/<kind>/<id>/<title>}.
	 * @param kind "pages" or "blog"
	 */
	public void setUrl(String spaceKey, String title, String atlassianDomain, String kind) {
		// Uses the id already set on the page, so setId must come first. Space key DOC, kind
		// pages, id 7 and title My Page give <domain>/wiki/spaces/DOC/pages/7/My+Page.
		this.url = trimSlash(atlassianDomain) + "/wiki/spaces/" + encode(spaceKey) + "/" + kind + "/" + id + "/"
				+ encode(title);
	}

	static String trimSlash(String domain) {
		// Strips every trailing slash, so the domain joins /wiki with a single slash. A null
		// domain yields a relative url.
		return domain == null ? "" : domain.replaceAll("/+$", "");
	}

	static String encode(String segment) {
		// URLEncoder encodes a space as + and a slash as %2F. A null segment becomes empty.
		return URLEncoder.encode(segment == null ? "" : segment, StandardCharsets.UTF_8);
	}
}
