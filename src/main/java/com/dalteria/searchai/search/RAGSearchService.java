/*
 * Handles a GET by validating the query, resolving the named collections and looking up a sticky
 * A/B arm for the session. It then runs the regular keyword search and, when allowed, a
 * nearest-neighbour vector search, and lets RAGSearchImpl build one response from one or both
 * result sets. An assignment overrides the vector weight and threshold taken from the query
 * string, and it receives a metrics record once the response is built.
 */
package com.dalteria.searchai.search;

import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * RAG search: keyword results of the public search fused with the passages nearest the query in the vector index,
 * under the settings of a running search A/B test when the session is part of one.
 */
@Path("v2/api/rag-search")
public class RAGSearchService {

	/**
	 * Used both to find the A/B test covering this search and to tag the recorded metrics.
	 */
	static final String SEARCH_TYPE = "rag";
	private static final SBLogger logger = LogManager.getLogger(RAGSearchService.class.getName());

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(@QueryParam("query") String query, @DefaultValue("1") @QueryParam("page") int page,
			@DefaultValue("10") @QueryParam("pagesize") int pagesize, @QueryParam("cname") List<String> cname,
			@QueryParam("col") List<String> col, @QueryParam("filter") String filter,
			@QueryParam("startdate") String startdate, @QueryParam("enddate") String enddate,
			@QueryParam("sort") String sort, @QueryParam("sortdir") String sortdir,
			@DefaultValue("0.2") @QueryParam("v.weight") double vectorWeight,
			@DefaultValue("0.6") @QueryParam("v.threshold") double threshold, @QueryParam("pretty") boolean pretty,
			@QueryParam("session") String sessionId, @Context HttpHeaders headers,
			@Context HttpServletRequest request) throws Exception {
		if (query == null || query.isBlank()) {
			return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"query is required\"}").build();
		}
		// Holds the query-string settings; the A/B step below may overwrite its weight and
		// threshold before the vector search reads them.
		RAGSearchRequest rag = new RAGSearchRequest();
		rag.setQuery(query);
		rag.setPage(page);
		rag.setPageSize(pagesize);
		rag.setCname(cname);
		rag.setCol(col);
		rag.setFilter(filter);
		rag.setStartdate(startdate);
		rag.setEnddate(enddate);
		rag.setSort(sort);
		rag.setSortdir(sortdir);
		rag.setVectorWeight(vectorWeight);
		rag.setVectorSearchThreshold(threshold);
		rag.setPretty(pretty);

		List<Collection> collections = collections(cname, col);
		String session = sessionKey(sessionId, request);
		// Only the first resolved collection's ID selects the test. With no resolvable collection
		// there is no assignment, and no vector search either.
		SearchABTestManager.SearchABTestAssignment assignment = collections.isEmpty() ? null
				: SearchABTestManager.getInstance().getAssignment(collections.get(0).getCollectionID(), SEARCH_TYPE,
						session);
		if (assignment != null && assignment.config() != null) {
			rag.setVectorWeight(assignment.config().getVectorWeight());
			rag.setVectorSearchThreshold(assignment.config().getVectorThreshold());
		}
		// Timing starts here, so it covers the keyword search, embedding and vector search but not
		// the collection lookup or A/B assignment.
		long start = System.currentTimeMillis();
		SearchRequest keyword = new SearchRequest();
		keyword.setQuery(query);
		keyword.setPage(page);
		keyword.setPageSize(pagesize);
		keyword.setCname(cname);
		keyword.setCol(col);
		keyword.setFilter(filter);
		keyword.setStartdate(startdate);
		keyword.setEnddate(enddate);
		keyword.setSort(sort);
		keyword.setSortdir(sortdir);
		Response keywordResponse = new SearchService().search(keyword, headers, request);
		// A non-SearchResponse entity, such as an error from the keyword service, is returned
		// unchanged. No vector search runs and no metrics are recorded.
		if (!(keywordResponse.getEntity() instanceof SearchResponse keywordResult)) {
			return keywordResponse;
		}
		SearchResponse vectorResult = null;
		// A weight of 0, from the request or from the test arm, skips embedding entirely.
		if (rag.getVectorWeight() > 0 && !collections.isEmpty()) {
			try {
				List<String> indices = collections.stream().map(Collection::getFileName).toList();
				// The query is embedded once; pagesize is passed as the number of neighbours, and
				// the threshold is the one possibly replaced by the A/B config.
				vectorResult = VectorSearch.knnSearch(indices,
						EmbeddingModelSingleton.getInstance().embed(query).content().vectorAsList(), pagesize,
						rag.getVectorSearchThreshold());
			} catch (RuntimeException e) {
				// Only runtime failures are caught here; the search continues with the keyword
				// results alone.
				logger.warn("Vector search unavailable, keyword results only: " + e.getMessage());
			}
		}
		RAGSearchImpl impl = new RAGSearchImpl();
		// Without vector results the keyword set alone is rendered with the elapsed time;
		// otherwise both sets are fused.
		Response response = vectorResult == null
				? impl.createSingleSearchResponse(keywordResult, rag, System.currentTimeMillis() - start, assignment)
				: impl.combineSearchResults(keywordResult, vectorResult, rag, assignment);
		if (assignment != null) {
			// Hits are summed across both result sets, e.g. 40 keyword and 10 vector hits record
			// 50.
			SearchMetrics.recordSearch(assignment.testId(), assignment.variant(), session, SEARCH_TYPE,
					(int) keywordResult.getHits() + (vectorResult == null ? 0 : (int) vectorResult.getHits()),
					System.currentTimeMillis() - start);
		}
		return response;
	}

	/** The session parameter, else the HTTP session, else the client address: what keeps a user in one test arm. */
	private static String sessionKey(String sessionId, HttpServletRequest request) {
		// An explicit session parameter always wins. Without a servlet request there is nothing
		// else to fall back on, so the key may be null.
		if (sessionId != null || request == null) {
			return sessionId;
		}
		// getSession(false) never creates a session, so anonymous clients are keyed by remote
		// address.
		return request.getSession(false) != null ? request.getSession(false).getId() : request.getRemoteAddr();
	}

	/**
	 * Merges cname and col entries, in that order, into distinct collections; unknown names are
	 * skipped.
	 */
	private static List<Collection> collections(List<String> cname, List<String> col) {
		CollectionManager manager = CollectionManager.getInstance();
		List<Collection> found = new ArrayList<>();
		for (List<String> names : List.of(cname == null ? List.<String>of() : cname, col == null ? List.<String>of() : col)) {
			for (String name : names) {
				String n = name == null ? "" : name.trim();
				// All-digit names are IDs: "12" looks up collection 12, while " news " is trimmed
				// to "news" and looked up by name. A digit-only string too large for an int makes
				// Integer.parseInt throw NumberFormatException.
				Collection c = n.isEmpty() ? null : n.chars().allMatch(Character::isDigit)
						? manager.getCollection(Integer.parseInt(n)) : manager.getCollection(n);
				if (c != null && !found.contains(c)) {
					found.add(c);
				}
			}
		}
		return found;
	}
}
