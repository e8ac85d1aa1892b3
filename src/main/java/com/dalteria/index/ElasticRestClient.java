/*
 * Wraps an OpenSearch cluster behind the SearchClient operations: a lazily built shared instance
 * holds one RestHighLevelClient, and each method turns one index, document, search or cluster task
 * into a request on that client. Write and admin methods catch failures, log them and report
 * false, empty or zero, while health, existence, get and search calls let IOException escape,
 * wrapped as UncheckedIOException where the signature has no throws. Queued writes go through one
 * lazily created bulk processor that shares the client. Click counts live in their own index, and
 * the reachability cleanup pings stored URLs and then deletes the dead documents. close() shuts
 * the processor before the client.
 */
package com.dalteria.index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.opensearch.action.DocWriteResponse;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.shrink.ResizeRequest;
import org.opensearch.action.admin.indices.shrink.ResizeType;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.script.Script;
import org.opensearch.search.Scroll;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.metrics.Sum;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.fetch.subphase.FetchSourceContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * {@link SearchClient} over the OpenSearch REST high level client; the on-premise cluster is the OpenSearch
 * scheme/host/port/credentials of {@link ConfigFile}, the local server's home that of {@link DalteRiaConfig}.
 */
public class ElasticRestClient implements SearchClient {

	/** Index holding the click counts per document uid. */
	static final String CLICK_INDEX = "clickrelevancy";
	/**
	 * Name of the per-document click counter in the click index; getTotalClicks also uses it as
	 * the name of its sum aggregation.
	 */
	static final String CLICKS_FIELD = "clicks";
	/**
	 * Field matched exactly by a term query in deleteDocumentsOnSiteId, so a value must equal the
	 * stored term.
	 */
	static final String SITEID_FIELD = "siteid";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile ElasticRestClient instance;
	/**
	 * One mapper shared by every call; it is only used to read and write plain JSON maps and
	 * strings.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	protected final SBLogger logger = LogManager.getLogger(ElasticRestClient.class.getName());
	/**
	 * Owned by this object: close() closes it, and the bulk processor sends through it.
	 */
	private final RestHighLevelClient client;
	/**
	 * Only kept to be returned by getESHome; no request uses it.
	 */
	private final String esHome;
	/**
	 * Created on first bulk use by getElasticBulkProcessor and stays null until then, which
	 * close() checks.
	 */
	private volatile ElasticBulkProcessor bulkProcessor;

	/**
	 * Takes an already built client as is; every later call shares it.
	 */
	protected ElasticRestClient(RestHighLevelClient client, String esHome) {
		this.client = client;
		this.esHome = esHome;
	}

	/** The shared client: AWS signed on AWS deployments, else the configured cluster. */
	public static ElasticRestClient getInstance() {
		// The first check skips the lock once the instance exists; the second, under the class
		// lock, keeps two racing threads from building two clients.
		if (instance == null) {
			synchronized (ElasticRestClient.class) {
				if (instance == null) {
					// On AWS the instance comes from OpenSearchClient.create() and the cluster
					// settings in ConfigFile below are not read.
					if (ConfigFile.isAWS()) {
						instance = OpenSearchClient.create();
					} else {
						instance = new ElasticRestClient(build(ConfigFile.getOpenSearchScheme3(), ConfigFile.getOpenSearchHost3(),
								ConfigFile.getOpenSearchPort3(), ConfigFile.getOpenSearchUsername3(),
								ConfigFile.getOpenSearchPassword3()),
								CollectionManager.getInstance().getDalteRiaConfig().getElasticHome());
					}
				}
			}
		}
		// Every later call returns the same object, so closing it affects all callers.
		return instance;
	}

