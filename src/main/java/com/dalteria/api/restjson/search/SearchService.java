/*
 * Runs keyword searches against one or several collection indices. A GET form and a POST form both
 * end in search. search resolves the collections, builds one bool query with filters, facets and
 * sorts through buildSource, and sends it to all the indices in a single call. It then drops the
 * hits that the user's permission records deny and wraps the remaining hits, paging figures and
 * the facets built by facets into the answer. The helper methods turn request text into query
 * settings: operator, sort order, page size, last page and range bounds.
 */
package com.dalteria.api.restjson.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.geo.GeoPoint;
import org.opensearch.common.unit.DistanceUnit;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.MoreLikeThisQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.opensearch.search.aggregations.bucket.range.Range;
import org.opensearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.model.UserSecurityContext;
import com.dalteria.security.service.PermissionService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Keyword search of the public API over the indices of the collections: query (or more-like-this), filters,
 * date range, geo filters, sorts, paging and facets (terms, date histogram, ranges).
 */
@Path("v2/api/search")
public class SearchService {

	private static final SBLogger logger = LogManager.getLogger(SearchService.class.getName());
	/**
	 * Upper bound applied by pageSize to any page size that is requested.
	 */
	static final int MAX_PAGE_SIZE = 1000;
	/** Field of an indexed document holding the id of its permission record. */
	static final String PERMISSION_FIELD = "spid";
	/**
	 * Searched fields with an optional "^boost" suffix; fieldBoosts splits them into names and
	 * weights.
	 */
	private static final String[] TEXT_FIELDS = { "title^3", "description^2", "keywords^2", "content" };

