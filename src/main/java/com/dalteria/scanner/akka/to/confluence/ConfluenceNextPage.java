/*
 * Holds the link to the next batch of a space's pages, with that space's id and key.
 */
package com.dalteria.scanner.akka.to.confluence;

import lombok.Getter;
import lombok.Setter;

/** Link to the next batch of pages of a Confluence space. */
@Getter
@Setter
public class ConfluenceNextPage {

	private String link;
	private String spaceId;
	private String spaceKey;
}
