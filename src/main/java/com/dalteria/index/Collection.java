/*
 * Holds one search collection's configuration, as CollectionManager.load fills it from the
 * configuration, and runs the document operations of its index through the client from
 * SearchClientFactory. Scans feed documents through addDocument and addDocumentsToBulk, which
 * share contentHashes to skip content already indexed under another uid in the same scan, until
 * releaseScanner or clear empties it. Methods that index call index(), which throws when no index
 * name is set. The other methods check fileName themselves and answer false, null, empty or 0 when
 * it is null. Each Storm topology field is set when a scan starts that topology and is nulled by
 * the matching stop method.
 */
package com.dalteria.index;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.action.admin.indices.open.OpenIndexRequest;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

import com.dalteria.database.DatabaseCollectionManager;
import com.dalteria.scanner.akka.business.http.PageIndexer2;
import com.dalteria.scanner.akka.to.http.URLToIndex;
import com.dalteria.scanner.storm.StormCollection;
import com.dalteria.scanner.storm.amazon.AmazonS3Collection;
import com.dalteria.scanner.storm.csv.CSVCollection;
import com.dalteria.scanner.storm.merge.MergeCollection;
import com.dalteria.scanner.storm.mongodb.MongoDBCollection;
import com.dalteria.security.adapter.PermissionAdapterFactory;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration of one search collection (settings, scanner settings, root urls and filters, prompts, flags)
 * and the operations on the documents of its index.
 */
@Getter
@Setter
public class Collection extends BaseCollection {

	/**
	 * Scanner states kept in scannerStatus; CollectionManager sets RUNNING when it starts a scan
	 * and IDLE in saveIndex.
	 */
	public static final int SCANNER_IDLE = 100;
	public static final int SCANNER_RUNNING = 101;
	public static final int TYPE_WEB = 101;
	/** Index date given to indexed documents that have none, so that they count as changed. */
	static final String NO_INDEX_DATE = "1970-01-01T00:00:00Z";

	/**
	 * Language tag read by getLanguage; load also turns a missing or empty configured language
	 * into en.
	 */
	private String languageCode = "en";
	private String role = "";
	private String group = "";
	/** Key of the content encryption of an encrypted collection. */
	private String accesskey;
	/**
	 * load points these three at the settings, scanner and prompts groups of propertyGroups, so
	 * they are the very objects getProperties returns for those names until a setter replaces one.
	 */
	private Properties settings = new Properties();
	private Properties scannerSettings = new Properties();
	private Properties promptSettings = new Properties();
	/** Parser properties by document format; a format is indexed when it has an entry. */
	private Hashtable<String, Properties> formatProperties = new Hashtable<>();
	private ArrayList<String> rootURLs = new ArrayList<>();
	private ArrayList<String> allowRootFilters = new ArrayList<>();
	private ArrayList<String> disallowRootFilters = new ArrayList<>();
	private ArrayList<String> mappedUrls = new ArrayList<>();
	private Map<String, String> additionalHeaders = new HashMap<>();
	private boolean encryptedCollection;
	private boolean ragEnabled;
	private boolean kgEnabled;
	private boolean permissionsEnabled;
	private String permissionSyncStrategy;
	private boolean specialAnalyzer;
	private boolean storeRawHtml;
	private boolean trained;
	private long actors;
	/**
	 * Volatile because scanner threads and request threads write and read it without a lock.
	 */
	private volatile int scannerStatus = SCANNER_IDLE;
	private volatile boolean shuttingDown;

	/** Storm topologies started for this collection; the stop methods stop them. */
	@Getter(AccessLevel.NONE)
	private CSVCollection csvCollection;
	@Getter(AccessLevel.NONE)
	private MongoDBCollection mongoDBCollection;
	@Getter(AccessLevel.NONE)
	private AmazonS3Collection amazonS3Collection;
	@Getter(AccessLevel.NONE)
	private StormCollection sharePointCollection;
	@Getter(AccessLevel.NONE)
	private StormCollection sitemapCollection;
	@Getter(AccessLevel.NONE)
	private MergeCollection mergeCollection;
	/**
	 * Created on the first call of getDatabaseCollectionManager and never cleared by stopDBRiver,
	 * so a later start reuses the same manager; keepScans is the only other writer.
	 */
	@Setter(AccessLevel.NONE)
	private DatabaseCollectionManager databaseCollectionManager;

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null group name or a null Properties
	 * throws NullPointerException.
	 */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private final Map<String, Properties> propertyGroups = new ConcurrentHashMap<>();
	/** Content hash -> uid of the first document indexed with it in the current scan. */
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private final Map<String, String> contentHashes = new ConcurrentHashMap<>();

