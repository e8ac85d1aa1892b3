/*
 * Exposes one GET endpoint that checks the query parameters, collects the non-blank attribute
 * filters into a map and hands everything to EnhancedQueryExecutor's search. Whatever that call
 * returns is sent back with status 200 as JSON, and invalid input gets status 400 with an error
 * map.
 */
package com.dalteria.searchai.search;

import com.dalteria.ecommerce.query.EnhancedQueryExecutor;
import com.dalteria.ecommerce.query.SmartSearchParams;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Smart product search: keyword and embedding matches over the product knowledge graph of a collection, with
 * attribute filters, personalisation boosts ("field:value^weight") and sorting.
 */
@Path("v2/api/smart-search")
public class SmartSearchService {

	/**
	 * The order must match the values array in search, because index i pairs the i-th parameter
	 * with its filter name.
	 */
	static final List<String> FILTERS = List.of("brand", "category", "gender", "availability", "currency");

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(@QueryParam("query") String query, @QueryParam("col") String collectionId,
			@DefaultValue("10") @QueryParam("limit") int limit, @QueryParam("brand") String brand,
			@QueryParam("category") String category, @QueryParam("gender") String gender,
			@QueryParam("availability") String availability, @QueryParam("currency") String currency,
			@QueryParam("sort") String sortBy, @DefaultValue("0.5") @QueryParam("v.weight") double hybridWeight,
			@DefaultValue("1.0") @QueryParam("p.weight") double personalizationWeight,
			@QueryParam("boost") List<String> boosts, @QueryParam("email") String email,
			@DefaultValue("false") @QueryParam("explain") boolean explain) {
		// query and col must both be present and non-blank; all other parameters are optional.
		if (query == null || query.isBlank() || collectionId == null || collectionId.isBlank()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", "query and col are required"))
					.build();
		}
		// Only limit (1..100) and v.weight (0..1) are range-checked here. p.weight and sort are
		// passed on unchecked.
		if (limit < 1 || limit > 100 || hybridWeight < 0 || hybridWeight > 1) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Map.of("error", "limit must be 1..100 and v.weight 0..1")).build();
		}
		// Blank values are dropped and FILTERS order is kept: category "shoes" and gender "" give
		// {category=shoes}.
		Map<String, String> filters = new LinkedHashMap<>();
		String[] values = { brand, category, gender, availability, currency };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && !values[i].isBlank()) {
				filters.put(FILTERS.get(i), values[i]);
			}
		}
		// Boost strings and the email are carried in SmartSearchParams instead of as separate
		// arguments.
		SmartSearchParams params = new SmartSearchParams();
		params.setBoostFields(boosts);
		params.setEmail(email);
		return Response.ok(EnhancedQueryExecutor.getInstance().search(query, collectionId, limit, filters, explain,
				sortBy, hybridWeight, personalizationWeight, params)).build();
	}
}
