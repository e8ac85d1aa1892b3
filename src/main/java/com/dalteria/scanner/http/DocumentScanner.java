/*
 * Holds the collection, root urls, allowed url patterns and the actor for one scan. The
 * constructor is package-private, so code outside the package creates a scanner through Builder.
 * The builder creates the scanner when the builder itself is made, and build returns that same
 * instance every time. The lists are kept by reference, so later changes by the caller show
 * through.
 */
package com.dalteria.scanner.http;

import java.io.IOException;
import java.util.List;

import org.apache.pekko.actor.AbstractActor;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.http.httpx.ext.InvalidProxyException;

/** The scan of a collection's documents from its root urls, limited to the allowed url patterns, for an actor. */
public class DocumentScanner {

	private final Collection collection;
	private final List<String> rootURLs;
	private final List<String> allowedPatterns;
	private final AbstractActor sysActor;

	DocumentScanner(Collection collection, List<String> rootURLs, List<String> allowedPatterns, AbstractActor sysActor) {
		this.collection = collection;
		this.rootURLs = rootURLs;
		this.allowedPatterns = allowedPatterns;
		this.sysActor = sysActor;
	}

	public static class Builder {

		private final DocumentScanner documentScanner;

		public Builder(final Collection collection, final List<String> rootURLs, final List<String> allowedPatterns, AbstractActor sysActor)  {
			this.documentScanner = new DocumentScanner(collection, rootURLs, allowedPatterns, sysActor);
		}

		/**
		 * Declares proxy and IO exceptions, so callers must handle them.
		 */
		public DocumentScanner build() throws InvalidProxyException, IOException {
			return this.documentScanner;
		}
	}
}
