/*
 * Exposes HTTP endpoints for listing, creating, reading, updating, deleting and activating three
 * kinds of provider configuration, and for mapping named tasks to providers. Every handler first
 * passes the header value to authorize and returns its response when it is non-null, then
 * delegates to static SearchAIManager methods inside a try block. Shared helpers turn a false
 * result into 400, a missing entry into 404 and any exception into 500. Response keys and messages
 * come from the STRINGS table, which the static initializer fills once before any request, and the
 * logger's name also comes from that table.
 */
package com.dalteria.searchai.api;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchAIManager;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wink-based REST API for managing LLM, embedding and reranker providers
 * and task-to-provider mappings.
 *
 * Security: all operations require SB-PKEY header authentication.
 */
@Path("/v2/api/ai")
public class LLMProviderRestService extends BaseWinkAPIController {
    /**
     * Shared by all requests. It is assigned inside the static block only after STRINGS is filled,
     * because its name is read from entry 16 of that table.
     */
    private static final SBLogger logger;
    /**
     * Holds every JSON key, log text and client message the handlers use, addressed by fixed
     * index. Changing how the table is filled shifts the indices and changes which text each
     * handler emits.
     */
    private static final String[] STRINGS;

    // Builds the string table used by this class, then the logger
    static {
        // The size must cover the highest index read anywhere in the class, which is 129 in
        // activateRerankerProvider. The two unpack calls fill consecutive slots, and the second
        // starts at the count returned by the first.
        String[] table = new String[130];
        int count = 0;
        count = unpack("", 24, 63, table, count);
        // The returned count is not kept because no later call appends to the table.
        unpack("", 10, 19, table, count);
        STRINGS = table;
        // This must run after STRINGS is assigned, otherwise reading entry 16 would fail.
        logger = LogManager.getLogger(STRINGS[16]);
    }

    // Each entry after the first is preceded by a char holding its length
    private static int unpack(String data, int firstLength, int key, String[] table, int count) {
        // Splits data into chunks and stores each decoded chunk at the next free slot, returning
        // the slot after the last one written. Only the first chunk's length comes from
        // firstLength; each later length is the char value that sits just before that chunk.
        int length = data.length();
        int chunkLength = firstLength;
        // Starting at -1 and incrementing before each read makes the first chunk begin at 0 and
        // each later chunk begin one char past its length marker. For example, with firstLength 3
        // the first chunk covers 0 to 2, the marker is read at 3, and the next chunk starts at 4.
        int offset = -1;
        while (true) {
            offset++;
            table[count++] = decode(data.substring(offset, offset + chunkLength), key);
            offset += chunkLength;
            // The loop ends once the offset reaches or passes the end, so the last chunk must end
            // exactly at the string's end with no trailing marker.
            if (offset >= length) {
                return count;
            }
            // The char's numeric value becomes the next chunk length.
            chunkLength = data.charAt(offset);
        }
    }