	/** Properties of the named group (empty when the group has none). */
	public Properties getProperties(String group) {
		// computeIfAbsent stores the new empty Properties, so whatever a caller puts into it stays
		// in the group; load relies on this to share objects between groups and fields.
		return propertyGroups.computeIfAbsent(group, g -> new Properties());
	}

	public void setProperties(String group, Properties properties) {
		propertyGroups.put(group, properties);
	}

	public String getPrompt(String key) {
		return promptSettings.getProperty(key);
	}

	/** Sets the prompt of the key; a null prompt removes it. */
	public void setPrompt(String key, String prompt) {
		// Properties inherits from Hashtable, which throws on a null value, so a null prompt has
		// to be removed instead of stored.
		if (prompt == null) {
			promptSettings.remove(key);
		} else {
			promptSettings.setProperty(key, prompt);
		}
	}

	/** English name of the language of the collection. */
	public String getLanguage() {
		// For example the tag de gives German and en gives English; a null code gives an empty
		// string.
		return languageCode == null ? "" : Locale.forLanguageTag(languageCode).getDisplayLanguage(Locale.ENGLISH);
	}

	public boolean isTrain() {
		return trained;
	}

	public boolean supportsPermissions() {
		return PermissionAdapterFactory.supportsPermissions(collectionType);
	}

	public synchronized DatabaseCollectionManager getDatabaseCollectionManager() {
		// Synchronized so that two threads asking at once get one manager, not two.
		if (databaseCollectionManager == null) {
			databaseCollectionManager = new DatabaseCollectionManager(this);
		}
		return databaseCollectionManager;
	}

	/** Ends a scan: the scanner is idle again and the content hashes of the scan are forgotten. */
	public void releaseScanner() {
		scannerStatus = SCANNER_IDLE;
		// Without clearing, a document scanned again with the same content but a new uid would
		// count as a duplicate of the earlier scan.
		contentHashes.clear();
	}

	/** Takes over the database and SharePoint scans that the collection it replaces started. */
	void keepScans(Collection old) {
		// These are the two scans CollectionManager starts on a Collection itself. Without them
		// the stop methods of the rebuilt collection would find null and leave the running scan
		// alone.
		databaseCollectionManager = old.databaseCollectionManager;
		sharePointCollection = old.sharePointCollection;
	}

	public void stopDBRiver() {
		// Unlike the other stop methods this keeps the manager, so startScanner can stop it and
		// start it again.
		if (databaseCollectionManager != null) {
			databaseCollectionManager.stop();
		}
	}

	public void stopCSVCollection() {
		if (csvCollection != null) {
			csvCollection.stop();
			// Nulling makes a second stop a no-op and leaves room for a new topology.
			csvCollection = null;
		}
	}

	public void stopMongoDBCollection() {
		if (mongoDBCollection != null) {
			mongoDBCollection.stop();
			mongoDBCollection = null;
		}
	}

	public void stopAmazonS3Collection() {
		if (amazonS3Collection != null) {
			amazonS3Collection.stop();
			amazonS3Collection = null;
		}
	}

	public void stopSharePointCollection() {
		if (sharePointCollection != null) {
			sharePointCollection.stop();
			sharePointCollection = null;
		}
	}

	public void stopSitemapCollection() {
		if (sitemapCollection != null) {
			sitemapCollection.stop();
			sitemapCollection = null;
		}
	}

	public void stopMergeCollection() {
		if (mergeCollection != null) {
			mergeCollection.stop();
			mergeCollection = null;
		}
	}

	/**
	 * Indexes a document unless another document of the current scan has the same content hash.
	 * @return whether the document was indexed
	 */
	public boolean addDocument(XContentBuilder document, String uid, String hash) throws CollectionException {
		String index = index();
		// Short-circuit: a duplicate is never sent to the index. The hash is recorded by
		// isDuplicate before indexDocument runs.
		return !isDuplicate(uid, hash) && SearchClientFactory.getClient().indexDocument(index, uid, document);
	}

