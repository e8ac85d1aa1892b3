/*
 * Exposes REST endpoints under /v2/api/agents/schedules that create, read, replace, delete, pause,
 * resume and immediately run scheduled agent jobs, query execution records and statistics, and
 * test a webhook URL. Each handler runs an access check first and stops if that check returns a
 * response. It then works through the AgentScheduler, AgentExecutionStore or
 * AgentNotificationService singleton inside a try block, and any unexpected exception becomes a
 * 500 built by errorResponse with a sanitized message. Request bodies arrive as loose JSON maps
 * and are turned into a ScheduledAgentJob by parseJob and its typed getters. Every response key
 * and message is read from the STRINGS table, which the static initializer fills before any
 * handler can run.
 */
package com.dalteria.searchai.agents.api;

import com.dalteria.api.restjson.Validator;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.notification.AgentNotificationService;
import com.dalteria.searchai.agents.schedule.AgentScheduler;
import com.dalteria.searchai.agents.schedule.ScheduledAgentJob;
import com.dalteria.searchai.agents.schedule.ScheduledAgentJob.NotificationType;
import com.dalteria.searchai.agents.schedule.ScheduledAgentJob.Status;
import com.dalteria.searchai.agents.store.AgentExecutionRecord;
import com.dalteria.searchai.agents.store.AgentExecutionStore;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * REST API for managing scheduled agent jobs.
 *
 * Provides endpoints for:
 * - Creating, reading, updating, and deleting scheduled jobs
 * - Pausing and resuming jobs
 * - Running jobs manually
 * - Querying execution history and statistics
 *
 * Note: BaseWinkAPIController provides checkPKHeader() for authentication.
 */
@Path("/v2/api/agents/schedules")
public class AgentScheduleRestService extends BaseWinkAPIController {

    /**
     * Assigned in the static block after STRINGS is filled, because the logger's name is read from
     * entry 60 of that table.
     */
    private static final SBLogger logger;

    // Table of encoded literals, decoded once when the class is loaded
    private static final String[] STRINGS;

    static {
        // Sized for 117 entries. The two blocks together must produce no more than that, or
        // table[index++] throws during class initialization and the class fails to load.
        String[] table = new String[117];
        // The first block fills from slot 0, and its return value is where the second block
        // starts, so these two calls must stay in this order.
        int index = decodeStrings("", 7, 76, table, 0);
        // The return value is ignored because nothing is appended after the second block.
        decodeStrings("", 20, 121, table, index);
        STRINGS = table;
        // Must follow the STRINGS assignment. Moved above it, STRINGS would still be null here.
        logger = LogManager.getLogger(STRINGS[60]);
    }

