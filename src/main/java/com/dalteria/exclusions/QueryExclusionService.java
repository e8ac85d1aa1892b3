/*
 * Serves REST endpoints that list, replace, add and delete the query exclusion mappings, all
 * stored through ConfigFile. Every write reads the current list from ConfigFile, builds a new list
 * and saves it whole with setQueryExclusionMappings, so this class keeps no state between
 * requests. Validation failures and unknown patterns are reported by the code inside a
 * CommonResponse, while the HTTP status stays 200. Only SUPER_ADMIN and ADMIN may write; MANAGER
 * may also read.
 */
package com.dalteria.exclusions;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.ConfigFile;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/** Admin UI of the query exclusions: terms left out of the recommendations of the queries matching a pattern. */
@Path("/v1/query-exclusions")
public class QueryExclusionService {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
	public Response list() {
		return Response.ok(ConfigFile.getQueryExclusionMappings()).build();
	}

	/** Replaces all mappings. */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response replace(List<QueryExclusionMapping> mappings) {
		// Every mapping is checked before anything is saved, so one invalid entry rejects the
		// whole list and the stored mappings stay as they were.
		for (QueryExclusionMapping mapping : mappings) {
			if (!valid(mapping)) {
				return Response.ok(new CommonResponse(400, "Each mapping needs a query pattern", false)).build();
			}
		}
		ConfigFile.setQueryExclusionMappings(mappings);
		return Response.ok(new CommonResponse(200, "Query exclusions saved", true)).build();
	}

	/** Adds a mapping, or replaces the one of the same query pattern. */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response add(QueryExclusionMapping mapping) {
		if (!valid(mapping)) {
			return Response.ok(new CommonResponse(400, "A query pattern is required", false)).build();
		}
		// Removing the stored mapping with the same pattern first keeps one mapping per pattern;
		// the new one is then appended at the end of the list.
		List<QueryExclusionMapping> mappings = without(mapping.getQueryPattern());
		mappings.add(mapping);
		ConfigFile.setQueryExclusionMappings(mappings);
		return Response.ok(new CommonResponse(200, "Query exclusion saved", true)).build();
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response delete(@QueryParam("query") String queryPattern) {
		List<QueryExclusionMapping> mappings = without(queryPattern);
		// Nothing was removed when the filtered list is as long as the stored one, e.g. 3 stored
		// and 3 kept gives the 404 response; a null pattern keeps every mapping and so always ends
		// here.
		if (mappings.size() == ConfigFile.getQueryExclusionMappings().size()) {
			return Response.ok(new CommonResponse(404, "No mapping of that query pattern", false)).build();
		}
		ConfigFile.setQueryExclusionMappings(mappings);
		return Response.ok(new CommonResponse(200, "Query exclusion deleted", true)).build();
	}

	/**
	 * True only for a non-null mapping whose pattern has at least one non-whitespace character;
	 * shared by replace and add.
	 */
	static boolean valid(QueryExclusionMapping mapping) {
		return mapping != null && mapping.getQueryPattern() != null && !mapping.getQueryPattern().isBlank();
	}

	/** The stored mappings except the one of the pattern (compared without case). */
	private static List<QueryExclusionMapping> without(String queryPattern) {
		List<QueryExclusionMapping> mappings = new ArrayList<>();
		for (QueryExclusionMapping m : ConfigFile.getQueryExclusionMappings()) {
			// Only the given pattern is trimmed, while stored patterns are compared as saved, so a
			// stored pattern with surrounding spaces is never matched here.
			if (queryPattern == null || !queryPattern.trim().equalsIgnoreCase(m.getQueryPattern())) {
				mappings.add(m);
			}
		}
		return mappings;
	}
}