	/**
	 * Copies the query parameters into a SearchRequest and runs the same path as the POST form. A
	 * missing query becomes the empty string, which buildSource answers with match-all. The
	 * operator is set only when given, so the request's own default stays otherwise. Each
	 * facet.field becomes a term facet with default size.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearch(@QueryParam("query") String query, @DefaultValue("1") @QueryParam("page") int page,
			@DefaultValue("10") @QueryParam("pagesize") int pagesize, @QueryParam("col") List<String> col,
			@QueryParam("cname") List<String> cname, @QueryParam("filter") String filter,
			@QueryParam("startdate") String startdate, @QueryParam("enddate") String enddate,
			@QueryParam("sort") String sort, @QueryParam("sortdir") String sortdir,
			@QueryParam("facet.field") List<String> facetFields, @QueryParam("default") String operator,
			@QueryParam("mlt_id") String mltID, @QueryParam("pcode") String pcode, @Context HttpHeaders headers,
			@Context HttpServletRequest request) throws Exception {
		SearchRequest searchRequest = new SearchRequest();
		searchRequest.setQuery(query == null ? "" : query);
		searchRequest.setPage(page);
		searchRequest.setPageSize(pagesize);
		searchRequest.setCol(col);
		searchRequest.setCname(cname);
		searchRequest.setFilter(filter);
		searchRequest.setStartdate(startdate);
		searchRequest.setEnddate(enddate);
		searchRequest.setSort(sort);
		searchRequest.setSortdir(sortdir);
		searchRequest.setMltID(mltID);
		searchRequest.setPcode(pcode);
		if (operator != null) {
			searchRequest.setOperator(operator);
		}
		if (facetFields != null) {
			List<FacetRequestItem> facets = new ArrayList<>();
			for (String field : facetFields) {
				FacetRequestItem facet = new FacetRequestItem();
				facet.setName(field);
				facet.setType(FacetRequestItem.FACETTYPE.TERM.name().toLowerCase(Locale.ROOT));
				facets.add(facet);
			}
			searchRequest.setFacets(facets);
		}
		return search(searchRequest, headers, request);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(SearchRequest searchRequest, @Context HttpHeaders headers,
			@Context HttpServletRequest request) throws Exception {
		long start = System.currentTimeMillis();
		// If names are given but none of them resolves, the list is empty and the request fails.
		// If no names are given at all, every collection from the manager is searched.
		List<Collection> collections = resolveCollections(searchRequest.getCol(), searchRequest.getCname());
		if (collections.isEmpty()) {
			// The HTTP status is 400, while the body carries code 501.
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(501, "No collection found for the search")).build();
		}
		StringBuilder indices = new StringBuilder();
		List<String> indexIDs = new ArrayList<>();
		for (Collection c : collections) {
			// Joins the index names with commas so that one search call covers all the
			// collections. The ids are kept in the same order for the answer.
			indices.append(indices.length() == 0 ? "" : ",").append(c.getFileName());
			indexIDs.add(String.valueOf(c.getCollectionID()));
		}
		int pageSize = pageSize(searchRequest.getPageSize());
		int page = Math.max(1, searchRequest.getPage() == null ? 1 : searchRequest.getPage());
		// The first collection's index is where a more-like-this query looks up its source
		// document.
		SearchSourceBuilder source = buildSource(searchRequest, collections.get(0).getFileName(), page, pageSize);
		SearchResponse result = SearchClientFactory.getClient().search(source, indices.toString());

		com.dalteria.api.restjson.search.SearchResponse response = new com.dalteria.api.restjson.search.SearchResponse();
		// Total hits are reported as 0 when the response carries no total.
		long hits = result.getHits().getTotalHits() == null ? 0 : result.getHits().getTotalHits().value;
		List<SearchResultDocument> documents = new ArrayList<>();
		// The permission check runs only when the request enables it. A null ctx shows every hit.
		UserSecurityContext ctx = searchRequest.isPermissionFilterEnabled() ? searchRequest.getSecurityContext() : null;
		Map<String, PermissionDocument> permissions = permissions(result, ctx);
		for (SearchHit hit : result.getHits().getHits()) {
			Map<String, Object> doc = new LinkedHashMap<>(hit.getSourceAsMap());
			Object spid = doc.get(PERMISSION_FIELD);
			// A hit is dropped when the user is not admin, the hit has a spid, and either the
			// permission records could not be read or the record for that spid denies access. A
			// hit whose spid has no record is kept. hits is lowered only for the hits dropped from
			// this page.
			if (ctx != null && !ctx.isAdmin() && spid != null && (permissions == null
					|| permissions.containsKey(String.valueOf(spid)) && !ctx.hasAccess(permissions.get(String.valueOf(spid))))) {
				hits--;
				continue;
			}
			doc.put("id", hit.getId());
			// The score is NaN when the results are sorted by field, so 0 is written instead.
			doc.put("score", Float.isNaN(hit.getScore()) ? 0f : hit.getScore());
			doc.put("index", hit.getIndex());
			SearchResultDocument document = new SearchResultDocument();
			document.setSource(doc);
			documents.add(document);
		}
		// Page 3 with size 10 gives from 20. With 10 documents kept, start is 21 and end is 30;
		// with none kept, start is 0 and end is 20.
		int from = (page - 1) * pageSize;
		response.setQuery(searchRequest.getQuery());
		response.setFilter(searchRequest.getFilter());
		response.setHits(hits);
		response.setResult(documents);
		response.setIndexIDs(indexIDs);
		response.setPageSize(pageSize);
		response.setCurrentPage(page);
		response.setLastPage(lastPage(hits, pageSize));
		response.setStart(documents.isEmpty() ? 0 : from + 1);
		response.setEnd(from + documents.size());
		response.setMaxScore(Float.isNaN(result.getHits().getMaxScore()) ? 0f : result.getHits().getMaxScore());
		response.setSort(searchRequest.getSort());
		response.setSortDir(searchRequest.getSortdir());
		response.setSort1(searchRequest.getSort1());
		response.setSortDir1(searchRequest.getSortdir1());
		response.setSort2(searchRequest.getSort2());
		response.setSortDir2(searchRequest.getSortdir2());
		response.setSort3(searchRequest.getSort3());
		response.setSortDir3(searchRequest.getSortdir3());
		response.setStartdate(searchRequest.getStartdate());
		response.setEnddate(searchRequest.getEnddate());
		response.setPcode(searchRequest.getPcode());
		response.setFacets(facets(result.getAggregations(), searchRequest.getFacets()));
		// The elapsed time is reported in seconds, for example 250 ms becomes 0.25.
		response.setTime((System.currentTimeMillis() - start) / 1000.0);
		return Response.ok(response).build();
	}

	/** The collections named by id or name in col and by name in cname; all the users' collections when none is named. */
	static List<Collection> resolveCollections(List<String> col, List<String> cname) {
		CollectionManager manager = CollectionManager.getInstance();
		// Keeps the order in which collections are named and does not add an entry equal to one
		// already found.
		Set<Collection> found = new LinkedHashSet<>();
		boolean named = false;
		for (List<String> names : List.of(col == null ? List.<String>of() : col, cname == null ? List.<String>of() : cname)) {
			for (String name : names) {
				if (name == null || name.isBlank()) {
					continue;
				}
				named = true;
				String trimmed = name.trim();
				// A name made only of digits is looked up as an id, so "42" means collection 42 in
				// either list and a collection whose name is all digits cannot be reached by name.
				// A digit string too long for int makes parseInt throw NumberFormatException.
				Collection c = trimmed.chars().allMatch(Character::isDigit) ? manager.getCollection(Integer.parseInt(trimmed))
						: manager.getCollection(trimmed);
				if (c != null) {
					found.add(c);
				}
			}
		}
		// named turns true as soon as any non-blank entry appears, even if nothing resolves. Only
		// an absent or blank selection falls back to the full list.
		return named ? new ArrayList<>(found) : manager.getCollectionListOnly();
	}

