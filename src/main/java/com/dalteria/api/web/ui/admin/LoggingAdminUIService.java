/*
 * Runs the admin logging endpoints as thin adapters over static logging services. Each handler
 * reads a loosely typed JSON map, converts values with the flag and number helpers, and calls the
 * matching static setter or query. Handlers that change the saved configuration call
 * LoggingConfigPersistence.saveConfiguration and then answer through getConfiguration, so the
 * client sees the configuration as it was saved. Conversion errors arrive as
 * IllegalArgumentException, of which NumberFormatException is one, and become 400 with a
 * CommonResponse body. flag never throws, because any value other than a true text counts as
 * false.
 */
package com.dalteria.api.web.ui.admin;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.logging.DebugConfig;
import com.dalteria.logging.HttpMetricsLogger;
import com.dalteria.logging.ILMScheduler;
import com.dalteria.logging.LLMMetricsService;
import com.dalteria.logging.LogDestinationConfig;
import com.dalteria.logging.LoggingConfigPersistence;
import com.dalteria.logging.OpenSearchILMManager;
import com.dalteria.logging.SystemMetricsService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Admin UI of the application's logging: the logging configuration (log destinations, debug switches, HTTP metrics
 * and ILM schedule, saved through {@link LoggingConfigPersistence}), the retention of the OpenSearch log indices,
 * and the system, HTTP and LLM metrics.
 */
@Path("v1/logging")
public class LoggingAdminUIService {