    /**
     * XORs each char with key combined with one of seven masks chosen by position, so positions 0
     * and 7 share a mask. Applying the same key and position masks a second time gives back the
     * input, because XOR undoes itself.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 60;
                    break;
                case 4:
                    mask = 95;
                    break;
                case 5:
                    mask = 27;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // Interning returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    // ==================== LLM Provider Operations ====================

    @GET
    @Path("/llm/providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listLLMProviders(@HeaderParam("SB-PKEY") String apiKey) {
        // A non-null result is the finished 401 response, and it is returned before any manager
        // call is made.
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // The map's size gives the count placed in the response below.
            Map<String, Map<String, Object>> providers = SearchAIManager.getAllLLMProviders();
            String activeKey = SearchAIManager.getActiveLLMProviderKey();

            // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
            // put: flag, providers, active key, count.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[63], providers);
            response.put(STRINGS[4], activeKey);
            response.put(STRINGS[81], providers.size());

            return Response.ok(response).build();
        } catch (Exception e) {
            // The raw exception message goes to the log only, and the client receives the
            // shortened form built by sanitizeMessage.
            logger.error(STRINGS[53] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/llm/providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addLLMProvider(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // A missing body, a missing entry or an explicit null yields null here and leads to
            // 400. Non-string values are converted, so a number 5 becomes "5".
            String key = getStringValue(body, STRINGS[109]);
            // isBlank also rejects keys made only of whitespace, such as "  ".
            if (key == null || key.isBlank()) {
                return badRequest(STRINGS[49]);
            }

            // Config is the body without the entry read above
            Map<String, Object> config = new LinkedHashMap<>(body);
            // The removal works on the copy, so the caller's body map is left unchanged and the
            // key is passed to the manager separately.
            config.remove(STRINGS[109]);

            // The manager decides when an add fails, and a false result is reported to the client
            // as 400, not 500.
            boolean added = SearchAIManager.addLLMProvider(key, config);
            if (added) {
                logger.info(STRINGS[78] + key);
                // A successful add answers 201 Created, while the other write operations answer
                // 200.
                return Response.status(Response.Status.CREATED)
                    .entity(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[23] + key))
                    .build();
            } else {
                return badRequest(STRINGS[40]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[86] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @GET
    @Path("/llm/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLLMProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // A null config is the only not-found signal used here.
            Map<String, Object> providerConfig = SearchAIManager.getLLMProviderConfig(key);
            if (providerConfig == null) {
                return notFound(STRINGS[18] + key);
            }

            String activeKey = SearchAIManager.getActiveLLMProviderKey();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[109], key);
            response.put(STRINGS[27], providerConfig);
            // equals is called on the path key, which the router supplies, so a null active key
            // just gives false.
            response.put(STRINGS[62], key.equals(activeKey));

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[22] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @PUT
    @Path("/llm/providers/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLLMProvider(@PathParam("key") String key, Map<String, Object> body,
                                      @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Verify provider exists
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                return notFound(STRINGS[95] + key);
            }

            // Only the path key names the provider. The body is copied, and any key entry inside
            // it is removed from the copy before the update.
            Map<String, Object> config = new LinkedHashMap<>(body);
            config.remove(STRINGS[109]);

            // The existence check above runs first, so a false result here means the manager
            // refused the change for an existing provider.
            boolean updated = SearchAIManager.updateLLMProvider(key, config);
            if (updated) {
                logger.info(STRINGS[76] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[105] + key)).build();
            } else {
                return badRequest(STRINGS[125]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[70] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @DELETE
    @Path("/llm/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteLLMProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Verify provider exists
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                // Existence is checked before use, so an unknown key gets 404 and not the in-use
                // 400.
                return notFound(STRINGS[95] + key);
            }

            // Check if provider is in use
            if (SearchAIManager.isLLMProviderInUse(key)) {
                // A provider still in use is rejected before removeLLMProvider is called, so
                // nothing is removed in that case.
                return badRequest(STRINGS[116] + key + STRINGS[85]);
            }

            boolean removed = SearchAIManager.removeLLMProvider(key);
            if (removed) {
                logger.info(STRINGS[39] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[119] + key)).build();
            } else {
                return badRequest(STRINGS[44]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[30] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/llm/providers/{key}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateLLMProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Verify provider exists
            if (SearchAIManager.getLLMProviderConfig(key) == null) {
                // Activation only proceeds for a key the manager already knows, and a refusal
                // after that becomes 400.
                return notFound(STRINGS[95] + key);
            }

            boolean activated = SearchAIManager.setActiveLLMProvider(key);
            if (activated) {
                logger.info(STRINGS[101] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[99] + key)).build();
            } else {
                return badRequest(STRINGS[26]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[3] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    // ==================== Embedding Provider Operations ====================

    @GET
    @Path("/embedding/providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listEmbeddingProviders(@HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Same flow as the LLM listing, but the response keys come from different table
            // entries (124, 24, 71).
            Map<String, Map<String, Object>> providers = SearchAIManager.getAllEmbeddingProviders();
            String activeKey = SearchAIManager.getActiveEmbeddingProvider();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[124], providers);
            response.put(STRINGS[24], activeKey);
            response.put(STRINGS[71], providers.size());

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[118] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/embedding/providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addEmbeddingProvider(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Key validation and copying work the same way as in addLLMProvider. The blank-key
            // message is the same entry the reranker add uses.
            String key = getStringValue(body, STRINGS[109]);
            if (key == null || key.isBlank()) {
                return badRequest(STRINGS[0]);
            }

            Map<String, Object> config = new LinkedHashMap<>(body);
            config.remove(STRINGS[109]);

            boolean added = SearchAIManager.addEmbeddingProvider(key, config);
            if (added) {
                logger.info(STRINGS[21] + key);
                return Response.status(Response.Status.CREATED)
                    .entity(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[93] + key))
                    .build();
            } else {
                return badRequest(STRINGS[112]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[103] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @GET
    @Path("/embedding/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEmbeddingProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Reads the embedding store only, so a key that exists only as an LLM or reranker
            // provider gives 404 here.
            Map<String, Object> providerConfig = SearchAIManager.getEmbeddingProviderConfig(key);
            if (providerConfig == null) {
                return notFound(STRINGS[97] + key);
            }

            String activeKey = SearchAIManager.getActiveEmbeddingProvider();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[109], key);
            response.put(STRINGS[27], providerConfig);
            response.put(STRINGS[62], key.equals(activeKey));

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[25] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @PUT
    @Path("/embedding/providers/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateEmbeddingProvider(@PathParam("key") String key, Map<String, Object> body,
                                            @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getEmbeddingProviderConfig(key) == null) {
                return notFound(STRINGS[97] + key);
            }

            // The path key stays authoritative, and the key entry inside the body is dropped from
            // the copied config.
            Map<String, Object> config = new LinkedHashMap<>(body);
            config.remove(STRINGS[109]);

            boolean updated = SearchAIManager.updateEmbeddingProvider(key, config);
            if (updated) {
                logger.info(STRINGS[96] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[66] + key)).build();
            } else {
                return badRequest(STRINGS[91]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[87] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @DELETE
    @Path("/embedding/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEmbeddingProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getEmbeddingProviderConfig(key) == null) {
                return notFound(STRINGS[29] + key);
            }

            // Removal is blocked while the manager reports the provider as in use, and the client
            // message embeds the key.
            if (SearchAIManager.isEmbeddingProviderInUse(key)) {
                return badRequest(STRINGS[14] + key + STRINGS[107]);
            }

            boolean removed = SearchAIManager.removeEmbeddingProvider(key);
            if (removed) {
                logger.info(STRINGS[83] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[55] + key)).build();
            } else {
                return badRequest(STRINGS[121]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[41] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/embedding/providers/{key}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateEmbeddingProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getEmbeddingProviderConfig(key) == null) {
                return notFound(STRINGS[97] + key);
            }

            // The setter is called only after the existence check above succeeds.
            boolean activated = SearchAIManager.setActiveEmbeddingProviderKey(key);
            if (activated) {
                logger.info(STRINGS[68] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[20] + key)).build();
            } else {
                return badRequest(STRINGS[113]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[98] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    // ==================== Reranker Provider Operations ====================

    @GET
    @Path("/reranker/providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listRerankerProviders(@HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // The response reuses the LLM listing's key entries (63, 4, 81), so clients parse both
            // lists the same way.
            Map<String, Map<String, Object>> providers = SearchAIManager.getAllRerankerProviders();
            String activeKey = SearchAIManager.getActiveRerankerProvider();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[63], providers);
            response.put(STRINGS[4], activeKey);
            response.put(STRINGS[81], providers.size());

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[75] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/reranker/providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addRerankerProvider(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // Same validation as the other add handlers, sharing the blank-key message with the
            // embedding add.
            String key = getStringValue(body, STRINGS[109]);
            if (key == null || key.isBlank()) {
                return badRequest(STRINGS[0]);
            }

            Map<String, Object> config = new LinkedHashMap<>(body);
            config.remove(STRINGS[109]);

            boolean added = SearchAIManager.addRerankerProvider(key, config);
            if (added) {
                logger.info(STRINGS[117] + key);
                return Response.status(Response.Status.CREATED)
                    .entity(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[7] + key))
                    .build();
            } else {
                return badRequest(STRINGS[54]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[61] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @GET
    @Path("/reranker/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRerankerProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            Map<String, Object> providerConfig = SearchAIManager.getRerankerProviderConfig(key);
            if (providerConfig == null) {
                return notFound(STRINGS[50] + key);
            }

            String activeKey = SearchAIManager.getActiveRerankerProvider();

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            // Unlike the LLM and embedding detail handlers, this response uses entries 90, 17 and
            // 123 for the key, config and active flag.
            response.put(STRINGS[90], key);
            response.put(STRINGS[17], providerConfig);
            response.put(STRINGS[123], key.equals(activeKey));

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[100] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @PUT
    @Path("/reranker/providers/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateRerankerProvider(@PathParam("key") String key, Map<String, Object> body,
                                            @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getRerankerProviderConfig(key) == null) {
                return notFound(STRINGS[50] + key);
            }

            // Copy then strip the key entry, so the stored config never gets the key from the body
            // in place of the path key.
            Map<String, Object> config = new LinkedHashMap<>(body);
            config.remove(STRINGS[109]);

            boolean updated = SearchAIManager.updateRerankerProvider(key, config);
            if (updated) {
                logger.info(STRINGS[6] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[52] + key)).build();
            } else {
                return badRequest(STRINGS[89]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[102] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @DELETE
    @Path("/reranker/providers/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRerankerProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getRerankerProviderConfig(key) == null) {
                return notFound(STRINGS[64] + key);
            }

            // A provider reported as in use is rejected before removal is attempted.
            if (SearchAIManager.isRerankerProviderInUse(key)) {
                return badRequest(STRINGS[28] + key + STRINGS[32]);
            }

            boolean removed = SearchAIManager.removeRerankerProvider(key);
            if (removed) {
                logger.info(STRINGS[79] + key);
                return Response.ok(Map.of(STRINGS[82], true, STRINGS[33], STRINGS[122] + key)).build();
            } else {
                return badRequest(STRINGS[56]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[19] + key + STRINGS[35] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/reranker/providers/{key}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateRerankerProvider(@PathParam("key") String key, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getRerankerProviderConfig(key) == null) {
                return notFound(STRINGS[50] + key);
            }

            // Runs only for a key already known to the manager, and a false result becomes 400.
            boolean activated = SearchAIManager.setActiveRerankerProviderKey(key);
            if (activated) {
                logger.info(STRINGS[129] + key);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[126] + key)).build();
            } else {
                return badRequest(STRINGS[8]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[1] + key + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    // ==================== Task-to-Provider Mapping Operations ====================

    @GET
    @Path("/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTasks(@HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // One entry per mapped task. Built-in tasks get their flag only if they appear in this
            // map.
            Map<String, String> mappings = SearchAIManager.getAllTaskProviderMappings();
            Set<String> builtInTasks = SearchAIManager.getBuiltInTasks();

            List<Map<String, Object>> taskList = new ArrayList<>();
            // The task list follows the iteration order of the map returned by the manager.
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                Map<String, Object> taskInfo = new LinkedHashMap<>();
                taskInfo.put(STRINGS[110], entry.getKey());
                taskInfo.put(STRINGS[45], entry.getValue());
                // Marks each task whose name is in the built-in set returned by the manager.
                taskInfo.put(STRINGS[127], builtInTasks.contains(entry.getKey()));
                taskList.add(taskInfo);
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[9], taskList);
            // The count is the number of mapped tasks, not the size of the built-in set, which is
            // returned separately below.
            response.put(STRINGS[81], taskList.size());
            response.put(STRINGS[94], builtInTasks);

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[80] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @POST
    @Path("/tasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addTask(Map<String, Object> body, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // The task name and provider are read from the body with the same entries that
            // listTasks uses for its output fields.
            String task = getStringValue(body, STRINGS[110]);
            String provider = getStringValue(body, STRINGS[45]);

            // The task is validated first, so a body missing both values reports only the task
            // error.
            if (task == null || task.isBlank()) {
                return badRequest(STRINGS[43]);
            }
            if (provider == null || provider.isBlank()) {
                return badRequest(STRINGS[59]);
            }

            // The manager alone decides whether the mapping can be added, for example when the
            // task already exists, and a false result becomes 400.
            boolean added = SearchAIManager.addTask(task, provider);
            if (added) {
                logger.info(STRINGS[84] + task + STRINGS[10] + provider);
                return Response.status(Response.Status.CREATED)
                    .entity(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[5] + task + STRINGS[73] + provider))
                    .build();
            } else {
                return badRequest(STRINGS[65]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[77] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @GET
    @Path("/tasks/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTask(@PathParam("task") String task, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            Map<String, Object> taskConfig = SearchAIManager.getTaskConfig(task);
            if (taskConfig == null) {
                return notFound(STRINGS[106] + task);
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[60], true);
            response.put(STRINGS[72], task);
            // Copies only the provider entry out of the task config, not the whole map.
            response.put(STRINGS[45], taskConfig.get(STRINGS[45]));
            // Asks the manager directly, instead of reading a flag from taskConfig.
            response.put(STRINGS[38], SearchAIManager.isBuiltInTask(task));

            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[114] + task + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @PUT
    @Path("/tasks/{task}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTask(@PathParam("task") String task, Map<String, Object> body,
                               @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            // The new provider is read from entry 46, which is not the entry addTask reads. The
            // body is validated before the existence check, so a bad body for an unknown task
            // gives 400, not 404.
            String newProvider = getStringValue(body, STRINGS[46]);
            if (newProvider == null || newProvider.isBlank()) {
                return badRequest(STRINGS[48]);
            }

            // Reached only when the body holds a non-blank provider.
            if (SearchAIManager.getTaskConfig(task) == null) {
                return notFound(STRINGS[36] + task);
            }

            boolean updated = SearchAIManager.updateTask(task, newProvider);
            if (updated) {
                logger.info(STRINGS[57] + task + STRINGS[128] + newProvider);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[115] + task + STRINGS[58] + newProvider)).build();
            } else {
                return badRequest(STRINGS[31]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[34] + task + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    @DELETE
    @Path("/tasks/{task}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTask(@PathParam("task") String task, @HeaderParam("SB-PKEY") String apiKey) {
        Response authError = authorize(apiKey);
        if (authError != null) return authError;

        try {
            if (SearchAIManager.getTaskConfig(task) == null) {
                return notFound(STRINGS[106] + task);
            }

            // Built-in tasks cannot be removed through this endpoint, and the check comes after
            // the 404 check, so an unknown name is reported as not found.
            if (SearchAIManager.isBuiltInTask(task)) {
                return badRequest(STRINGS[69] + task);
            }

            // A false result after both checks is reported to the client as 400.
            boolean removed = SearchAIManager.removeTask(task);
            if (removed) {
                logger.info(STRINGS[104] + task);
                return Response.ok(Map.of(STRINGS[60], true, STRINGS[74], STRINGS[67] + task)).build();
            } else {
                return badRequest(STRINGS[51]);
            }
        } catch (Exception e) {
            logger.error(STRINGS[111] + task + STRINGS[15] + e.getMessage(), e);
            return serverError(e);
        }
    }

    // ==================== Helper Methods ====================

    private Response authorize(String apiKey) {
        // The null test short-circuits, so the inherited checkPKHeader is only called with a
        // non-null value.
        if (apiKey == null || !checkPKHeader(apiKey)) {
            logger.info(STRINGS[88]);
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(STRINGS[60], false, STRINGS[92], STRINGS[13]))
                .build();
        }
        // Null means the request may proceed, and every handler tests for it before doing anything
        // else.
        return null;
    }

    /**
     * Error bodies share the success flag key set to false plus a message entry, so clients can
     * read both outcomes by the same key.
     */
    private Response badRequest(String message) {
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(Map.of(STRINGS[60], false, STRINGS[120], message))
            .build();
    }

