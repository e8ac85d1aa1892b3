/*
 * Records, for one Drupal content type, the URL of the next page to fetch; both fields are plain
 * strings set without checks.
 */
package com.dalteria.scanner.akka.to.drupal;

public class DrupalNextPage {

	private String contentType;

	private String nextUrl;

	public DrupalNextPage() {
		super();

	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public String getNextUrl() {
		return this.nextUrl;
	}

	public void setNextUrl(final String nextUrl) {
		this.nextUrl = nextUrl;
	}

}
