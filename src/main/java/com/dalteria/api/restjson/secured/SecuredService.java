/*
 * Exposes the secured search over REST in two forms: a GET built from query parameters and a POST
 * that takes a JSON SearchRequest. The GET handler copies its parameters into a SearchRequest and
 * calls the POST handler. Both paths therefore end in a fresh SecuredSearchImpl, which checks the
 * Authorization header before searching.
 */
package com.dalteria.api.restjson.secured;

import com.dalteria.api.restjson.search.SearchRequest;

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

import java.util.List;

/** Search of the public API restricted to the documents the signed-in user (Authorization: Bearer token) may see. */
@Path("v2/api/secured/search")
public class SecuredService {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearch(@QueryParam("query") String query, @DefaultValue("1") @QueryParam("page") int page,
			@DefaultValue("10") @QueryParam("pagesize") int pagesize, @QueryParam("col") List<String> col,
			@QueryParam("cname") List<String> cname, @QueryParam("filter") String filter, @Context HttpHeaders headers,
			@Context HttpServletRequest request) throws Exception {
		SearchRequest searchRequest = new SearchRequest();
		// A missing query becomes an empty string. page and pagesize fall back to 1 and 10 through
		// the annotations, while col, cname and filter pass through as given, possibly null.
		searchRequest.setQuery(query == null ? "" : query);
		searchRequest.setPage(page);
		searchRequest.setPageSize(pagesize);
		searchRequest.setCol(col);
		searchRequest.setCname(cname);
		searchRequest.setFilter(filter);
		return search(searchRequest, headers, request);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(SearchRequest searchRequest, @Context HttpHeaders headers,
			@Context HttpServletRequest request) throws Exception {
		// A new SecuredSearchImpl is built on every request, so each call looks up the Hazelcast
		// instance and the OpenSearch client again.
		return new SecuredSearchImpl().search(searchRequest, headers, request);
	}
}
