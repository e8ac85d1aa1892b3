package com.dalteria.api.web.ui.ai;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.ProviderPlatform;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LLM UI Switcher REST API
 * <p>
 * Provides endpoints for managing LLM providers, models, and task mappings.
 * Enables the UI to list available providers, switch the active provider,
 * and reassign tasks to different provider/model combinations.
 * </p>
 *
 * <h3>Provider Endpoints:</h3>
 * <pre>
 * GET    /v1/llm/platforms                    - List supported LLM platforms
 * GET    /v1/llm/providers                    - List all registered LLM providers
 * POST   /v1/llm/providers                    - Add a new LLM provider
 * GET    /v1/llm/providers/{key}              - Get a provider
 * PUT    /v1/llm/providers/{key}              - Update a provider
 * DELETE /v1/llm/providers/{key}              - Remove a provider
 * POST   /v1/llm/providers/{key}/activate     - Set provider as the active LLM provider
 * POST   /v1/llm/providers/{key}/deactivate   - Switch the active LLM provider away from this one
 *
 * GET    /v1/llm/tasks                        - List all task mappings
 * POST   /v1/llm/tasks                        - Add a new task mapping
 * GET    /v1/llm/tasks/{task}                 - Get a task mapping
 * PUT    /v1/llm/tasks/{task}                 - Update a task mapping
 * DELETE /v1/llm/tasks/{task}                 - Remove a task mapping
 * </pre>
 */
@Path("v1/llm")
public class LLMProviderUIService {
    private static final SBLogger logger;
    private static final String[] stringTable;

