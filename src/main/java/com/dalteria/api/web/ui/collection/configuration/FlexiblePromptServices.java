package com.dalteria.api.web.ui.collection.configuration;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.prompt.FlexiblePromptManager;
import com.dalteria.searchai.prompt.PromptABTestManager;
import com.dalteria.searchai.prompt.PromptConfig;
import com.dalteria.searchai.prompt.PromptEvaluator;
import com.dalteria.searchai.prompt.PromptMetrics;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin API endpoints for managing flexible LLM prompts, their collection
 * overrides, response evaluation, prompt metrics and A/B tests.
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>GET /v1/prompts/templates/tasks - List available tasks</li>
 *   <li>GET /v1/prompts/templates/{task} - Get default template for task</li>
 *   <li>PUT /v1/prompts/templates/{task} - Update default template</li>
 *   <li>GET /v1/prompts/templates/{task}/collection/{colId} - Get collection override</li>
 *   <li>PUT /v1/prompts/templates/{task}/collection/{colId} - Set collection override</li>
 *   <li>DELETE /v1/prompts/templates/{task}/collection/{colId} - Remove collection override</li>
 *   <li>POST /v1/prompts/templates/reload - Reload prompt templates</li>
 * </ul>
 *
 * @see com.dalteria.searchai.prompt.FlexiblePromptManager
 */
@Path("/v1/prompts/templates")
public class FlexiblePromptServices {

    private static final SBLogger logger;

    private final FlexiblePromptManager promptManager = FlexiblePromptManager.getInstance();
    private final PromptEvaluator promptEvaluator = PromptEvaluator.getInstance();
    private final PromptABTestManager abTestManager = PromptABTestManager.getInstance();

    // ==================== Task Endpoints ====================

