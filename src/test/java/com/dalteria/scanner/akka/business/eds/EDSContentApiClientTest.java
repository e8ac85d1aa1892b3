package com.dalteria.scanner.akka.business.eds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class EDSContentApiClientTest {

	@Test
	void pageUrlsAndPathsHaveOneCanonicalPath() {
		assertEquals("/en/products", EDSContentApiClient.canonicalPath("https://main--site--org.aem.live/en/products.html?x=1#top"));
		assertEquals("/en/", EDSContentApiClient.canonicalPath("/en/index"));
		assertEquals("/", EDSContentApiClient.canonicalPath("https://main--site--org.aem.live"));
	}

	@Test
	void sitemapIndexInTheSitemapNamespaceLeadsToItsSitemaps() throws Exception {
		List<String> requested = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ (exchange.getRequestURI().getPath().equals("/sitemap.xml")
							? "<sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\"><sitemap><loc>" + base
									+ "/en/sitemap.xml</loc></sitemap></sitemapindex>"
							: "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\"/>");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try (EDSContentApiClient client = new EDSContentApiClient(base, null)) {
			client.discoverViaSitemap("/sitemap");
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("/sitemap.xml", "/en/sitemap.xml"), requested);
	}
}