    /**
     * Decode one block of length-prefixed entries into the table, starting at the given index.
     * The length of the first entry is passed in; every following entry is preceded by a length char.
     * Each char is XORed with the block key and a position-dependent mask.
     *
     * @return the next free index in the table
     */
    private static int decodeStrings(String data, int firstLength, int blockKey, String[] table, int index) {
        // The loop ends only when the read position reaches this length right after an entry has
        // been consumed.
        int length = data.length();
        // Only the first entry's length comes from the argument. Every later length is read as a
        // single char from the data itself.
        int entryLength = firstLength;
        int pos = 0;
        while (true) {
            // Example of the layout: with firstLength 7, entry one is chars 0–6, char 7 holds the
            // next length L, that entry spans chars 8 to 7+L, and the next length char sits at
            // 8+L. A length that runs past the end makes substring throw.
            char[] chars = data.substring(pos, pos + entryLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // j restarts at zero for every entry, so the mask cycles through slots 0–6 from
                // each entry's first char. Applying the same XOR again restores the input, so the
                // same step both encodes and decodes.
                chars[j] = (char) (chars[j] ^ (blockKey ^ positionMask(j % 7)));
            }
            // Interning makes equal decoded values share one canonical String instance.
            table[index++] = new String(chars).intern();
            pos += entryLength;
            if (pos >= length) {
                return index;
            }
            // The length is a full char value, so one length char can describe an entry of up to
            // 65535 chars.
            entryLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Always called with j % 7, so slot is 0–6. Slot 6 and any other value fall through to the
     * default.
     */
    private static int positionMask(int slot) {
        switch (slot) {
            case 0:
                return 6;
            case 1:
                return 37;
            case 2:
                return 72;
            case 3:
                return 85;
            case 4:
                return 16;
            case 5:
                return 20;
            default:
                return 33;
        }
    }

    // ========== Job CRUD Operations ==========

    /**
     * List all scheduled jobs.
     *
     * GET /v2/api/agents/schedules
     *
     * @param status optional filter by status
     */
    @GET
    @Produces("application/json")
    public Response listScheduledJobs(
            @QueryParam("status") String status,
            @HeaderParam("SB-PKEY") String pkHeader) {

        // A null result means access is granted. Any other response is returned unchanged, so no
        // scheduler work happens without a valid header.
        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            // This singleton is shared by every job handler in this class, so all of them see the
            // same set of jobs.
            AgentScheduler scheduler = AgentScheduler.getInstance();

            List<ScheduledAgentJob> jobs;
            if (status != null && !status.isBlank()) {
                // Uppercasing makes the filter case-insensitive. A value that names no Status
                // constant throws IllegalArgumentException, which the generic catch below turns
                // into a 500.
                Status statusEnum = Status.valueOf(status.toUpperCase());
                jobs = scheduler.listJobsByStatus(statusEnum);
            } else {
                jobs = scheduler.listJobs();
            }

            // The list uses the compact jobToMap view, not the full job.toMap used by the
            // single-job endpoint.
            List<Map<String, Object>> jobList = jobs.stream()
                .map(this::jobToMap)
                .collect(Collectors.toList());

            // A LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[23], jobList);
            // This count is the size of the possibly filtered list, while the next value comes
            // straight from the scheduler and ignores the filter.
            response.put(STRINGS[105], jobs.size());
            response.put(STRINGS[12], scheduler.getActiveJobCount());

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[36] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Create a new scheduled job.
     *
     * POST /v2/api/agents/schedules
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response createScheduledJob(
            Map<String, Object> request,
            @HeaderParam("SB-PKEY") String pkHeader) {

        // Unlike the read endpoints, this check also looks at an optional API key in the body.
        Response authError = validateRequest(pkHeader, request);
        if (authError != null) {
            return authError;
        }

        try {
            // parseJob throws IllegalArgumentException for missing required fields or unparsable
            // values, and that lands in the 400 branch below.
            ScheduledAgentJob job = parseJob(request);
            // The response and the log line use the object returned by addJob, not the parsed job.
            ScheduledAgentJob created = AgentScheduler.getInstance().addJob(job);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[89], created.toMap());
            response.put(STRINGS[96], STRINGS[43]);

            logger.info(STRINGS[49] + created.getId() + STRINGS[111] + created.getName());
            // 201 Created rather than 200, with the job inside the body.
            return Response.status(Response.Status.CREATED).entity(response).build();

        } catch (IllegalArgumentException e) {
            // The 400 body carries the exception message as it stands, without sanitize, unlike
            // the generic branch that goes through errorResponse.
            return Response.status(Response.Status.BAD_REQUEST)
                .entity(Map.of(STRINGS[4], false, STRINGS[3], e.getMessage()))
                .build();
        } catch (Exception e) {
            logger.error(STRINGS[68] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Get a scheduled job by ID.
     *
     * GET /v2/api/agents/schedules/{jobId}
     */
    @GET
    @Path("/{jobId}")
    @Produces("application/json")
    public Response getScheduledJob(
            @PathParam("jobId") String jobId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            // The scheduler returns null for an unknown id, which becomes a 404 with the id
            // appended to the message.
            ScheduledAgentJob job = AgentScheduler.getInstance().getJob(jobId);

            if (job == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[9] + jobId))
                    .build();
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            // The single-job view uses the job's own toMap, which can hold more fields than the
            // list summary.
            response.put(STRINGS[81], job.toMap());

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[80] + jobId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Update a scheduled job.
     *
     * PUT /v2/api/agents/schedules/{jobId}
     *
     * Body: same as create (all fields replaced, run counters kept)
     */
    @PUT
    @Path("/{jobId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateScheduledJob(
            @PathParam("jobId") String jobId,
            Map<String, Object> request,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = validateRequest(pkHeader, request);
        if (authError != null) {
            return authError;
        }

        try {
            AgentScheduler scheduler = AgentScheduler.getInstance();

            // Existence is checked before the body is parsed, so an unknown id yields 404 even
            // when the body is invalid.
            ScheduledAgentJob existing = scheduler.getJob(jobId);
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[9] + jobId))
                    .build();
            }

            // No separate IllegalArgumentException catch exists here, so body validation errors
            // reach the generic catch and come back as 500 through errorResponse.
            ScheduledAgentJob job = parseJob(request);
            // The path id always overrides any id sent in the body.
            job.setId(jobId);
            // Only the creation time and the three counters are carried over. Every other field
            // comes from the body alone, so an omitted optional field is not taken from the
            // existing job.
            job.setCreatedAt(existing.getCreatedAt());
            job.setRunCount(existing.getRunCount());
            job.setSuccessCount(existing.getSuccessCount());
            job.setFailureCount(existing.getFailureCount());

            // The response shows what updateJob returned, not the locally built job.
            ScheduledAgentJob updated = scheduler.updateJob(job);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[89], updated.toMap());
            response.put(STRINGS[96], STRINGS[82]);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[20] + jobId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Delete a scheduled job.
     *
     * DELETE /v2/api/agents/schedules/{jobId}
     */
    @DELETE
    @Path("/{jobId}")
    @Produces("application/json")
    public Response deleteScheduledJob(
            @PathParam("jobId") String jobId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentScheduler scheduler = AgentScheduler.getInstance();

            // Checking first means an unknown id gets a 404 and never reaches deleteJob.
            if (scheduler.getJob(jobId) == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[9] + jobId))
                    .build();
            }

            // Success is reported once deleteJob returns without throwing. Its result is not
            // inspected.
            scheduler.deleteJob(jobId);

            return Response.ok(Map.of(
                STRINGS[4], true,
                STRINGS[96], STRINGS[53]
            )).build();

        } catch (Exception e) {
            logger.error(STRINGS[83] + jobId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ========== Job Control Operations ==========

    /**
     * Pause a scheduled job.
     *
     * POST /v2/api/agents/schedules/{jobId}/pause
     */
    @POST
    @Path("/{jobId}/pause")
    @Produces("application/json")
    public Response pauseJob(
            @PathParam("jobId") String jobId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentScheduler scheduler = AgentScheduler.getInstance();

            // The job's current status is not checked, so a pause is requested whatever state the
            // job is in.
            if (scheduler.getJob(jobId) == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[9] + jobId))
                    .build();
            }

            // Returns a fixed message; the job's new status is not read back into the response.
            scheduler.pauseJob(jobId);

            return Response.ok(Map.of(
                STRINGS[4], true,
                STRINGS[96], STRINGS[61]
            )).build();

        } catch (Exception e) {
            logger.error(STRINGS[19] + jobId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Resume a paused job.
     *
     * POST /v2/api/agents/schedules/{jobId}/resume
     */
    @POST
    @Path("/{jobId}/resume")
    @Produces("application/json")
    public Response resumeJob(
            @PathParam("jobId") String jobId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentScheduler scheduler = AgentScheduler.getInstance();

            // As with pause, only existence is checked, not whether the job is currently paused.
            if (scheduler.getJob(jobId) == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[9] + jobId))
                    .build();
            }

            scheduler.resumeJob(jobId);

            return Response.ok(Map.of(
                STRINGS[4], true,
                STRINGS[96], STRINGS[11]
            )).build();

        } catch (Exception e) {
            logger.error(STRINGS[14] + jobId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Run a job immediately.
     *
     * POST /v2/api/agents/schedules/{jobId}/run
     */
    @POST
    @Path("/{jobId}/run")
    @Produces("application/json")
    public Response runJobNow(
            @PathParam("jobId") String jobId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentScheduler scheduler = AgentScheduler.getInstance();

            // This 404 body is built from table entries 0, 78 and 29, not the 4, 3 and 9 used by
            // the other handlers' 404 bodies.
            if (scheduler.getJob(jobId) == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[0], false, STRINGS[78], STRINGS[29] + jobId))
                    .build();
            }

            // The execution id from the scheduler is returned to the caller unchanged.
            String executionId = scheduler.runJobNow(jobId);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[99], STRINGS[24]);
            response.put(STRINGS[90], executionId);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[85] + jobId + STRINGS[98] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ========== Execution History Operations ==========

    /**
     * Get execution history.
     *
     * GET /v2/api/agents/schedules/executions
     *
     * Query params:
     * - agentName: filter by agent
     * - status: filter by status
     * - scheduled: filter by trigger type
     * - from: start time (ISO-8601)
     * - to: end time (ISO-8601)
     * - limit: max results (default 100)
     * - offset: pagination offset (default 0)
     */
    @GET
    @Path("/executions")
    @Produces("application/json")
    public Response getExecutionHistory(
            @QueryParam("agentName") String agentName,
            @QueryParam("jobId") String jobId,
            @QueryParam("status") String status,
            @QueryParam("scheduled") Boolean scheduled,
            @QueryParam("from") String fromTime,
            @QueryParam("to") String toTime,
            @QueryParam("limit") @DefaultValue("100") int limit,
            @QueryParam("offset") @DefaultValue("0") int offset,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            // Execution records come from the store singleton, separate from the scheduler that
            // holds the jobs.
            AgentExecutionStore store = AgentExecutionStore.getInstance();

            // Filters are copied as received, so absent parameters reach the store as null and the
            // store decides what null means.
            AgentExecutionStore.ExecutionQuery query = new AgentExecutionStore.ExecutionQuery();
            query.setAgentName(agentName);
            query.setStatus(status);
            query.setScheduled(scheduled);
            // limit and offset are passed without range checks. They default to 100 and 0 when
            // absent, and non-numeric values are rejected by the JAX-RS runtime before this method
            // is called.
            query.setLimit(limit);
            query.setOffset(offset);

            // Bounds are set only when supplied. Instant.parse accepts only the ISO-8601 UTC
            // instant form, and a DateTimeParseException falls into the generic catch as a 500.
            if (fromTime != null) {
                query.setFromTime(Instant.parse(fromTime));
            }
            if (toTime != null) {
                query.setToTime(Instant.parse(toTime));
            }

            List<AgentExecutionRecord> records = store.queryExecutions(query);

            List<Map<String, Object>> executionList = records.stream()
                .map(AgentExecutionRecord::toMap)
                .collect(Collectors.toList());

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[27], executionList);
            // This is the size of the returned page, not the total number of matching records.
            response.put(STRINGS[42], records.size());
            // limit and offset are echoed as requested, so the caller can compute the next offset.
            response.put(STRINGS[109], limit);
            response.put(STRINGS[50], offset);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[39] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Get a specific execution record.
     *
     * GET /v2/api/agents/schedules/executions/{executionId}
     */
    @GET
    @Path("/executions/{executionId}")
    @Produces("application/json")
    public Response getExecution(
            @PathParam("executionId") String executionId,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentExecutionStore store = AgentExecutionStore.getInstance();

            // A null record means no such execution id, which is answered with a 404 naming the
            // id.
            AgentExecutionRecord record = store.getExecution(executionId);
            if (record == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[62] + executionId))
                    .build();
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[71], record.toMap());

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[55] + executionId + STRINGS[34] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Get execution statistics.
     *
     * GET /v2/api/agents/schedules/stats
     *
     * Query params:
     * - agentName: filter by agent (optional)
     * - from: start time (optional, default last 7 days)
     * - to: end time (optional, default now)
     */
    @GET
    @Path("/stats")
    @Produces("application/json")
    public Response getStatistics(
            @QueryParam("agentName") String agentName,
            @QueryParam("from") String fromTime,
            @QueryParam("to") String toTime,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = checkPkHeaderAccess(pkHeader);
        if (authError != null) {
            return authError;
        }

        try {
            AgentExecutionStore store = AgentExecutionStore.getInstance();

            // The default start is 7 × 24 × 60 × 60 = 604800 seconds before now.
            Instant from = (fromTime != null) ?
                Instant.parse(fromTime) :
                Instant.now().minusSeconds(7 * 24 * 60 * 60);

            // now() is read a second time here, so with both defaults the window is at least seven
            // days.
            Instant to = (toTime != null) ?
                Instant.parse(toTime) :
                Instant.now();

            // agentName may be null, and how null is treated is left to the store.
            Map<String, Object> stats = store.getStatistics(agentName, from, to);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[4], true);
            response.put(STRINGS[67], stats);
            // The effective period is echoed back, including any defaults, as ISO-8601 strings
            // from Instant.toString.
            response.put(STRINGS[51], Map.of(
                STRINGS[84], from.toString(),
                STRINGS[18], to.toString()
            ));

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(STRINGS[44] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ========== Notification Testing ==========

    /**
     * Test a webhook endpoint.
     *
     * POST /v2/api/agents/schedules/test-webhook
     */
    @POST
    @Path("/test-webhook")
    @Consumes("application/json")
    @Produces("application/json")
    public Response testWebhook(
            Map<String, Object> request,
            @HeaderParam("SB-PKEY") String pkHeader) {

        Response authError = validateRequest(pkHeader, request);
        if (authError != null) {
            return authError;
        }

        try {
            // A non-string value makes this cast throw ClassCastException, which ends in the
            // generic 500.
            String url = (String) request.get(STRINGS[114]);

            if (url == null || url.isBlank()) {
                return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[35]))
                    .build();
            }

            // The boolean result becomes the success flag and picks the message. The HTTP status
            // is 200 either way.
            boolean success = AgentNotificationService.getInstance().testWebhook(url);

            return Response.ok(Map.of(
                STRINGS[4], success,
                STRINGS[96], success ? STRINGS[48] : STRINGS[70]
            )).build();

        } catch (Exception e) {
            logger.error(STRINGS[6] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ========== Helper Methods ==========

    /**
     * Parse job from request map.
     */
    private ScheduledAgentJob parseJob(Map<String, Object> request) {
        // Only values present in the request are handed to the builder, so absent optional fields
        // keep whatever the builder holds by default.
        ScheduledAgentJob.Builder builder = ScheduledAgentJob.builder();

        // The id is optional here. On update it is overwritten with the path id anyway.
        String id = getString(request, STRINGS[72]);
        if (id != null) {
            builder.id(id);
        }

        String name = getString(request, STRINGS[2]);
        if (name != null) {
            builder.name(name);
        }

        String description = getString(request, STRINGS[88]);
        if (description != null) {
            builder.description(description);
        }

        // Required fields
        String agentName = getString(request, STRINGS[32]);
        // The three required fields are checked in order: agentName, query, cronExpression. A
        // blank value counts as missing, and only the first missing field is reported.
        if (agentName != null && !agentName.isBlank()) {
            builder.agentName(agentName);
        } else {
            throw new IllegalArgumentException(STRINGS[104]);
        }

        String query = getString(request, STRINGS[79]);
        if (query != null && !query.isBlank()) {
            builder.query(query);
        } else {
            throw new IllegalArgumentException(STRINGS[46]);
        }

        String cronExpression = getString(request, STRINGS[108]);
        if (cronExpression != null && !cronExpression.isBlank()) {
            builder.cronExpression(cronExpression);
        } else {
            throw new IllegalArgumentException(STRINGS[8]);
        }

        // Optional fields
        String collection = getString(request, STRINGS[100]);
        if (collection != null) {
            builder.collection(collection);
        }

        // The single collection and the collections list are read independently, and both may be
        // set.
        List<String> collections = getStringList(request, STRINGS[73]);
        if (collections != null) {
            builder.collections(collections);
        }

        Map<String, Object> parameters = getMap(request, STRINGS[69]);
        if (parameters != null) {
            builder.parameters(parameters);
        }

        // Notification settings
        String notificationType = getString(request, STRINGS[47]);
        if (notificationType != null) {
            try {
                // Uppercasing makes the type case-insensitive. An unknown name is rethrown with
                // the offending value appended, which create returns as a 400.
                builder.notificationType(NotificationType.valueOf(notificationType.toUpperCase()));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(STRINGS[7] + notificationType);
            }
        }

        String webhookUrl = getString(request, STRINGS[91]);
        if (webhookUrl != null) {
            builder.webhookUrl(webhookUrl);
        }

        Map<String, String> webhookHeaders = getStringMap(request, STRINGS[74]);
        if (webhookHeaders != null) {
            builder.webhookHeaders(webhookHeaders);
        }

        List<String> emailRecipients = getStringList(request, STRINGS[113]);
        if (emailRecipients != null) {
            builder.emailRecipients(emailRecipients);
        }

        String emailSubjectTemplate = getString(request, STRINGS[101]);
        if (emailSubjectTemplate != null) {
            builder.emailSubjectTemplate(emailSubjectTemplate);
        }

        // Control options
        Boolean notifyOnSuccess = getBoolean(request, STRINGS[58]);
        if (notifyOnSuccess != null) {
            builder.notifyOnSuccess(notifyOnSuccess);
        }

        Boolean notifyOnFailure = getBoolean(request, STRINGS[97]);
        if (notifyOnFailure != null) {
            builder.notifyOnFailure(notifyOnFailure);
        }

        Boolean storeOutput = getBoolean(request, STRINGS[45]);
        if (storeOutput != null) {
            builder.storeOutput(storeOutput);
        }

        // getInteger can itself throw IllegalArgumentException for unparsable or wrongly typed
        // values.
        Integer maxRuns = getInteger(request, STRINGS[15]);
        if (maxRuns != null) {
            builder.maxRuns(maxRuns);
        }

        String expiresAt = getString(request, STRINGS[56]);
        if (expiresAt != null) {
            try {
                // Expects an ISO-8601 instant. Any parse failure is rethrown as
                // IllegalArgumentException carrying the raw value.
                builder.expiresAt(Instant.parse(expiresAt));
            } catch (Exception e) {
                throw new IllegalArgumentException(STRINGS[17] + expiresAt);
            }
        }

        return builder.build();
    }

    private String getString(Map<String, Object> map, String key) {
        // A null map, a missing key and an explicit null value all yield null, meaning "not
        // supplied".
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        // Non-string values are converted with toString, so a JSON number 5 becomes "5".
        return value.toString();
    }

    private Boolean getBoolean(Map<String, Object> map, String key) {
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            // Trimmed and lowercased before comparison, and a blank string counts as not supplied.
            String str = ((String) value).trim().toLowerCase();
            if (str.isEmpty()) return null;
            // Returns true only when the text equals one of two table entries. Any other non-empty
            // text yields false rather than an error.
            return (STRINGS[92].equals(str) || STRINGS[77].equals(str) || "".equals(str));
        }
        // Numbers use their int part: 2 gives true, 0 gives false, and 0.5 truncates to 0 and
        // gives false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Lists, maps and other types yield null and are treated as absent.
        return null;
    }

    private Integer getInteger(Map<String, Object> map, String key) {
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        // Numbers are truncated by intValue, so 3.9 becomes 3, and a long outside int range wraps.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.isEmpty()) return null;
            try {
                // The value is trimmed first, so " 42 " parses to 42.
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(STRINGS[63] + key + STRINGS[64] + str);
            }
        }
        // Any other type, such as a boolean or list, is rejected with the key and its type name.
        throw new IllegalArgumentException(STRINGS[30] + key + STRINGS[87] + value.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private List<String> getStringList(Map<String, Object> map, String key) {
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            // Builds a new list of the same size and order. Null items are kept as null.
            List<String> result = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item == null) {
                    result.add(null);
                } else if (item instanceof String) {
                    result.add((String) item);
                } else {
                    // Non-string items are converted with toString, so 7 becomes "7".
                    result.add(item.toString());
                }
            }
            return result;
        }
        // A single string is not wrapped into a list. Anything other than a List is rejected.
        throw new IllegalArgumentException(STRINGS[59] + key + STRINGS[87] + value.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        if (value instanceof Map) {
            Map<?, ?> source = (Map<?, ?>) value;
            // Shallow copy: keys are stringified, but values, including nested maps, are kept as
            // received.
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                if (entry.getKey() == null) {
                    // A null key is rejected. Two keys whose toString results match collapse into
                    // one entry, and the later one wins.
                    throw new IllegalArgumentException(STRINGS[94] + key);
                }
                result.put(entry.getKey().toString(), entry.getValue());
            }
            return result;
        }
        throw new IllegalArgumentException(STRINGS[75] + key + STRINGS[87] + value.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getStringMap(Map<String, Object> map, String key) {
        Object value = (map != null && map.containsKey(key)) ? map.get(key) : null;
        if (value == null) return null;
        if (value instanceof Map) {
            Map<?, ?> source = (Map<?, ?>) value;
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                if (entry.getKey() == null) {
                    throw new IllegalArgumentException(STRINGS[1] + key);
                }
                String k = entry.getKey().toString();
                // Null header values stay null rather than becoming the text "null".
                String v = null;
                if (entry.getValue() != null) {
                    v = entry.getValue().toString();
                }
                result.put(k, v);
            }
            return result;
        }
        throw new IllegalArgumentException(STRINGS[115] + key + STRINGS[21] + value.getClass().getSimpleName());
    }

    private Map<String, Object> jobToMap(ScheduledAgentJob job) {
        // Compact view with ten fields. The two timestamps are ISO-8601 strings, or null when the
        // job has none.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[66], job.getId());
        map.put(STRINGS[5], job.getName());
        map.put(STRINGS[25], job.getAgentName());
        map.put(STRINGS[10], job.getCronExpression());
        // Uses the enum constant's name, so clients see the same spelling the status filter
        // accepts.
        map.put(STRINGS[54], job.getStatus().name());
        map.put(STRINGS[22], job.getRunCount());
        map.put(STRINGS[107], job.getSuccessCount());
        map.put(STRINGS[31], job.getFailureCount());
        map.put(STRINGS[40], job.getLastRunAt() != null ? job.getLastRunAt().toString() : null);
        map.put(STRINGS[93], job.getNextRunAt() != null ? job.getNextRunAt().toString() : null);
        return map;
    }

    private Response errorResponse(Exception e) {
        // Always 500, whatever the exception type, with the message passed through sanitize.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(Map.of(
                STRINGS[4], false,
                STRINGS[3], sanitize(e.getMessage())
            ))
            .build();
    }

    /**
     * Sanitize any error/exception text to remove sensitive internal details.
     */
    private String sanitize(String text) {
        if (text == null) {
            // An exception without a message gets a fixed text instead.
            return STRINGS[65];
        }

        // Remove common sensitive patterns
        String sanitized = text
            .replaceAll(STRINGS[41], STRINGS[110])
            .replaceAll(STRINGS[95], "")
            .replaceAll(STRINGS[86], STRINGS[116])
            .replaceAll(STRINGS[76], STRINGS[16])
            .replaceAll(STRINGS[103], STRINGS[13]);

        // Limit length
        if (sanitized.length() > 200) {
            // Example: a 250-char message keeps its first 200 chars plus a suffix. The length is
            // checked before the final pattern pass, so the result can end up shorter.
            sanitized = sanitized.substring(0, 200) + STRINGS[28];
        }

        // Every match of one more pattern becomes a single space, then the ends are trimmed.
        sanitized = sanitized.replaceAll(STRINGS[38], " ").trim();

        // If empty, provide generic message
        if (sanitized.isEmpty()) {
            // If every pass removed everything, a generic message is returned instead of an empty
            // string.
            sanitized = STRINGS[112];
        }

        return sanitized;
    }

    /**
     * Check access using PK header only.
     */
    private Response checkPkHeaderAccess(String pkHeader) {
        // A null header is refused before checkPKHeader is called, so the base method never
        // receives null.
        if (pkHeader == null || !checkPKHeader(pkHeader)) {
            // The log line does not include the header value.
            logger.info(STRINGS[33]);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[37]))
                    .build();
        }
        return null;
    }

    /**
     * Validate request: check PK header first, then optional API key from body.
     */
    private Response validateRequest(String pkHeader, Map<String, Object> request) {
        // Same header rule as checkPkHeaderAccess, but this 401 uses its own log and message
        // entries.
        if (pkHeader == null || !checkPKHeader(pkHeader)) {
            logger.info(STRINGS[26]);
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[106]))
                    .build();
        }

        // The API key is read from the body, and a null body simply means no key.
        String apiKey = (request != null) ? getString(request, STRINGS[102]) : null;

        // With no key present, the valid header alone is enough.
        if (apiKey == null || apiKey.isEmpty()) {
            return null;
        }

        int apiKeyStatus = Validator.validateApikey(apiKey);

        // Only the status value 600 from Validator.validateApikey is accepted. Any other value
        // leads to the 401 below.
        if (apiKeyStatus == 600) {
            return null;
        }

        logger.info(STRINGS[52]);
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(STRINGS[4], false, STRINGS[3], STRINGS[57]))
                .build();
    }
}
