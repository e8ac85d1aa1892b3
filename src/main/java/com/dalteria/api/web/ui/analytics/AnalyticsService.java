/*
 * REST endpoints under v1/analytics record click, suggestion, featured-result and chat-action
 * events as search-index documents, and serve SQL-built reports and daily histograms. Most
 * recording endpoints follow one path: validate the body, look up earlier documents by a derived
 * id with a term query, add their stored counts to a starting value of 1, then write a document
 * carrying that running total. Click recording also pushes the total into the collection's own URL
 * document, the report engine and A/B test metrics. Field names, index names and messages all come
 * from the static STRINGS table, which the static initializer fills before any other member uses
 * it. The five histogram endpoints share histogramByDate and errorResponse.
 */
package com.dalteria.api.web.ui.analytics;

import com.dalteria.DalteRiaException;
import com.dalteria.ads.adverts.Advertisement;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultClickItem;
import com.dalteria.ecommerce.abtest.ProductMetrics;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.report.ESReportEngine;
import com.dalteria.searchai.chatbot.chatactions.Action;
import com.dalteria.searchai.chatbot.chatactions.ChatActionClickItem;
import com.dalteria.searchai.chatbot.chatactions.ChatActionsDAO;
import com.dalteria.searchai.search.SearchABTestHelper;
import com.dalteria.util.DateTimeUtils;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.lucene.search.TotalHits;
import org.opensearch.action.DocWriteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.action.update.UpdateResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Each instance takes its own client at construction. Only indexChatActionClick uses that client;
 * every other method asks SearchClientFactory for a client on each call.
 */
@Path("v1/analytics")
public class AnalyticsService {

	// Field name constants
	private static final String countField;
	private static final String suggestionField;
	private static final String timestampField;
	private static final String queryField;
	private static final String typeField;
	private static final String spareField;
	/**
	 * Index searched by the click, suggestion, featured and chat-action lookups. Several methods
	 * declare a local indexName that hides this field inside their bodies.
	 */
	private static final String indexName;

	/**
	 * Holds 125 slots that the two decode calls fill in consecutive ranges. Every field name,
	 * index name, message and template in this class is read from a fixed slot, so shifting an
	 * entry changes behaviour everywhere that index is used.
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[125];
		// The first call fills slots from 0 and returns the next free slot. The second call starts
		// at that slot so the two blocks do not overlap. Together they must not exceed 125
		// entries, or the array write throws ArrayIndexOutOfBoundsException.
		int count = decodeStrings("", 94, decoded, 0);
		decodeStrings("", 45, decoded, count);
		STRINGS = decoded;
		// These static finals can only be assigned after STRINGS is filled, so this block must
		// stay below the decode calls.
		spareField = STRINGS[46];
		countField = STRINGS[53];
		indexName = STRINGS[96];
		suggestionField = STRINGS[79];
		timestampField = STRINGS[0];
		queryField = STRINGS[6];
		typeField = STRINGS[4];
	}

    /**
     * Instance field initializers run after the static initializer, so the STRINGS slots read here
     * are already set.
     */
    private SBLogger actionLogger = LogManager.getLogger(STRINGS[117]);
    private SBLogger analyticsLogger = LogManager.getLogger(STRINGS[67]);
	RestHighLevelClient client = SearchClientFactory.getClient().getClient();

