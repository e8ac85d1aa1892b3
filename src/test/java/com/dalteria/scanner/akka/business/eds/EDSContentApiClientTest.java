package com.dalteria.scanner.akka.business.eds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EDSContentApiClientTest {

	@Test
	void pageUrlsAndPathsHaveOneCanonicalPath() {
		assertEquals("/en/products", EDSContentApiClient.canonicalPath("https://main--site--org.aem.live/en/products.html?x=1#top"));
		assertEquals("/en/", EDSContentApiClient.canonicalPath("/en/index"));
		assertEquals("/", EDSContentApiClient.canonicalPath("https://main--site--org.aem.live"));
	}
}
