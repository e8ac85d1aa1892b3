/*
 * Maps the logging REST paths onto one LoggingAdminUIService held by the controller. Every handler
 * first calls authorize with the SB-PKEY header and reaches the service only when that yields no
 * error. The service's Response is returned unchanged. JSON bodies are bound to maps, and query
 * parameters to boxed types that are null when omitted and are passed on as they are.
 */
package com.dalteria.api.restjson;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.admin.LoggingAdminUIService;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * REST API of the application's logging, the same operations as the admin UI's {@link LoggingAdminUIService}.
 *
 * Security: all operations require SB-PKEY header authentication.
 */
@Path("/v2/api/logging")
public class LoggingExternalAPIController extends BaseWinkAPIController {

	/**
	 * Created with the controller and shared by all of its handlers.
	 */
	private final LoggingAdminUIService logging = new LoggingAdminUIService();

	@GET
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfiguration(@HeaderParam("SB-PKEY") String apiKey) {
		// authorize answers null for an accepted key, so only then does the ternary call the
		// service. A rejected key returns the 401 response without touching it.
		Response authError = authorize(apiKey);
		return authError != null ? authError : logging.getConfiguration();
	}

	@PUT
	@Path("/destinations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setDestinations(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// The body map is handed over unread; its keys are interpreted by the service alone.
		return authError != null ? authError : logging.setDestinations(body);
	}

	@PUT
	@Path("/debug")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setGlobalDebug(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Same pattern as setDestinations: key check first, then the body goes to the service
		// unread.
		return authError != null ? authError : logging.setGlobalDebug(body);
	}

	@PUT
	@Path("/debug/{component}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setDebug(@PathParam("component") String component, Map<String, Object> body,
			@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// The component comes from the last path segment. A PUT to /debug/search passes "search"
		// together with the body.
		return authError != null ? authError : logging.setDebug(component, body);
	}

	@GET
	@Path("/http-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHttpMetrics(@QueryParam("limit") Integer limit, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// limit is an Integer, so an omitted parameter arrives at the service as null rather than
		// 0.
		return authError != null ? authError : logging.getHttpMetrics(limit);
	}

	@PUT
	@Path("/http-metrics")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setHttpMetrics(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		return authError != null ? authError : logging.setHttpMetrics(body);
	}

	@DELETE
	@Path("/http-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	public Response clearHttpMetrics(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Takes no body. The DELETE carries only the key header.
		return authError != null ? authError : logging.clearHttpMetrics();
	}

	@GET
	@Path("/llm-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLlmMetrics(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Read-only endpoints like this one take nothing but the key header.
		return authError != null ? authError : logging.getLlmMetrics();
	}

	@GET
	@Path("/system")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystemMetrics(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		return authError != null ? authError : logging.getSystemMetrics();
	}

	@GET
	@Path("/system/summary")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystemSummary(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		return authError != null ? authError : logging.getSystemSummary();
	}

	@GET
	@Path("/system/history")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSystemHistory(@QueryParam("limit") Integer limit, @QueryParam("from") Long from,
			@QueryParam("to") Long to, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// limit, from and to are each null when omitted. Their interpretation as bounds is the
		// service's.
		return authError != null ? authError : logging.getSystemHistory(limit, from, to);
	}

	@PUT
	@Path("/system/collection")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setSystemCollection(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Body handed on unread, like the other PUT handlers.
		return authError != null ? authError : logging.setSystemCollection(body);
	}

	@PUT
	@Path("/system/alerts")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setAlertThresholds(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Threshold values are not checked here; the service receives the raw map.
		return authError != null ? authError : logging.setAlertThresholds(body);
	}

	@POST
	@Path("/system/disks")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addDiskPath(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// POST rather than PUT, with the disk path carried in the body map.
		return authError != null ? authError : logging.addDiskPath(body);
	}

	@GET
	@Path("/ilm")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIlm(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		return authError != null ? authError : logging.getIlm();
	}

	@PUT
	@Path("/ilm/schedule")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setIlmSchedule(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// The schedule body is passed through as received.
		return authError != null ? authError : logging.setIlmSchedule(body);
	}

	@POST
	@Path("/ilm/retention")
	@Produces(MediaType.APPLICATION_JSON)
	public Response applyRetention(@QueryParam("days") Integer days, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// days is null when the query parameter is omitted.
		return authError != null ? authError : logging.applyRetention(days);
	}

	@POST
	@Path("/ilm/template")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createTemplate(@HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// Takes no body; the only input is the key header.
		return authError != null ? authError : logging.createTemplate();
	}

	@DELETE
	@Path("/ilm/indices")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteLogIndices(@QueryParam("confirm") String confirm, @HeaderParam("SB-PKEY") String apiKey) {
		Response authError = authorize(apiKey);
		// The confirm value is passed through unchecked, so whether deletion goes ahead is decided
		// by the service.
		return authError != null ? authError : logging.deleteLogIndices(confirm);
	}

	private Response authorize(String apiKey) {
		// A missing header is rejected before checkPKHeader runs. The 401 body carries code 1110.
		if (apiKey == null || !checkPKHeader(apiKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(new CommonResponse(1110, "Invalid key")).build();
		}
		return null;
	}
}