	/** As {@link #addDocument}, for a document built with the legacy Elasticsearch builder. */
	public boolean addDocument(org.elasticsearch.common.xcontent.XContentBuilder document, String uid, String hash)
			throws CollectionException {
		String index = index();
		try {
			// string() renders the legacy builder as text; its IOException becomes a
			// CollectionException naming the uid.
			return !isDuplicate(uid, hash) && SearchClientFactory.getClient().indexDocument(index, uid, document.string());
		} catch (IOException e) {
			throw new CollectionException("Document " + uid + " could not be written: " + e.getMessage());
		}
	}

	/** As {@link #addDocument}, through the bulk processor. */
	public boolean addDocumentsToBulk(XContentBuilder document, String uid, String hash) throws CollectionException {
		String index = index();
		if (isDuplicate(uid, hash)) {
			return false;
		}
		// True here means the document was handed to the bulk path, not that the index already
		// holds it.
		SearchClientFactory.getClient().indexDocumentBulk(index, uid, document);
		return true;
	}

	/** True when a document other than uid was indexed with the content hash in the current scan. */
	boolean isDuplicate(String uid, String hash) {
		// A missing hash turns the check off and is not recorded.
		if (hash == null || hash.isEmpty()) {
			return false;
		}
		// putIfAbsent makes checking and recording one atomic step, so two threads with the same
		// hash can't both pass. Example: hash h first seen with uid A gives false; uid B with h
		// gets A back and is a duplicate; A again with h is not, so re-adding a document never
		// blocks itself.
		String first = contentHashes.putIfAbsent(hash, uid);
		return first != null && !first.equals(uid);
	}

	/** Crawls and indexes the page at the url; only web collections index single pages. */
	public boolean addDocumentByUID(String url) throws CollectionException {
		if (collectionType != TYPE_WEB) {
			throw new CollectionException("Collection " + name + " does not index single pages");
		}
		// Called only for its check: it throws when the collection has no index name, before any
		// page is crawled.
		index();
		Object result = new PageIndexer2(this, new Hashtable<>()).index(new URLToIndex(url));
		// The indexer may answer a URLToIndex, whose isIndexed flag decides, or a Boolean; any
		// other result, null included, gives false.
		return result instanceof URLToIndex ? ((URLToIndex) result).isIndexed() : Boolean.TRUE.equals(result);
	}

	/** Deletes the document and the documents extracted from it (images, attachments). */
	public boolean deleteDocumentByUID(String uid) {
		if (fileName == null || uid == null) {
			return false;
		}
		SearchClient client = SearchClientFactory.getClient();
		// Extracted chunks are deleted whatever the main delete returned, so the result tells only
		// about the document itself.
		boolean deleted = client.deleteDocument(fileName, uid);
		client.deleteImageChunksFromIndex(fileName, uid);
		return deleted;
	}

	/** Deletes only the document itself. */
	public boolean deleteSingleDocumentByUid(String uid) {
		return fileName != null && uid != null && SearchClientFactory.getClient().deleteDocument(fileName, uid);
	}

	/** Deletes a document that a scan no longer found. */
	public void deleteDocument(String uid) throws CollectionException {
		// Here index() makes a collection without an index name throw, where deleteDocumentByUID
		// would just return false.
		index();
		deleteDocumentByUID(uid);
	}

	/** Deletes all documents of the collection. */
	public void clear() {
		// The hashes are cleared first, even when there is no index name, so the next scan starts
		// without duplicates carried over from before.
		contentHashes.clear();
		if (fileName != null) {
			SearchClientFactory.getClient().deleteByQuery(QueryBuilders.matchAllQuery(), fileName);
		}
	}

	/** The stored document, or null when the index has none with the uid. */
	public Map<String, Object> getDocumentStatus(String uid) {
		if (fileName == null || uid == null) {
			return null;
		}
		// An IOException from the client is answered like a missing document, with null.
		try {
			return SearchClientFactory.getClient().getDocument(fileName, uid);
		} catch (IOException e) {
			return null;
		}
	}

	/** Uid of the document indexed with the url, or null. */
	public String getDocumentUid(String url) {
		if (fileName == null || url == null) {
			return null;
		}
		// Only the id of one hit is needed, so the source is not fetched; when several documents
		// share the url, the first hit is taken.
		SearchResponse response = SearchClientFactory.getClient().search(new SearchSourceBuilder()
				.query(QueryBuilders.termQuery(FieldsEnum.URL.toString(), url)).size(1).fetchSource(false), fileName);
		if (response == null || response.getHits().getHits().length == 0) {
			return null;
		}
		return response.getHits().getHits()[0].getId();
	}

