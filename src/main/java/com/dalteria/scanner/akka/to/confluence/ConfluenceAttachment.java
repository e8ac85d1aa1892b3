/*
 * Describes an attachment of a Confluence page and builds the url at which it is previewed on that
 * page.
 */
package com.dalteria.scanner.akka.to.confluence;

import lombok.Getter;
import lombok.Setter;

/** An attachment of a Confluence page. */
@Getter
@Setter
public class ConfluenceAttachment {

	private String id;
	private String title;
	private String mediaType;
	private long size;
	private String downloadLink;
	private long pageId;
	private String spaceKey;
	private String parentPageTitle;
	private String atlassianDomain;

	/** Url the attachment is previewed at on its page. */
	public String getUrl() {
		// With page id 12, id att3 and title a b.pdf, this gives
		// <domain>/wiki/pages/viewpageattachments.action?pageId=12&preview=%2F12%2Fatt3%2Fa+b.pdf.
		return ConfluencePage.trimSlash(atlassianDomain) + "/wiki/pages/viewpageattachments.action?pageId=" + pageId
				+ "&preview=" + ConfluencePage.encode("/" + pageId + "/" + id + "/" + title);
	}
}
