package com.dalteria.scanner.http;

import com.dalteria.index.Collection;
import com.dalteria.scanner.akka.business.http.httpx.ext.InvalidProxyException;

import java.io.IOException;
import java.util.List;

import org.apache.pekko.actor.AbstractActor;

public class DocumentScanner$Builder {

	private final DocumentScanner documentScanner;
	
	public DocumentScanner$Builder(final Collection collection, final List<String> rootURLs, final List<String> allowedPatterns, AbstractActor sysActor)  {
		this.documentScanner = new DocumentScanner(collection, rootURLs, allowedPatterns, sysActor);
	}
	
	public DocumentScanner build() throws InvalidProxyException, IOException {
		return this.documentScanner;
	}
}
