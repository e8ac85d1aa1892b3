/*
 * Serves a REST endpoint that answers a search by running a keyword search and a vector (KNN)
 * search and merging both into one JSON response, plus an endpoint that clears a Hazelcast map.
 * getSearch hashes the request URL first. When the query cache is on and no relevancy tuning is
 * asked for, it returns a cached JSON body from a Hazelcast map. Otherwise it records the sent
 * parameters in a report map, fills a SearchRequest with tuning values and facet definitions, and
 * runs the keyword search. The index IDs that search returns are probed by isNotSearchable: if any
 * fails the probe, the vector side is an empty result, else the query is embedded and sent to
 * VectorSearch, and HybridSearchImpl merges the two responses. Map keys, map and instance names
 * and log texts are read from the STRINGS table, which the static block fills once at class load
 * through decodeStrings and mask.
 */
package com.dalteria.searchai.search;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.api.restjson.search.FacetRequestItem;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.relevance.RelevanceItem;
import com.dalteria.relevance.RelevanceManager;
import com.dalteria.report.ESReportEngine;
import com.dalteria.util.UserUtil;

import dev.langchain4j.data.embedding.Embedding;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Hybrid search service that combines keyword search and vector (KNN) search
 * results into a single response.
 */
@Path("v2/api/hybrid-search")
public class HybridSearchService {

	/**
	 * Filled once by the static block and only read afterwards; the indexes used across the class
	 * run from 0 to 64, matching the 65 slots allocated below.
	 */
	private static final String[] STRINGS;

	static {
		String[] strings = new String[65];
		int count = decodeStrings("", 8, 31, strings, 0);
		// The second block is written starting at the index the first call returned, so the two
		// blocks fill the array back to back without overlap; more than 65 strings in total would
		// throw ArrayIndexOutOfBoundsException at class load.
		decodeStrings("", 3, 117, strings, count);
		STRINGS = strings;
	}

	/**
	 * Used only for the cache-hit message in getSearch; all other logging goes through logger.
	 */
	private final SBLogger cacheLogger = LogManager.getLogger(STRINGS[31]);
	private final SBLogger logger = LogManager.getLogger(STRINGS[53]);
	private SecureRandom secureRandom = new SecureRandom();

	/**
	 * Created once per service instance and used only at the end of getSearch to merge the keyword
	 * and vector responses.
	 */
	private final HybridSearchImpl hybridSearchImpl;

	public HybridSearchService() {
		hybridSearchImpl = new HybridSearchImpl();
	}

