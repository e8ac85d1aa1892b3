/*
 * Maps read-only GET endpoints onto the shared ProductGraphQueryService instance and wraps each
 * result in a JSON Response. Every endpoint except stats rejects a missing col with 400. Limits
 * pass through limit() before reaching the graph. Lookups that come back empty become 404
 * responses with an error map.
 */
package com.dalteria.searchai.search;

import com.dalteria.ecommerce.query.ProductGraphQueryService;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;

/** Read-only public API of the product knowledge graph of a collection ("col"): products, context and relations. */
@Path("v2/api/product-kg")
@Produces(MediaType.APPLICATION_JSON)
public class ProductKGPublicService {

	/**
	 * Upper bound applied by limit(); 1 is the lower bound.
	 */
	private static final int MAX_LIMIT = 100;

	private static ProductGraphQueryService graph() {
		return ProductGraphQueryService.getInstance();
	}

	@GET
	@Path("search")
	public Response search(@QueryParam("q") String q, @QueryParam("col") String col,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		// A blank q such as "  " is rejected as well as a missing one, but col is only checked for
		// null, so an empty col reaches the graph.
		if (q == null || q.isBlank()) {
			return bad("q is required");
		}
		return col == null ? bad("col is required") : Response.ok(graph().searchProducts(q, col, limit(limit))).build();
	}

	@GET
	@Path("product/{id}")
	public Response product(@PathParam("id") String id, @QueryParam("col") String col) {
		return col == null ? bad("col is required") : found(graph().getProduct(id, col), id);
	}

	@GET
	@Path("product/{id}/context")
	public Response context(@PathParam("id") String id, @QueryParam("col") String col) {
		return col == null ? bad("col is required") : found(graph().getProductContext(id, col), id);
	}

	/** kind: relationships, compatible, upgrades or similar. */
	@GET
	@Path("product/{id}/{kind}")
	public Response related(@PathParam("id") String id, @PathParam("kind") String kind, @QueryParam("col") String col,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		if (col == null) {
			return bad("col is required");
		}
		int n = limit(limit);
		// Unknown kinds fall through to 404 rather than 400, so a path such as product/7/foo looks
		// like a missing resource.
		return switch (kind) {
			case "relationships" -> Response.ok(graph().getProductRelationships(id, col, n)).build();
			case "compatible" -> Response.ok(graph().getCompatibleProducts(id, col, n)).build();
			case "upgrades" -> Response.ok(graph().getUpgradeOptions(id, col, n)).build();
			case "similar" -> Response.ok(graph().getSimilarProducts(id, col, n)).build();
			default -> Response.status(Response.Status.NOT_FOUND).entity(Map.of("error", "Unknown relation " + kind)).build();
		};
	}

	@GET
	@Path("compare")
	public Response compare(@QueryParam("p1") String p1, @QueryParam("p2") String p2, @QueryParam("col") String col) {
		if (p1 == null || p2 == null || col == null) {
			return bad("p1, p2 and col are required");
		}
		ProductGraphQueryService.ProductComparison comparison = graph().compareProducts(p1, p2, col);
		// compareProducts signals a missing product with null rather than an Optional, hence this
		// null check instead of found().
		return comparison == null ? Response.status(Response.Status.NOT_FOUND).entity(Map.of("error", "Products not found")).build()
				: Response.ok(comparison).build();
	}

	@GET
	@Path("stats")
	public Response stats(@QueryParam("col") String col) {
		// Unlike the other endpoints, col is forwarded as given, including null.
		return Response.ok(graph().getStatistics(col)).build();
	}

	/**
	 * Clamps into 1..MAX_LIMIT: 0 or -5 becomes 1, 500 becomes 100, and 25 stays 25.
	 */
	static int limit(int limit) {
		return Math.max(1, Math.min(MAX_LIMIT, limit));
	}

	/**
	 * A present Optional gives 200 with its value; an empty one gives 404 with {"error": "No
	 * product <id>"}.
	 */
	private static Response found(Optional<?> value, String id) {
		return value.isPresent() ? Response.ok(value.get()).build()
				: Response.status(Response.Status.NOT_FOUND).entity(Map.of("error", "No product " + id)).build();
	}

	private static Response bad(String message) {
		return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", message)).build();
	}
}
