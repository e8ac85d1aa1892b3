/*
 * The contract the controller calls: it turns a recommendations request and URI info into a JAX-RS
 * response.
 */
package com.dalteria.searchai.search.recommendations;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

public interface RecommendationsService {
	
	public Response getRecommendations(RecommendationsRequest request, UriInfo uriInfo);

}