	static SearchSourceBuilder buildSource(SearchRequest req, String firstIndex, int page, int pageSize) {
		BoolQueryBuilder bool = QueryBuilders.boolQuery();
		String query = req.getQuery();
		// mlt_id takes precedence over the query. Documents are matched as like the one with that
		// id in the first index, on title and content. Term and document frequency minimums of 1
		// let even rare terms count.
		if (req.getMltID() != null && !req.getMltID().isBlank()) {
			bool.must(QueryBuilders.moreLikeThisQuery(new String[] { "title", "content" }, null,
					new MoreLikeThisQueryBuilder.Item[] { new MoreLikeThisQueryBuilder.Item(firstIndex, req.getMltID()) })
					.minTermFreq(1).minDocFreq(1));
		} else if (query == null || query.isBlank() || "*".equals(query.trim())) {
			bool.must(QueryBuilders.matchAllQuery());
		} else {
			bool.must(QueryBuilders.queryStringQuery(query).fields(fieldBoosts()).defaultOperator(operator(req.getOperator())));
		}
		if (req.getFilter() != null && !req.getFilter().isBlank()) {
			// The free filter is a query string in filter context, so it narrows the results
			// without changing scores. Its terms are combined with AND whatever operator the main
			// query uses.
			bool.filter(QueryBuilders.queryStringQuery(req.getFilter()).defaultOperator(Operator.AND));
		}
		// Either date bound may be given on its own. Both bounds are inclusive on the
		// last-modified field.
		if (req.getStartdate() != null && !req.getStartdate().isBlank()
				|| req.getEnddate() != null && !req.getEnddate().isBlank()) {
			RangeQueryBuilder range = QueryBuilders.rangeQuery(FieldsEnum.LASTMODIFIED.toString());
			if (req.getStartdate() != null && !req.getStartdate().isBlank()) {
				range.gte(req.getStartdate());
			}
			if (req.getEnddate() != null && !req.getEnddate().isBlank()) {
				range.lte(req.getEnddate());
			}
			bool.filter(range);
		}
		// Both geo filters and the geo sort use this field, which is "location" unless the request
		// names another.
		String geoField = req.getGeoField() == null || req.getGeoField().isBlank() ? "location" : req.getGeoField();
		// The distance filter applies only when latitude, longitude and distance are all present;
		// otherwise it is skipped without an error.
		if (req.getGeoLat() != null && req.getGeoLon() != null && req.getGeoDistance() != null) {
			bool.filter(QueryBuilders.geoDistanceQuery(geoField).point(req.getGeoLat(), req.getGeoLon())
					.distance(req.getGeoDistance()));
		}
		// The bounding box needs all four corners; if any one is missing, the box filter is
		// dropped.
		if (req.getGeoBboxTop() != null && req.getGeoBboxLeft() != null && req.getGeoBboxBottom() != null
				&& req.getGeoBboxRight() != null) {
			bool.filter(QueryBuilders.geoBoundingBoxQuery(geoField).setCorners(req.getGeoBboxTop(), req.getGeoBboxLeft(),
					req.getGeoBboxBottom(), req.getGeoBboxRight()));
		}
		// Asks for an exact total instead of the engine's capped count, so hits and lastPage stay
		// correct on large results.
		SearchSourceBuilder source = new SearchSourceBuilder().trackTotalHits(true);
		if (req.getFacets() != null) {
			for (FacetRequestItem facet : req.getFacets()) {
				if (facet.getName() == null) {
					continue;
				}
				// A facet with filter values also restricts the results to documents holding one
				// of those values in the facet field.
				if (facet.getFilter() != null && !facet.getFilter().isEmpty()) {
					bool.filter(QueryBuilders.termsQuery(facet.getName(), facet.getFilter()));
				}
				// Any type other than date or range, including an unknown or missing one, builds a
				// terms aggregation.
				String type = facet.getType() == null ? "term" : facet.getType().toLowerCase(Locale.ROOT);
				if (type.equals("date")) {
					// Only the first interval is used, and it defaults to month. minDocCount 1
					// leaves out empty periods.
					String interval = facet.getDateInterval() == null || facet.getDateInterval().isEmpty() ? "month"
							: facet.getDateInterval().get(0);
					source.aggregation(AggregationBuilders.dateHistogram(facet.getName()).field(facet.getName())
							.calendarInterval(new DateHistogramInterval(interval)).minDocCount(1));
				} else if (type.equals("range")) {
					RangeAggregationBuilder agg = AggregationBuilders.range(facet.getName()).field(facet.getName());
					// Each range string gives one bucket, and open bounds become infinities. "10-"
					// becomes [10, +inf) and "-5" becomes (-inf, 5). A non-numeric bound makes
					// Double.valueOf throw, which fails the whole search.
					for (String r : facet.getRange() == null ? List.<String>of() : facet.getRange()) {
						Double[] bounds = parseRange(r);
						agg.addRange(bounds[0] == null ? Double.NEGATIVE_INFINITY : bounds[0],
								bounds[1] == null ? Double.POSITIVE_INFINITY : bounds[1]);
					}
					source.aggregation(agg);
				} else {
					// A size of 0 or less falls back to the ten most frequent terms.
					source.aggregation(AggregationBuilders.terms(facet.getName()).field(facet.getName())
							.size(facet.getSize() > 0 ? facet.getSize() : 10));
				}
			}
		}
		source.query(bool);
		// A facet-only request returns no documents, only the aggregations. Otherwise page 3 with
		// size 10 starts at offset 20.
		source.from(req.isFacetOnly() ? 0 : (page - 1) * pageSize).size(req.isFacetOnly() ? 0 : pageSize);
		// The geo sort is added before the other sorts, so distance in kilometres, nearest first,
		// is the primary sort key.
		if (req.isGeoSort() && req.getGeoLat() != null && req.getGeoLon() != null) {
			source.sort(SortBuilders.geoDistanceSort(geoField, new GeoPoint(req.getGeoLat(), req.getGeoLon()))
					.unit(DistanceUnit.KILOMETERS).order(SortOrder.ASC));
		}
		// Up to four sort keys are applied in order and blank ones are skipped. A score sort
		// defaults to descending and a field sort to ascending. The unmapped type keyword keeps a
		// sort on a field that some indices lack from failing the search.
		String[][] sorts = { { req.getSort(), req.getSortdir() }, { req.getSort1(), req.getSortdir1() },
				{ req.getSort2(), req.getSortdir2() }, { req.getSort3(), req.getSortdir3() } };
		for (String[] sort : sorts) {
			if (sort[0] == null || sort[0].isBlank()) {
				continue;
			}
			if (isScoreSort(sort[0])) {
				source.sort(SortBuilders.scoreSort().order(sortOrder(sort[1], SortOrder.DESC)));
			} else {
				source.sort(SortBuilders.fieldSort(sort[0]).order(sortOrder(sort[1], SortOrder.ASC)).unmappedType("keyword"));
			}
		}
		return source;
	}