    static {
        String[] table = new String[123];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        char key = '\u000b'; // 11
        int offset = -1;

        label0:
        while (true) {
            int shift = 52;
            offset++;
            String encrypted = encoded.substring(offset, offset + key);
            int state = -1;

            while (true) {
                int phase = state;
                char[] chars = encrypted.toCharArray();
                int charCount = chars.length;
                int i = 0;

                while (true) {
                    if (charCount <= i) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                table[index++] = decoded;
                                offset += key;
                                if (offset >= length) {
                                    break label0;
                                }
                                key = encoded.charAt(offset);
                                break;
                            default:
                                table[index++] = decoded;
                                offset += key;
                                if (offset < length) {
                                    key = encoded.charAt(offset);
                                    continue label0;
                                }
                                encoded = "";
                                length = encoded.length();
                                key = '"';
                                offset = -1;
                                break;
                        }
                        shift = 44;
                        offset++;
                        encrypted = encoded.substring(offset, offset + key);
                        state = 0;
                        break;
                    }

                    char value = chars[i];
                    byte mask;
                    switch (i % 7) {
                        case 0:
                            mask = 50;
                            break;
                        case 1:
                            mask = 54;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 48;
                            break;
                        case 5:
                            mask = 85;
                            break;
                        default:
                            mask = 79;
                            break;
                    }

                    chars[i] = (char) (value ^ (shift ^ mask));
                    i++;
                }
            }
        }

        stringTable = table;
        logger = LogManager.getLogger(stringTable[18]);
    }

    // =====================
    // Provider Endpoints
    // =====================

    /**
     * Lists LLM platforms supported by the LLM UI for the add-provider flow.
     */
    @GET
    @Path("/platforms")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listProviderPlatforms() {
        try {
            List<?> platforms = ProviderPlatform.catalog();
            JSONObject result = new JSONObject();
            result.put(stringTable[75], true);
            result.put(stringTable[12], new JSONArray(platforms));
            result.put(stringTable[100], platforms.size());
            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[121] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Lists all registered providers with their config details.
     */
    @GET
    @Path("/providers")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listLLMProviders() {
        int[] slots = AIProcessingItem.getSlots();
        try {
            Map<String, Map<String, Object>> providers = SearchAIManager.getAllLLMProviders();
            Map<String, Map<String, Object>> providersWithIds = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : providers.entrySet()) {
                Map<String, Object> providerMap = new LinkedHashMap<>(entry.getValue());
                providerMap.putIfAbsent(stringTable[97], stringTable[119]);
                providersWithIds.put(entry.getKey(), providerMap);
                if (slots != null) {
                    break;
                }
            }
            JSONObject result = new JSONObject();
            result.put(stringTable[75], true);
            result.put(stringTable[23], new JSONObject(providersWithIds));
            result.put(stringTable[93], SearchAIManager.getLLMProvider());
            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[25] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Adds a new LLM provider.
     */
    @POST
    @Path("/providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addLLMProvider(String data) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            JSONObject json = new JSONObject(data);
            String key = json.optString(stringTable[70], "");
            // Fall back to the alternative key field when the primary one is missing
            if (slots == null && key.isEmpty()) {
                key = json.optString(stringTable[89], "");
            }

            if (key.isEmpty()) {
                return errorResponse(stringTable[55]);
            }

            if (SearchAIManager.getLLMProviderConfig(key) != null) {
                return errorResponse(stringTable[13] + key + stringTable[17] + key + stringTable[7]);
            }

            Map<String, Object> config;
            if (!json.has(stringTable[34]) || !(json.get(stringTable[34]) instanceof JSONObject)) {
                config = toMap(json);
                config.remove(stringTable[70]);
                config.remove(stringTable[89]);
            } else {
                config = toMap(json.getJSONObject(stringTable[34]));
            }

            renameLegacyKeys(config);

            if (!config.containsKey(stringTable[86]) || config.get(stringTable[86]).toString().isEmpty()) {
                return errorResponse(stringTable[8]);
            }

            if (config.isEmpty()) {
                return errorResponse(stringTable[81]);
            }

            boolean success = SearchAIManager.addLLMProvider(key, config);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[70], key);
            result.put(stringTable[59], success ? stringTable[85] : stringTable[79]);

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[58] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Gets a specific LLM provider configuration.
     */
    @GET
    @Path("/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getLLMProvider(@PathParam("key") String key) {
        try {
            Map<String, Object> config = SearchAIManager.getLLMProviderConfig(key);
            if (config == null) {
                return errorResponse(stringTable[112] + key);
            }

            JSONObject result = new JSONObject();
            result.put(stringTable[75], true);
            result.put(stringTable[70], key);
            result.put(stringTable[34], new JSONObject(config));

            boolean isActive = key.equals(SearchAIManager.getLLMProvider());
            result.put(stringTable[28], isActive);

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[95] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Updates an existing LLM provider.
     */
    @PUT
    @Path("/providers/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateLLMProvider(@PathParam("key") String key, String data) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                return errorResponse(stringTable[13] + key + stringTable[51]);
            }

            JSONObject json = new JSONObject(data);
            Map<String, Object> config;
            if (!json.has(stringTable[111]) || !(json.get(stringTable[34]) instanceof JSONObject)) {
                config = toMap(json);
                config.remove(stringTable[70]);
                config.remove(stringTable[46]);
            } else {
                config = toMap(json.getJSONObject(stringTable[34]));
            }

            renameLegacyKeys(config);

            boolean success = SearchAIManager.updateLLMProvider(key, config);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[70], key);
            result.put(stringTable[59], success ? stringTable[107] : stringTable[122]);

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[48] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Removes an LLM provider.
     */
    @DELETE
    @Path("/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteLLMProvider(@PathParam("key") String key) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                return errorResponse(stringTable[13] + key + stringTable[0]);
            }

            String activeKey = SearchAIManager.getLLMProvider();
            if (key.equals(activeKey)) {
                return errorResponse(stringTable[1] + key + stringTable[16] + key + stringTable[40]);
            }

            Map<String, String> taskMappings = SearchAIManager.getAllTaskProviderMappings();
            if (taskMappings != null) {
                for (Map.Entry<String, String> entry : taskMappings.entrySet()) {
                    if (key.equals(entry.getValue())) {
                        return errorResponse(stringTable[20] + key + stringTable[109] + entry.getKey() + stringTable[54] + entry.getKey());
                    }
                    if (slots != null) {
                        break;
                    }
                }
            }

            boolean success = SearchAIManager.removeLLMProvider(key);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[70], key);
            result.put(stringTable[59], success ? stringTable[110] : stringTable[88]);

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[47] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Sets a provider as the active LLM provider.
     */
    @POST
    @Path("/providers/{key}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response activateLLMProvider(@PathParam("key") String key) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                return errorResponse(stringTable[106] + key + stringTable[84]);
            }

            boolean success = SearchAIManager.setActiveLLMProvider(key);
            if (success) {
                Map<String, Object> activeConfig = SearchAIManager.getLLMProviderConfig(key);
                JSONObject result = new JSONObject();
                result.put(stringTable[27], true);
                result.put(stringTable[36], key);
                result.put(stringTable[116], activeConfig != null ? activeConfig.get(stringTable[86]) : null);
                result.put(stringTable[64], stringTable[115]);
                return Response.ok(result.toString()).build();
            }
            return errorResponse(stringTable[31] + key + "");
        } catch (Exception e) {
            logger.error(stringTable[44] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Deactivates a provider as the active LLM provider by switching the active
     * provider to another registered one.
     */
    @POST
    @Path("/providers/{key}/deactivate")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deactivateLLMProvider(@PathParam("key") String key) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                return errorResponse(stringTable[13] + key + stringTable[0]);
            }

            String currentActive = SearchAIManager.getLLMProvider();

            if (!key.equals(currentActive)) {
                // Not active — return current state as-is
                Map<String, Object> config = SearchAIManager.getLLMProviderConfig(key);
                JSONObject result = new JSONObject();
                result.put(stringTable[75], true);
                result.put(stringTable[70], key);
                result.put( stringTable[86], config != null ? config.get(stringTable[86]) : null);
                result.put(stringTable[60], false);
                result.put(stringTable[59], stringTable[13] + key + stringTable[24]);
                return Response.ok(result.toString()).build();
            }

            // Deactivate: find another provider and activate it as the substitute
            String newActiveKey = null;
            for (String candidate : SearchAIManager.listLLMProviderKeys()) {
                if (!candidate.equals(key)) {
                    newActiveKey = candidate;
                    break;
                }
            }

            if (newActiveKey == null) {
                return errorResponse(stringTable[21] + key + stringTable[11]);
            }

            boolean success = SearchAIManager.setActiveLLMProvider(newActiveKey);
            if (!success) {
                return errorResponse(stringTable[117] + newActiveKey + "");
            }

            Map<String, Object> deactivatedConfig = SearchAIManager.getLLMProviderConfig(key);
            Map<String, Object> activeConfig = SearchAIManager.getLLMProviderConfig(newActiveKey);
            JSONObject result = new JSONObject();
            result.put(stringTable[75], true);
            result.put(stringTable[70], key);
            result.put(stringTable[86], deactivatedConfig != null ? deactivatedConfig.get(stringTable[86]) : null);
            result.put(stringTable[104], false);
            result.put(stringTable[108], newActiveKey);
            result.put(stringTable[61], activeConfig != null ? activeConfig.get(stringTable[86]) : null);
            result.put(stringTable[59], stringTable[13] + key + stringTable[67] + newActiveKey + stringTable[22]);
            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[29] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    // =====================
    // Task Endpoints
    // =====================

    /**
     * Lists all task-provider mappings.
     */
    @GET
    @Path("/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response listTasks() {
        int[] slots = AIProcessingItem.getSlots();
        try {
            Map<String, String> taskProviders = SearchAIManager.getAllTaskProviderMappings();

            JSONArray tasks = new JSONArray();
            Iterator<String> it = taskProviders.keySet().iterator();

            JSONObject result;
            while (true) {
                if (!it.hasNext()) {
                    result = new JSONObject();
                    break;
                }

                String taskName = it.next();
                JSONObject task = new JSONObject();
                task.put(stringTable[72], taskName);
                result = task.put(stringTable[19], taskProviders.get(taskName));

                if (slots != null) {
                    break;
                }

                Map<String, Object> config = SearchAIManager.getTaskConfig(taskName);
                if (config != null) {
                    task.put(stringTable[34], new JSONObject(config));
                }

                String model = getNestedString(config, taskName);
                if (model == null) {
                    model = SearchAIManager.getTaskModel(taskName);
                }
                if (model != null) {
                    task.put(stringTable[4], model);
                }

                tasks.put(task);
            }

            result.put(stringTable[75], true);
            result.put(stringTable[38], tasks);
            result.put(stringTable[71], tasks.length());

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[82] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Adds a new task-provider mapping.
     */
    @POST
    @Path("/tasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response addTask(String data) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            JSONObject json = new JSONObject(data);
            String task = json.optString(stringTable[72], "");
            String provider = json.optString(stringTable[19], "");
            String model = json.optString(stringTable[4], null);

            boolean missing = task.isEmpty();
            if (slots == null) {
                if (missing) {
                    return errorResponse(stringTable[99]);
                }
                missing = provider.isEmpty();
            }
            if (missing) {
                return errorResponse(stringTable[35]);
            }

            String providerKey = provider;
            if ((slots == null)) {
                if (SearchAIManager.getLLMProviderConfig(providerKey) == null) {
                    return errorResponse(stringTable[13] + provider + stringTable[65]);
                }
                providerKey = SearchAIManager.getTaskProviderKey(task);
            }

            if (slots == null) {
                // The task already has a provider mapping
                if (providerKey != null && !providerKey.isEmpty()) {
                    return errorResponse(stringTable[32] + task + stringTable[114] + task + stringTable[103]);
                }
                providerKey = task;
            }

            boolean success = SearchAIManager.addTaskWithModel(providerKey, provider, model);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[72], task);
            result.put(stringTable[19], provider);
            result.put(stringTable[59], success ? stringTable[41] : stringTable[91]);

            if (success && (model != null) && (!model.isEmpty())) {
                result.put(stringTable[4], model);
            } else if (success) {
                String taskModel = SearchAIManager.getTaskModel(task);
                if (taskModel != null) {
                    result.put(stringTable[4], taskModel);
                }
            }

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[5] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Gets a specific task configuration.
     */
    @GET
    @Path("/tasks/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response getTask(@PathParam("task") String task) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            String providerKey = SearchAIManager.getTaskProviderKey(task);

            String taskName = providerKey;
            if (slots == null) {
                if (providerKey == null || providerKey.isEmpty()) {
                    return errorResponse(stringTable[52] + task);
                }
                taskName = task;
            }

            Map<String, Object> config = SearchAIManager.getTaskConfig(taskName);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], true);
            result.put(stringTable[72], task);
            result.put(stringTable[19], providerKey);

            if (config != null) {
                result.put(stringTable[34], new JSONObject(config));
            }

            String model = getNestedString(config, task);
            if (model == null) {
                model = SearchAIManager.getTaskModel(task);
            }
            if (model != null) {
                result.put(stringTable[4], model);
            }

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[96] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Updates a task-provider mapping.
     */
    @PUT
    @Path("/tasks/{task}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response updateTask(@PathParam("task") String task, String data) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            JSONObject json = new JSONObject(data);
            String provider = json.optString(stringTable[83], "");
            String model = json.optString(stringTable[2], null);

            String taskName = provider;
            if (slots == null) {
                if (taskName.isEmpty()) {
                    return errorResponse(stringTable[69]);
                }

                String currentProvider = SearchAIManager.getTaskProviderKey(task);
                if (currentProvider == null || currentProvider.isEmpty()) {
                    return errorResponse(stringTable[26] + task + stringTable[113]);
                }

                if (SearchAIManager.getLLMProviderConfig(provider) == null) {
                    return errorResponse(stringTable[13] + provider + stringTable[92]);
                }
                taskName = task;
            }

            boolean success = SearchAIManager.updateTaskWithModel(taskName, provider, model);

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[80], task);
            result.put(stringTable[19], provider);
            result.put(stringTable[59], success ? stringTable[87] : stringTable[98]);

            if (success && (model != null) && (!model.isEmpty())) {
                result.put(stringTable[4], model);
            } else if (success) {
                String taskModel = SearchAIManager.getTaskModel(task);
                if (taskModel != null) {
                    result.put(stringTable[4], taskModel);
                }
            }

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[57] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    /**
     * Removes a task-provider mapping.
     */
    @DELETE
    @Path("/tasks/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response deleteTask(@PathParam("task") String task) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            String currentProvider = SearchAIManager.getTaskProviderKey(task);

            boolean success;
            if (slots != null) {
                success = currentProvider.isEmpty();
            } else {
                if (currentProvider == null || currentProvider.isEmpty()) {
                    return errorResponse(stringTable[32] + task + stringTable[0]);
                }
                boolean isBuiltIn = SearchAIManager.isBuiltInTask(task);
                if (isBuiltIn) {
                    return errorResponse(stringTable[39] + task + stringTable[74]);
                }
                success = SearchAIManager.removeTask(task);
            }

            JSONObject result = new JSONObject();
            result.put(stringTable[75], success);
            result.put(stringTable[72], task);
            result.put(stringTable[59], success ? stringTable[77] : stringTable[90]);

            return Response.ok(result.toString()).build();
        } catch (Exception e) {
            logger.error(stringTable[10] + e.getMessage(), e);
            return errorResponse(e.getMessage());
        }
    }

    // =====================
    // Helper Methods
    // =====================

    @SuppressWarnings("unchecked")
    private String getNestedString(Map<String, Object> config, String fallbackKey) {
        int[] slots = AIProcessingItem.getSlots();
        try {
            if (config == null) {
                return null;
            }

            Object configured = config.get(stringTable[68]);
            if (configured instanceof Map) {
                Object nested = ((Map<?, ?>) configured).get(stringTable[42]);
                if (nested instanceof Map) {
                    Object value = ((Map<?, ?>) nested).get(fallbackKey);
                    return value == null ? null : value.toString();
                }
            }
        } catch (Exception e) {
            logger.warn(stringTable[30] + fallbackKey + stringTable[120] + e.getMessage());
        }
        return null;
    }

    private void renameLegacyKeys(Map<String, Object> config) {
        int[] slots = AIProcessingItem.getSlots();
        boolean resolved = config.containsKey(stringTable[94]);
        if ((slots == null) && resolved) {
            config.put(stringTable[86], config.remove(stringTable[33]));
        }
        if ((slots == null) && config.containsKey(stringTable[73])) {
            config.put(stringTable[86], config.remove(stringTable[3]));
        }
        if ((slots == null) && config.containsKey(stringTable[118])) {
            config.put(stringTable[9], config.remove(stringTable[101]));
        }
        if ((slots == null) && config.containsKey(stringTable[62])) {
            config.put(stringTable[42], config.remove(stringTable[76]));
        }
        if ((slots == null) && config.containsKey(stringTable[105])) {
            config.put(stringTable[53], config.remove(stringTable[15]));
        }
        if ((slots == null) && config.containsKey(stringTable[6])) {
            config.put(stringTable[56], config.remove(stringTable[37]));
        }
        if ((slots == null) && config.containsKey(stringTable[45])) {
            config.put(stringTable[56], config.remove(stringTable[102]));
        }
        if ((slots == null) && config.containsKey(stringTable[63])) {
            config.put(stringTable[78], config.remove(stringTable[43]));
        }
        if (slots == null) {
            resolved = config.containsKey(stringTable[50]);
        }
        if (resolved) {
            config.put(stringTable[49], config.remove(stringTable[14]));
        }
    }

    private Response errorResponse(String message) {
        JSONObject result = new JSONObject();
        result.put(stringTable[75], false);
        result.put(stringTable[66], message);
        return Response.status(Response.Status.BAD_REQUEST).entity(result.toString()).build();
    }

    private Map<String, Object> toMap(JSONObject json) {
        int[] slots = AIProcessingItem.getSlots();
        if (json == null) {
            return new HashMap<>();
        }

        Map<String, Object> map = new HashMap<>();
        for (String key : json.keySet()) {
            Object value = json.get(key);

            boolean isJSONObject = value instanceof JSONObject;
            if ((slots == null) && (isJSONObject)) {
                map.put(key, toMap((JSONObject) value));
            } else if ((slots != null) || !(value instanceof JSONArray)) {
                map.put(key, value);
            } else {
                List<Object> list = toList((JSONArray) value);
                map.put(key, list);
            }

            if (slots != null) {
                break;
            }
        }

        return map;
    }

    private List<Object> toList(JSONArray array) {
        int[] slots = AIProcessingItem.getSlots();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if ((slots == null) && (value instanceof JSONObject)) {
                list.add(toMap((JSONObject) value));
            } else if ((slots == null) && (value instanceof JSONArray)) {
                List<Object> nested = toList((JSONArray) value);
                list.add(nested);
            } else if (slots == null) {
                list.add(value);
            }
            if (slots != null) {
                break;
            }
        }
        return list;
    }
}
