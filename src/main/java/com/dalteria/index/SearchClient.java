/*
 * Declares the operations a search-cluster client offers, in OpenSearch request and response
 * types: cluster health, index creation, settings and mappings, single and bulk document writes,
 * deletes, queries with an optional scroll, click counts and index statistics. Most write
 * operations return a boolean per call, while the bulk variants return void. Only
 * isClusterHealthOKWithRetry and the two getDocument overloads declare checked exceptions.
 */
package com.dalteria.index;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.search.Scroll;
import org.opensearch.search.builder.SearchSourceBuilder;

public interface SearchClient {

	public int isClusterHealthOK();

	/**
	 * Unlike isClusterHealthOK, this variant declares InterruptedException, so a caller must
	 * handle or pass on an interrupt.
	 */
	public int isClusterHealthOKWithRetry(int maxRetries, long waitInMills) throws InterruptedException;
	
    public ClusterHealthResponse getClusterInfo();
	
	public boolean hasIndex(String indexname);

	public boolean createIndex(String indexname, Settings.Builder settings,
			String schemaNameAnalyze);

	/**
	 * Same as the three-argument overload, but it takes a second schema name besides
	 * schemaNameAnalyze.
	 */
	public boolean createIndex(String indexname, Settings.Builder settings,
			String schemaNameAnalyze, String schemaNameNoAnalyze);

	public boolean deleteIndex(String indexname);

	public boolean updateIndexSettings(String indexname, String jsonValue);

	public boolean updateIndexSettings(String indexname, Settings.Builder settings);

	public boolean updateMapping(String index, final XContentBuilder content);

	public Map<String, String> getMapping(String indexname);

	public void flushIndex(String collection);

	public void refreshIndex(String collection);

	public boolean indexDocument(String indexName, String id, String json);

	public boolean indexDocument(String indexName, String id, XContentBuilder xContentBuilder);

    /**
     * Returns void, unlike the indexDocument overloads, so the caller gets no per-document success
     * result.
     */
    public void indexDocumentBulk(String indexName, String id, XContentBuilder xContentBuilder);

	public Map<String,Object> getDocument(String index, String id) throws IOException;

    public Map<String,Object> getDocument(String index, String id, String[] fieldNames) throws IOException;

	public boolean updateDocument(String indexName, String id, final XContentBuilder xContentBuilder);

	public boolean updateDocumentUpsert(String indexName, String id, final XContentBuilder xContentBuilder);

    public boolean updateDocumentScript(String indexName, String id, String script);

    /**
     * Returns void, unlike updateDocument and updateDocumentUpsert, which report a boolean.
     */
    public void updateDocumentBulk(String indexName, String id, final XContentBuilder xContentBuilder);

	public boolean deleteDocument(String indexName, String id);

	public boolean deleteDocumentsOnSiteId(String indexName, String siteId);

	/**
	 * The indices are varargs, so one query can target several indices in a single call.
	 */
	public boolean deleteByQuery(QueryBuilder query, String... indices);

	public boolean deleteImageChunksFromIndex(String indexName, String crawlid);

	public SearchResponse search(QueryBuilder query, String collection);

	public SearchResponse search(SearchSourceBuilder query, String collection);

    /**
     * Takes a Scroll in addition to the two-argument form.
     */
    public SearchResponse search(SearchSourceBuilder query, String collection, Scroll scroll);

	public boolean isURLExist(String collection, String url);

	public void addClickRelevancy(String indexname, String url, String queryid);

	public int getClicks(String index);

	public long getTotalClicks();

	public List<HashMap<String, String>> getCatIndices();

	public Map<String, Integer> getIndicesDocs();

	public boolean isLoggableCollection(String indexName);

	public boolean updateIndexSettingsBeforeClone(String collection);

	public boolean clone(String source, String dest);

	public boolean updateIndexSettingsAfterClone(String collection);

	/**
	 * Collection is not imported from java.util, so this type resolves within this package.
	 */
	public void getNotReachableURLs(String collection, Collection urls);

	public void cleanupNotReachableDocs(String collection, Collection urls);

	public String runSQL(String sql);

	public String getESHome();

	public void enableNewSQEngine();
	
	public Map<String,Object> getFRDocument(String index,String id);
	
	public ElasticBulkProcessor getElasticBulkProcessor();
	
	/**
	 * Exposes the underlying RestHighLevelClient to callers.
	 */
	public RestHighLevelClient getClient();
	
	public void close();

    public boolean deleteDocumentMrank(String indexName,String id);
}
