/*
 * REST endpoints list, read, start and remove LLM A/B tests held by the LLMABTestManager
 * singleton, which compare a control and a variant configuration of one task type. Create reads a
 * loosely typed JSON map and feeds only the fields that are present and correctly typed into an
 * LLMABTestBuilder. The builder's start call creates the test, and its IllegalStateException
 * becomes a 400 response carrying the builder's message. Tests are returned as maps from toMap.
 */
package com.dalteria.api.web.ui.ai;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.searchai.llm.LLMABTestManager;
import com.dalteria.searchai.llm.LLMABTestManager.LLMABTest;
import com.dalteria.searchai.llm.LLMABTestManager.LLMABTestBuilder;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Admin UI of the A/B tests between two LLM configurations of a task. */
@Path("/v1/llm/abtest")
public class LLMABTestServices {

	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response list(@DefaultValue("-1") @QueryParam("collectionId") int collectionId) {
		List<Map<String, Object>> tests = new ArrayList<>();
		for (LLMABTest test : LLMABTestManager.getInstance().getTests(collectionId)) {
			tests.add(test.toMap());
		}
		return Response.ok(tests).build();
	}

	@GET
	@Path("/{testId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response get(@PathParam("testId") String testId) {
		LLMABTest test = LLMABTestManager.getInstance().getTest(testId);
		return test == null ? Response.ok(new CommonResponse(404, "No such test", false)).build() : Response.ok(test.toMap()).build();
	}

	/**
	 * Starts a test of the body's "taskType" on "collectionId" between the "control" (default: the task's current
	 * provider) and the "variant" configurations ({"provider", "model", ...}), with the optional "name", "description",
	 * "trafficPercent", "minSampleSize", "maxDurationHours", "confidenceLevel", "autoPromote" and "successMetric".
	 */
	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	@SuppressWarnings("unchecked")
	public Response create(Map<String, Object> body) {
		Object taskType = body.get("taskType");
		// The variant must be a JSON object; a string or a missing value gets code 400 before any
		// builder is made.
		if (taskType == null || taskType.toString().isBlank() || !(body.get("variant") instanceof Map)) {
			return Response.ok(new CommonResponse(400, "A task type and a variant configuration are required", false)).build();
		}
		// Only a JSON number is accepted; a missing collectionId, or one sent as a string, falls
		// back to -1, the same value list uses.
		int collectionId = body.get("collectionId") instanceof Number n ? n.intValue() : -1;
		LLMABTestBuilder builder = LLMABTestManager.getInstance().createTest(taskType.toString(), collectionId)
				.withVariantConfig(LLMABTestManager.LLMConfig.fromMap((Map<String, Object>) body.get("variant")));
		if (body.get("control") instanceof Map) {
			// Without a "control" object, the builder's own control is used; the method's javadoc
			// describes it as the task's current provider.
			builder.withControlConfig(LLMABTestManager.LLMConfig.fromMap((Map<String, Object>) body.get("control")));
		}
		// Name, description and successMetric accept any JSON value and are stored through
		// toString, so 5 becomes "5".
		if (body.get("name") != null) {
			builder.withName(body.get("name").toString());
		}
		if (body.get("description") != null) {
			builder.withDescription(body.get("description").toString());
		}
		// Numeric options are truncated with intValue, so a trafficPercent of 12.9 becomes 12; a
		// value of the wrong type is ignored silently.
		if (body.get("trafficPercent") instanceof Number n) {
			builder.withTrafficSplit(n.intValue());
		}
		if (body.get("minSampleSize") instanceof Number n) {
			builder.withMinSampleSize(n.intValue());
		}
		if (body.get("maxDurationHours") instanceof Number n) {
			builder.withMaxDuration(n.intValue());
		}
		if (body.get("confidenceLevel") instanceof Number n) {
			builder.withConfidenceLevel(n.doubleValue());
		}
		if (body.get("autoPromote") instanceof Boolean b) {
			builder.withAutoPromote(b);
		}
		if (body.get("successMetric") != null) {
			builder.withSuccessMetric(body.get("successMetric").toString());
		}
		try {
			// start is the only call that validates the whole test; only IllegalStateException is
			// turned into a 400, and any other exception propagates.
			return Response.ok(builder.start().toMap()).build();
		} catch (IllegalStateException e) {
			return Response.ok(new CommonResponse(400, e.getMessage(), false)).build();
		}
	}

	@DELETE
	@Path("/{testId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response stop(@PathParam("testId") String testId) {
		// A null result from removeTest means there was no such test.
		return LLMABTestManager.getInstance().removeTest(testId) == null
				? Response.ok(new CommonResponse(404, "No such test", false)).build()
				: Response.ok(new CommonResponse(200, "Test stopped", true)).build();
	}
}
