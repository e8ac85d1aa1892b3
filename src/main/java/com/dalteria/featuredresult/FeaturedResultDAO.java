package com.dalteria.featuredresult;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultService.FEATURED_RESULT_STATUS;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stores the featured results (promoted results shown above the search results for keywords or URLs) in their index:
 * create, update, load, delete, list with paging, filter and sort, expiry, ids, CSV export and import.
 */
public class FeaturedResultDAO {

	private static final SBLogger logger = LogManager.getLogger(FeaturedResultDAO.class.getName());
	static final String INDEX = "featured_results";
	static final int MAX_RESULTS = 10000;
	/** Columns of the CSV export, the properties of an advertisement. */
	static final String[] COLUMNS = { "uid", "fid", "title", "type", "status", "url", "keywordsFieldType", "keywordType",
			"keywordPhrase", "keywordExact", "keywords", "keywordsUrl", "useDates", "startDate", "expiryDate",
			"expiryCount", "priority", "description", "imageUrl", "collections", "displayCount" };

	/** The CSV form an import reads: a header row naming the columns, then one featured result a row. */
	public static final CSVFormat IMPORT_FORMAT = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
	private static final FeaturedResultDAO instance = new FeaturedResultDAO();
	private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public static FeaturedResultDAO getInstance() {
		return instance;
	}

	/** Priority 1 to 26 as 'A' (highest) to 'Z'; values outside are brought within. */
	public static char getPriorityChar(int priority) {
		return (char) ('A' + Math.min(26, Math.max(1, priority)) - 1);
	}

	private SearchClient client() {
		return SearchClientFactory.getClient();
	}

	public Advertisement load(String uid) {
		Map<String, Object> doc = document(uid);
		return doc == null ? null : mapper.convertValue(doc, Advertisement.class);
	}

	/** The stored fields of the featured result as text (empty when there is none). */
	public HashMap<String, String> getAd(String uid) {
		HashMap<String, String> fields = new HashMap<>();
		Map<String, Object> doc = document(uid);
		if (doc != null) {
			doc.forEach((key, value) -> fields.put(key, value == null ? "" : String.valueOf(value)));
		}
		return fields;
	}

	private Map<String, Object> document(String uid) {
		if (uid == null || !client().hasIndex(INDEX)) {
			return null;
		}
		try {
			return client().getDocument(INDEX, uid);
		} catch (IOException e) {
			logger.error("Cannot read featured result " + uid + ": " + e.getMessage());
			return null;
		}
	}

	/** Adds the featured result; false when one with its uid exists. */
	public boolean createFeaturedResult(Advertisement ad) {
		return document(ad.getUid()) == null && upsertFeaturedResult(ad);
	}

	/** Saves the featured result (giving it an id when it has none). */
	public boolean upsertFeaturedResult(Advertisement ad) {
		if (ad.getFid() <= 0) {
			ad.setFid(ad.getUid() == null ? generateNewFID() : getFIDForUID(ad.getUid()));
		}
		try {
			boolean done = client().indexDocument(INDEX, ad.getUid(), mapper.writeValueAsString(ad));
			client().refreshIndex(INDEX);
			return done;
		} catch (IOException e) {
			logger.error("Cannot save featured result " + ad.getUid() + ": " + e.getMessage());
			return false;
		}
	}

	public boolean deleteFeaturedResult(String uid) {
		boolean done = uid != null && client().hasIndex(INDEX) && client().deleteDocument(INDEX, uid);
		if (done) {
			client().refreshIndex(INDEX);
		}
		return done;
	}

	public boolean deleteAllAds() {
		return !client().hasIndex(INDEX) || client().deleteByQuery(QueryBuilders.matchAllQuery(), INDEX);
	}

