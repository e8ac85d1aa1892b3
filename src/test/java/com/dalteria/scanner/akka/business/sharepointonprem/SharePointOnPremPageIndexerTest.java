/*
 * Checks that URL escaping encodes spaces, brackets, a hash and a bare percent sign in a file
 * name, while an existing %20 escape is kept as it is.
 */
package com.dalteria.scanner.akka.business.sharepointonprem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SharePointOnPremPageIndexerTest {

	@Test
	void fileNameCharactersAreEscapedAndEscapesKept() {
		assertEquals("http://sp/sites/team/Shared%20Documents/Q1%20%5Bdraft%5D%20%232%2050%25.docx",
				SharePointOnPremPageIndexer.escapeUrl("http://sp/sites/team/Shared Documents/Q1%20[draft] #2 50%.docx"));
	}
}