	/** Builds a client for scheme://host:port, with basic authentication when a username is given. */
	static RestHighLevelClient build(String scheme, String host, int port, String username, String password) {
		// A null or empty username means no credentials provider is set, and the password is then
		// ignored.
		boolean auth = username != null && !username.isEmpty();
		// Compared case-insensitively, so "HTTPS" also gets the custom SSL context, while HttpHost
		// receives the scheme exactly as given.
		final boolean https = scheme.equalsIgnoreCase("https");
		RestClientBuilder builder = RestClient.builder(new HttpHost(host, port, scheme));
		builder.setHttpClientConfigCallback(b -> {
			if (auth) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// AuthScope.ANY sends the credentials to whichever host and realm challenges.
				credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
				b.setDefaultCredentialsProvider(credentials);
			}
			if (https) {
				b.setSSLContext(sslContext());
			}
			return b;
		});
		return new RestHighLevelClient(builder);
	}

	/**
	 * Builds a TLS context with default key managers and default randomness, trusting only through
	 * PlatformTrustManager.INSTANCE.
	 */
	private static SSLContext sslContext() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { PlatformTrustManager.INSTANCE }, null);
			return ctx;
		} catch (Exception e) {
			// Checked setup failures become unchecked so the builder callback can throw them.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * HTTP GET of url; returns the status code, or -1 when the server cannot be reached.
	 */
	public static int pingURL(String url, String username, String password, String proxyHost, Integer proxyPort,
			Integer timeoutMillis) {
		// Every failure, from a malformed URL to a refused connection or timeout, ends in the
		// catch and returns -1, so callers never see an exception.
		try {
			// A proxy is used only for a non-empty host; a null port falls back to 80, e.g.
			// ("proxy.local", null) gives proxy.local:80.
			Proxy proxy = proxyHost == null || proxyHost.isEmpty() ? Proxy.NO_PROXY
					: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort == null ? 80 : proxyPort));
			HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection(proxy);
			// The same value bounds both connecting and reading; null means 10000 ms, so a dead
			// host costs up to about 20 seconds in the worst case.
			int timeout = timeoutMillis == null ? 10000 : timeoutMillis;
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			if (username != null && !username.isEmpty()) {
				// A null password is sent as empty, so "user" becomes the token "user:" before
				// Base64 encoding.
				String token = username + ":" + (password == null ? "" : password);
				con.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
			}
			try {
				// Any HTTP status counts as reached, including 4xx and 5xx; only an exception
				// gives -1.
				return con.getResponseCode();
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns 0 for green, 1 for yellow, 2 for any other status and 3 when the health call itself
	 * throws.
	 */
	@Override
	public int isClusterHealthOK() {
		ClusterHealthResponse health;
		try {
			health = getClusterInfo();
		} catch (Exception e) {
			logger.warn("Cluster not reachable: " + e.getMessage());
			// 3 is kept apart from red (2) so callers can tell an unreachable cluster from an
			// unhealthy one.
			return 3;
		}
		return health.getStatus() == ClusterHealthStatus.GREEN ? 0 : health.getStatus() == ClusterHealthStatus.YELLOW ? 1 : 2;
	}

	/**
	 * Retries only while the status is above 1, i.e. red or unreachable; yellow counts as good
	 * enough.
	 */
	@Override
	public int isClusterHealthOKWithRetry(int maxRetries, long waitInMills) throws InterruptedException {
		int status = isClusterHealthOK();
		// The first check is not a retry, so maxRetries 3 with waitInMills 1000 means up to four
		// checks and three seconds of sleep; maxRetries 0 means one check.
		for (int i = 0; i < maxRetries && status > 1; i++) {
			logger.info("Cluster health " + status + ", retry " + (i + 1) + "/" + maxRetries);
			Thread.sleep(waitInMills);
			status = isClusterHealthOK();
		}
		return status;
	}

	/**
	 * Unlike isClusterHealthOK, this lets failures escape, wrapped as UncheckedIOException.
	 */
	@Override
	public ClusterHealthResponse getClusterInfo() {
		try {
			return client.cluster().health(new ClusterHealthRequest(), RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * An I/O failure throws rather than returning false, so false always means the cluster
	 * answered that the index is absent.
	 */
	@Override
	public boolean hasIndex(String indexname) {
		try {
			return client.indices().exists(new GetIndexRequest(indexname), RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The schema string is JSON; blank or null creates the index with no explicit mapping.
	 */
	@Override
	public boolean createIndex(String indexname, Settings.Builder settings, String schemaNameAnalyze) {
		try {
			CreateIndexRequest request = new CreateIndexRequest(indexname);
			if (schemaNameAnalyze != null && !schemaNameAnalyze.isBlank()) {
				Map<String, Object> body = MAPPER.readValue(schemaNameAnalyze, Map.class);
				// A top-level "mappings" or "settings" key marks a full create-index body; any
				// other JSON, e.g. {"properties":{...}}, is taken as the mapping alone.
				if (body.containsKey("mappings") || body.containsKey("settings")) {
					request.source(body);
				} else {
					request.mapping(body);
				}
			}
			// Applied after the body, so these settings replace any the body carried.
			if (settings != null) {
				request.settings(settings);
			}
			return client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
		} catch (Exception e) {
			logger.error("Create index " + indexname + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	/** Creates the index with the properties of both mappings; the analyzed mapping wins for a field in both. */
	@Override
	@SuppressWarnings("unchecked")
	public boolean createIndex(String indexname, Settings.Builder settings, String schemaNameAnalyze,
			String schemaNameNoAnalyze) {
		try {
			// With no second schema this is exactly the three-argument createIndex.
			if (schemaNameNoAnalyze == null || schemaNameNoAnalyze.isBlank()) {
				return createIndex(indexname, settings, schemaNameAnalyze);
			}
			// The non-analyzed schema is the base; from the analyzed one only its "properties" are
			// taken, and its other top-level keys are dropped.
			Map<String, Object> merged = MAPPER.readValue(schemaNameNoAnalyze, Map.class);
			if (schemaNameAnalyze != null && !schemaNameAnalyze.isBlank()) {
				Map<String, Object> analyzed = MAPPER.readValue(schemaNameAnalyze, Map.class);
				Map<String, Object> props = (Map<String, Object>) merged.computeIfAbsent("properties", k -> new LinkedHashMap<>());
				Object other = analyzed.get("properties");
				if (other instanceof Map) {
					// putAll lets analyzed definitions overwrite same-named ones, e.g. base
					// {"a":keyword} plus analyzed {"a":text,"b":text} gives a:text, b:text.
					props.putAll((Map<String, Object>) other);
				}
			}
			// The merged map is sent as a string; without a top-level "mappings" key it goes down
			// the mapping branch of the other overload.
			return createIndex(indexname, settings, MAPPER.writeValueAsString(merged));
		} catch (IOException e) {
			logger.error("Create index " + indexname + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Any failure, including a missing index, is logged and returns false.
	 */
	@Override
	public boolean deleteIndex(String indexname) {
		try {
			return client.indices().delete(new DeleteIndexRequest(indexname), RequestOptions.DEFAULT).isAcknowledged();
		} catch (Exception e) {
			logger.error("Delete index " + indexname + " failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean updateIndexSettings(String indexname, String jsonValue) {
		// The JSON string is parsed by the request as index settings, e.g.
		// {"index.number_of_replicas":0}.
		return putSettings(new UpdateSettingsRequest(indexname).settings(jsonValue, XContentType.JSON));
	}

	@Override
	public boolean updateIndexSettings(String indexname, Settings.Builder settings) {
		return putSettings(new UpdateSettingsRequest(indexname).settings(settings));
	}

	/**
	 * Shared by both overloads: true only when the cluster acknowledges, false on any exception.
	 */
	private boolean putSettings(UpdateSettingsRequest request) {
		try {
			return client.indices().putSettings(request, RequestOptions.DEFAULT).isAcknowledged();
		} catch (Exception e) {
			logger.error("Update settings failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean updateMapping(String index, XContentBuilder content) {
		try {
			return client.indices().putMapping(new PutMappingRequest(index).source(content), RequestOptions.DEFAULT)
					.isAcknowledged();
		} catch (Exception e) {
			logger.error("Update mapping of " + index + " failed: " + e.getMessage());
			return false;
		}
	}

	/** Field name (dotted for object fields) to field type of the index mapping. */
	@Override
	public Map<String, String> getMapping(String indexname) {
		// Insertion order follows the mapping; if several indices match, a later index overwrites
		// fields of the same name.
		Map<String, String> fields = new LinkedHashMap<>();
		try {
			Map<String, MappingMetadata> mappings = client.indices()
					.getMapping(new GetMappingsRequest().indices(indexname), RequestOptions.DEFAULT).mappings();
			for (MappingMetadata metadata : mappings.values()) {
				// Only the top-level "properties" are read; mapping-level keys such as dynamic
				// settings are skipped.
				collectFields("", metadata.sourceAsMap().get("properties"), fields);
			}
		} catch (Exception e) {
			// On failure the map holds whatever was collected before the error, often nothing.
			logger.error("Get mapping of " + indexname + " failed: " + e.getMessage());
		}
		return fields;
	}

	/**
	 * Recurses into every definition that has its own "properties", prefixing names with the
	 * parent and a dot.
	 */
	private static void collectFields(String prefix, Object properties, Map<String, String> fields) {
		if (!(properties instanceof Map<?, ?> props)) {
			return;
		}
		for (Map.Entry<?, ?> e : props.entrySet()) {
			Map<?, ?> def = (Map<?, ?>) e.getValue();
			String name = prefix + e.getKey();
			// Example: {"user":{"properties":{"name":{"type":"text"}}},"age":{"type":"integer"}}
			// gives user.name=text and age=integer.
			if (def.get("properties") != null) {
				collectFields(name + ".", def.get("properties"), fields);
			} else {
				// A leaf without a "type" key is recorded as "object".
				fields.put(name, String.valueOf(def.get("type") == null ? "object" : def.get("type")));
			}
		}
	}

	/**
	 * Flush and refresh report nothing to the caller; failures are only logged.
	 */
	@Override
	public void flushIndex(String collection) {
		try {
			client.indices().flush(new FlushRequest(collection), RequestOptions.DEFAULT);
		} catch (Exception e) {
			logger.error("Flush of " + collection + " failed: " + e.getMessage());
		}
	}

	@Override
	public void refreshIndex(String collection) {
		try {
			client.indices().refresh(new RefreshRequest(collection), RequestOptions.DEFAULT);
		} catch (Exception e) {
			logger.error("Refresh of " + collection + " failed: " + e.getMessage());
		}
	}

	@Override
	public boolean indexDocument(String indexName, String id, String json) {
		return index(new IndexRequest(indexName).id(id).source(json, XContentType.JSON));
	}

	@Override
	public boolean indexDocument(String indexName, String id, XContentBuilder xContentBuilder) {
		return index(new IndexRequest(indexName).id(id).source(xContentBuilder));
	}

	/**
	 * NOOP or any other result counts as failure; only a created or replaced document returns
	 * true.
	 */
	private boolean index(IndexRequest request) {
		try {
			DocWriteResponse.Result result = client.index(request, RequestOptions.DEFAULT).getResult();
			return result == DocWriteResponse.Result.CREATED || result == DocWriteResponse.Result.UPDATED;
		} catch (Exception e) {
			logger.error("Index into " + request.index() + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Queued in the bulk processor instead of sent now, so there is no result here and failures
	 * show up only in the processor.
	 */
	@Override
	public void indexDocumentBulk(String indexName, String id, XContentBuilder xContentBuilder) {
		getElasticBulkProcessor().getBulkProcessor().add(new IndexRequest(indexName).id(id).source(xContentBuilder));
	}

	@Override
	public Map<String, Object> getDocument(String index, String id) throws IOException {
		return getDocument(index, id, null);
	}

	/**
	 * A null field list returns the whole source; otherwise only the listed source fields are
	 * fetched.
	 */
	@Override
	public Map<String, Object> getDocument(String index, String id, String[] fieldNames) throws IOException {
		GetRequest request = new GetRequest(index, id);
		if (fieldNames != null) {
			request.fetchSourceContext(new FetchSourceContext(true, fieldNames, null));
		}
		GetResponse response = client.get(request, RequestOptions.DEFAULT);
		// A missing document gives null rather than an exception, while I/O errors propagate to
		// the caller.
		return response.isExists() ? response.getSourceAsMap() : null;
	}

	@Override
	public boolean updateDocument(String indexName, String id, XContentBuilder xContentBuilder) {
		// Without upsert the update fails, and returns false, when the document does not exist.
		return update(new UpdateRequest(indexName, id).doc(xContentBuilder));
	}

	@Override
	public boolean updateDocumentUpsert(String indexName, String id, XContentBuilder xContentBuilder) {
		// docAsUpsert stores the partial document as the whole new document when none exists yet.
		return update(new UpdateRequest(indexName, id).doc(xContentBuilder).docAsUpsert(true));
	}

	@Override
	public boolean updateDocumentScript(String indexName, String id, String script) {
		// The string is an inline script in the cluster's default script language, run against the
		// stored document.
		return update(new UpdateRequest(indexName, id).script(new Script(script)));
	}

	/**
	 * Returns true for any answered update, NOOP included; only an exception gives false.
	 */
	private boolean update(UpdateRequest request) {
		try {
			client.update(request, RequestOptions.DEFAULT);
			return true;
		} catch (Exception e) {
			logger.error("Update of " + request.id() + " in " + request.index() + " failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	public void updateDocumentBulk(String indexName, String id, XContentBuilder xContentBuilder) {
		getElasticBulkProcessor().getBulkProcessor().add(new UpdateRequest(indexName, id).doc(xContentBuilder));
	}

	@Override
	public boolean deleteDocument(String indexName, String id) {
		return delete(new DeleteRequest(indexName, id));
	}

	/** Deletes and refreshes at once, so the cached rank is gone for the next search. */
	@Override
	public boolean deleteDocumentMrank(String indexName, String id) {
		return delete(new DeleteRequest(indexName, id).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE));
	}

	/**
	 * Only a DELETED result is true; NOT_FOUND and failures are false.
	 */
	private boolean delete(DeleteRequest request) {
		try {
			return client.delete(request, RequestOptions.DEFAULT).getResult() == DocWriteResponse.Result.DELETED;
		} catch (Exception e) {
			logger.error("Delete of " + request.id() + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The term query is not analyzed, so the site id must match the stored term exactly.
	 */
	@Override
	public boolean deleteDocumentsOnSiteId(String indexName, String siteId) {
		return deleteByQuery(QueryBuilders.termQuery(SITEID_FIELD, siteId), indexName);
	}

	@Override
	public boolean deleteByQuery(QueryBuilder query, String... indices) {
		// Refresh is requested so the removals are visible to the next search.
		try {
			BulkByScrollResponse response = client.deleteByQuery(new DeleteByQueryRequest(indices).setQuery(query)
					.setRefresh(true), RequestOptions.DEFAULT);
			// Partial failures count as failure even though the other matching documents were
			// deleted.
			return response.getBulkFailures().isEmpty() && response.getSearchFailures().isEmpty();
		} catch (Exception e) {
			logger.error("Delete by query failed: " + e.getMessage());
			return false;
		}
	}

	/** Deletes the image chunks whose parent is the document with the given uid. */
	@Override
	public boolean deleteImageChunksFromIndex(String indexName, String crawlid) {
		// Term query on the parent field, so every chunk whose parent equals crawlid exactly is
		// deleted.
		return deleteByQuery(QueryBuilders.termQuery(FieldsEnum.PARENT.toString(), crawlid), indexName);
	}

	@Override
	public SearchResponse search(QueryBuilder query, String collection) {
		return search(new SearchSourceBuilder().query(query), collection);
	}

	@Override
	public SearchResponse search(SearchSourceBuilder query, String collection) {
		return search(query, collection, null);
	}

	@Override
	public SearchResponse search(SearchSourceBuilder query, String collection, Scroll scroll) {
		// A comma-separated name searches several indices at once, e.g. "a,b" targets a and b.
		SearchRequest request = new SearchRequest(collection.split(",")).source(query);
		if (scroll != null) {
			request.scroll(scroll);
		}
		try {
			return client.search(request, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether the document uid (the md5 of its URL) is in the index. */
	@Override
	public boolean isURLExist(String uid, String index) {
		try {
			// Source fetching is switched off, so only existence is checked and no document body
			// is sent back.
			return client.exists(new GetRequest(index, uid).fetchSourceContext(FetchSourceContext.DO_NOT_FETCH_SOURCE),
					RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Makes sure the click document of uid exists, so later clicks on url are counted. */
	@Override
	public void addClickRelevancy(String indexname, String url, String queryid) {
		// The document id in the click index is the first argument.
		try {
			// The partial doc sets only url and query id, so an existing clicks value is kept; the
			// upsert creates the document with clicks 0 when it is missing.
			client.update(new UpdateRequest(CLICK_INDEX, indexname)
					.doc(Map.of(FieldsEnum.URL.toString(), url, FieldsEnum.COLNAME.toString(), queryid))
					.upsert(Map.of(FieldsEnum.URL.toString(), url, FieldsEnum.COLNAME.toString(), queryid, CLICKS_FIELD, 0)),
					RequestOptions.DEFAULT);
		} catch (Exception e) {
			// Failures are logged as warnings only, so a search result is never blocked by click
			// tracking.
			logger.warn("Click relevancy of " + url + " not stored: " + e.getMessage());
		}
	}

	/** Clicks counted for the document uid (0 when unknown). */
	@Override
	public int getClicks(String index) {
		// Any failure, a missing document or a non-numeric value gives 0, so 0 does not tell
		// unknown from never clicked.
		try {
			Map<String, Object> doc = getDocument(CLICK_INDEX, index, new String[] { CLICKS_FIELD });
			Object clicks = doc == null ? null : doc.get(CLICKS_FIELD);
			return clicks instanceof Number n ? n.intValue() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public long getTotalClicks() {
		try {
			// Size 0 returns no hits, only the sum of clicks over the whole click index.
			SearchResponse response = search(new SearchSourceBuilder().size(0)
					.aggregation(AggregationBuilders.sum(CLICKS_FIELD).field(CLICKS_FIELD)), CLICK_INDEX);
			// The sum is a double; the cast drops any fraction, and any failure, such as a missing
			// index, gives 0.
			return (long) ((Sum) response.getAggregations().get(CLICKS_FIELD)).getValue();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public List<HashMap<String, String>> getCatIndices() {
		try {
			// The _cat API is not in the high level client, so the JSON rows come through the
			// low-level client and are mapped into string maps.
			return MAPPER.readValue(performRequest("GET", "/_cat/indices?format=json", null), new ElasticMapListType(this));
		} catch (Exception e) {
			logger.error("Listing indices failed: " + e.getMessage());
			// A failed listing gives an empty list, which makes getIndicesDocs return an empty map
			// as well.
			return new ArrayList<>();
		}
	}

	/**
	 * Sends a raw request through the low-level client and returns the response body as text; a
	 * null json sends no body.
	 */
	String performRequest(String method, String endpoint, String json) throws IOException {
		Request request = new Request(method, endpoint);
		if (json != null) {
			request.setJsonEntity(json);
		}
		return EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
	}

	@Override
	public Map<String, Integer> getIndicesDocs() {
		Map<String, Integer> docs = new HashMap<>();
		for (HashMap<String, String> row : getCatIndices()) {
			// The _cat values are strings; a row without docs.count is counted as 0.
			String count = row.get("docs.count");
			docs.put(row.get("index"), count == null ? 0 : Integer.parseInt(count));
		}
		return docs;
	}

	/** Searches on user indices are logged; hidden/system indices and unknown names are not. */
	@Override
	public boolean isLoggableCollection(String indexName) {
		// Checks run cheapest first, so blank names and names starting with a dot never reach the
		// hasIndex round trip.
		return indexName != null && !indexName.isBlank() && !indexName.startsWith(".") && hasIndex(indexName);
	}

	/**
	 * Clone needs a read-only source, so this blocks writes; call it before clone and
	 * updateIndexSettingsAfterClone after.
	 */
	@Override
	public boolean updateIndexSettingsBeforeClone(String collection) {
		return updateIndexSettings(collection, Settings.builder().put("index.blocks.write", true));
	}

	@Override
	public boolean clone(String source, String dest) {
		try {
			// The target comes first in ResizeRequest, so dest is the new index and source the
			// existing one.
			ResizeRequest request = new ResizeRequest(dest, source);
			request.setResizeType(ResizeType.CLONE);
			return client.indices().clone(request, RequestOptions.DEFAULT).isAcknowledged();
		} catch (Exception e) {
			logger.error("Clone of " + source + " to " + dest + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Lifts the write block set before the clone; until then the source index rejects writes.
	 */
	@Override
	public boolean updateIndexSettingsAfterClone(String collection) {
		return updateIndexSettings(collection, Settings.builder().put("index.blocks.write", false));
	}

	/** Deletes the documents of an HTTP crawl whose URL no longer answers. */
	@Override
	public void getNotReachableURLs(String collection, Collection urls) {
		removeNotReachable(collection, urls, true);
	}

	/** Deletes the documents whose URL (http(s) or file) no longer resolves. */
	@Override
	public void cleanupNotReachableDocs(String collection, Collection urls) {
		removeNotReachable(collection, urls, false);
	}

	/**
	 * The collection argument is used only for the name in the log line.
	 */
	private void removeNotReachable(String index, Collection collection, boolean httpOnly) {
		List<String> gone = new ArrayList<>();
		String url = FieldsEnum.URL.toString();
		try {
			// Pages through every document that has a URL field, requesting only that field and
			// sorting on _doc with _id as tiebreaker.
			SearchAfterHelper.iterateAllWithSort(client, index, QueryBuilders.existsQuery(url), new String[] { url },
					500, "_doc", org.opensearch.search.sort.SortOrder.ASC, "_id", hits -> {
						for (SearchHit hit : hits) {
							Object value = hit.getSourceAsMap().get(url);
							// Ids are only collected while paging and deleted afterwards, so the
							// pages are not changed while being read.
							if (value != null && !isReachable(value.toString(), httpOnly)) {
								gone.add(hit.getId());
							}
						}
					});
			for (String id : gone) {
				// Each delete is a separate request without refresh and its result is ignored.
				deleteDocument(index, id);
			}
			logger.info(gone.size() + " not reachable documents removed from " + index
					+ (collection == null ? "" : " (" + collection.getName() + ")"));
		} catch (Exception e) {
			// An error while paging aborts everything, and ids already collected are not deleted.
			logger.error("Not reachable check of " + index + " failed: " + e.getMessage());
		}
	}

	/**
	 * Anything not proven gone counts as reachable, so an unknown scheme or an unparsable file URI
	 * never causes a delete.
	 */
	static boolean isReachable(String url, boolean httpOnly) {
		String lower = url.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			int status = pingURL(url, null, null, null, null, null);
			// Only no answer, 404 or 410 mean gone; e.g. 500 or 401 keep the document.
			return status != -1 && status != 404 && status != 410;
		}
		// With httpOnly set, file URLs are never checked and always count as reachable.
		if (!httpOnly && lower.startsWith("file:")) {
			try {
				// A file URL counts as gone when the file does not exist, e.g. file:/data/a.pdf
				// after that file was removed.
				return new File(URI.create(url)).exists();
			} catch (IllegalArgumentException e) {
				return true;
			}
		}
		return true;
	}

	/** SQL query through the SQL plugin; the result as CSV. */
	@Override
	public String runSQL(String sql) {
		try {
			// The statement is sent as {"query": sql} to the SQL plugin endpoint, with CSV
			// requested.
			return performRequest("POST", "/_plugins/_sql?format=csv", MAPPER.writeValueAsString(Map.of("query", sql)));
		} catch (IOException e) {
			logger.error("SQL failed: " + e.getMessage());
			// A failed query gives an empty string, indistinguishable from an empty CSV result.
			return "";
		}
	}

	@Override
	public String getESHome() {
		return esHome;
	}

	/** Turns the SQL plugin (new engine) on for the cluster. */
	@Override
	public void enableNewSQEngine() {
		try {
			// Persistent, so the setting survives cluster restarts.
			client.cluster().putSettings(new ClusterUpdateSettingsRequest()
					.persistentSettings(Settings.builder().put("plugins.sql.enabled", true)), RequestOptions.DEFAULT);
		} catch (Exception e) {
			logger.warn("Enabling the SQL engine failed: " + e.getMessage());
		}
	}

	/**
	 * Never returns null: a missing document or an error both give an empty map.
	 */
	@Override
	public Map<String, Object> getFRDocument(String index, String id) {
		try {
			Map<String, Object> doc = getDocument(index, id);
			return doc == null ? new HashMap<>() : doc;
		} catch (Exception e) {
			logger.error("Featured result " + id + " not read: " + e.getMessage());
			return new HashMap<>();
		}
	}

	@Override
	public ElasticBulkProcessor getElasticBulkProcessor() {
		// Double-checked on the volatile field under this object's lock, so there is at most one
		// processor per client.
		if (bulkProcessor == null) {
			synchronized (this) {
				if (bulkProcessor == null) {
					bulkProcessor = new ElasticBulkProcessor(this);
				}
			}
		}
		return bulkProcessor;
	}

	@Override
	public RestHighLevelClient getClient() {
		return client;
	}

	@Override
	public void close() {
		try {
			// The processor is closed first because it sends through the client closed next.
			if (bulkProcessor != null) {
				bulkProcessor.getBulkProcessor().close();
			}
			client.close();
		} catch (IOException e) {
			logger.error("Close failed: " + e.getMessage());
		}
	}
}
