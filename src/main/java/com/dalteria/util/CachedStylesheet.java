/*
 * Pairs a compiled stylesheet with the modification time of its source, so a cache can tell when
 * the source has changed and needs compiling again.
 */
package com.dalteria.util;

import javax.xml.transform.Templates;

/**
 * A compiled stylesheet held by {@link StylesheetCache}, with the modification time of its source.
 */
class CachedStylesheet {
	final long lastModified;
	final Templates templates;

	CachedStylesheet(long lastModified, Templates templates) {
		this.lastModified = lastModified;
		this.templates = templates;
	}
}
