/*
 * Serves smart suggest queries over GET and POST. The GET handler packs its query parameters into
 * a SmartSuggestQueryData and calls the POST handler. The POST handler checks q and passes
 * everything else to the SmartSuggestImpl singleton, whose response is returned unchanged.
 */
package com.dalteria.api.restjson.smartsuggest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** Public query endpoint of the smart suggest indices: suggestions or products for what the user typed so far. */
@Path("v2/api/smartsuggest")
public class SmartSuggestSearchService {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response suggest(@QueryParam("q") String q, @QueryParam("lang") String lang, @QueryParam("limit") Integer limit,
			@QueryParam("cname") String cname, @QueryParam("type") String type) {
		SmartSuggestQueryData data = new SmartSuggestQueryData();
		data.setQ(q);
		data.setLang(lang);
		data.setLimit(limit);
		data.setCname(cname);
		data.setType(type);
		return suggest(data);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response suggest(SmartSuggestQueryData data) {
		// A null body, a null q or a q of only whitespace gets 400 with a fixed JSON error text.
		// lang, limit, cname and type are passed on unchecked.
		if (data == null || data.getQ() == null || data.getQ().isBlank()) {
			return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"q is required\"}").build();
		}
		return SmartSuggestImpl.getInstance().smartSuggest(data);
	}
}
