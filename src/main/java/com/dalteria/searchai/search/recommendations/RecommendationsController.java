/*
 * A JAX-RS resource at v2/api/recommendations. Each controller instance builds its own
 * RecommendationsServiceImpl from the injected servlet request and headers. The POST handler
 * passes the JSON-bound request and the URI info to that service and returns the service's
 * response unchanged.
 */
package com.dalteria.searchai.search.recommendations;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

@Path("v2/api/recommendations")
public class RecommendationsController {

	private final RecommendationsService service;

	public RecommendationsController(@Context HttpServletRequest servletRequest,
			@Context HttpHeaders headers) {
		service = new RecommendationsServiceImpl(servletRequest, headers);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRecommendations(RecommendationsRequest request, @Context UriInfo uriInfo) {
		try {
			return service.getRecommendations(request, uriInfo);
		} catch (Exception e) {
			// Any exception becomes a 500 response whose body is the exception message. String
			// concatenation turns a null message into the text "null".
			return Response.serverError().entity("" + e.getMessage()).build();
		}
	}

}