	/**
	 * Decodes a block of length-prefixed, XOR-encoded strings into the target
	 * array, starting at the given index.
	 *
	 * @return the next free index in the target array
	 */
	private static int decodeStrings(String data, int firstLength, int key, String[] target, int index) {
		// Segments are read in sequence: the first has length firstLength, and after each segment
		// the single char that follows gives the next segment's length. For example, with
		// firstLength 8, chars 0 to 7 form the first string, char 8 holds the next length L, and
		// chars 9 to 8+L form the second. The data must follow this layout exactly or substring
		// throws.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each char is XORed with key combined with a per-position value from mask; j
				// restarts at 0 for each segment and is taken modulo 7, so the pattern repeats
				// every seven chars within a string.
				chars[j] = (char) (chars[j] ^ (key ^ mask(j % 7)));
			}
			// Interned so that equal decoded strings share one instance.
			target[index++] = new String(chars).intern();
			pos += length;
			// The loop ends only when a segment reaches or passes the end of data, so the last
			// segment carries no trailing length char.
			if (pos >= data.length()) {
				return index;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * Supplies one of seven fixed values; decodeStrings always passes j % 7, so the default branch
	 * is reached only for position 6.
	 */
	private static int mask(int position) {
		switch (position) {
			case 0:
				return 50;
			case 1:
				return 7;
			case 2:
				return 80;
			case 3:
				return 23;
			case 4:
				return 47;
			case 5:
				return 113;
			default:
				return 87;
		}
	}

	/**
	 * Clears the Hazelcast cache map used for query result caching.
	 *
	 * <p>
	 * This method retrieves the Hazelcast instance by its name, obtains the map
	 * used for caching query results, and clears all entries. This operation is
	 * typically used for maintenance or administrative purposes.
	 * </p>
	 * 
	 * @return a {@link Response} with HTTP 200 once the cache was cleared.
	 */
	@DELETE
	@Path("/cache")
	@Produces("application/json")
	public Response clearCache() {
		// Hazelcast returns null when no instance of that name runs in this JVM, in which case the
		// next line throws NullPointerException.
		HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(STRINGS[18]);
		Map<String, Object> cacheMap = hazelcastInstance.getMap(STRINGS[3]);
		// clear() empties the distributed map for every cluster member that shares it, not just
		// this node.
		cacheMap.clear();

		return Response.status(200).entity(STRINGS[56]).build();
	}

	/**
	 * Execute hybrid search combining keyword search and vector (KNN) search.
	 *
	 * When any of the searched collections is not usable for vector search, only
	 * the keyword search results are used.
	 *
	 * @param query        Search query
	 * @param page         Page number for pagination
	 * @param pagesize     Number of results per page
	 * @param cnames       Collection names to search
	 * @param cols         Collections to search (alternative to cnames)
	 * @param filter       Filter queries
	 * @param startdate    Start date filter
	 * @param enddate      End date filter
	 * @param sort         Sort field
	 * @param vectorWeight Weight for vector results (default: 0.2)
	 * @return JSON response with combined search results
	 * @throws Exception when there is an error
	 */
	@GET
	@Produces("application/json")
	public Response getSearch(@QueryParam("query") String query, @DefaultValue("1") @QueryParam("page") int page,
			@QueryParam("pagesize") int pagesize, @QueryParam("cname") List<String> cnames,
			@QueryParam("col") List<String> cols, @QueryParam("filter") String filter,
			@QueryParam("startdate") String startdate, @QueryParam("enddate") String enddate,
			@QueryParam("sort") String sort, @QueryParam("sortdir") String sortdir,
			@QueryParam("sort1") String sort1, @QueryParam("sortdir1") String sortdir1,
			@QueryParam("sort2") String sort2, @QueryParam("sortdir2") String sortdir2,
			@QueryParam("sort3") String sort3, @QueryParam("sortdir3") String sortdir3,
			@QueryParam("facet.field") List<String> facetField, @QueryParam("default") String defaultQueryOp,
			@QueryParam("mlt_id") String mlt_id, @QueryParam("tune") Boolean tune,
			@QueryParam("tune.0") String tunetitle, @QueryParam("tune.1") String tunedesc,
			@QueryParam("tune.2") String tunekeyword, @QueryParam("tune.3") String tuneurl,
			@QueryParam("tune.4") String tunedoc, @QueryParam("tune.5") String tuneurlweight,
			@QueryParam("tune.6") String tuneclick, @QueryParam("tunetemplate") String tunetemplate,
			@QueryParam("pcode") String pcode, @Context UriInfo uriInfo, @Context HttpHeaders httpHeaders,
			@Context HttpServletRequest request, @QueryParam("pretty") String pretty,
			@QueryParam("public") boolean publicSearch, @QueryParam("relevancytuning") boolean relevancytuning,
			@DefaultValue("false") @QueryParam("facetonly") boolean facetonly,
			@DefaultValue("false") @QueryParam("smartfaqdisable") boolean smartfaqdisable,
			@DefaultValue("0.2") @QueryParam("v.weight") double vectorWeight,
			@DefaultValue("0.6") @QueryParam("v.threshold") double similarityThreshold,
			@DefaultValue("true") @QueryParam("ignoreSuppressionList") boolean ignoreSuppressionList)
			throws Exception {

		// Building uri and cache maps
		// Generate cache key from the request URL
		URIBuilder requestUri = new URIBuilder(uriInfo.getRequestUri().toString());
		// Every query parameter named STRINGS[52] is removed before the URL is rebuilt, so two
		// requests differing only in that parameter hash to the same cache key.
		List<NameValuePair> reqQueryParams = requestUri.getQueryParams();
		// Exclude a parameter from the cache key
		for (Iterator<NameValuePair> iterator = reqQueryParams.iterator(); iterator.hasNext();) {
			NameValuePair nameValuePair = iterator.next();
			String name = nameValuePair.getName();
			if (name.equals(STRINGS[52])) {
				iterator.remove();
			}
		}
		requestUri.setParameters(reqQueryParams);
		String requestUrl = requestUri.build().toString();
		// MD5 hex of the rebuilt URL; parameter order still counts, so the same parameters in a
		// different order give a different key.
		String hash = DigestUtils.md5Hex(requestUrl);

		// Cache looking only if the query cache enabled and no relevancy tuning is requested
		if (ConfigFile.isEnabledQueryCache() && !relevancytuning) {
			Map<String, Object> searchMap = Hazelcast.getHazelcastInstanceByName(STRINGS[49])
					.getMap(STRINGS[7]);
			if (searchMap.get(hash) != null) {
				Map<String, Object> cacheMap = (Map<String, Object>) searchMap.get(hash);
				String json = (String) cacheMap.get(STRINGS[5]);
				String cachedQuery = (String) cacheMap.get(STRINGS[35]);
				String cachedFilter = (String) cacheMap.get(STRINGS[46]);
				String cachedSort = (String) cacheMap.get(STRINGS[8]);
				// A cache entry must hold these fields with exactly the cast types (long count and
				// time, int page); another type throws ClassCastException, and a missing count or
				// time throws NullPointerException on unboxing.
				long count = (long) cacheMap.get(STRINGS[50]);
				long time = (long) cacheMap.get(STRINGS[37]);
				int cachedPage = (int) cacheMap.get(STRINGS[40]);
				Map<String, Object> param = (Map<String, Object>) cacheMap.get(STRINGS[6]);
				// A cache hit is still reported to the report engine through both log and
				// logSearch, using the values stored beside the cached JSON, so served-from-cache
				// searches appear in reports too.
				ESReportEngine.getInstance().log(cachedQuery, cachedFilter, cachedSort, count, time, cachedPage);
				ESReportEngine.getInstance().logSearch(cachedQuery.replaceAll("", " "), cachedFilter, cachedSort, count, time, cachedPage,
						param);
				cacheLogger.info(STRINGS[22] + requestUrl);
				// Returns the stored JSON as is; no search runs and none of the parameters below
				// are read.
				return Response.status(200).entity(json).build();
			}
		}

		// Query parameters of the request as key-value lists
		MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
		// Handling null and empty query string
		if (query == null || query.isBlank() || query.isEmpty()) {
			// A null or blank query becomes the empty string, so later calls such as startsWith
			// and the embedding never receive null.
			query = "";
		}
		Map<String, Object> report = new HashMap<>();
		// Generate a pcode when none was given
		if (pcode == null || pcode.isEmpty()) {
			// A generated value replaces a missing or empty pcode before it is stored in the
			// report and in the request.
			pcode = UserUtil.getInstance().generatePCode(null);
		}

		// Logging
		if (query != null) {
			// The report map gathers only the parameters that were sent, with page and pagesize
			// always present; it reaches the search request through setQueryParams.
			report.put(STRINGS[8], query);
		}
		report.put(STRINGS[33], page);
		report.put(STRINGS[9], pagesize);

		if (cnames != null) {
			report.put(STRINGS[19], cnames);
		}
		if (cols != null) {
			report.put(STRINGS[44], cols);
		}

		if (filter != null) {
			report.put(STRINGS[48], filter);
		}
		if (startdate != null) {
			report.put(STRINGS[62], startdate);
		}
		if (enddate != null) {
			report.put(STRINGS[25], enddate);
		}
		if (sort != null) {
			report.put(STRINGS[47], sort);
		}
		if (sortdir != null) {
			report.put(STRINGS[38], sortdir);
		}
		if (sort1 != null) {
			report.put(STRINGS[55], sort1);
		}
		if (sortdir1 != null) {
			report.put(STRINGS[0], sortdir1);
		}
		if (sort2 != null) {
			report.put(STRINGS[58], sort2);
		}
		if (sortdir2 != null) {
			report.put(STRINGS[1], sortdir2);
		}
		if (sort3 != null) {
			report.put(STRINGS[51], sort3);
		}
		if (sortdir3 != null) {
			report.put(STRINGS[20], sortdir3);
		}
		if (facetField != null) {
			report.put(STRINGS[30], facetField);
		}
		if (defaultQueryOp != null) {
			report.put(STRINGS[21], defaultQueryOp);
		}
		if (mlt_id != null) {
			report.put(STRINGS[4], mlt_id);
		}
		if (tune != null) {
			report.put(STRINGS[54], tune);
		}
		if (tunetitle != null) {
			report.put(STRINGS[39], tunetitle);
		}
		if (tunedesc != null) {
			report.put(STRINGS[10], tunedesc);
		}
		if (tunekeyword != null) {
			report.put(STRINGS[42], tunekeyword);
		}
		if (tuneurl != null) {
			report.put(STRINGS[26], tuneurl);
		}
		if (tunedoc != null) {
			report.put(STRINGS[57], tunedoc);
		}
		if (tuneurlweight != null) {
			report.put(STRINGS[34], tuneurlweight);
		}
		if (tuneclick != null) {
			report.put(STRINGS[28], tuneclick);
		}
		if (pcode != null) {
			report.put(STRINGS[27], pcode);
		}

		// Hybrid Search
		// Create SearchRequest for hybrid search
		CollectionManager manager = CollectionManager.getInstance();
		RelevanceManager relevace = manager.getRelevanceManager();

		// The request is filled completely before the keyword search because the same object goes
		// on to the facet KNN search and to the combining step, which also receives vectorWeight
		// and the total time through it.
		SearchRequest hybridSearchRequest = new SearchRequest();
		hybridSearchRequest.setRequestUrl(requestUrl);
		hybridSearchRequest.setRelevancytuning(relevancytuning);

		List<FacetRequestItem> facetRequestItems = new ArrayList<>();

		if (query.startsWith(STRINGS[13])) {
			query = "" + query;
		}
		hybridSearchRequest.setQuery(query);
		hybridSearchRequest.setPageSize(pagesize);
		hybridSearchRequest.setPretty(Boolean.parseBoolean(pretty));
		hybridSearchRequest.setPage(page);
		hybridSearchRequest.setFilter(filter);
		hybridSearchRequest.setStartdate(startdate);
		hybridSearchRequest.setEnddate(enddate);
		hybridSearchRequest.setSort(sort);
		hybridSearchRequest.setCname(cnames);
		hybridSearchRequest.setSortdir(sortdir);
		hybridSearchRequest.setSort1(sort1);
		hybridSearchRequest.setSortdir1(sortdir1);
		hybridSearchRequest.setSort2(sort2);
		hybridSearchRequest.setSortdir2(sortdir2);
		hybridSearchRequest.setSort3(sort3);
		hybridSearchRequest.setSortdir3(sortdir3);
		hybridSearchRequest.setCname(cnames);
		hybridSearchRequest.setSortdir(sortdir);
		hybridSearchRequest.setMltID(mlt_id);
		hybridSearchRequest.setCol(cols);
		hybridSearchRequest.setSearchPublic(publicSearch);
		hybridSearchRequest.setPcode(pcode);
		hybridSearchRequest.setQueryParams(report);
		hybridSearchRequest.setVectorWeight(vectorWeight);
		hybridSearchRequest.setVectorThreshold(similarityThreshold);

		// The operator is set only when defaultQueryOp equals STRINGS[17] ignoring case; any other
		// value leaves the request's operator untouched.
		if (defaultQueryOp != null && defaultQueryOp.equalsIgnoreCase(STRINGS[17])) {
			hybridSearchRequest.setOperator(defaultQueryOp);
		}

		// Tuning is on by default: a missing tune parameter counts as true.
		if (tune == null) {
			hybridSearchRequest.setTune(true);
		} else {
			hybridSearchRequest.setTune(tune);
		}

		RelevanceItem tuningrel = null;
		RelevanceItem webrel = relevace.getWeb();

		// A template is looked up only for a non-empty tunetemplate; a null or empty value leaves
		// tuningrel null.
		if (tunetemplate != null && !tunetemplate.isEmpty()) {
			tuningrel = relevace.getRelevance(tunetemplate);
		}

		// All seven tuning values below follow one precedence: the template's value when a
		// template was found, else the matching tune.N parameter, else the web default from
		// relevace.getWeb(). For example, with no tunetemplate and tune.0=5 the title weight is 5;
		// with tune.0 also absent the web title is used.
		if (tuningrel != null) {
			hybridSearchRequest.setTuneTitle(String.valueOf(tuningrel.getTitle()));
		} else {
			if (tunetitle != null) {
				hybridSearchRequest.setTuneTitle(tunetitle);
			} else {
				hybridSearchRequest.setTuneTitle(String.valueOf(webrel.getTitle()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneDesc(String.valueOf(tuningrel.getDescription()));
		} else {
			if (tunedesc != null) {
				hybridSearchRequest.setTuneDesc(tunedesc);
			} else {
				hybridSearchRequest.setTuneDesc(String.valueOf(webrel.getDescription()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneDoc(String.valueOf(tuningrel.getLastmodified()));
		} else {
			if (tunedoc != null) {
				hybridSearchRequest.setTuneDoc(tunedoc);
			} else {
				hybridSearchRequest.setTuneDoc(String.valueOf(webrel.getLastmodified()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneKey(String.valueOf(tuningrel.getKeywords()));
		} else {
			if (tunekeyword != null) {
				hybridSearchRequest.setTuneKey(tunekeyword);
			} else {
				hybridSearchRequest.setTuneKey(String.valueOf(webrel.getKeywords()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneURL(String.valueOf(tuningrel.getUrl()));
		} else {
			if (tuneurl != null) {
				hybridSearchRequest.setTuneURL(tuneurl);
			} else {
				hybridSearchRequest.setTuneURL(String.valueOf(webrel.getUrl()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneURLWeight(String.valueOf(tuningrel.getUrllength()));
		} else {
			if (tuneurlweight != null) {
				hybridSearchRequest.setTuneURLWeight(tuneurlweight);
			} else {
				hybridSearchRequest.setTuneURLWeight(String.valueOf(webrel.getUrllength()));
			}
		}

		if (tuningrel != null) {
			hybridSearchRequest.setTuneClickWeight(String.valueOf(tuningrel.getClick()));
		} else {
			if (tuneclick != null) {
				hybridSearchRequest.setTuneClickWeight(tuneclick);
			} else {
				hybridSearchRequest.setTuneClickWeight(String.valueOf(webrel.getClick()));
			}
		}

		hybridSearchRequest.setSmartfaqDisable(smartfaqdisable);
		hybridSearchRequest.setIgnoreSuppressionList(ignoreSuppressionList);
		if (facetField != null) {
			for (String s : facetField) {
				FacetRequestItem facetRequestItem;
				// Per-field facet options come from the raw query parameters under keys built from
				// a prefix, the field name and a suffix; only the range key uses a different
				// prefix.
				List<String> rangeValue = queryParameters.get(STRINGS[60] + s + STRINGS[12]);
				List<String> intervalValue = queryParameters.get(STRINGS[2] + s + STRINGS[32]);
				List<String> sizeValue = queryParameters.get(STRINGS[2] + s + STRINGS[59]);
				List<String> filterList = queryParameters.get(STRINGS[2] + s + STRINGS[16]);
				// Size defaults to 10 when no size parameter is sent; only its first value is
				// used, and a non-numeric value makes Integer.parseInt throw
				// NumberFormatException, failing the whole request.
				int size = 10;

				if (sizeValue != null) {
					size = Integer.parseInt(sizeValue.get(0));
				}
				// Neither range nor interval given: term facet
				if (rangeValue == null && intervalValue == null) {
					facetRequestItem = new FacetRequestItem();
					facetRequestItem.setName(s);
					facetRequestItem.setType(FacetRequestItem.FACETTYPE.TERM.name().toLowerCase());
					facetRequestItem.setSize(size);
					if (filterList != null) {
						facetRequestItem.setFilter(filterList);
					}
					facetRequestItems.add(facetRequestItem);
				}
				// Only an interval given: date facet
				if (rangeValue == null && intervalValue != null) {
					facetRequestItem = new FacetRequestItem();
					facetRequestItem.setName(s);
					facetRequestItem.setType(FacetRequestItem.FACETTYPE.DATE.name().toLowerCase());
					facetRequestItem.setSize(size);
					if (filterList != null) {
						facetRequestItem.setFilter(filterList);
					}
					if (intervalValue != null) {
						facetRequestItem.setDateInterval(intervalValue);
					}
					facetRequestItems.add(facetRequestItem);
				}
				// Only a range given: range facet
				if (rangeValue != null && intervalValue == null) {
					facetRequestItem = new FacetRequestItem();
					facetRequestItem.setName(s);
					facetRequestItem.setType(FacetRequestItem.FACETTYPE.RANGE.name().toLowerCase());
					facetRequestItem.setSize(size);
					if (filterList != null) {
						facetRequestItem.setFilter(filterList);
					}
					if (rangeValue != null) {
						facetRequestItem.setRange(rangeValue);
					}
					facetRequestItems.add(facetRequestItem);
				}
			}
			// facetonly and the facet list are set only when facet.field was sent; without it the
			// request keeps the defaults of SearchRequest.
			hybridSearchRequest.setFacetOnly(facetonly);
			hybridSearchRequest.setFacets(facetRequestItems);
			logger.info(STRINGS[24] + facetRequestItems.size() + STRINGS[14]);
		}

		// Step 1: Execute keyword search
		long searchTime = System.currentTimeMillis();
		// Keyword search runs first because the vector side needs the index IDs this search
		// resolved from the requested collections.
		SearchResponse bm25Results = CollectionManager.getInstance().getKeywordSearchAPI().search(hybridSearchRequest,
				httpHeaders, request);

		// Step 2: Execute vector (KNN) search
		List<String> collections = bm25Results.getIndexIDs();
		// checking if any of the collection indexes cannot be used for vector search
		boolean isNotSearchableIndex = collections.stream().anyMatch(this::isNotSearchable);
		SearchResponse vectorResults;
		if (isNotSearchableIndex) {
			logger.info(STRINGS[23]);
			// An empty list with zero hits lets the combining step treat this case like a vector
			// search that found nothing.
			vectorResults = new SearchResponse(); // Empty result
			vectorResults.setResult(new ArrayList<>());
			vectorResults.setHits(0L);
		} else {
			logger.info(STRINGS[61]);

			// Get embedding model
			Embedding queryEmbedding = EmbeddingModelSingleton.getInstance().embed(query).content();

			// If Query has facet/facet filter, then forward it to the Knn search
			if (hybridSearchRequest.getFacets() != null && !hybridSearchRequest.getFacets().isEmpty()) {
				logger.info(STRINGS[41] + query);
				// With facets, the whole request is passed so the KNN search can apply the same
				// facets and filters; both branches pass the literal 10 and the threshold from
				// v.threshold, which defaults to 0.6.
				vectorResults = VectorSearch.knnSearchWithFacets(collections, queryEmbedding.vectorAsList(), 10,
						similarityThreshold, hybridSearchRequest);
			} else {
				vectorResults = VectorSearch.knnSearch(collections, queryEmbedding.vectorAsList(), 10,
						similarityThreshold);
			}

			logger.info(STRINGS[29]);
		}

		searchTime = System.currentTimeMillis() - searchTime;
		hybridSearchRequest.setTotalTime(searchTime);
		Response result = hybridSearchImpl.combineSearchResults(bm25Results, vectorResults, hybridSearchRequest);
		return result;
	}

	/**
	 * Checks whether the given collection index must be searched by keyword only.
	 */
	private boolean isNotSearchable(String collection) {
		try {
			// A true result means keyword only. When no index of this exact name exists, the
			// answer depends on an index named by appending STRINGS[64]: if that one exists the
			// result is false, otherwise true.
			boolean collectionExist = ElasticRestClient.getInstance().getClient().indices()
					.exists(new GetIndexRequest(collection), RequestOptions.DEFAULT);
			if (!collectionExist) {
				return !ElasticRestClient.getInstance().getClient().indices()
						.exists(new GetIndexRequest(collection + STRINGS[64]), RequestOptions.DEFAULT);
			}
			org.opensearch.action.search.SearchRequest searchRequest = new org.opensearch.action.search.SearchRequest(
					collection);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			// Samples a single document that has the field STRINGS[63]; that one document alone
			// decides the result.
			builder.query(QueryBuilders.existsQuery(STRINGS[63]));
			builder.size(1);
			searchRequest.source(builder);
			SearchHit[] hits = ElasticRestClient.getInstance().getClient().search(searchRequest,
					RequestOptions.DEFAULT).getHits().getHits();
			// If no document has that field, the index counts as usable for vector search.
			if (hits.length <= 0) {
				return false;
			}
			Map<String, Object> source = hits[0].getSourceAsMap();
			Object value = source.get(STRINGS[45]);
			boolean matches = false;
			// The field STRINGS[45] may hold a list or a single string; a list matches only on its
			// first element, and any other type, including an absent field, counts as no match.
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				matches = !list.isEmpty() && STRINGS[15].equals(list.get(0));
			} else if (value instanceof String) {
				matches = STRINGS[36].equals(value);
			}
			if (!matches) {
				return false;
			}
			// A matching document makes the index keyword-only unless its source also contains the
			// key STRINGS[43].
			return !source.containsKey(STRINGS[43]);
		} catch (IOException e) {
			// An IOException from any cluster call is logged and yields false, so a failed probe
			// lets vector search go ahead for this collection.
			logger.error(STRINGS[11] + e.getMessage());
			return false;
		}
	}
}