	/** The saved logging configuration, as LoggingConfigPersistence writes it. */
	@GET
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getConfiguration() {
		// Returns the JSON text from LoggingConfigPersistence unchanged. The media type is given
		// explicitly because the entity is a string, not a map.
		return Response.ok(LoggingConfigPersistence.getConfigurationAsJson(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Sets the log destinations and the OpenSearch log index settings given in the body ("destinations", "retention",
	 * "rotation", "indexPrefix", "bufferSize", "batchSize", "flushIntervalMs", "consoleEnabled"), then saves them.
	 */
	@PUT
	@Path("/destinations")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setDestinations(Map<String, Object> request) {
		// Settings are applied one by one in this order. A bad value throws out of the try and
		// gives 400. The settings applied before it stay in effect, but the save below is skipped.
		try {
			// destinations is used only when it is a JSON array. Any other type, a single string
			// included, is ignored without error. An empty array sets an empty destination set.
			if (request.get("destinations") instanceof Collection<?> names) {
				Set<LogDestinationConfig.Destination> destinations = EnumSet.noneOf(LogDestinationConfig.Destination.class);
				for (Object name : names) {
					// A name that differs from a constant, even only in case, throws
					// IllegalArgumentException. So does a null element, which becomes the text
					// "null".
					destinations.add(LogDestinationConfig.Destination.valueOf(String.valueOf(name)));
				}
				// The set is built completely before it replaces the global one, so a bad name
				// leaves the old destinations in place.
				LogDestinationConfig.setGlobalDestinations(destinations);
			}
			// The check is containsKey, not a null check. A key present with a null value becomes
			// the text "null", which no enum constant can match, so the request gets 400.
			if (request.containsKey("retention")) {
				LogDestinationConfig.setGlobalRetention(
						LogDestinationConfig.RetentionPolicy.valueOf(String.valueOf(request.get("retention"))));
			}
			if (request.containsKey("rotation")) {
				LogDestinationConfig.setGlobalRotation(
						LogDestinationConfig.RotationStrategy.valueOf(String.valueOf(request.get("rotation"))));
			}
			if (request.containsKey("indexPrefix")) {
				// A JSON null here sets the four-letter text "null" as the prefix.
				LogDestinationConfig.setOpenSearchIndexPrefix(String.valueOf(request.get("indexPrefix")));
			}
			if (request.containsKey("bufferSize")) {
				// number returns a double, and the cast truncates it. 1024.9 becomes 1024, and a
				// value beyond the int range saturates at Integer.MAX_VALUE or MIN_VALUE.
				LogDestinationConfig.setOpenSearchBufferSize((int) number(request, "bufferSize"));
			}
			if (request.containsKey("batchSize")) {
				LogDestinationConfig.setOpenSearchBatchSize((int) number(request, "batchSize"));
			}
			if (request.containsKey("flushIntervalMs")) {
				// Cast to long, so fractional milliseconds are dropped.
				LogDestinationConfig.setOpenSearchFlushIntervalMs((long) number(request, "flushIntervalMs"));
			}
			if (request.containsKey("consoleEnabled")) {
				// Only true, or the text true in any case, turns the console on. Every other
				// value, null included, turns it off.
				LogDestinationConfig.setConsoleEnabled(flag(request, "consoleEnabled"));
			}
		} catch (IllegalArgumentException e) {
			return badRequest(e.getMessage());
		}
		// Reached only when every setting in the body converted, so the whole batch is saved once.
		LoggingConfigPersistence.saveConfiguration();
		// Answers with the stored configuration text, not an echo of the request.
		return getConfiguration();
	}

	/** Switches the debug output of every component on or off ({"enabled": true|false}), then saves it. */
	@PUT
	@Path("/debug")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setGlobalDebug(Map<String, Object> request) {
		// A missing body or a missing key counts as false, so an empty PUT turns global debug off.
		if (flag(request, "enabled")) {
			DebugConfig.enableGlobalDebug();
		} else {
			DebugConfig.disableGlobalDebug();
		}
		LoggingConfigPersistence.saveConfiguration();
		return getConfiguration();
	}

	/** Switches the debug output of one component (a DebugConfig component or its logger name) on or off, then saves it. */
	@PUT
	@Path("/debug/{component}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setDebug(@PathParam("component") String component, Map<String, Object> request) {
		// The component is checked before the body is read, so an unknown name gives 400 whatever
		// the body holds.
		if (!DebugConfig.isValidComponent(component)) {
			return badRequest("Unknown component " + component);
		}
		if (flag(request, "enabled")) {
			DebugConfig.enableDebug(component);
		} else {
			DebugConfig.disableDebug(component);
		}
		LoggingConfigPersistence.saveConfiguration();
		return getConfiguration();
	}

	/** Whether HTTP metrics are logged, how many were, and the latest ones (at most limit). */
	@GET
	@Path("/http-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getHttpMetrics(@QueryParam("limit") Integer limit) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("enabled", HttpMetricsLogger.isEnabled());
		result.put("count", HttpMetricsLogger.getMetricsCount());
		// A missing limit means 100. Any given value, zero or negative included, is passed to
		// HttpMetricsLogger as is.
		result.put("metrics", HttpMetricsLogger.getRecentMetrics(limit == null ? 100 : limit));
		return Response.ok(result).build();
	}

	/** Switches the HTTP metrics on or off ({"enabled": true|false}), then saves it. */
	@PUT
	@Path("/http-metrics")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setHttpMetrics(Map<String, Object> request) {
		HttpMetricsLogger.setEnabled(flag(request, "enabled"));
		LoggingConfigPersistence.saveConfiguration();
		// Calls the getter with limit 0. The answer carries the new enabled flag and the count,
		// along with whatever getRecentMetrics returns for 0.
		return getHttpMetrics(0);
	}

	@DELETE
	@Path("/http-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response clearHttpMetrics() {
		// Unlike the switches, this call does not save the configuration.
		HttpMetricsLogger.clearMetrics();
		return Response.ok(new CommonResponse(200, "HTTP metrics cleared", true)).build();
	}

	/** The LLM call counters, by model. */
	@GET
	@Path("/llm-metrics")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getLlmMetrics() {
		return Response.ok(LLMMetricsService.toJson()).build();
	}

	/** CPU, memory, disk, GC, thread and JVM metrics with the current alerts. */
	@GET
	@Path("/system")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getSystemMetrics() {
		return Response.ok(SystemMetricsService.getAllMetrics()).build();
	}

	@GET
	@Path("/system/summary")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getSystemSummary() {
		return Response.ok(SystemMetricsService.getSummary()).build();
	}

	/** The collected samples, newest first: those between from and to (epoch milliseconds) when given, else the latest. */
	@GET
	@Path("/system/history")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getSystemHistory(@QueryParam("limit") Integer limit, @QueryParam("from") Long from,
			@QueryParam("to") Long to) {
		// A range takes precedence over limit, which is then ignored. With only from=1000, to
		// becomes the current time. With only to, from becomes 0, the epoch.
		if (from != null || to != null) {
			return Response.ok(SystemMetricsService.getHistoryInRange(from == null ? 0 : from,
					to == null ? System.currentTimeMillis() : to)).build();
		}
		// With no bounds, a missing limit means the latest 60 samples.
		return Response.ok(SystemMetricsService.getHistory(limit == null ? 60 : limit)).build();
	}

	/** Starts ({"enabled": true, "intervalSeconds": n}) or stops the collection of system samples. */
	@PUT
	@Path("/system/collection")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setSystemCollection(Map<String, Object> request) {
		try {
			// Unless enabled is true, collection stops. A missing intervalSeconds restarts
			// collection with the interval the service reports now.
			if (flag(request, "enabled")) {
				SystemMetricsService.startCollection(request.containsKey("intervalSeconds")
						? (int) number(request, "intervalSeconds") : SystemMetricsService.getCollectionIntervalSeconds());
			} else {
				SystemMetricsService.stopCollection();
			}
		} catch (IllegalArgumentException e) {
			return badRequest(e.getMessage());
		}
		// The answer is read back from the service after the change, not echoed from the request.
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("enabled", SystemMetricsService.isCollectionEnabled());
		result.put("intervalSeconds", SystemMetricsService.getCollectionIntervalSeconds());
		return Response.ok(result).build();
	}

	/** Sets the alert thresholds, in percent ({"cpu", "memory", "disk"}), and returns the alerts they give now. */
	@PUT
	@Path("/system/alerts")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setAlertThresholds(Map<String, Object> request) {
		try {
			// All three thresholds are required. A missing key makes number parse the text "null",
			// which throws NumberFormatException. Arguments are evaluated before the call, so the
			// request gets 400 with no threshold changed.
			SystemMetricsService.setAlertThresholds(number(request, "cpu"), number(request, "memory"),
					number(request, "disk"));
		} catch (IllegalArgumentException e) {
			return badRequest(e.getMessage());
		}
		// Returns the alerts computed under the new thresholds, not the thresholds themselves.
		return Response.ok(SystemMetricsService.checkAlerts()).build();
	}

	/** Adds a mount path ({"path"}) to the disks whose usage is checked. */
	@POST
	@Path("/system/disks")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response addDiskPath(Map<String, Object> request) {
		Object path = request.get("path");
		// A missing, null or blank path gives 400. Any other value is used as its text, and this
		// method does not check that the path exists.
		if (path == null || String.valueOf(path).isBlank()) {
			return badRequest("path is required");
		}
		SystemMetricsService.addDiskPath(String.valueOf(path));
		// Answers with the disk metrics as the service reports them after the addition.
		return Response.ok(SystemMetricsService.getDiskMetrics()).build();
	}

	/** The ILM schedule and the statistics of the log indices. */
	@GET
	@Path("/ilm")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getIlm() {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("schedule", ILMScheduler.getScheduleInfo());
		result.put("indices", OpenSearchILMManager.getIndexStats());
		return Response.ok(result).build();
	}

	/**
	 * Sets the ILM schedule ({"hour", "minute", "intervalHours"}) and starts or stops it ({"enabled"}); the scheduler
	 * saves its time and interval itself.
	 */
	@PUT
	@Path("/ilm/schedule")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response setIlmSchedule(Map<String, Object> request) {
		try {
			// Either key alone is enough to set the time, but both are then read. Sending only
			// hour makes minute parse "null", which gives 400.
			if (request.containsKey("hour") || request.containsKey("minute")) {
				ILMScheduler.setScheduledTime((int) number(request, "hour"), (int) number(request, "minute"));
			}
			if (request.containsKey("intervalHours")) {
				ILMScheduler.setIntervalHours((long) number(request, "intervalHours"));
			}
		} catch (IllegalArgumentException e) {
			return badRequest(e.getMessage());
		}
		// Only a present enabled key starts or stops the scheduler, and only then is the
		// configuration saved. A non-boolean value counts as false and stops it.
		if (request.containsKey("enabled")) {
			if (flag(request, "enabled")) {
				ILMScheduler.start();
			} else {
				ILMScheduler.stop();
			}
			LoggingConfigPersistence.saveConfiguration();
		}
		return Response.ok(ILMScheduler.getScheduleInfo()).build();
	}

	/**
	 * Deletes the log indices older than the retention now: the configured one, or the retention policy of the given
	 * number of days.
	 */
	@POST
	@Path("/ilm/retention")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response applyRetention(@QueryParam("days") Integer days) {
		// Both branches return the number of indices deleted, sent as {"deleted": n}. days is not
		// range-checked here.
		int deleted = days == null ? ILMScheduler.triggerRetentionNow() : OpenSearchILMManager.forceCleanup(days);
		return Response.ok(Map.of("deleted", deleted)).build();
	}

	/** Creates or updates the index template of the log indices. */
	@POST
	@Path("/ilm/template")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response createTemplate() {
		boolean created = OpenSearchILMManager.createLogIndexTemplate();
		// A failure still answers HTTP 200, with code 500 only inside the body, so clients must
		// read the success flag.
		return Response.ok(new CommonResponse(created ? 200 : 500,
				created ? "Log index template created" : "Log index template not created", created)).build();
	}

	/** Deletes every log index; the confirmation that OpenSearchILMManager expects must be given. */
	@DELETE
	@Path("/ilm/indices")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response deleteLogIndices(@QueryParam("confirm") String confirm) {
		// The confirm text is passed through unchecked, and OpenSearchILMManager alone decides
		// whether it matches. A refusal comes back as HTTP 200 with code 400 inside the body.
		boolean deleted = OpenSearchILMManager.deleteAllLogIndices(confirm);
		return Response.ok(new CommonResponse(deleted ? 200 : 400,
				deleted ? "Log indices deleted" : "Log indices not deleted", deleted)).build();
	}

	private static boolean flag(Map<String, Object> request, String key) {
		// Any value is turned into text and parsed. true, "TRUE" and "True" give true. false,
		// null, "yes", 1 and a null map give false.
		return request != null && Boolean.parseBoolean(String.valueOf(request.get(key)));
	}

	/** The number under the key; a missing or malformed one throws NumberFormatException. */
	private static double number(Map<String, Object> request, String key) {
		Object value = request.get(key);
		// JSON numbers pass through doubleValue. A text such as " 12 " is trimmed and parsed to
		// 12.0, while "abc" or a missing key throws.
		return value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
	}

	/**
	 * Shared by the handlers so that input errors answer with a real HTTP 400 status, unlike the
	 * CommonResponse codes sent inside 200 answers elsewhere in this class.
	 */
	private static Response badRequest(String message) {
		return Response.status(Response.Status.BAD_REQUEST).entity(new CommonResponse(400, message, false)).build();
	}
}
