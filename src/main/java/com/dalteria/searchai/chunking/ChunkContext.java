/*
 * Carries what a chunking strategy may consult about the document being split: a collection and a
 * MIME type, either of which may be null. It also holds a static logger array that is shared
 * process-wide through plain get and set calls.
 */
package com.dalteria.searchai.chunking;

import com.dalteria.index.Collection;
import com.dalteria.index.SBLogger;

/**
 * What a chunking strategy knows of the document to split: its collection (may be null) and its MIME type
 * (may be null).
 */
public record ChunkContext(Collection collection, String mimeType) {

	/** Loggers shared by the strategies; null while none are set. */
	private static SBLogger[] loggers;

	public static ChunkContext of(Collection collection) {
		return new ChunkContext(collection, null);
	}

	/**
	 * Both values are stored as given; the one-argument form above leaves the MIME type null.
	 */
	public static ChunkContext of(Collection collection, String mimeType) {
		return new ChunkContext(collection, mimeType);
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}

	public static void setLoggers(SBLogger[] value) {
		loggers = value;
	}
}
