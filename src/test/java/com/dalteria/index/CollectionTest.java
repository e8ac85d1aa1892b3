/*
 * Checks three behaviours of Collection: duplicate detection by content hash during a scan, the
 * uid given to file-system documents, and refusing documents when there is no index.
 */
package com.dalteria.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.opensearch.common.xcontent.XContentFactory;

class CollectionTest {

	private static Collection collection(int id, String name) {
		Collection c = new Collection();
		c.setCollectionID(id);
		c.setName(name);
		return c;
	}

	@Test
	void contentOfAnotherDocumentIsDuplicateUntilTheScanIsReleased() {
		Collection c = collection(1, "web");
		// The first uid to report a hash claims it, so the same uid again is not a duplicate but
		// another uid with that hash is. An empty hash never counts, and releaseScanner forgets
		// every claim.
		assertFalse(c.isDuplicate("u1", "h"));
		assertFalse(c.isDuplicate("u1", "h"), "the same document again is no duplicate");
		assertTrue(c.isDuplicate("u2", "h"));
		assertFalse(c.isDuplicate("u3", ""), "documents without hash are never duplicates");
		c.releaseScanner();
		assertFalse(c.isDuplicate("u2", "h"));
	}

	@Test
	void fileSystemUidIsTheUidTheFileScannerGivesThePath() {
		File file = new File("/data/Docs/Report 1.PDF");
		// The expected uid is the MD5 of the lower-cased, trimmed absolute path. Both the file URI
		// and the plain path must map to it.
		String scannerUid = DigestUtils.md5Hex(file.getAbsolutePath().toLowerCase().trim());
		Collection c = collection(1, "files");
		assertEquals(scannerUid, c.getFileSystemDocumentUid(file.toURI().toString()));
		assertEquals(scannerUid, c.getFileSystemDocumentUid(file.getPath()));
	}

	@Test
	void documentsCannotBeAddedToACollectionWithoutIndex() throws Exception {
		Collection c = collection(1, "web");
		assertThrows(CollectionException.class,
				() -> c.addDocument(XContentFactory.jsonBuilder().startObject().endObject(), "u1", "h"));
		// The refused document must not leave its hash recorded, so "u1" with hash "h" is still
		// new.
		assertFalse(c.isDuplicate("u1", "h"), "a refused document leaves no hash behind");
	}
}