	/** Facets of the answer in the order asked; a value is marked when the facet's filter selects it. */
	static List<FacetResponseItem> facets(Aggregations aggregations, List<FacetRequestItem> requested) {
		List<FacetResponseItem> facets = new ArrayList<>();
		// Answers with an empty list when the search returned no aggregations or the request asked
		// for no facets.
		if (aggregations == null || requested == null) {
			return facets;
		}
		for (FacetRequestItem request : requested) {
			// Skips unnamed facets and names without a multi-bucket aggregation. Every other
			// requested facet gets its own answer item holding a single Facet.
			if (request.getName() == null || !(aggregations.get(request.getName()) instanceof MultiBucketsAggregation agg)) {
				continue;
			}
			FacetResponseItem item = new FacetResponseItem();
			FacetResponseItem.Facet facet = new FacetResponseItem.Facet(item);
			facet.setName(request.getName());
			long count = 0;
			for (MultiBucketsAggregation.Bucket bucket : agg.getBuckets()) {
				FacetResponseItem.FacetInnerItem value = new FacetResponseItem.FacetInnerItem(item);
				// Range buckets report their bounds as strings and leave the name unset. Term and
				// date buckets report their key as the name.
				if (bucket instanceof Range.Bucket range) {
					value.setFrom(range.getFromAsString());
					value.setTo(range.getToAsString());
				} else {
					value.setName(bucket.getKeyAsString());
				}
				value.setCount(bucket.getDocCount());
				value.setFilter(request.getFilter() != null && request.getFilter().contains(bucket.getKeyAsString()));
				// The facet count is the sum of the returned bucket counts. For a terms facet this
				// covers only the top buckets, not every document with the field.
				count += bucket.getDocCount();
				facet.getFacetinner().add(value);
			}
			facet.setCount(count);
			item.getFacet().add(facet);
			facets.add(item);
		}
		return facets;
	}

