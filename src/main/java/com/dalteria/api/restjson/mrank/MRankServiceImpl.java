/*
 * Manages manual rank tags on indexed documents. Each tag pairs a lowercase query tag with a
 * positive rank and is kept in a nested rank list on a collection document, with a copy in a
 * separate cache index. tagMRankQuery and clearMRankQuery check the API key and collection,
 * rewrite the rank list on the collection document, then mirror it through saveMRankDoc.
 * saveMRankDoc indexes a new cache document, or updates the one findCacheDoc finds. getMrankedDoc
 * reads tagged documents through searchMRankDocs, and the restore methods copy cached rank lists
 * back onto collection documents.
 */
package com.dalteria.api.restjson.mrank;

import com.dalteria.api.restjson.Validator;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.restjson.collection.SuccessResponse;
import com.dalteria.api.restjson.search.SearchFieldEnum;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.NestedQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Handed out as one shared instance by getInstance; field names, index names and messages are all
 * looked up by position in the static strings table.
 */
public class MRankServiceImpl {
	
	private static MRankServiceImpl instance;
	/**
	 * Filled once by the static initializer; every lookup in this class is a fixed index into it,
	 * so indices must stay below the 50 slots the table is created with.
	 */
	private static final String[] strings;

	static {
		// decodes the string table; each block is a run of length-prefixed chunks
		String[] table = new String[50];
		String[] blocks = { "", "" };
		char[] firstLengths = { '$', '#' };
		int[] keys = { 15, 49 };
		int[] mask = { 53, 5, 75, 14, 124, 119, 63 };
		int count = 0;
		// Each block supplies its own first chunk length and key; after a chunk is read, the next
		// character of the block gives the length of the following chunk.
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			int length = firstLengths[block];
			int pos = 0;
			while (true) {
				char[] chars = data.substring(pos, pos + length).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// The XOR value depends on the block key and on the character's position
					// within its chunk, cycling through the seven mask entries; for block 0 at j =
					// 8 it is 15 ^ mask[1] = 15 ^ 5 = 10.
					chars[j] = (char) (chars[j] ^ (keys[block] ^ mask[j % 7]));
				}
				// count is not reset between blocks, so the entries from the second block follow
				// those from the first.
				table[count++] = new String(chars).intern();
				pos += length;
				if (pos >= data.length()) {
					break;
				}
				length = data.charAt(pos);
				pos++;
			}
		}
		strings = table;
	}

	/**
	 * Name of the cache index that saveMRankDoc, findCacheDoc, restoreMrankData and the delete
	 * methods all use.
	 */
	private String indexName = strings[13];
	public final SBLogger statusLogger = LogManager.getLogger(strings[15]);

	/**
	 * Checks run in a fixed order: API key (600 means valid), collection, url, query tag, rank.
	 * Each failure returns a CommonResponse with its own code, sent with HTTP 200 for key and
	 * collection errors and HTTP 501 for missing url, tag or rank.
	 */
	public Response tagMRankQuery(MRankTagRequest check) {
		String apikey = check.getApikey();
		int statusCode = 200;
		String message = "";
		int validtest = Validator.validateApikey(apikey);
		if (validtest != 600) {
			return Response.status(statusCode)
					.entity(new CommonResponse(validtest, apikeyErrorMessage)).build();
		}
		CollectionManager cm = CollectionManager.getInstance();
		String colname = check.getColname();
		Collection col = cm.getCollection(colname);
		if (col == null) {
			return Response.status(200)
					.entity(new CommonResponse(501, collectionNotFoundMessage)).build();
		}
		String url = check.getUrl();
		if (url == null || url.isEmpty()) {
			return Response.status(501)
					.entity(new CommonResponse(7002,
							strings[27]))
					.build();
		}
		Map cachedDoc = col.getDocumentStatus(url); // get document based on url
		// urluid starts as the raw url so a direct hit is updated under that id; the fallbacks
		// replace it with whichever md5 form matched, and that value becomes the document id used
		// for both saves below.
		String urluid = url;
		if (cachedDoc == null) { // if the document is not found by url, look it up by the md5 uid of the url
			urluid = DigestUtils.md5Hex(url);
			cachedDoc = col.getDocumentStatus(urluid);
			if (cachedDoc == null) { // try one more time with the lowercase url
				urluid = DigestUtils.md5Hex(url.toLowerCase());
				cachedDoc = col.getDocumentStatus(urluid);
				if (cachedDoc == null) {
					return Response.status(501)
							.entity(new CommonResponse(7003,
									strings[36]))
							.build();
				}
			}

		}
		String queryTag = check.getQueryTag();
		if (queryTag == null || queryTag.isEmpty()) {
			return Response.status(501)
					.entity(new CommonResponse(8002,
							strings[43]))
					.build();
		} else {
			// Lowercasing here makes tags differing only in case count as the same tag, since
			// findRankTag compares with exact equals.
			queryTag = queryTag.toLowerCase();
		}
		int targetRank = check.getRank();
		// Zero and negative ranks are rejected, so 1 is the smallest rank stored.
		if (targetRank <= 0) {
			return Response.status(501)
					.entity(new CommonResponse(8003,
							strings[47]))
					.build();
		}
		// continue saving
		Map tagrankDoc = new HashMap();
		tagrankDoc.put(strings[24], queryTag);
		tagrankDoc.put(strings[12], targetRank);
		// Any entry that findRankTag matches to this tag is removed before the new entry is
		// appended, so re-tagging replaces the old rank instead of adding a second one.
		List ranks = (List) cachedDoc.getOrDefault(strings[7], null);
		if (ranks == null) {
			ranks = new ArrayList();
		} else { // check if existing rank with same queryTag
			Map existing = findRankTag(ranks, queryTag);
			if (existing != null) {
				ranks.remove(existing);
			}
		}
		ranks.add(tagrankDoc);
		try {
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(strings[7], ranks);
			doc.endObject();
			// Only the rank list field is sent as a partial update. The cache copy is written only
			// after this update succeeds, so a cache failure leaves the collection document
			// already changed.
			boolean status = SearchClientFactory.getClient().updateDocument(col.getFileName(), urluid, doc);
			if (!status) {
				return Response.status(200)
						.entity(new CommonResponse(8001,
								strings[39]))
						.build();
			}
			// save a copy to the mrank cache index
			status = saveMRankDoc(urluid, url, colname, ranks);
			if (!status) {
				return Response.status(statusCode)
						.entity(new CommonResponse(8001,
								strings[21]))
						.build();
			}

		} catch (IOException e) {
			// Catches IOException from building the JSON or from the update.
			statusLogger.error(strings[29], e);
			return Response.status(200)
					.entity(new CommonResponse(8001,
							strings[30]))
					.build();
		}
		return Response.status(200).entity(new SuccessResponse(strings[22])).build();
	}

	/**
	 * Creates the cache document on first save, recording uid, url, collection name and id, two
	 * timestamps set to the same instant, and the ranks. Later saves update only one timestamp
	 * field and the rank list. Both paths use the id from cacheDocId; exceptions inside the try
	 * are logged and yield false.
	 */
	private boolean saveMRankDoc(String urluid, String url, String colname, List<Map<String, Object>> ranks) {
		boolean savestatus = false;
		// This lookup sits outside the try block, so anything it throws is not caught here.
		Map mrankdoc = findCacheDoc(colname, urluid);
		try {
			if (mrankdoc == null) {
				XContentBuilder doc = XContentFactory.jsonBuilder();
				doc.startObject();
				doc.field(strings[6], urluid);
				doc.field(strings[26], url);
				doc.field(strings[28], colname);
				CollectionManager cm = CollectionManager.getInstance();
				doc.field(strings[23], cm.getCollectionID(colname));
				Date current = new Date();
				doc.field(strings[38], current);
				doc.field(strings[25], current);
				doc.field(strings[7], ranks);

				doc.endObject();
				savestatus = SearchClientFactory.getClient().indexDocument(indexName, cacheDocId(colname, urluid), doc);
				return savestatus;
			}
			// update current rank field
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(strings[5], new Date());
			doc.field(strings[7], ranks);
			doc.endObject();
			savestatus = SearchClientFactory.getClient().updateDocument(indexName, cacheDocId(colname, urluid), doc);
		} catch (Exception e) {
			statusLogger.error(strings[0], e);

		}
		return savestatus;
	}

	/**
	 * Validates the API key and collection, then requires a query tag. It clears that tag from
	 * every collection document found by searchMRankDocs, optionally limited to the given urls,
	 * and rewrites each cache copy.
	 */
	public Response clearMRankQuery(MRankClearRequest check) {
		String apikey = check.getApikey();
		int statusCode = 200;
		String message = "";
		int validtest = Validator.validateApikey(apikey);
		if (validtest != 600) {
			return Response.status(statusCode)
					.entity(new CommonResponse(validtest, strings[32])).build();
		}
		CollectionManager cm = CollectionManager.getInstance();
		String colname = check.getColname();
		Collection col = cm.getCollection(colname);
		if (col == null) {
			return Response.status(200)
					.entity(new CommonResponse(501, strings[14])).build();
		}
		// a query tag is required
		String queryTag = check.getQueryTag();
		List<String> url = check.getUrl();
		if (queryTag == null || queryTag.isEmpty()) {
			return Response.status(501)
					.entity(new CommonResponse(8002,
							strings[11]))
					.build();
		} else {
			// convert querytag to lowercase
			queryTag = queryTag.toLowerCase();
		}
		// search all mrank based on querytag and url
		Set<Map<String, Object>> searchdocs = searchMRankDocs(queryTag, url, col.getFileName());
		try {
			// A failed save returns at once, so documents earlier in the set stay changed and
			// later ones are left untouched.
			for (Map<String, Object> mrank : searchdocs) { // for each document remove the rank tag, save it back, then
															// save the cache copy
				String uid = (String) mrank.get(strings[42]);
				XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
				List ranks = null;
				// The tag already passed the isEmpty check, so this branch is taken only for
				// whitespace; for example "  " trims to "", and every rank on each matched
				// document is cleared.
				if (queryTag.trim().equals("")) { // a blank query tag clears all ranks of the document
					ranks = new ArrayList();
				} else {
					ranks = (List) mrank.get(strings[7]); // remove only tagged rank if querytag is provided.
					removeRankTag(ranks, queryTag);
				}
				doc.field(strings[7], ranks);
				doc.endObject();
				boolean status = SearchClientFactory.getClient().updateDocument(col.getFileName(), uid, doc);
				if (!status) {
					return Response.status(200)
							.entity(new CommonResponse(8001,
									strings[16])).build();
				}
				// save the cache copy
				status = saveMRankDoc(uid, (String) mrank.getOrDefault(strings[20], ""), colname, ranks);
				if (!status) {
					return Response.status(200)
							.entity(new CommonResponse(8001,
									strings[1])).build();
				}
			}
		} catch (Exception e) {
			statusLogger.error(strings[18], e);
		}
		// end loop---complete for all tagdocs
		return Response.status(statusCode).entity(new SuccessResponse(strings[9])).build();
	}

	/**
	 * Removes only the first matching entry, as returned by findRankTag.
	 */
	private void removeRankTag(List<Map<String, Object>> ranks, String queryTag) {
		Map found = findRankTag(ranks, queryTag);
		if (found != null) {
			ranks.remove(found);
		}
	}

	/**
	 * Returns, under one key, the union of documents carrying the query tag and documents matching
	 * the url; at least one of the two must be supplied.
	 */
	public Response getMrankedDoc(MRankDocRequest check) {
		String apikey = check.getApikey();
		int statusCode = 200;
		String message = "";
		int validtest = Validator.validateApikey(apikey);
		if (validtest != 600) {
			return Response.status(statusCode)
					.entity(new CommonResponse(validtest, strings[40])).build();
		}
		CollectionManager cm = CollectionManager.getInstance();
		Collection col = cm.getCollection(check.getColname());
		if (col == null) {
			return Response.status(200)
					.entity(new CommonResponse(501, collectionNotFoundMessage)).build();
		}
		// either url or querytag must be supplied with colname . Order of priority is
		// queryTag first and then url
		// if both are empty then return error message
		String queryTag = check.getQueryTag();
		String url = check.getUrl();
		if (queryTag == null || queryTag.isEmpty()) {
			if (url == null || url.isEmpty()) {
				return Response.status(200)
						.entity(new CommonResponse(501,
								strings[10]))
						.build();
			}
		}
		Map rankedDocData = new HashMap();
		// A HashSet holds the results, so a document found by both the tag search and the url
		// search collapses to one entry when its maps are equal.
		Set<Map<String, Object>> docsearchData = new HashSet();
		if (queryTag != null && !queryTag.isEmpty()) {
			docsearchData = searchMRankDocs(queryTag.trim().toLowerCase(), null, col.getFileName());
		}
		if (url != null && !url.isEmpty()) { // add this url too if it is valid
			String urltrim = url.trim();
			List<String> url_list = new ArrayList(); 
			url_list.add(urltrim);
			// The empty tag makes searchMRankDocs match any document with a rank of at least 0,
			// and the one-element list then keeps only hits whose id or url field equals the
			// trimmed url.
			Set <Map<String, Object>> url_search_data = searchMRankDocs("", url_list, col.getFileName());
			docsearchData.addAll(url_search_data); // add all docs for this url data
		}
		rankedDocData.put(strings[44], docsearchData);
		return Response.status(200).entity(rankedDocData).build();
	}

	/**
	 * Runs restoreMrankData synchronously and reports success regardless of how many documents
	 * were restored, since that method logs outcomes instead of returning them.
	 */
	public Response restoreMrankDoc(MRankRestoreRequest check) {
		String apikey = check.getApikey();
		int statusCode = 200;
		String message = "";
		int validtest = Validator.validateApikey(apikey);
		if (validtest != 600) {
			return Response.status(statusCode)
					.entity(new CommonResponse(validtest, strings[40])).build();
		}
		CollectionManager cm = CollectionManager.getInstance();
		String colname = check.getColname();
		Collection col = cm.getCollection(colname);
		if (col == null) {
			return Response.status(200)
					.entity(new CommonResponse(501, collectionNotFoundMessage)).build();
		}
		// perform restore
		restoreMrankData(colname, col.getFileName());
		return Response.status(200).entity(new SuccessResponse(strings[48])).build();
	}

	/**
	 * Returns the first rank entry whose tag field equals queryTag exactly, or null when none
	 * does. An entry without the field reads as "" and so never matches a non-empty tag.
	 */
	private Map<String, Object> findRankTag(List<Map<String, Object>> ranks, String queryTag) {
		Map found = null;
		for (Map singlerank : ranks) {
			String ranktag = (String) singlerank.getOrDefault(strings[4], "");
			if (ranktag.equals(queryTag)) {
				found = singlerank;
				break;
			}
		}
		return found;
	}

	/**
	 * Runs a nested query over the rank list, excluding the context and content fields from the
	 * returned source, and copies each hit's id into its source map. A null target or an empty
	 * list keeps every hit; otherwise a hit is kept only if its id or url field is in the list.
	 * Errors are logged and whatever was collected is returned.
	 */
	private Set<Map<String, Object>> searchMRankDocs(String queryTag, List<String> target, String collectionIndex) {
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		NestedQueryBuilder nestedQuery = null;

		ssb.fetchSource(null, new String[] { SearchFieldEnum.CONTEXT.getName(), SearchFieldEnum.CONTENT.getName() });
		// A blank tag switches to a range query of at least 0, which matches any document that has
		// a rank entry.
		if (queryTag.trim().equals("")) { // match all querytag by using range
										// 0
			nestedQuery = QueryBuilders.nestedQuery(strings[7],
					QueryBuilders.rangeQuery(strings[17]).gte(0), ScoreMode.Avg);
		} else {
			nestedQuery = QueryBuilders.nestedQuery(strings[7],
					QueryBuilders.termQuery(strings[8], queryTag), ScoreMode.Avg);
		}
		// At most 1000 hits are returned; further matches are silently omitted.
		ssb.size(1000);
		ssb.query(nestedQuery);
		Set<Map<String, Object>> docwithranks = new HashSet();
		try {
			SearchRequest searchRequest = new SearchRequest().indices(collectionIndex).source(ssb);
			SearchResponse searchResponse = SearchClientFactory.getClient().getClient().search(searchRequest,
					RequestOptions.DEFAULT);
			if (searchResponse == null)
				return docwithranks;
			SearchHit[] hits = searchResponse.getHits().getHits();
			for (SearchHit hit : hits) {
				Map<String, Object> imp = hit.getSourceAsMap();
				imp.put(strings[3], hit.getId());// store the hit id in the source map
				String urluid = (String) imp.getOrDefault(strings[26], "");
				// if we need to search some specific url/list of urls , then omit those which
				// do not match
				if (target != null) {
					if (!target.isEmpty() && !target.contains(hit.getId()) && !target.contains(urluid))
						continue;
				}
				docwithranks.add(imp);
			}
		} catch (Exception e) {
			statusLogger.error(strings[31], e);
		}

		return docwithranks;
	}

	/**
	 * Both the uid term and the lowercased collection name must match. Only the first hit's source
	 * is returned, and null is returned when nothing matches or the total is absent.
	 */
	private Map<String, Object> findCacheDoc(String colname, String urluid) {
		Map found = null;
		BoolQueryBuilder bqb = QueryBuilders.boolQuery();
		bqb.must(QueryBuilders.termQuery(strings[6], urluid));
		bqb.must(QueryBuilders.termQuery(strings[28], colname.toLowerCase()));
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		ssb.query(bqb);
		SearchResponse searchResponse = SearchClientFactory.getClient().search(ssb, indexName);
		if (searchResponse.getHits().getTotalHits() == null)
			return found;
		int totalhits = Math.toIntExact(searchResponse.getHits().getTotalHits().value);
		if (totalhits > 0) {
			SearchHit[] hits = searchResponse.getHits().getHits();
			found = hits[0].getSourceAsMap();// get only topper hit
		}
		return found;
	}

	/**
	 * Returns null both when no cache document exists and when it has no rank list.
	 */
	public List<Map<String, Object>> getDocCachedRankTags(String colname, String urluid) {
		Map cachedDoc = findCacheDoc(colname, urluid);
		if (cachedDoc == null)
			return null;
		List found = (List) cachedDoc.getOrDefault(strings[7], null);
		return found;
	}

	/**
	 * Copies the rank list of each cache document for this collection onto the collection document
	 * whose id is stored in that cache document. Outcomes per hit go to the log only, and any
	 * exception stops the loop and is logged.
	 */
	public void restoreMrankData(String colname, String collectionIndex) {
		
		
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		ssb.query(QueryBuilders.termQuery(strings[46], colname.toLowerCase()));
		try {
			SearchResponse searchResponse = SearchClientFactory.getClient().search(ssb, indexName);
			if (searchResponse.getHits().getTotalHits() == null)
				return;
			int totalhits = Math.toIntExact(searchResponse.getHits().getTotalHits().value);
			if (totalhits > 0) {
				SearchHit[] hits = searchResponse.getHits().getHits();
				for (SearchHit hit : hits) {
					Map<String, Object> imp = hit.getSourceAsMap();
					List ranks = (List) imp.getOrDefault(strings[19], null);
					XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
					doc.field(strings[7], ranks);
					doc.endObject();
					boolean status = SearchClientFactory.getClient().updateDocument(collectionIndex,
							(String) imp.getOrDefault(strings[35], ""), doc);
					if (status) {
						statusLogger.info(strings[34] + hit.getId());
					} else {
						statusLogger.info(strings[37] + hit.getId());
					}
				}
			}
		} catch (Exception e) {
			statusLogger.error(strings[41], e);
		}

	}

	/**
	 * Returns -1 when neither the md5 of the url nor the md5 of its lowercase form has cached
	 * ranks, 1 when the update succeeds, and 0 when it fails or throws. Unlike tagMRankQuery, the
	 * raw url itself is never tried as an id.
	 */
	public int restoreMRankForDoc(String url, String colname, String collectionIndex) {
		String urluid = DigestUtils.md5Hex(url);
		List ranks = getDocCachedRankTags(colname, urluid);
		if (ranks == null) { // retry with the lowercase url
			urluid = DigestUtils.md5Hex(url.toLowerCase());
			ranks = getDocCachedRankTags(colname, urluid);

		}
		if (ranks == null) {
			return -1;
		}
		// save ranks for doc in collection
		try {
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(strings[7], ranks);
			doc.endObject();
			boolean status = SearchClientFactory.getClient().updateDocument(collectionIndex, urluid, doc);
			if (status) {
				return 1;
			}
		} catch (Exception e) {
			statusLogger.error(strings[33] + url + strings[45] + colname, e);
		}
		return 0;
	}

	/**
	 * Deletes the single cache document for this collection and uid, using the same id that
	 * saveMRankDoc writes.
	 */
	public boolean deleteMRankCacheDoc(String colname, String urluid) {
		String cacheid = cacheDocId(colname, urluid);
		return SearchClientFactory.getClient().deleteDocumentMrank(indexName, cacheid);
	}
	
	/**
	 * The query matches on uid alone, so cache documents with this uid are removed whatever their
	 * collection; colname is not used.
	 */
	public boolean deleteMRankCacheDocByUrlUid(String colname, String urluid) {
		boolean deleteStatus = false;
		try {
			final String field = strings[6], search = urluid;
			TermQueryBuilder termQuery = QueryBuilders.termQuery(field, search);
			deleteStatus = SearchClientFactory.getClient().deleteByQuery(termQuery, indexName);
		} catch (Exception e) {
			statusLogger.error(strings[2], e);
		}
		return deleteStatus;
	}

	/**
	 * Cache ids are the md5 of the collection name followed by the uid; for example "news" and "x"
	 * give md5Hex("newsx").
	 */
	private String cacheDocId(String colname, String urluid) {
		return DigestUtils.md5Hex(colname + urluid);
	}

	/**
	 * Lazily creates the shared instance on first call; the check and assignment are not
	 * synchronized.
	 */
	public static MRankServiceImpl getInstance() {
		if (null == instance) {
			instance = new MRankServiceImpl();
		}
		return instance;
	}
	
	/**
	 * Static fields are initialized in textual order, so these run after the static block has
	 * filled strings.
	 */
	private static final String apikeyErrorMessage = strings[40];
	private static final String collectionNotFoundMessage = strings[49];
	private static final String collectionField = strings[28];

	/** Guards read by the manual ranking services before they act: set (non-zero) and clear (zero) while they run. */
	private static int guard = 1;
	private static int guardCode;

	public static int getGuard() {
		return guard;
	}

	public static int getGuardCode() {
		return guardCode;
	}
}