	/** Sets the active featured results whose dates are over to inactive; returns how many. */
	public int deactivateExpiredAds() {
		int count = 0;
		long now = System.currentTimeMillis();
		for (Advertisement ad : list(QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery("status", FEATURED_RESULT_STATUS.ACTIVE.toString()))
				.filter(QueryBuilders.termQuery("useDates", true))
				.filter(QueryBuilders.rangeQuery("expiryDate").gt(0).lt(now)), 0, MAX_RESULTS, null, null)) {
			ad.setStatus(FEATURED_RESULT_STATUS.INACTIVE.toString());
			if (upsertFeaturedResult(ad)) {
				count++;
			}
		}
		return count;
	}

	/** One page of the featured results matching the query in the fields and shown in one of the collections. */
	public List<Advertisement> getAdList(int page, int size, String sortField, String sortDir, String query,
			String[] fields, String[] collections) {
		int pageSize = Math.max(1, size);
		return list(filter(query, fields, collections), (Math.max(1, page) - 1) * pageSize, pageSize, sortField, sortDir);
	}

	/** Number of the featured results matching the query in the fields and shown in one of the collections. */
	public int getFilterAdList(int page, String sortField, String sortDir, String query, String[] fields,
			String[] collections) {
		if (!client().hasIndex(INDEX)) {
			return 0;
		}
		SearchResponse response = client().search(new SearchSourceBuilder().size(0).trackTotalHits(true)
				.query(filter(query, fields, collections)), INDEX);
		return response.getHits().getTotalHits() == null ? 0 : (int) response.getHits().getTotalHits().value;
	}

	static BoolQueryBuilder filter(String query, String[] fields, String[] collections) {
		BoolQueryBuilder bool = QueryBuilders.boolQuery();
		if (query != null && !query.isBlank()) {
			bool.must(fields == null || fields.length == 0 ? QueryBuilders.queryStringQuery("*" + escape(query.trim()) + "*")
					: QueryBuilders.multiMatchQuery(query.trim(), fields));
		}
		if (collections != null && collections.length > 0) {
			BoolQueryBuilder any = QueryBuilders.boolQuery().minimumShouldMatch(1);
			for (String collection : collections) {
				any.should(QueryBuilders.matchQuery("collections", collection));
			}
			bool.filter(any);
		}
		return bool;
	}

	/** The text with the characters reserved by the query string syntax escaped. */
	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0) {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/** A new featured result id: one more than the highest. */
	public int generateNewFID() {
		List<Advertisement> last = list(QueryBuilders.matchAllQuery(), 0, 1, "fid", "desc");
		return last.isEmpty() ? 1 : last.get(0).getFid() + 1;
	}

	/** The id of the featured result of the uid, a new one when it has none. */
	public int getFIDForUID(String uid) {
		Advertisement ad = load(uid);
		return ad != null && ad.getFid() > 0 ? ad.getFid() : generateNewFID();
	}

	/** uid -> title of the active featured results shown in the collection, at most limit. */
	public Map<String, String> getAdsUID(Integer collectionId, Integer limit) {
		Map<String, String> ads = new LinkedHashMap<>();
		BoolQueryBuilder query = QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery("status", FEATURED_RESULT_STATUS.ACTIVE.toString()));
		if (collectionId != null) {
			query.filter(QueryBuilders.matchQuery("collections", String.valueOf(collectionId)));
		}
		for (Advertisement ad : list(query, 0, limit == null ? 10 : limit, "fid", "asc")) {
			ads.put(ad.getUid(), ad.getTitle());
		}
		return ads;
	}

	/** The fields of the active featured result of the URL, empty when there is none. */
	public Map<String, String> getFeaturedAd(String url) {
		List<Advertisement> found = list(QueryBuilders.boolQuery()
				.filter(QueryBuilders.termQuery("status", FEATURED_RESULT_STATUS.ACTIVE.toString()))
				.filter(QueryBuilders.boolQuery().minimumShouldMatch(1).should(QueryBuilders.termQuery("url", url))
						.should(QueryBuilders.termQuery("keywordsUrl", url))), 0, 1, null, null);
		return found.isEmpty() ? new HashMap<>() : getAd(found.get(0).getUid());
	}

	/** All featured results as CSV, with a header line of the columns. */
	public String exportFeaturedResult() {
		StringWriter out = new StringWriter();
		try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT.builder().setHeader(COLUMNS).build())) {
			for (Advertisement ad : list(QueryBuilders.matchAllQuery(), 0, MAX_RESULTS, "fid", "asc")) {
				Map<?, ?> values = mapper.convertValue(ad, Map.class);
				List<Object> row = new ArrayList<>();
				for (String column : COLUMNS) {
					row.add(values.get(column));
				}
				printer.printRecord(row);
			}
		} catch (IOException e) {
			logger.error("Cannot export the featured results: " + e.getMessage());
		}
		return out.toString();
	}

	/** Saves the featured results of a CSV as exported (header line of column names); returns how many. */
	public int importAdsFromCsvString(String csv) {
		int count = 0;
		try {
			for (CSVRecord record : IMPORT_FORMAT.parse(new StringReader(csv))) {
				Map<String, Object> values = new LinkedHashMap<>();
				record.toMap().forEach((column, value) -> {
					if (value != null && !value.isEmpty()) {
						values.put(column, value);
					}
				});
				Advertisement ad = mapper.convertValue(values, Advertisement.class);
				if (ad.getUid() != null && upsertFeaturedResult(ad)) {
					count++;
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Cannot import the featured results: " + e.getMessage());
		}
		return count;
	}

	private List<Advertisement> list(QueryBuilder query, int from, int size, String sortField, String sortDir) {
		List<Advertisement> ads = new ArrayList<>();
		if (!client().hasIndex(INDEX)) {
			return ads;
		}
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).from(from).size(Math.min(size, MAX_RESULTS));
		if (sortField != null && !sortField.isBlank()) {
			source.sort(SortBuilders.fieldSort(sortField).order("desc".equalsIgnoreCase(sortDir) ? SortOrder.DESC : SortOrder.ASC)
					.unmappedType("keyword"));
		}
		for (SearchHit hit : client().search(source, INDEX).getHits().getHits()) {
			ads.add(mapper.convertValue(hit.getSourceAsMap(), Advertisement.class));
		}
		return ads;
	}
}