	/** Permission records of the hits by their id, when the user's access must be checked; null when unreadable. */
	private static Map<String, PermissionDocument> permissions(SearchResponse result, UserSecurityContext ctx) {
		// No lookup is needed when there is no context or the user is admin. The empty map then
		// lets every hit through.
		if (ctx == null || ctx.isAdmin()) {
			return Map.of();
		}
		List<String> spids = new ArrayList<>();
		for (SearchHit hit : result.getHits().getHits()) {
			Object spid = hit.getSourceAsMap().get(PERMISSION_FIELD);
			if (spid != null) {
				spids.add(String.valueOf(spid));
			}
		}
		try {
			// Only the spids found on this page are fetched, in one call.
			return spids.isEmpty() ? Map.of() : PermissionService.getInstance().getBySpids(spids);
		} catch (Exception e) {
			// null makes search drop every hit that has a spid, while hits without one are still
			// shown.
			logger.error("Cannot read the permissions of the results: " + e.getMessage());
			// without the permissions nothing protected may be shown
			return null;
		}
	}

	/**
	 * Rebuilt on every call from TEXT_FIELDS: "title^3" becomes title with weight 3.0, and
	 * "content" becomes content with weight 1.0.
	 */
	private static Map<String, Float> fieldBoosts() {
		Map<String, Float> fields = new LinkedHashMap<>();
		for (String field : TEXT_FIELDS) {
			int caret = field.indexOf('^');
			fields.put(caret < 0 ? field : field.substring(0, caret),
					caret < 0 ? 1f : Float.parseFloat(field.substring(caret + 1)));
		}
		return fields;
	}