    private Response notFound(String message) {
        return Response.status(Response.Status.NOT_FOUND)
            .entity(Map.of(STRINGS[60], false, STRINGS[120], message))
            .build();
    }

    /**
     * The client gets only the sanitized exception message, and the stack trace stays in the
     * server log written by the caller.
     */
    private Response serverError(Exception e) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(Map.of(STRINGS[60], false, STRINGS[120], sanitizeMessage(e.getMessage())))
            .build();
    }

    private String sanitizeMessage(String message) {
        // A null message, as from an exception built without one, is replaced by a fixed text from
        // the table.
        if (message == null) return STRINGS[47];
        // Both regex replacements run before the length check, so their output is what gets
        // measured and truncated.
        String sanitized = message
            .replaceAll(STRINGS[11], STRINGS[42])
            .replaceAll(STRINGS[12], STRINGS[37]);
        // Keep messages reasonable length
        if (sanitized.length() > 200) {
            // For example, a 250-char message keeps its first 200 chars and gets the suffix
            // appended, so the result can be longer than 200.
            sanitized = sanitized.substring(0, 200) + STRINGS[2];
        }
        // This last regex replacement and the trim run after truncation, so they also apply to the
        // appended suffix.
        return sanitized.replaceAll(STRINGS[108], " ").trim();
    }

    /**
     * Turns a body entry into text for validation. A null body, a missing key and an explicit null
     * value all return null. Strings are returned as they are, and anything else uses toString, so
     * true becomes "true" and a nested JSON object becomes the map's toString form.
     */
    private String getStringValue(Map<String, Object> body, String key) {
        if (body == null || !body.containsKey(key)) return null;
        Object value = body.get(key);
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        return value.toString();
    }
}
