package com.dalteria.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;

import com.sun.net.httpserver.HttpServer;

/** Runs against the OpenSearch of system property opensearch.url (default http://localhost:9200) when reachable. */
class ElasticRestClientTest {

	private static final String INDEX = "erc-test-" + System.nanoTime();
	private static ElasticRestClient client;
	private static boolean clickIndexExisted;

	private static ElasticRestClient connect(URI url) {
		return new ElasticRestClient(ElasticRestClient.build(url.getScheme(), url.getHost(), url.getPort(), null, null), null);
	}

	@BeforeAll
	static void connect() {
		client = connect(URI.create(System.getProperty("opensearch.url", "http://localhost:9200")));
		clickIndexExisted = client.isClusterHealthOK() < 3 && client.hasIndex(ElasticRestClient.CLICK_INDEX);
	}

	@AfterAll
	static void cleanUp() {
		if (client.isClusterHealthOK() < 3) {
			client.deleteIndex(INDEX);
			client.deleteIndex(INDEX + "-body");
			if (clickIndexExisted) {
				client.deleteDocument(ElasticRestClient.CLICK_INDEX, INDEX);
			} else {
				client.deleteIndex(ElasticRestClient.CLICK_INDEX);
			}
		}
		client.close();
	}

	private static void assumeCluster() throws InterruptedException {
		assumeTrue(client.isClusterHealthOKWithRetry(0, 0) <= 1, "OpenSearch not reachable");
	}

	@Test
	void unreachableClusterReportsThreeAfterRetries() throws InterruptedException {
		ElasticRestClient down = connect(URI.create("http://localhost:1"));
		assertEquals(3, down.isClusterHealthOKWithRetry(2, 10));
		assertEquals(-1, ElasticRestClient.pingURL("http://localhost:1/", null, null, null, null, 500));
		down.close();
	}

	@Test
	void createIndexMergesBothMappings() throws Exception {
		assumeCluster();
		assertTrue(client.createIndex(INDEX, Settings.builder().put("index.number_of_replicas", 0),
				"{\"properties\":{\"title\":{\"type\":\"text\"},\"meta\":{\"properties\":{\"author\":{\"type\":\"keyword\"}}}}}",
				"{\"properties\":{\"title\":{\"type\":\"keyword\"},\"url\":{\"type\":\"keyword\"},\"parent\":{\"type\":\"keyword\"}}}"));
		assertFalse(client.createIndex(INDEX, null, null));
		Map<String, String> mapping = client.getMapping(INDEX);
		assertEquals("text", mapping.get("title"));
		assertEquals("keyword", mapping.get("url"));
		assertEquals("keyword", mapping.get("meta.author"));
		assertTrue(client.createIndex(INDEX + "-body", null,
				"{\"settings\":{\"index\":{\"number_of_replicas\":0}},\"mappings\":{\"properties\":{\"n\":{\"type\":\"long\"}}}}"));
		assertEquals(Map.of("n", "long"), client.getMapping(INDEX + "-body"));
		assertTrue(client.getIndicesDocs().containsKey(INDEX));
	}

	@Test
	void documentsAreUpdatedOnlyWhenPresent() throws Exception {
		assumeCluster();
		String index = INDEX + "-docs";
		try {
			assertTrue(client.indexDocument(index, "doc", "{\"url\":\"http://a/\"}"));
			assertTrue(client.isURLExist("doc", index));
			assertFalse(client.isURLExist("missing", index));
			assertFalse(client.updateDocument(index, "missing", XContentFactory.jsonBuilder().startObject().field("x", 1).endObject()));
			assertNull(client.getDocument(index, "missing"));
			assertTrue(client.updateDocumentUpsert(index, "missing", XContentFactory.jsonBuilder().startObject().field("x", 1).endObject()));
			assertEquals(1, client.getDocument(index, "missing").get("x"));
		} finally {
			client.deleteIndex(index);
		}
	}

	@Test
	void addingClickRelevancyKeepsTheCount() throws Exception {
		assumeCluster();
		client.addClickRelevancy(INDEX, "http://a/", "col");
		assertEquals(0, client.getClicks(INDEX));
		assertTrue(client.indexDocument(ElasticRestClient.CLICK_INDEX, INDEX, "{\"url\":\"http://a/\",\"clicks\":2}"));
		client.addClickRelevancy(INDEX, "http://a/", "col");
		assertEquals(2, client.getClicks(INDEX));
		client.refreshIndex(ElasticRestClient.CLICK_INDEX);
		assertTrue(client.getTotalClicks() >= 2);
	}

	@Test
	void onlyGoneOrUnreachableUrlsCountAsNotReachable() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/gone") ? 404 : 200, -1);
			ex.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			assertTrue(ElasticRestClient.isReachable(base + "/ok", true));
			assertFalse(ElasticRestClient.isReachable(base + "/gone", true));
			assertTrue(ElasticRestClient.isReachable("file:/no/such/file", true));
			assertFalse(ElasticRestClient.isReachable("file:/no/such/file", false));
			assertTrue(ElasticRestClient.isReachable("jdbc:mysql://db/row/1", false));
		} finally {
			server.stop(0);
		}
	}
}