	/** AND when asked for (any case), else OR. */
	static Operator operator(String operator) {
		return operator != null && operator.trim().equalsIgnoreCase("and") ? Operator.AND : Operator.OR;
	}

	/**
	 * Accepts score, _score or relevance, ignoring case and surrounding spaces. The caller has
	 * already excluded null and blank values.
	 */
	static boolean isScoreSort(String field) {
		String f = field.trim().toLowerCase(Locale.ROOT);
		return f.equals("score") || f.equals("_score") || f.equals("relevance");
	}

	/** asc/desc in any case; the default for anything else. */
	static SortOrder sortOrder(String dir, SortOrder defaultOrder) {
		if (dir == null) {
			return defaultOrder;
		}
		String d = dir.trim().toLowerCase(Locale.ROOT);
		return d.equals("asc") ? SortOrder.ASC : d.equals("desc") ? SortOrder.DESC : defaultOrder;
	}

	/** Page size between 1 and the maximum; 10 when not given. */
	static int pageSize(int requested) {
		// A page size of 0 or less gives 10 and 5000 gives 1000. The result is never above
		// MAX_PAGE_SIZE.
		return requested <= 0 ? 10 : Math.min(requested, MAX_PAGE_SIZE);
	}

	/**
	 * Ceiling division with a minimum of 1. 25 hits at size 10 give (25 + 9) / 10 = 3, and 0 hits
	 * give 1.
	 */
	static int lastPage(long hits, int pageSize) {
		return (int) Math.max(1, (hits + pageSize - 1) / pageSize);
	}

	/** Bounds of a range "from-to", "from-" or "-to" (also "from:to", "from to"), null where open. */
	static Double[] parseRange(String range) {
		Double[] bounds = new Double[2];
		if (range == null) {
			return bounds;
		}
		String r = range.trim();
		int sep = -1;
		// The scan starts at index 1 so a leading minus is read as a sign. A minus after e or E is
		// treated as an exponent sign. "-5-10" splits at index 2 into -5 and 10, and "1e-3-2"
		// splits at index 4 into 0.001 and 2.
		for (int i = 1; i < r.length(); i++) {
			char c = r.charAt(i);
			if ((c == '-' && r.charAt(i - 1) != 'e' && r.charAt(i - 1) != 'E') || c == ':' || c == ' ') {
				sep = i;
				break;
			}
		}
		// A leading minus with no separator marks an open start, so "-5" is read as up to 5, not
		// as minus five.
		if (r.startsWith("-") && sep < 0) {
			bounds[1] = parse(r.substring(1));
		} else if (sep < 0) {
			bounds[0] = parse(r);
		} else {
			bounds[0] = parse(r.substring(0, sep));
			bounds[1] = parse(r.substring(sep + 1));
		}
		return bounds;
	}

	/**
	 * An empty or "*" bound means open. Any other text must parse as a double or the method throws
	 * NumberFormatException.
	 */
	private static Double parse(String value) {
		String v = value.trim();
		if (v.isEmpty() || v.equals("*")) {
			return null;
		}
		return Double.valueOf(v);
	}
}
