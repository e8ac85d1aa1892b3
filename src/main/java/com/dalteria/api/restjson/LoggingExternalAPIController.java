package com.dalteria.api.restjson;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.report.ESReportEngine;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * Lets search front ends outside the product (SB-PKEY header) write their searches and result clicks into the
 * search analytics, as the product's own search pages do.
 */
@Path("v2/api/log")
public class LoggingExternalAPIController extends BaseWinkAPIController {

	/** {"collection", "query", "totalResults", "timeTaken", "page"} */
	@POST
	@Path("search")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response logSearch(@HeaderParam("SB-PKEY") String key, Map<String, Object> body,
			@Context HttpServletRequest request) {
		if (!checkPKHeader(key == null ? "" : key)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(new CommonResponse(1110, "Invalid key")).build();
		}
		if (body == null || body.get("collection") == null || body.get("query") == null) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "collection and query are required")).build();
		}
		ESReportEngine.getInstance().log(String.valueOf(body.get("collection")),
				request == null ? null : request.getRemoteAddr(), String.valueOf(body.get("query")),
				number(body.get("totalResults")), number(body.get("timeTaken")), (int) Math.max(1, number(body.get("page"))));
		return Response.ok(new CommonResponse(200, "Search logged", true)).build();
	}

	/** {"collection", "title", "id", "url", "query", "pcode", "position", "page", "pageSize"} */
	@POST
	@Path("click")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response logClick(@HeaderParam("SB-PKEY") String key, Map<String, Object> body) {
		if (!checkPKHeader(key == null ? "" : key)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(new CommonResponse(1110, "Invalid key")).build();
		}
		if (body == null || body.get("collection") == null || body.get("url") == null) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new CommonResponse(400, "collection and url are required")).build();
		}
		ESReportEngine.getInstance().clicks(text(body, "collection"), text(body, "title"), text(body, "id"),
				text(body, "url"), text(body, "query"), text(body, "pcode"), String.valueOf(number(body.get("position"))),
				String.valueOf(Math.max(1, number(body.get("page")))), String.valueOf(Math.max(1, number(body.get("pageSize")))));
		return Response.ok(new CommonResponse(200, "Click logged", true)).build();
	}

	private static String text(Map<String, Object> body, String key) {
		Object value = body.get(key);
		return value == null ? null : String.valueOf(value);
	}

	private static long number(Object value) {
		if (value instanceof Number n) {
			return n.longValue();
		}
		try {
			return value == null ? 0 : Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