	// Decodes a packed block of strings; each entry after the first (length 7) is prefixed by its length
	private static int decodeStrings(String packed, int key, String[] target, int index) {
		// Only the first entry has a fixed length of 7. Each later entry's length is the character
		// just before it, read as an int at the end of the loop.
		int length = 7;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// Each character is XORed with key ^ mask(n % 7), and n restarts at 0 for every
				// entry. For example, with key 94 the character at n = 8 uses mask(1) = 8, so it
				// is XORed with 94 ^ 8 = 86. Applying the same XOR again restores the input.
				chars[n] = (char) (chars[n] ^ (key ^ mask(n % 7)));
			}
			// Interning makes equal decoded texts share one instance. Comparisons elsewhere still
			// use equals.
			target[index++] = new String(chars).intern();
			position += length;
			// Decoding stops once the position reaches or passes the end of the packed text. The
			// returned value is the next free slot in target.
			if (position >= packed.length()) {
				return index;
			}
			// The length prefix is a single char, so one entry can be at most 65535 characters
			// long.
			length = packed.charAt(position);
			position++;
		}
	}

	/**
	 * Positions 0 to 5 map to their own values, and everything else falls to the default. Because
	 * the only caller passes n % 7, the default is reached only for position 6.
	 */
	private static int mask(int index) {
		switch (index) {
			case 0:
				return 116;
			case 1:
				return 8;
			case 2:
				return 88;
			case 3:
				return 41;
			case 4:
				return 108;
			case 5:
				return 74;
			default:
				return 45;
		}
	}
	
	/**
	 * Public endpoint that records a result click. It computes a running total for the URL, writes
	 * the analytics document, updates the crawl index, notifies the report engine and, when
	 * present, records A/B test data.
	 */
	@POST
	@Path("/click")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PermitAll
	public Response addClick(AnalyticsClickItem analyticsClickItem) throws DalteRiaException {
		// The URL is required because its MD5 hex is the document id used both for the lookup and
		// for the written document.
		if (analyticsClickItem.getUrl() == null) {
			throw new DalteRiaException(STRINGS[17]);
		}
		// A click needs either a positive collection id or a non-blank collection name.
		if (analyticsClickItem.getCollection()<=0 && (analyticsClickItem.getCname()==null||analyticsClickItem.getCname().isBlank())) {
			throw new DalteRiaException(STRINGS[107]);
		}
		// When only a name is given, it is resolved to an id. If the lookup returns a non-positive
		// id, the item keeps its non-positive collection and the method still continues.
		if (analyticsClickItem.getCollection()<=0) {
			int collectionID = CollectionManager.getInstance().getCollectionID(analyticsClickItem.getCname());
			if (collectionID > 0) {
				analyticsClickItem.setCollection(collectionID);
			}
		}
		String idField = STRINGS[32];
		// This id matches the one indexClickAnalytics writes, so the search finds earlier click
		// documents for the same URL.
		TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(idField, DigestUtils.md5Hex(analyticsClickItem.getUrl()));
		SearchResponse searchResponse = SearchClientFactory.getClient().search(termQueryBuilder, indexName);
		// Starting at 1 counts the current click. Each matching hit then adds its stored count, so
		// one earlier document with count 4 gives 5.
		int previousCount = 1;
		TotalHits totalHits = searchResponse.getHits().getTotalHits();
		if (totalHits != null) {
			// Math.toIntExact throws ArithmeticException if the reported hit total exceeds the int
			// range.
			int currentClicks = Math.toIntExact(totalHits.value);
			if (currentClicks > 0) {
				for (SearchHit searchHit : searchResponse.getHits().getHits()) {
					if (searchHit == null) {
						continue;
					}
					Map<String, Object> source = searchHit.getSourceAsMap();
					// A hit contributes only if it has the STRINGS[109] field and its collection
					// field equals this click's collection id. The same URL recorded under another
					// collection is therefore not counted.
					if (source.get(STRINGS[109]) == null || !source.get(STRINGS[16]).equals(analyticsClickItem.getCollection())) {
						continue;
					}
					// The stored count is parsed from its string form. A value that is not an
					// integer throws NumberFormatException out of the endpoint.
					previousCount = previousCount + Integer.parseInt(source.get(countField).toString());
				}
			}
		}
		// The analytics document is written first, with the same total that updateUrlClicks then
		// copies into the collection index.
		indexClickAnalytics(analyticsClickItem, previousCount);

		//Update Crawl Index
        updateUrlClicks(analyticsClickItem,previousCount);

        // The report engine receives the item after the collection id has been resolved from the
        // name above.
        ESReportEngine.getInstance().clicks(analyticsClickItem);

		// A/B Testing click tracking
		if (analyticsClickItem.getAbTestId() != null && analyticsClickItem.getAbTestVariant() != null) {
			String testId = analyticsClickItem.getAbTestId();
			String variantId = analyticsClickItem.getAbTestVariant();
			String abType = analyticsClickItem.getAbTestType();
			if (STRINGS[84].equals(abType)) {
				// Product-level test
				ProductMetrics.recordProductClick(
					analyticsClickItem.getAbTestId(),
					analyticsClickItem.getAbTestVariant(),
					String.valueOf(analyticsClickItem.getCollection()),
					null, analyticsClickItem.getPos(), null);
			} else {
				// Search-level test
				SearchABTestHelper.recordClick(testId, variantId,
					analyticsClickItem.getPos(), analyticsClickItem.getUrl());
			}
		}

		// Success code 40043 identifies a recorded click. The suggestion, featured and chat-action
		// endpoints use their own codes.
		CommonResponse commonResponse = new CommonResponse(40043,STRINGS[8],true);
		return Response.ok().entity(commonResponse).build();
	}

    @POST
    @Path("/suggest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response addSuggest(AnalyticsSuggestItem analyticsSuggestItem) throws DalteRiaException {
        // Only the suggestion is required. A null query is concatenated into the id as the text
        // "null".
        if (analyticsSuggestItem.getSuggestion() == null) {
            throw new DalteRiaException(STRINGS[99]);
        }
        String idField = STRINGS[32];
        // Built the same way as the uuid in indexSuggestAnalytics, so a repeated query and
        // suggestion pair maps to the same id.
        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(idField, RestUIUtils.genUniqueID(analyticsSuggestItem.getQuery() + analyticsSuggestItem.getSuggestion()));
        SearchResponse searchResponse = SearchClientFactory.getClient().search(termQueryBuilder, indexName);
        int previousCount = 1;
        TotalHits totalHits = searchResponse.getHits().getTotalHits();
        if (totalHits != null) {
            if (Math.toIntExact(totalHits.value) > 0) {
                for(SearchHit searchHit : searchResponse.getHits().getHits()) {
                    if(searchHit == null) {
                        continue;
                    }
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    // Only hits with the same suggestion text add their counts to the total.
                    if (source.get(suggestionField) == null || !source.get(suggestionField).equals(analyticsSuggestItem.getSuggestion())) {
                        continue;
                    }
                    previousCount = previousCount + Integer.parseInt(source.get(countField).toString());
                }
            }
        }
        // The response does not depend on indexing. indexSuggestAnalytics logs IO failures instead
        // of throwing, so the caller still gets success.
        CommonResponse commonResponse = new CommonResponse(40044,STRINGS[121],true);
		indexSuggestAnalytics(analyticsSuggestItem, previousCount);
        return Response.ok().entity(commonResponse).build();
    }

    @POST
    @Path("download")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response download(AnalyticsDownloadItem analyticsDownloadItem) throws DalteRiaException {
        // Restricted to admin roles. The query text is passed to runSQL exactly as received, and
        // its result becomes the response body with the media type and header taken from STRINGS.
        if (analyticsDownloadItem.getQuery() == null || analyticsDownloadItem.getQuery().isEmpty()) {
            throw new DalteRiaException(STRINGS[3]);
        }
        String csvData = SearchClientFactory.getClient().runSQL(analyticsDownloadItem.getQuery());
        return Response.ok(csvData, STRINGS[77]).header(STRINGS[112], STRINGS[93]).build();
    }

	@POST
	@Path("purge")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response purgeData(AnalyticsPurgeItem analyticsPurgeItem) throws DalteRiaException {
		// Start and end dates share one pattern and are read in the system default zone. The end
		// is pushed to 23:59:59 of its day so that the whole end day falls in range.
		SimpleDateFormat dateFormat = new SimpleDateFormat(STRINGS[26]);
		try {
			ZonedDateTime startDate = dateFormat.parse(analyticsPurgeItem.getStartDate()).toInstant().atZone(ZoneId.systemDefault());
			ZonedDateTime endDate = dateFormat.parse(analyticsPurgeItem.getEndDate()).toInstant().atZone(ZoneId.systemDefault()).plusHours(23).plusMinutes(59).plusSeconds(59);

			BoolQueryBuilder dateRangeQuery = QueryBuilders.boolQuery();
			// The lower bound is inclusive and the upper bound exclusive, so the range covers
			// start-day midnight up to, but not including, 23:59:59 on the end day.
			dateRangeQuery.must(QueryBuilders.rangeQuery(timestampField)
					.from(startDate.toInstant().toString())
					.to(endDate.toInstant().toString())
					.includeLower(true)
					.includeUpper(false));
			
			//Delete query
			SearchClientFactory.getClient().deleteByQuery(dateRangeQuery, STRINGS[96]);
			// The same range query is reused to delete matching documents from three indexes, one
			// after another.
			SearchClientFactory.getClient().deleteByQuery(dateRangeQuery, STRINGS[74]);
			SearchClientFactory.getClient().deleteByQuery(dateRangeQuery, STRINGS[101]);
		} catch (ParseException e) {
			// If either date fails to parse, the error is logged, nothing is deleted, and the
			// endpoint still returns the success response below.
			analyticsLogger.error(STRINGS[72],e);
		}
		CommonResponse commonResponse = new CommonResponse(200, STRINGS[48], true);
		return Response.ok(Response.ok()).entity(commonResponse).build();
	}

	/**
	 * Writes the click count to the URL's document in the collection index.
	 */
	private void updateUrlClicks(AnalyticsClickItem analyticsClickItem, int previousClicks) throws DalteRiaException {
        try {
            Collection collection = CollectionManager.getInstance().getCollection(analyticsClickItem.getCollection());
            if (collection != null) {
                XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
                doc.field(STRINGS[94], previousClicks);
                doc.endObject();
                // The URL document is looked up by the same MD5 id in the index named by the
                // collection's file name. It is updated only if it exists, so this step never
                // creates a document.
                boolean exist = SearchClientFactory.getClient().isURLExist(DigestUtils.md5Hex(analyticsClickItem.getUrl()), collection.getFileName());
                if(exist) {
                    SearchClientFactory.getClient().updateDocument(collection.getFileName(), DigestUtils.md5Hex(analyticsClickItem.getUrl()), doc);
                }
            }
        } catch (IOException ex) {
            // IOException from building or sending the update becomes a DalteRiaException, which
            // fails the click request after the analytics document has already been written.
            throw new DalteRiaException(STRINGS[108]);
        }
	}

	/**
	 * Writes one click document, keyed by the MD5 of the URL, into the click index. It holds the
	 * running total, the raw and computed positions, and a UTC timestamp.
	 */
	private void indexClickAnalytics(AnalyticsClickItem analyticsClickItem, int previousClicks) {
		try {
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(STRINGS[16], analyticsClickItem.getCollection());
			doc.field(STRINGS[32], DigestUtils.md5Hex(analyticsClickItem.getUrl()));
			doc.field(STRINGS[28], analyticsClickItem.getUrl());
			doc.field(STRINGS[98], analyticsClickItem.getTitle());
			doc.field(STRINGS[53], previousClicks);
			doc.field(STRINGS[6], analyticsClickItem.getQuery());
			// The collection name is resolved again from the numeric id, so it reflects the id set
			// earlier in addClick.
			doc.field(STRINGS[123], CollectionManager.getInstance().getCollectionName(Integer.valueOf(analyticsClickItem.getCollection())));
			doc.field(STRINGS[4], ANALYTICS_TYPE.CLICK);
			doc.field(STRINGS[55], analyticsClickItem.getPcode());
			int pos = analyticsClickItem.getPos();
			int page = analyticsClickItem.getPage();
			int pagesize = analyticsClickItem.getPageSize();
			// A position larger than the page size is mapped into the current page. For example,
			// page 3, size 10 and position 14 give 20 + 4 = 24. Positions up to the page size are
			// kept as they are. A page size of zero with a positive position throws
			// ArithmeticException, which the IOException handler below does not catch.
			int calcpos = pos > pagesize ? ((page - 1) * pagesize) + (pos % pagesize) : pos;
			doc.field(STRINGS[124], pos);
			doc.field(STRINGS[2], page);
			doc.field(STRINGS[29], pagesize);
			doc.field(STRINGS[36], calcpos);
			// This timestamp field is the one that the purge range and the histogram range filter
			// on.
			doc.field(STRINGS[0], DateTimeUtils.nowUtcString());
			doc.endObject();
			String indexName = STRINGS[96];
			SearchClientFactory.getClient().indexDocument(indexName, DigestUtils.md5Hex(analyticsClickItem.getUrl()), doc);
		} catch (IOException ex) {
			// Indexing failures are only logged, so addClick continues with the crawl index update
			// and the report engine.
			analyticsLogger.error(STRINGS[110], ex);
		}
	}

	private void indexSuggestAnalytics(AnalyticsSuggestItem analyticsSuggestItem, int previousCount) {
        // Same id derivation as the lookup in addSuggest, reused both as a document field and as
        // the document id.
        String uuid = RestUIUtils.genUniqueID(analyticsSuggestItem.getQuery() + analyticsSuggestItem.getSuggestion());
		try {
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(STRINGS[113], uuid);
			// A second id derived from the query alone and lowercased. It lets documents be
			// grouped by query regardless of the suggestion.
			doc.field(STRINGS[60], ""+ RestUIUtils.genUniqueID(analyticsSuggestItem.getQuery()).toLowerCase());
			doc.field(STRINGS[120], analyticsSuggestItem.getSuggestion());
			doc.field(STRINGS[71], analyticsSuggestItem.getQuery());
			doc.field(STRINGS[41], previousCount);
			doc.field(STRINGS[122], ANALYTICS_TYPE.SUGGEST);
			doc.field(STRINGS[23], DateTimeUtils.nowUtcString());
			doc.endObject();
			// Suggestion documents go to their own index, separate from the click index.
			String indexName = STRINGS[63];
			SearchClientFactory.getClient().indexDocument(indexName, uuid, doc);
		} catch (IOException ex) {
			analyticsLogger.error(STRINGS[15], ex);
		}
	}


    @POST
    @Path("/fr")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response addClick(FeaturedResultClickItem featuredResultItem) throws DalteRiaException {
        // The uid is required, and it must load an existing advertisement before any counting
        // happens.
        if (featuredResultItem.getUid() == null) {
            throw new DalteRiaException(STRINGS[111]);
        }

        Advertisement advertisement = FeaturedResultDAO.getInstance().load(featuredResultItem.getUid());
        if (advertisement == null) {
            throw new DalteRiaException(STRINGS[22]);
        }
        String idField = STRINGS[32];
        // The term value is genUniqueID of the uid, which is also the id indexFeaturedClick writes
        // the document under.
        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(idField, RestUIUtils.genUniqueID(featuredResultItem.getUid()));
        SearchResponse searchResponse = SearchClientFactory.getClient().search(termQueryBuilder, indexName);
        int previousCount = 1;
        TotalHits totalHits = searchResponse.getHits().getTotalHits();
        if (totalHits != null) {
            if (Math.toIntExact(totalHits.value) > 0) {
                for(SearchHit searchHit : searchResponse.getHits().getHits()) {
                    if(searchHit == null) {
                        continue;
                    }
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    if (source.get(idField) == null || !source.get(idField).equals(featuredResultItem.getUid())) {
                        continue;
                    }
                    previousCount = previousCount + Integer.parseInt(source.get(countField).toString());
                }
            }
        }
		// indexFeaturedClick loads the advertisement again by uid, rather than reusing the one
		// checked above.
		indexFeaturedClick(featuredResultItem, previousCount);
		CommonResponse commonResponse = new CommonResponse(40045,STRINGS[25],true);
        return Response.ok().entity(commonResponse).build();
    }

	/**
	 * Builds the featured-result document from the stored advertisement's collections, URL and
	 * title, plus the query and running total. It is indexed under the hashed uid.
	 */
	private void indexFeaturedClick(FeaturedResultClickItem featuredResultItem, int previousCount) {
		String uuid = featuredResultItem.getUid();
		Advertisement advertisement = FeaturedResultDAO.getInstance().load(uuid);
		String spare = RestUIUtils.genUniqueID(featuredResultItem.getUid());
		try {
			XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
			doc.field(STRINGS[89], advertisement.getCollections());
			doc.field(STRINGS[32], spare);
			doc.field(STRINGS[1], advertisement.getUrl());
			doc.field(STRINGS[56], advertisement.getTitle());
			doc.field(STRINGS[53], previousCount);
			doc.field(STRINGS[6], featuredResultItem.getQuery());
			doc.field(STRINGS[4], ANALYTICS_TYPE.FEATURED_RESULT);
			doc.field(STRINGS[0], DateTimeUtils.nowUtcString());
			doc.endObject();
			String indexName = STRINGS[96];
			SearchClientFactory.getClient().indexDocument(indexName, spare, doc);
		} catch (IOException ex) {
			// IO failures are logged and not rethrown, so the endpoint still reports success.
			analyticsLogger.error(STRINGS[47], ex);
		}
	}

    @POST
    @Path("/ca")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response addChatActionClick(ChatActionClickItem chatActionClickItem) throws DalteRiaException {
        // As with featured results, a null uid or an unknown action is rejected before any index
        // access.
        if (chatActionClickItem.getUid() == null) {
            throw new DalteRiaException(STRINGS[39]);
        }

        Action action = ChatActionsDAO.getInstance().load(chatActionClickItem.getUid());
        if (action == null) {
            throw new DalteRiaException(STRINGS[92]);
        }

        String idField = STRINGS[32];
        TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery(idField, RestUIUtils.genUniqueID(chatActionClickItem.getUid()));
        SearchResponse searchResponse = SearchClientFactory.getClient().search(termQueryBuilder, indexName);
        int previousCount = 1;
        TotalHits totalHits = searchResponse.getHits().getTotalHits();
        if (totalHits != null) {
            if (Math.toIntExact(totalHits.value) > 0) {
                for(SearchHit searchHit : searchResponse.getHits().getHits()) {
                    if(searchHit == null) {
                        continue;
                    }
                    Map<String, Object> source = searchHit.getSourceAsMap();
                    if (source.get(idField) == null || !source.get(idField).equals(chatActionClickItem.getUid())) {
                        continue;
                    } else if (!source.containsKey(countField)) {
                        continue;
                    }
                    previousCount = previousCount + Integer.parseInt(source.get(countField).toString());
                }
            }
        }
        indexChatActionClick(chatActionClickItem, previousCount);
        CommonResponse commonResponse = new CommonResponse(40045,STRINGS[30],true);
        return Response.ok().entity(commonResponse).build();
    }

    /**
     * Stores chat-action clicks directly through the instance client, using the raw action uid as
     * the document id. An existing document receives a partial update; otherwise a new document is
     * created.
     */
    private void indexChatActionClick(ChatActionClickItem chatActionClickItem, int previousCount) {
        String actionUID = chatActionClickItem.getUid();
        try {
            Action action = ChatActionsDAO.getInstance().load(actionUID);
            XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
            // The document records the action's chat bots, the running total, the query and a UTC
            // timestamp.
            doc.field(STRINGS[51], action.getChatBots());
            doc.field(STRINGS[53], previousCount);
            doc.field(STRINGS[6], chatActionClickItem.getQuery());
            doc.field(STRINGS[0], DateTimeUtils.nowUtcString());
            doc.endObject();
            GetRequest getRequest = new GetRequest(STRINGS[96], actionUID);
            // The existence check decides between the update and index branches. Without it, the
            // update call would fail on a missing document.
            boolean docExists = client.exists(getRequest, RequestOptions.DEFAULT);
            if (docExists) {
                UpdateRequest updateRequest = new UpdateRequest(indexName, actionUID).doc(doc);
                UpdateResponse updateResponse = client.update(updateRequest, RequestOptions.DEFAULT);
                // An update that changes nothing returns NOOP rather than UPDATED, so it is logged
                // on the error branch even though nothing failed.
                if (updateResponse.getResult() == DocWriteResponse.Result.UPDATED) {
                    actionLogger.info(STRINGS[40] + actionUID);
                } else {
                    actionLogger.error(STRINGS[62] + actionUID);
                }
            } else {
                IndexRequest indexRequest = new IndexRequest(STRINGS[96]).id(actionUID).source(doc);
                IndexResponse indexResponse = client.index(indexRequest, RequestOptions.DEFAULT);
                // Anything other than CREATED, such as UPDATED when a document with that id
                // already exists, is logged as an error.
                if (indexResponse.getResult() == DocWriteResponse.Result.CREATED) {
                    actionLogger.info(STRINGS[13] + actionUID);
                } else {
                    actionLogger.error(STRINGS[66] + actionUID);
                }
            }
        } catch (IOException ex) {
            // IO failures are logged with the uid and swallowed, so the endpoint still returns its
            // success response.
            actionLogger.error(STRINGS[85] + actionUID, ex);
        }
    }

    @POST
    @Path("download-report")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response downloadReports(AnalyticsDownloadItem analyticsDownloadItem) throws DalteRiaException {
        // All three fields are required and share one error message. The collection list is
        // optional.
        if (analyticsDownloadItem.getQueryType() == null) {
            throw new DalteRiaException(STRINGS[103]);
        }
        if (analyticsDownloadItem.getStartDate() == null) {
            throw new DalteRiaException(STRINGS[103]);
        }
        if (analyticsDownloadItem.getEndDate() == null) {
            throw new DalteRiaException(STRINGS[103]);
        }
        // The returned query is never null here, because buildReportQuery either returns a
        // formatted template or throws for an unknown type.
        String query = buildReportQuery(analyticsDownloadItem.getQueryType(), analyticsDownloadItem.getCollection(), analyticsDownloadItem.getStartDate(), analyticsDownloadItem.getEndDate());
        if (query == null || query.isEmpty()) {
            throw new DalteRiaException(STRINGS[95]);
        }
        // The built SQL runs through the same runSQL path as the admin download, and its result
        // becomes the response body with the media type and header from STRINGS.
        String csvData = SearchClientFactory.getClient().runSQL(query);
        return Response.ok(csvData, STRINGS[19]).header(STRINGS[54], STRINGS[49]).build();
    }

    /**
     * Picks one of six SQL templates by the lowercased type and fills it with the escaped dates
     * and, for four types, an escaped collection list. An unknown type throws with the type
     * appended to the message.
     */
    private String buildReportQuery(String type, List<String> collection, String startDate, String endDate) throws DalteRiaException {
        // type is non-null here because downloadReports rejects a null query type before calling.
        String reportType = type.toLowerCase();
        startDate = sqlText(startDate);
        endDate = sqlText(endDate);
        if (collection != null) {
            // Each collection name is escaped separately before joining. The list is reassigned to
            // a new one, so the caller's list is left unchanged.
            collection = collection.stream().map(AnalyticsService::sqlText).toList();
        }
        if (reportType.equals(STRINGS[5])) {
            if (collection!=null && !collection.isEmpty()) {
                // This template takes the joined collections as its first argument and uses the
                // STRINGS[10] separator. The other collection templates take the collections last
                // and use STRINGS[7].
                String collections = String.join(STRINGS[10], collection);
                return String.format(STRINGS[44], collections, startDate, endDate);
            }
            return String.format(STRINGS[65], startDate, endDate);
        } else if (reportType.equals(STRINGS[88])) {
            if (collection!=null && !collection.isEmpty()) {
                String collections = String.join(STRINGS[7], collection);
                return String.format(STRINGS[75], startDate, endDate, collections);
            }
            return String.format(STRINGS[18], startDate, endDate);
        } else if (reportType.equals(STRINGS[82])) {
            if (collection!=null && !collection.isEmpty()) {
                String collections = String.join(STRINGS[7], collection);
                return String.format(STRINGS[80], startDate, endDate, collections);
            }
            return String.format(STRINGS[33], startDate, endDate);
        } else if (reportType.equals(STRINGS[45])) {
            // These two report types ignore the collection list entirely.
            return String.format(STRINGS[102], startDate, endDate);
        } else if (reportType.equals(STRINGS[83])) {
            return String.format(STRINGS[78], startDate, endDate);
        } else if (reportType.equals(STRINGS[118])) {
            if (collection!=null && !collection.isEmpty()) {
                String collections = String.join(STRINGS[7], collection);
                return String.format(STRINGS[76], startDate, endDate, collections);
            }
            return String.format(STRINGS[37], startDate, endDate);
        }
        throw new DalteRiaException(STRINGS[14] + type);
    }

    /** The value escaped for a single-quoted SQL string literal: backslashes and single quotes doubled. */
    private static String sqlText(String value) {
        // Example: it's becomes it''s and a\b becomes a\\b. A null value stays null, and
        // String.format then writes the text null into the query.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * This endpoint and the four below differ only in the type key and error message they pass.
     * histogramByDate catches its own exceptions, so the outer catch handles only what escapes it.
     */
    @GET
    @Path("/searches-by-date")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSearchesByDate(
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("collection") String collection) {

        try {
            return histogramByDate(STRINGS[90], startDate, endDate, collection);
        } catch (Exception e) {
            return errorResponse(STRINGS[106], e);
        }
    }

    @GET
    @Path("/clicks-by-date")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getClicksByDate(
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("collection") String collection) {

        try {
            // Same as above, but the type key selects the click histogram.
            return histogramByDate(STRINGS[116], startDate, endDate, collection);
        } catch (Exception e) {
            return errorResponse(STRINGS[9], e);
        }
    }

    @GET
    @Path("/featured-clicks-by-date")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getFeaturedClicksByDate(
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("collection") String collection) {

        try {
            // Same as above, but the type key selects the featured-result click histogram.
            return histogramByDate(STRINGS[68], startDate, endDate, collection);
        } catch (Exception e) {
            return errorResponse(STRINGS[105], e);
        }
    }

    @GET
    @Path("/zero-results-by-date")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getZeroResultsByDate(
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("collection") String collection) {

        try {
            // Same as above, but the type key selects the zero-result search histogram.
            return histogramByDate(STRINGS[20], startDate, endDate, collection);
        } catch (Exception e) {
            return errorResponse(STRINGS[69], e);
        }
    }

    @GET
    @Path("/suggestion-clicks-by-date")
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response getSuggestionClicksByDate(
            @QueryParam("start_date") String startDate,
            @QueryParam("end_date") String endDate,
            @QueryParam("collection") String collection) {

        try {
            // Same as above, but the type key selects the suggestion click histogram.
            return histogramByDate(STRINGS[27], startDate, endDate, collection);
        } catch (Exception e) {
            return errorResponse(STRINGS[97], e);
        }
    }

    /**
     * Builds a daily date histogram for one event type. The type chooses the index and an extra
     * term filter, and the optional collection adds another filter. It returns the day buckets
     * with the effective range, or 400 for an unknown type and 500 on any failure.
     */
    private Response histogramByDate(String type, String startDate, String endDate, String collection) {
        try {
            // Date Parsing
            SimpleDateFormat dateFormat = new SimpleDateFormat(STRINGS[119]);
            // SimpleDateFormat parses in the JVM default zone before the result is moved to UTC
            // below. A missing end date means now.
            Date endDateTime = (endDate != null) ? dateFormat.parse(endDate) : new Date();
            // Without a start date, the range begins 30 days before the end. The constant is 30 ×
            // 86,400,000 = 2,592,000,000 ms, which exceeds the int range, so the 30L keeps the
            // arithmetic in long.
            Date startDateTime = (startDate != null) ? dateFormat.parse(startDate) : new Date(endDateTime.getTime() - (30L * 24 * 60 * 60 * 1000)); // 30 days default

            ZonedDateTime zonedStartDate = startDateTime.toInstant().atZone(DateTimeUtils.UTC);
            // The end is moved to 23:59:59 so that the whole end day falls in the range, which
            // includes both ends by default.
            ZonedDateTime zonedEndDate = endDateTime.toInstant().atZone(DateTimeUtils.UTC).plusHours(23).plusMinutes(59).plusSeconds(59);

            //Search index
            String indexName;
            String field = timestampField;
            // Build query
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            queryBuilder.must(QueryBuilders.rangeQuery(field)
                    .from(zonedStartDate.toString())
                    .to(zonedEndDate.toString()));

            if (collection != null && !collection.isEmpty()) {
                // The collection filter uses the STRINGS[114] field on whichever index the type
                // selects below.
                queryBuilder.must(QueryBuilders.termQuery(STRINGS[114], collection));
            }
            // Three of the types read the shared click index, separated by their type term. The
            // other two read their own indexes, one of which counts only documents whose
            // STRINGS[11] field is 0.
            if (type.equals(STRINGS[57])) {
                indexName = STRINGS[70];
            } else if (type.equals(STRINGS[50])) {
                indexName = STRINGS[96];
                queryBuilder.must(QueryBuilders.termQuery(STRINGS[4], STRINGS[43]));
            } else if (type.equals(STRINGS[58])) {
                indexName = STRINGS[96];
                queryBuilder.must(QueryBuilders.termQuery(STRINGS[4], STRINGS[104]));
            } else if (type.equals(STRINGS[52])) {
                indexName = STRINGS[101];
                queryBuilder.must(QueryBuilders.termQuery(STRINGS[11], 0));
            } else if (type.equals(STRINGS[81])) {
                indexName = STRINGS[96];
                queryBuilder.must(QueryBuilders.termQuery(STRINGS[4], STRINGS[86]));
            } else {
                // An unknown type gets 400 with the type appended to the message, and no search is
                // run.
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(STRINGS[73], STRINGS[24] + type))
                        .build();
            }
            // Build search request
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(queryBuilder);
            // Size 0 returns no hits, only the aggregation, because the endpoint reports counts
            // alone.
            searchSourceBuilder.size(0);

            // Add date histogram aggregation
            searchSourceBuilder.aggregation(
                    AggregationBuilders.dateHistogram(STRINGS[59])
                            .field(field)
                            .calendarInterval(DateHistogramInterval.DAY)
                            .format(STRINGS[64])
            );

            // Execute search
            SearchResponse response = SearchClientFactory.getClient().search(searchSourceBuilder, indexName);

            // Process results
            List<Map<String, Object>> resultDates = new ArrayList<>();
            Histogram resultDateHistogram = (Histogram) response.getAggregations().get(STRINGS[21]);
            // Each day bucket becomes one ordered map of its formatted key and document count.
            // LinkedHashMap keeps that key order in the JSON output.
            for (Histogram.Bucket entry : resultDateHistogram.getBuckets()) {
                Map<String, Object> dateData = new LinkedHashMap<>();
                dateData.put(STRINGS[61], entry.getKeyAsString());
                dateData.put(STRINGS[91], entry.getDocCount());
                resultDates.add(dateData);
            }

            // Build response
            Map<String, Object> result = Map.of(
                    STRINGS[38], type,
                    STRINGS[87], dateFormat.format(startDateTime),
                    STRINGS[35], dateFormat.format(endDateTime),
                    STRINGS[89], collection != null ? collection : STRINGS[100],
                    STRINGS[115], resultDates.size(),
                    STRINGS[42], resultDates
            );

            return Response.ok(result).build();

        } catch (Exception e) {
            return errorResponse(STRINGS[34], e);
        }
    }

    /**
     * Builds a 500 response whose body pairs the caller's message with the exception's own
     * message.
     */
    private Response errorResponse(String message, Exception e) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(
                        STRINGS[12], message,
                        STRINGS[31], e.getMessage()
                ))
                .build();
    }

    /** Kinds of the recorded analytics events. */
    public enum ANALYTICS_TYPE {
        /**
         * Click, suggestion and featured-result documents each store one of these values in their
         * type field. Chat-action documents store no type.
         */
        CLICK, SUGGEST, FEATURED_RESULT
    }
}
