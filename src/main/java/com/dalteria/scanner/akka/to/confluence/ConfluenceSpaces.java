/*
 * Names one Confluence space to crawl by id and key.
 */
package com.dalteria.scanner.akka.to.confluence;

import lombok.Getter;
import lombok.Setter;

/** A Confluence space to crawl. */
@Getter
@Setter
public class ConfluenceSpaces {

	private String id;
	private String spaceKey;
}
