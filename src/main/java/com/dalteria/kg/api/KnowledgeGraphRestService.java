/*
 * Exposes knowledge graph administration as JAX-RS endpoints. Each endpoint hands a lambda over
 * the KnowledgeGraphConfig singleton to one shared run helper. The helper checks availability
 * first, then calls the action and maps its result or exception to an HTTP response. Every
 * endpoint therefore returns a JSON map: the action's own map on success, or a map with a single
 * "error" entry otherwise. Only the configuration reload skips the enabled check.
 */
package com.dalteria.kg.api;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.integration.KnowledgeGraphConfig;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Administration REST API of the knowledge graph (relative to v1/api/kg/admin):
 * POST /collections/{collectionId}/rebuild - rebuild the graph of a collection
 * POST /collections/{collectionId}/contexts/rebuild - rebuild its document contexts
 * GET /collections/{collectionId}/contexts/status - document context statistics
 * POST /config/reload - reload the knowledge graph configuration
 */
@Path("v1/api/kg/admin")
@Produces(MediaType.APPLICATION_JSON)
public class KnowledgeGraphRestService {
    private static final SBLogger logger = LogManager.getLogger(KnowledgeGraphRestService.class.getName());

    @POST
    @Path("/collections/{collectionId}/rebuild")
    public Response rebuildKnowledgeGraph(@PathParam("collectionId") int collectionId) {
        return run(() -> KnowledgeGraphConfig.getInstance().rebuildKnowledgeGraph(collectionId));
    }

    @POST
    @Path("/collections/{collectionId}/contexts/rebuild")
    public Response rebuildDocumentContexts(@PathParam("collectionId") int collectionId) {
        return run(() -> KnowledgeGraphConfig.getInstance().rebuildDocumentContexts(collectionId));
    }

    @GET
    @Path("/collections/{collectionId}/contexts/status")
    public Response getDocumentContextStatus(@PathParam("collectionId") int collectionId) {
        return run(() -> KnowledgeGraphConfig.getInstance().getDocumentContextStatus(collectionId));
    }

    @POST
    @Path("/config/reload")
    public Response reloadConfiguration() {
        // Passes false for requireEnabled, so a reload still runs while the graph is available but
        // switched off; availability itself is still required.
        return run(() -> {
            KnowledgeGraphConfig.getInstance().reloadConfiguration();
            return Map.of("reloaded", true);
        }, false);
    }

    /**
     * Used by the collection endpoints, which need the graph both available and enabled.
     */
    private Response run(Callable<Map<String, Object>> action) {
        return run(action, true);
    }

    /** 503 when the knowledge graph is unavailable (or off, if requireEnabled), 400 for an unknown collection, 500 on other failures. */
    private Response run(Callable<Map<String, Object>> action, boolean requireEnabled) {
        // isAvailable is tested before getInstance is called, so the instance is consulted only
        // once availability holds; when requireEnabled is false the enabled flag is never read.
        if (!KnowledgeGraphConfig.isAvailable() || (requireEnabled && !KnowledgeGraphConfig.getInstance().isEnabled())) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(Map.of("error", "Knowledge graph is not available")).build();
        }
        try {
            return Response.ok(action.call()).build();
        } catch (IllegalArgumentException e) {
            // String.valueOf turns a null message into the text "null", because Map.of rejects
            // null values and would otherwise throw inside the handler.
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", String.valueOf(e.getMessage()))).build();
        } catch (Exception e) {
            // Only unexpected failures are logged; IllegalArgumentException becomes a 400 with no
            // log entry.
            logger.error("Knowledge graph administration failed: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of("error", String.valueOf(e.getMessage()))).build();
        }
    }
}