	/** Uid the file system scanner gives the file at the url or path. */
	public String getFileSystemDocumentUid(String url) {
		File file = new File(url);
		// The prefix test ignores case, so FILE: counts too; any other value is taken as a plain
		// path.
		if (url.regionMatches(true, 0, "file:", 0, 5)) {
			try {
				// Spaces are escaped because URI.create throws on them; for example file:/data/My
				// Doc.txt becomes the file /data/My Doc.txt.
				file = new File(URI.create(url.replace(" ", "%20")));
			} catch (IllegalArgumentException e) {
				// URI.create and new File(URI) throw IllegalArgumentException on values they can't
				// take, such as a relative file: url; then the text after the prefix is used as a
				// path.
				file = new File(url.substring(5));
			}
		}
		// The absolute path is lower-cased and trimmed before hashing, so /Data/A.txt and
		// /data/a.txt give the same 32-hex-digit uid.
		return DigestUtils.md5Hex(file.getAbsolutePath().toLowerCase().trim());
	}

	/** Content type of the document indexed with the url, empty when unknown. */
	public String getDocumenttype(String url) {
		// A null uid passes through getDocumentStatus as null, so an unknown url ends as an empty
		// string.
		Map<String, Object> document = getDocumentStatus(getDocumentUid(url));
		Object type = document == null ? null : document.get(FieldsEnum.CONTENTTYPE.toString());
		return type == null ? "" : type.toString();
	}

	/** Date the document was indexed, or null. */
	public String getDocumentIndexDate(String uid) {
		Map<String, Object> document = getDocumentStatus(uid);
		Object date = document == null ? null : document.get(FieldsEnum.INDEXDATE.toString());
		return date == null ? null : date.toString();
	}

	/** Uid -> index date of every document in the index, the start of the stale list of a scan. */
	public Hashtable<String, String> getIndexUIDs() {
		// Stays empty when there is no index name.
		Hashtable<String, String> uids = new Hashtable<>();
		if (fileName == null) {
			return uids;
		}
		String indexDate = FieldsEnum.INDEXDATE.toString();
		try {
			// The callback adds each batch of hits to uids; the index date field is the only field
			// name passed.
			SearchAfterHelper.iterateAllWithSort(SearchClientFactory.getClient().getClient(), fileName,
					QueryBuilders.matchAllQuery(), new String[] { indexDate }, 1000, "_doc", SortOrder.ASC, "_id",
					hits -> {
						for (SearchHit hit : hits) {
							Object date = hit.getSourceAsMap().get(indexDate);
							uids.put(hit.getId(), date == null ? NO_INDEX_DATE : date.toString());
						}
					});
		} catch (Exception e) {
			// Any failure throws, so a caller never gets a partial map in which unread documents
			// would look absent.
			throw new IllegalStateException("Documents of " + fileName + " could not be read", e);
		}
		return uids;
	}

	/** Number of documents in the index. */
	public long getSize() {
		if (fileName == null) {
			return 0;
		}
		try {
			// The count request names only the index, so it counts all of its documents.
			return SearchClientFactory.getClient().getClient().count(new CountRequest(fileName), RequestOptions.DEFAULT)
					.getCount();
		} catch (IOException e) {
			// A failed count is answered as 0, the same as an empty index.
			return 0;
		}
	}

	/** Reopens the index so that it reads the edited synonyms file. */
	public void checkSynonymsPath() {
		reloadAnalyzers();
	}

	/** Reopens the index so that it reads the edited stopwords file. */
	public void checkStopwordsPath() {
		reloadAnalyzers();
	}

	private void reloadAnalyzers() {
		if (fileName == null) {
			return;
		}
		RestHighLevelClient client = SearchClientFactory.getClient().getClient();
		try {
			// Closing and reopening makes the index build its analyzers anew. While it is closed
			// it takes no searches or writes, and if open fails after close succeeded, the index
			// stays closed and the exception says so.
			client.indices().close(new CloseIndexRequest(fileName), RequestOptions.DEFAULT);
			client.indices().open(new OpenIndexRequest(fileName), RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new IllegalStateException("Index " + fileName + " could not be reopened", e);
		}
	}

	private String index() throws CollectionException {
		// Empty is refused as well as null, so no request is ever built with an empty index name.
		if (fileName == null || fileName.isEmpty()) {
			throw new CollectionException("Collection " + name + " has no index");
		}
		return fileName;
	}
}