    /**
     * Lists all available prompt tasks with their JSON requirement and mapped value.
     *
     * GET /v1/prompts/templates/tasks
     */
    @GET
    @Path("/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response listTasks() {
        try {
            JSONObject response = new JSONObject();
            JSONArray tasks = new JSONArray();

            for (String task : promptManager.getSupportedTasks()) {
                JSONObject taskInfo = new JSONObject();
                taskInfo.put(lookupStrings[176], task);
                taskInfo.put(lookupStrings[158], promptManager.taskRequiresJson(task));
                taskInfo.put(lookupStrings[0], mapPlatformKey(task));
                tasks.put(taskInfo);
            }

            response.put(lookupStrings[192], true);
            response.put(lookupStrings[5], tasks);
            response.put(lookupStrings[224], tasks.length());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[210] + e.getMessage());
        }
    }

    // ==================== Default Prompt Endpoints ====================

    /**
     * Gets the default prompt template for a task.
     *
     * GET /v1/prompts/templates/{task}
     */
    @GET
    @Path("/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getDefaultTemplate(@PathParam("task") String task) {
        try {
            PromptConfig config = promptManager.getDefaultPrompt(task);

            if (config == null) {
                return badRequest(lookupStrings[168] + task);
            }

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[200], promptConfigToJson(config));

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[35] + e.getMessage());
        }
    }

    /**
     * Updates the default prompt template for a task.
     *
     * Only SUPER_ADMIN and ADMIN can modify defaults.
     *
     * PUT /v1/prompts/templates/{task}
     */
    @PUT
    @Path("/{task}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response updateDefaultTemplate(@PathParam("task") String task, String jsonBody) {
        try {
            // Get existing config
            PromptConfig config = promptManager.getDefaultPrompt(task);
            if (config == null) {
                config = new PromptConfig();
            }

            // Parse request body
            JSONObject data = new JSONObject(jsonBody);

            // Work on a copy of the existing config
            config = config.copy();

            // Update base prompt
            if (data.has(lookupStrings[183]) && !data.isNull(lookupStrings[183])) {
                config.setBasePrompt(data.getString(lookupStrings[183]));
            }

            // Update the JSON requirement
            if (data.has(lookupStrings[84]) && !data.isNull(lookupStrings[84])) {
                config.setRequiresJson(data.getBoolean(lookupStrings[84]));
            }

            // Update the example
            if (data.has(lookupStrings[59]) && !data.isNull(lookupStrings[59])) {
                config.addExample(lookupStrings[113], data.getString(lookupStrings[59]));
            }

            // Update the output schema
            if (data.has(lookupStrings[80]) && !data.isNull(lookupStrings[39])) {
                config.setOutputSchema(data.getString(lookupStrings[39]));
            }

            // Save
            promptManager.setDefaultPrompt(task, config);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[227] + task);
            response.put(lookupStrings[184], task);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[29] + e.getMessage());
        }
    }

    // ==================== Collection Endpoints ====================

    /**
     * Gets the effective prompt for a collection (with overrides applied).
     *
     * GET /v1/prompts/templates/{task}/collection/{colId}
     */
    @GET
    @Path("/{task}/collection/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response getCollectionPrompt(@PathParam("task") String task, @PathParam("colId") int colId) {
        try {
            // Verify collection exists
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                return badRequest(lookupStrings[112] + colId);
            }

            Collection collection = cm.getCollection(colId);

            // Get prompts
            PromptConfig collectionPrompt = promptManager.getPromptConfig(task, colId);
            PromptConfig defaultPrompt = promptManager.getDefaultPrompt(task);

            if (collectionPrompt == null && defaultPrompt == null) {
                return badRequest(lookupStrings[168] + task);
            }

            // An override exists when the collection prompt is a distinct config
            // whose base prompt is missing on either side or differs from the default
            boolean hasOverride = collectionPrompt != null && defaultPrompt != null
                    && collectionPrompt != defaultPrompt
                    && (collectionPrompt.getBasePrompt() == null || defaultPrompt.getBasePrompt() == null
                            || !collectionPrompt.getBasePrompt().equals(defaultPrompt.getBasePrompt()));

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[128], colId);
            response.put(lookupStrings[86], collection.getName());
            response.put(lookupStrings[171], hasOverride);
            response.put(lookupStrings[173], !hasOverride);
            response.put(lookupStrings[81], promptConfigToJson(collectionPrompt != null ? collectionPrompt : defaultPrompt));

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[42] + e.getMessage());
        }
    }

    /**
     * Sets a collection-specific prompt override.
     *
     * PUT /v1/prompts/templates/{task}/collection/{colId}
     */
    @PUT
    @Path("/{task}/collection/{colId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response setCollectionPrompt(@PathParam("task") String task, @PathParam("colId") int colId, String jsonBody) {
        try {
            // Verify collection exists
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                return badRequest(lookupStrings[112] + colId);
            }

            promptManager.getDefaultPrompt(task);

            // Parse request body
            JSONObject data = new JSONObject(jsonBody);

            // At least one of the override fields must be present
            boolean hasOverride = data.has(lookupStrings[186]) || data.has(lookupStrings[17])
                    || data.has(lookupStrings[84]);

            if (!hasOverride) {
                return badRequest(lookupStrings[147]);
            }

            PromptConfig config = new PromptConfig();

            // Set the base prompt when a non-blank value is given
            if (data.has(lookupStrings[183]) && !data.isNull(lookupStrings[183])) {
                String basePrompt = data.getString(lookupStrings[183]);
                if (!basePrompt.trim().isEmpty()) {
                    config.setBasePrompt(basePrompt);
                }
            }

            // Set the example when a non-blank value is given
            if (data.has(lookupStrings[59]) && !data.isNull(lookupStrings[59])) {
                String examples = data.getString(lookupStrings[59]);
                if (!examples.trim().isEmpty()) {
                    config.addExample(lookupStrings[116], examples);
                }
            }

            // Set the JSON requirement
            if (data.has(lookupStrings[84]) && !data.isNull(lookupStrings[84])) {
                config.setRequiresJson(data.getBoolean(lookupStrings[84]));
            }

            // Save
            promptManager.setCollectionPrompt(colId, task, config);

            Collection collection = cm.getCollection(colId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[36]);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[128], colId);
            response.put(lookupStrings[86], collection.getName());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[120] + e.getMessage());
        }
    }

    /**
     * Removes a collection-specific prompt override.
     *
     * DELETE /v1/prompts/templates/{task}/collection/{colId}
     */
    @DELETE
    @Path("/{task}/collection/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER" })
    public Response clearCollectionPrompt(@PathParam("task") String task, @PathParam("colId") int colId) {
        try {
            // Verify collection exists
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                return badRequest(lookupStrings[18] + colId);
            }

            // Remove override
            promptManager.removeCollectionPrompt(colId, task);

            Collection collection = cm.getCollection(colId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[56]);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[128], colId);
            response.put(lookupStrings[229], collection.getName());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[137] + e.getMessage());
        }
    }

    /**
     * Removes all prompt overrides for a collection.
     *
     * DELETE /v1/prompts/templates/collection/{colId}
     */
    @DELETE
    @Path("/collection/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response clearAllCollectionPrompts(@PathParam("colId") int colId) {
        try {
            // Verify collection exists
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                return badRequest(lookupStrings[112] + colId);
            }

            // Clear all prompts
            promptManager.clearCollectionPrompts(colId);

            Collection collection = cm.getCollection(colId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[1]);
            response.put(lookupStrings[128], colId);
            response.put(lookupStrings[86], collection.getName());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[71] + e.getMessage());
        }
    }

    // ==================== Admin Endpoints ====================

    /**
     * Reloads the prompt templates.
     *
     * POST /v1/prompts/templates/reload
     */
    @POST
    @Path("/reload")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response reloadPrompts() {
        try {
            promptManager.reload();

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[11]);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[142] + e.getMessage());
        }
    }

    // ==================== Compare Endpoint ====================

    /**
     * Compares default prompt with collection-specific prompt showing differences.
     *
     * GET /v1/prompts/templates/{task}/compare/{colId}
     */
    @GET
    @Path("/{task}/compare/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response comparePrompts(@PathParam("task") String task, @PathParam("colId") int colId) {
        try {
            // Verify collection exists
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(colId)) {
                return badRequest(lookupStrings[112] + colId);
            }

            // Get prompts
            PromptConfig defaultPrompt = promptManager.getDefaultPrompt(task);
            PromptConfig collectionPrompt = promptManager.getPromptConfig(task, colId);

            if (defaultPrompt == null) {
                return badRequest(lookupStrings[168] + task);
            }

            Collection collection = cm.getCollection(colId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[128], colId);
            response.put(lookupStrings[86], collection.getName());

            // Default prompt details
            JSONObject defaultInfo = new JSONObject();
            defaultInfo.put(lookupStrings[183], defaultPrompt.getBasePrompt());
            defaultInfo.put(lookupStrings[84], defaultPrompt.isRequiresJson());
            defaultInfo.put(lookupStrings[4], defaultPrompt.getBasePrompt() != null
                    ? defaultPrompt.getBasePrompt().length() : 0);
            response.put(lookupStrings[113], defaultInfo);

            // Collection prompt details
            JSONObject overrideInfo = new JSONObject();
            overrideInfo.put(lookupStrings[183], collectionPrompt.getBasePrompt());
            overrideInfo.put(lookupStrings[84], collectionPrompt.isRequiresJson());
            overrideInfo.put(lookupStrings[4], collectionPrompt.getBasePrompt() != null
                    ? collectionPrompt.getBasePrompt().length() : 0);
            response.put(lookupStrings[130], overrideInfo);

            // Differences
            boolean promptDiffers = !defaultPrompt.getBasePrompt().equals(collectionPrompt.getBasePrompt());
            response.put(lookupStrings[129], promptDiffers);

            if (promptDiffers) {
                JSONObject differences = new JSONObject();
                differences.put(lookupStrings[139], defaultPrompt.getBasePrompt().length());
                differences.put(lookupStrings[208], collectionPrompt.getBasePrompt().length());
                differences.put(lookupStrings[185], collectionPrompt.getBasePrompt().length()
                        - defaultPrompt.getBasePrompt().length());
                response.put(lookupStrings[104], differences);
            }

            logger.info(lookupStrings[179] + task + lookupStrings[82] + colId + lookupStrings[47] + promptDiffers);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(lookupStrings[92] + task + lookupStrings[82] + colId + lookupStrings[159] + e.getMessage());
            return serverError(lookupStrings[13] + e.getMessage());
        }
    }

    // ==================== Preview Endpoint ====================

    /**
     * Previews a prompt with test variables and debug information.
     *
     * Useful for testing prompt templates before saving them.
     *
     * POST /v1/prompts/templates/{task}/preview
     */
    @POST
    @Path("/{task}/preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response previewPrompt(@PathParam("task") String task, String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);

            // Parse request parameters
            int collectionId = data.optInt(lookupStrings[128], 0);
            String platformKey = data.optString(lookupStrings[33], lookupStrings[20]);

            // Parse variables
            Map<String, String> variables = new HashMap<>();
            if (data.has(lookupStrings[220]) && !data.isNull(lookupStrings[55])) {
                JSONObject varsObj = data.getJSONObject(lookupStrings[55]);
                for (String key : varsObj.keySet()) {
                    variables.put(key, varsObj.optString(key, ""));
                }
            }

            // Get the prompt config
            PromptConfig config = promptManager.getPromptConfig(task, collectionId);
            if (config == null) {
                return badRequest(lookupStrings[168] + task);
            }

            // Build prompt with debug info
            PromptConfig.PromptBuildDebug debug = config.buildPromptWithDebug(platformKey, variables);

            // Build response
            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[184], task);
            response.put(lookupStrings[128], collectionId);
            response.put(lookupStrings[33], platformKey);
            response.put(lookupStrings[43], debug.finalPrompt());

            // Debug information
            response.put(lookupStrings[4], debug.promptLength());
            response.put(lookupStrings[199], debug.estimatedTokens());

            JSONObject debugObj = new JSONObject();
            debugObj.put(lookupStrings[164], debug.basePromptUsed()
                    != null ? debug.basePromptUsed().length() : 0);
            debugObj.put(lookupStrings[203], new JSONArray(debug.variablesSubstituted()));
            debugObj.put(lookupStrings[32], new JSONArray(debug.variablesMissing()));
            debugObj.put(lookupStrings[233], debug.hadModelVariant());
            debugObj.put(lookupStrings[79], debug.hadExample());
            debugObj.put(lookupStrings[105], debug.jsonAdaptationApplied());
            debugObj.put(lookupStrings[46], debug.buildDurationMs());
            response.put(lookupStrings[228], debugObj);

            logger.info(lookupStrings[209] + task + lookupStrings[82] + collectionId
                    + lookupStrings[67] + platformKey
                    + lookupStrings[189] + debug.promptLength()
                    + lookupStrings[214] + debug.estimatedTokens());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            logger.error(lookupStrings[215] + task + lookupStrings[159] + e.getMessage());
            return serverError(lookupStrings[149] + e.getMessage());
        }
    }

    /**
     * Previews a prompt using GET (simpler interface).
     *
     * GET /v1/prompts/templates/{task}/preview/{colId}?platform=ollama
     */
    @GET
    @Path("/{task}/preview/{colId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response previewPromptGet(@PathParam("task") String task,
            @PathParam("colId") int colId,
            @QueryParam("platform") @DefaultValue("ollama") String platform) {
        try {
            PromptConfig config = promptManager.getPromptConfig(task, colId);
            if (config == null) {
                return badRequest(lookupStrings[88] + task);
            }

            // Use sample variables for preview
            Map<String, String> sampleVars = Map.of(
                    lookupStrings[28], lookupStrings[181],
                    lookupStrings[26], lookupStrings[138],
                    lookupStrings[38], lookupStrings[234]
            );

            FlexiblePromptManager.PromptBuildResult result
                    = promptManager.getPromptWithDebug(task, colId, platform, sampleVars);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[68], true);
            response.put(lookupStrings[230], task);
            response.put(lookupStrings[117], colId);
            response.put(lookupStrings[14], platform);
            response.put(lookupStrings[204], result.prompt());

            JSONObject debugObj = new JSONObject();
            debugObj.put(lookupStrings[110], result.debug().promptId());
            debugObj.put(lookupStrings[157], result.debug().source());
            debugObj.put(lookupStrings[141], result.debug().promptLength());
            debugObj.put(lookupStrings[162], result.debug().estimatedTokens());
            debugObj.put(lookupStrings[73], result.debug().buildDurationMs());
            response.put(lookupStrings[197], debugObj);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[15] + e.getMessage());
        }
    }

    // ==================== Evaluation Endpoints ====================

    /**
     * Evaluate a single LLM response.
     *
     * POST /v1/prompts/templates/evaluate
     */
    @POST
    @Path("/evaluate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response evaluateResponse(String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);

            // Required fields
            String prompt = data.getString(lookupStrings[60]);
            String response = data.getString(lookupStrings[190]);
            String query = data.getString(lookupStrings[77]);

            // Optional fields
            String task = data.optString(lookupStrings[3], null);
            int collectionId = data.optInt(lookupStrings[128], 0);
            String sessionId = data.optString(lookupStrings[107], lookupStrings[113]);
            String platformKey = data.optString(lookupStrings[108], null);
            String model = data.optString(lookupStrings[97], null);

            // Build metadata
            PromptEvaluator.EvaluationMetadata metadata
                    = new PromptEvaluator.EvaluationMetadata(task, collectionId, sessionId, platformKey, model);

            // Run evaluation
            PromptEvaluator.EvaluationResult result = promptEvaluator.evaluate(prompt, response, query, metadata);

            // Build response
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[191], result.evaluationId());
            jsonResponse.put(lookupStrings[136], result.relevance());
            jsonResponse.put(lookupStrings[150], result.coherence());
            jsonResponse.put(lookupStrings[64], result.accuracy());
            jsonResponse.put(lookupStrings[19], result.completeness());
            jsonResponse.put(lookupStrings[90], result.conciseness());
            jsonResponse.put(lookupStrings[95], result.overallScore());
            jsonResponse.put(lookupStrings[96], result.reasoning());
            jsonResponse.put(lookupStrings[216], result.latencyMs());

            return Response.ok(jsonResponse.toString()).build();

        } catch (Exception e) {
            logger.error(lookupStrings[102] + e.getMessage());
            return serverError(lookupStrings[52] + e.getMessage());
        }
    }

    /**
     * Compare two LLM responses head-to-head.
     *
     * POST /v1/prompts/templates/compare-responses
     */
    @POST
    @Path("/compare-responses")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response compareResponses(String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);

            String query = data.getString(lookupStrings[60]);
            String responseA = data.getString(lookupStrings[190]);
            String promptA = data.getString(lookupStrings[50]);
            String responseB = data.getString(lookupStrings[188]);
            String promptB = data.optString(lookupStrings[58], "");
            String labelA = data.optString(lookupStrings[187], "");

            PromptEvaluator.ComparisonResult result
                    = promptEvaluator.compare(query, responseA, promptA, responseB, promptB, labelA);

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[156], result.comparisonId());
            jsonResponse.put(lookupStrings[222], result.overallWinner());
            jsonResponse.put(lookupStrings[153], result.reasoning());
            jsonResponse.put(lookupStrings[148], result.latencyMs());

            if (result.relevance() != null) {
                jsonResponse.put(lookupStrings[12], Map.of(lookupStrings[54], result.relevance().winner()));
            }
            if (result.coherence() != null) {
                jsonResponse.put(lookupStrings[166], Map.of(lookupStrings[54], result.coherence().winner()));
            }
            if (result.accuracy() != null) {
                jsonResponse.put(lookupStrings[134], Map.of(lookupStrings[54], result.accuracy().winner()));
            }

            return Response.ok(jsonResponse.toString()).build();

        } catch (Exception e) {
            logger.error(lookupStrings[98] + e.getMessage());
            return serverError(lookupStrings[217] + e.getMessage());
        }
    }

    /**
     * Compare two prompt configurations for a task/collection by evaluating
     * the responses each configuration produces.
     *
     * POST /v1/prompts/templates/{task}/compare-prompts
     */
    @POST
    @Path("/{task}/compare-prompts")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response comparePromptConfigs(@PathParam("task") String task, String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);
            int collectionId = data.optInt(lookupStrings[128], 0);
            String platformKey = data.optString(lookupStrings[33], lookupStrings[2]);
            String query = data.getString(lookupStrings[60]);
            String response = data.getString(lookupStrings[190]);

            // First prompt: parsed from the body, else the task default
            PromptConfig promptA;
            if (data.has(lookupStrings[66])) {
                promptA = parsePromptConfig(data.getJSONObject(lookupStrings[37]));
            } else {
                promptA = promptManager.getDefaultPrompt(task);
            }

            // Second prompt: parsed from the body, else the current collection prompt
            PromptConfig promptB;
            if (data.has(lookupStrings[167])) {
                promptB = parsePromptConfig(data.getJSONObject(lookupStrings[146]));
            } else {
                promptB = promptManager.getPromptConfig(task, collectionId);
            }

            if (promptA == null || promptB == null) {
                return badRequest(lookupStrings[143]);
            }

            // Run the comparison
            PromptEvaluator.PromptComparisonResult result = promptEvaluator.comparePrompts(
                    task, collectionId, promptA, promptB, query, response, platformKey);

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[125], result.comparisonId());
            jsonResponse.put(lookupStrings[184], task);
            jsonResponse.put(lookupStrings[128], collectionId);
            jsonResponse.put(lookupStrings[83], result.getWinner());
            jsonResponse.put(lookupStrings[198], result.evaluationA().overallScore());
            jsonResponse.put(lookupStrings[51], result.evaluationB().overallScore());
            jsonResponse.put(lookupStrings[161], new JSONObject(result.comparison().toMap()));
            jsonResponse.put(lookupStrings[30], truncatePrompt(result.responseA(), 500));
            jsonResponse.put(lookupStrings[195], truncatePrompt(result.responseB(), 500));
            jsonResponse.put(lookupStrings[174], result.totalLatencyMs());

            return Response.ok(jsonResponse.toString()).build();

        } catch (Exception e) {
            logger.error(lookupStrings[89] + task + lookupStrings[22] + e.getMessage());
            return serverError(lookupStrings[124] + e.getMessage());
        }
    }

    /**
     * Get performance metrics for all tasks.
     *
     * GET /v1/prompts/templates/metrics
     */
    @GET
    @Path("/metrics")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response getMetrics() {
        try {
            Map<?, ?> allMetrics = PromptMetrics.getAllMetrics();
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[111], new JSONObject(allMetrics));
            return Response.ok(jsonResponse.toString()).build();
        } catch (Exception e) {
            return serverError(lookupStrings[205] + e.getMessage());
        }
    }

    /**
     * Get performance metrics for a specific task.
     *
     * GET /v1/prompts/templates/metrics/{task}
     */
    @GET
    @Path("/metrics/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response getTaskMetrics(@PathParam("task") String task) {
        try {
            Map<?, ?> metrics = PromptMetrics.getMetricsForTask(task);
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[184], task);
            jsonResponse.put(lookupStrings[40], new JSONObject(metrics));
            return Response.ok(jsonResponse.toString()).build();
        } catch (Exception e) {
            return serverError(lookupStrings[100] + e.getMessage());
        }
    }

    /**
     * Get recent prompt build events.
     *
     * GET /v1/prompts/templates/metrics/recent?limit=20
     */
    @GET
    @Path("/metrics/recent")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response getRecentBuilds(@QueryParam("limit") @DefaultValue("20") int limit) {
        try {
            List<PromptMetrics.PromptBuildEvent> builds
                    = PromptMetrics.getRecentBuilds(limit);

            JSONArray jsonArray = new JSONArray();
            for (PromptMetrics.PromptBuildEvent event : builds) {
                JSONObject eventJson = new JSONObject();
                eventJson.put(lookupStrings[27], event.timestamp().toString());
                eventJson.put(lookupStrings[184], event.task());
                eventJson.put(lookupStrings[33], event.platform());
                eventJson.put(lookupStrings[128], event.collectionId());
                eventJson.put(lookupStrings[114], event.source());
                eventJson.put(lookupStrings[213], event.durationMs());
                jsonArray.put(eventJson);
            }

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put(lookupStrings[192], true);
            jsonResponse.put(lookupStrings[131], builds.size());
            jsonResponse.put(lookupStrings[135], jsonArray);
            return Response.ok(jsonResponse.toString()).build();
        } catch (Exception e) {
            return serverError(lookupStrings[41] + e.getMessage());
        }
    }

    // ==================== A/B Testing Endpoints ====================

    /**
     * Create a new A/B test.
     *
     * POST /v1/prompts/templates/abtest
     */
    @POST
    @Path("/abtest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response createABTest(String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);

            String task = data.getString(lookupStrings[221]);
            int collectionId = data.optInt(lookupStrings[128], 0);
            String name = data.optString(lookupStrings[196], null);
            String description = data.optString(lookupStrings[34], null);
            int trafficSplit = data.optInt(lookupStrings[145], 50);
            int minSampleSize = data.optInt(lookupStrings[23], 100);
            int maxDurationHours = data.optInt(lookupStrings[122], 168);
            boolean autoPromote = data.optBoolean(lookupStrings[16], false);

            if (!data.has(lookupStrings[53])) {
                return badRequest(lookupStrings[8]);
            }

            PromptConfig variantPrompt = parsePromptConfig(data.getJSONObject(lookupStrings[109]));
            PromptConfig controlPrompt = null;
            if (data.has(lookupStrings[211])) {
                controlPrompt = parsePromptConfig(data.getJSONObject(lookupStrings[48]));
            }

            PromptABTestManager.ABTestBuilder builder = abTestManager.createTest(task, collectionId)
                    .withVariantPrompt(variantPrompt)
                    .withTrafficSplit(trafficSplit)
                    .withMinSampleSize(minSampleSize)
                    .withMaxDuration(maxDurationHours)
                    .withAutoPromote(autoPromote);

            if (name != null) {
                builder.withName(name);
            }
            if (description != null) {
                builder.withDescription(description);
            }
            if (controlPrompt != null) {
                builder.withControlPrompt(controlPrompt);
            }

            PromptABTestManager.ABTest test = builder.start();

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[9]);
            response.put(lookupStrings[101], test.getId());
            response.put(lookupStrings[91], new JSONObject(test.toMap()));

            logger.info(lookupStrings[61] + test.getId() + lookupStrings[78]
                    + task + lookupStrings[87] + collectionId);

            return Response.ok(response.toString()).build();

        } catch (IllegalStateException e) {
            return badRequest(e.getMessage());
        } catch (Exception e) {
            logger.error(lookupStrings[121] + e.getMessage());
            return serverError(lookupStrings[127] + e.getMessage());
        }
    }

    /**
     * Get all active A/B tests.
     *
     * GET /v1/prompts/templates/abtest
     */
    @GET
    @Path("/abtest")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getActiveABTests() {
        try {
            List<PromptABTestManager.ABTest> tests
                    = abTestManager.getActiveTests();

            JSONArray testsArray = new JSONArray();
            for (PromptABTestManager.ABTest test : tests) {
                testsArray.put(new JSONObject(test.toMap()));
            }

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[131], tests.size());
            response.put(lookupStrings[207], testsArray);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[175] + e.getMessage());
        }
    }

    /**
     * Get status of a specific A/B test.
     *
     * GET /v1/prompts/templates/abtest/{testId}
     */
    @GET
    @Path("/abtest/{testId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response getABTest(@PathParam("testId") String testId) {
        try {
            PromptABTestManager.ABTest test = abTestManager.getTest(testId);

            if (test == null) {
                return badRequest(lookupStrings[44] + testId);
            }

            PromptABTestManager.ABTestResult evaluation = abTestManager.evaluateTest(testId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[76], new JSONObject(test.toMap()));

            if (evaluation != null) {
                JSONObject evalJson = new JSONObject();
                evalJson.put(lookupStrings[177], evaluation.totalSamples());
                evalJson.put(lookupStrings[169], evaluation.hasSufficientData());
                evalJson.put(lookupStrings[85], evaluation.controlScore());
                evalJson.put(lookupStrings[206], evaluation.variantScore());
                evalJson.put(lookupStrings[132], evaluation.significance());
                evalJson.put(lookupStrings[151], evaluation.isSignificant());
                evalJson.put(lookupStrings[54], evaluation.winner());
                evalJson.put(lookupStrings[182], evaluation.improvement());
                response.put(lookupStrings[94], evalJson);
            }

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[231] + e.getMessage());
        }
    }

    /**
     * Stop an A/B test and get results.
     *
     * POST /v1/prompts/templates/abtest/{testId}/stop
     */
    @POST
    @Path("/abtest/{testId}/stop")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response stopABTest(@PathParam("testId") String testId) {
        try {
            PromptABTestManager.ABTestResult result = abTestManager.stopTest(testId);

            if (result == null) {
                return badRequest(lookupStrings[70] + testId);
            }

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[201]);
            response.put(lookupStrings[101], testId);
            response.put(lookupStrings[54], result.winner());
            response.put(lookupStrings[106], result.improvement());

            logger.info(lookupStrings[119] + testId + lookupStrings[62] + result.winner());

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[212] + e.getMessage());
        }
    }

    /**
     * Promote the winning prompt from an A/B test.
     *
     * POST /v1/prompts/templates/abtest/{testId}/promote
     */
    @POST
    @Path("/abtest/{testId}/promote")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response promoteABTestWinner(@PathParam("testId") String testId) {
        try {
            boolean success = abTestManager.promoteWinner(testId);

            if (!success) {
                return badRequest(lookupStrings[133]);
            }

            PromptABTestManager.ABTestResult result = abTestManager.evaluateTest(testId);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[75], lookupStrings[170]);
            response.put(lookupStrings[72], testId);
            response.put(lookupStrings[24], result != null ? result.winner() : lookupStrings[155]);

            logger.info(lookupStrings[99] + testId + lookupStrings[193] + (result != null ? result.winner() : lookupStrings[126]));

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[63] + e.getMessage());
        }
    }

    /**
     * Update traffic split for an A/B test.
     *
     * PUT /v1/prompts/templates/abtest/{testId}/traffic
     */
    @PUT
    @Path("/abtest/{testId}/traffic")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
    public Response updateTrafficSplit(@PathParam("testId") String testId, String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);
            int variantPercent = data.getInt(lookupStrings[115]);

            boolean success = abTestManager.updateTrafficSplit(testId, variantPercent);

            if (!success) {
                return badRequest(lookupStrings[45]);
            }

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[154]);
            response.put(lookupStrings[101], testId);
            response.put(lookupStrings[140], variantPercent);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[57] + e.getMessage());
        }
    }

    /**
     * Record user feedback for an A/B test.
     *
     * POST /v1/prompts/templates/abtest/{testId}/feedback
     */
    @POST
    @Path("/abtest/{testId}/feedback")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({ "SUPER_ADMIN", "ADMIN", "MANAGER" })
    public Response recordABTestFeedback(@PathParam("testId") String testId, String jsonBody) {
        try {
            JSONObject data = new JSONObject(jsonBody);
            String sessionId = data.getString(lookupStrings[69]);
            boolean positive = data.getBoolean(lookupStrings[123]);

            abTestManager.recordFeedback(testId, sessionId, positive);

            JSONObject response = new JSONObject();
            response.put(lookupStrings[192], true);
            response.put(lookupStrings[118], lookupStrings[172]);

            return Response.ok(response.toString()).build();

        } catch (Exception e) {
            return serverError(lookupStrings[7] + e.getMessage());
        }
    }

    // ==================== Helper Methods ====================

    /**
     * Parses a PromptConfig from JSON request.
     */
    private PromptConfig parsePromptConfig(JSONObject data) {
        PromptConfig config = new PromptConfig();

        if (data.has(lookupStrings[183])) {
            config.setBasePrompt(data.getString(lookupStrings[183]));
        }
        if (data.has(lookupStrings[84])) {
            config.setRequiresJson(data.getBoolean(lookupStrings[84]));
        }
        if (data.has(lookupStrings[59])) {
            config.addExample(lookupStrings[113], data.getString(lookupStrings[59]));
        }
        if (data.has(lookupStrings[39])) {
            config.setOutputSchema(data.getString(lookupStrings[39]));
        }

        return config;
    }

    /**
     * Truncates text to specified length with a suffix marker.
     *
     * @param text The text to truncate
     * @param maxLength Maximum length
     * @return Truncated text
     */
    private String truncatePrompt(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + lookupStrings[65];
    }

    /**
     * Converts PromptConfig to JSON.
     */
    private JSONObject promptConfigToJson(PromptConfig config) {
        JSONObject json = new JSONObject();
        if (config == null) {
            return json;
        }

        json.put(lookupStrings[183], config.getBasePrompt() != null ? config.getBasePrompt() : "");
        json.put(lookupStrings[84], config.isRequiresJson());

        if (config.getOutputSchema() != null) {
            json.put(lookupStrings[39], config.getOutputSchema());
        }

        // Model variants
        Map<String, String> variants = config.getModelVariants();
        if (variants != null && !variants.isEmpty()) {
            JSONObject variantsJson = new JSONObject();
            variants.forEach(variantsJson::put);
            json.put(lookupStrings[74], variantsJson);
        }

        // Examples
        Map<String, String> examples = config.getExamples();
        if (examples != null && !examples.isEmpty()) {
            JSONObject examplesJson = new JSONObject();
            examples.forEach(examplesJson::put);
            json.put(lookupStrings[93], examplesJson);
        }

        return json;
    }

    /**
     * Maps a task name to the value listed with it; unknown tasks get a fallback value.
     */
    private String mapPlatformKey(String task) {
        if (task.equals(lookupStrings[165])) {
            return lookupStrings[49];
        }
        if (task.equals(lookupStrings[178])) {
            return lookupStrings[194];
        }
        if (task.equals(lookupStrings[144])) {
            return lookupStrings[223];
        }
        if (task.equals(lookupStrings[219])) {
            return lookupStrings[31];
        }
        if (task.equals(lookupStrings[6])) {
            return lookupStrings[226];
        }
        if (task.equals(lookupStrings[21])) {
            return lookupStrings[10];
        }
        if (task.equals(lookupStrings[202])) {
            return lookupStrings[163];
        }
        if (task.equals(lookupStrings[218])) {
            return lookupStrings[25];
        }
        return lookupStrings[180];
    }

    /**
     * Returns a 400 Bad Request response.
     */
    private Response badRequest(String message) {
        JSONObject response = new JSONObject();
        response.put(lookupStrings[192], false);
        response.put(lookupStrings[160], message);
        response.put(lookupStrings[232], 400);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response.toString())
                .build();
    }

    /**
     * Returns a 500 Internal Server Error response.
     */
    private Response serverError(String message) {
        JSONObject response = new JSONObject();
        response.put(lookupStrings[192], false);
        response.put(lookupStrings[225], message);
        response.put(lookupStrings[103], 500);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(response.toString())
                .build();
    }

    // ==================== String Table ====================
    private static final String[] lookupStrings;

    // Decodes the string table: each chunk is XOR-masked with a position key and a per-section key
    static {
        String[] decoded = new String[235];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u000b';
        int offset = -1;
        decode:
        while (true) {
            int key = 121;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String value = new String(chars).intern();
                        switch (section) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                lookupStrings = decoded;
                                logger = LogManager.getLogger(lookupStrings[152]);
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue decode;
                                }
                                encoded = "";
                                encodedLength = encoded.length();
                                chunkLength = '\u000f';
                                offset = -1;
                                break;
                        }
                        key = 77;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        section = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 31;
                            break;
                        case 1:
                            mask = 46;
                            break;
                        case 2:
                            mask = 123;
                            break;
                        case 3:
                            mask = 20;
                            break;
                        case 4:
                            mask = 116;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 126;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                    pos++;
                }
            }
        }
    }

}
