package com.dalteria.security.api;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.security.service.PermissionService;
import com.dalteria.security.sync.PermissionSyncScheduler;
import com.dalteria.security.sync.PermissionSyncService;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API for permission configuration and sync management.
 *
 * Provides endpoints for:
 * - Getting/setting collection permission configuration
 * - Triggering permission sync
 * - Getting sync status
 * - Managing the scheduler
 *
 * API Path: /v2/api/permissions
 */
@Path("v2/api/permissions")
public class PermissionConfigService extends BaseWinkAPIController {

    private static final Logger logger;
    private static final String unauthorizedMessage;

    private final PermissionService permissionService;

    public PermissionConfigService() {
        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
        this.permissionService = new PermissionService(client);
    }

    /**
     * Gets permission configuration for a collection.
     *
     * GET /v2/api/permissions/config/{collectionId}
     */
    @GET
    @Path("/config/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissionConfig(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(stringTable[105], stringTable[92] + collectionId))
                    .build();
            }

            Map<String, Object> config = new HashMap<>();
            config.put(stringTable[85], collectionId);
            config.put(stringTable[111], collection.getName());
            config.put(stringTable[47], collection.getCollectionType());
            config.put(stringTable[43], collection.supportsPermissions());
            config.put(stringTable[5], collection.isPermissionsEnabled());
            config.put(stringTable[55], collection.getPermissionSyncStrategy());

            // Add permission count
            long permissionCount = permissionService.countByCollection(collectionId);
            config.put(stringTable[76], permissionCount);

            return Response.ok(config).build();

        } catch (Exception e) {
            logger.error(stringTable[29],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[35]))
                .build();
        }
    }

    /**
     * Updates permission configuration for a collection.
     *
     * PUT /v2/api/permissions/config/{collectionId}
     */
    @PUT
    @Path("/config/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePermissionConfig(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId,
            Map<String, Object> config) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(stringTable[105], stringTable[98] + collectionId))
                    .build();
            }

            // Check if collection type supports permissions
            if (!collection.supportsPermissions()) {
                return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(
                        stringTable[105], stringTable[39],
                        stringTable[66], collection.getCollectionType()
                    ))
                    .build();
            }

            boolean updated = false;

            // Update permissions enabled flag
            if (config.containsKey(stringTable[17])) {
                boolean enabled = Boolean.parseBoolean(config.get(stringTable[5]).toString());
                collection.setPermissionsEnabled(enabled);
                updated = true;
                logger.info(stringTable[104], collectionId, enabled);
            }

            // Update sync strategy
            if (config.containsKey(stringTable[18])) {
                String strategy = config.get(stringTable[55]).toString().toUpperCase();
                if (isValidSyncStrategy(strategy)) {
                    collection.setPermissionSyncStrategy(strategy);
                    updated = true;
                    logger.info(stringTable[33], collectionId, strategy);
                } else {
                    return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(
                            stringTable[105], stringTable[10] + strategy,
                            stringTable[64], List.of(stringTable[53], stringTable[62], stringTable[77], stringTable[78], stringTable[83])
                        ))
                        .build();
                }
            }

            // Save changes
            if (updated) {
                CollectionManager.getInstance().updateConfigFile(collectionId);
                logger.info(stringTable[69], collectionId);
            }

            Map<String, Object> response = new HashMap<>();
            response.put(stringTable[50], collectionId);
            response.put(stringTable[5], collection.isPermissionsEnabled());
            response.put(stringTable[55], collection.getPermissionSyncStrategy());
            response.put(stringTable[108], stringTable[25]);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(stringTable[19],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[14]))
                .build();
        }
    }

    /**
     * Triggers a full permission sync for a collection.
     *
     * POST /v2/api/permissions/sync/{collectionId}
     */
    @POST
    @Path("/sync/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response triggerPermissionSync(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId,
            @QueryParam("force") @DefaultValue("false") boolean force) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(stringTable[105], stringTable[92] + collectionId))
                    .build();
            }

            if (!collection.isPermissionsEnabled() && !force) {
                return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(stringTable[105], stringTable[72]))
                    .build();
            }

            // Trigger sync
            PermissionSyncService syncService = PermissionSyncService.getInstance();

            if (syncService.isSyncInProgress(collectionId)) {
                return Response.status(Response.Status.CONFLICT)
                    .entity(Map.of(stringTable[105], stringTable[52]))
                    .build();
            }

            // Trigger async sync
            syncService.fullSync(collectionId, true)
                .thenAccept(result -> {
                    logger.info(stringTable[82],
                        collectionId, result.getMessage());
                })
                .exceptionally(error -> {
                    logger.error(stringTable[93],
                        collectionId, error.getMessage());
                    return null;
                });

            Map<String, Object> response = new HashMap<>();
            response.put(stringTable[85], collectionId);
            response.put(stringTable[94], stringTable[26]);
            response.put(stringTable[106], stringTable[36]);
            response.put(stringTable[55], collection.getPermissionSyncStrategy());
            response.put(stringTable[34], stringTable[70] + collectionId);

            logger.info(stringTable[95], collectionId);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(stringTable[13],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[73]))
                .build();
        }
    }

    /**
     * Gets sync status for a collection.
     *
     * GET /v2/api/permissions/sync/status/{collectionId}
     */
    @GET
    @Path("/sync/status/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSyncStatus(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[45], stringTable[49]))
                .build();
        }

        try {
            PermissionSyncService syncService = PermissionSyncService.getInstance();
            Map<String, Object> status = syncService.getSyncStats(collectionId);
            return Response.ok(status).build();

        } catch (Exception e) {
            logger.error(stringTable[81],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[21]))
                .build();
        }
    }

    /**
     * Starts, stops or reports the sync scheduler.
     *
     * POST /v2/api/permissions/scheduler/{action}
     */
    @POST
    @Path("/scheduler/{action}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response controlScheduler(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("action") String action) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            PermissionSyncScheduler scheduler = PermissionSyncScheduler.getInstance();
            Map<String, Object> result = new HashMap<>();

            String command = action.toLowerCase();
            if (command.equals(stringTable[46])) {
                scheduler.start();
                result.put(stringTable[51], stringTable[4]);
                result.put(stringTable[106], stringTable[61]);
            } else if (command.equals(stringTable[90])) {
                scheduler.stop();
                result.put(stringTable[51], stringTable[96]);
                result.put(stringTable[106], stringTable[99]);
            } else if (command.equals(stringTable[51])) {
                result.put(stringTable[86], scheduler.isRunning());
                result.put(stringTable[16], scheduler.getScheduledCollections());
            } else {
                return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(stringTable[105], stringTable[57]))
                    .build();
            }

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(stringTable[38],
                e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[79]))
                .build();
        }
    }

    /**
     * Gets permission statistics for a collection.
     *
     * GET /v2/api/permissions/stats/{collectionId}
     */
    @GET
    @Path("/stats/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissionStats(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(stringTable[105], stringTable[92] + collectionId))
                    .build();
            }

            long permissionCount = permissionService.countByCollection(collectionId);
            long documentCount = collection.getSize();

            Map<String, Object> stats = new HashMap<>();
            stats.put(stringTable[85], collectionId);
            stats.put(stringTable[97], collection.getName());
            stats.put(stringTable[11], documentCount);
            stats.put(stringTable[20], permissionCount);
            stats.put(stringTable[5], collection.isPermissionsEnabled());
            stats.put(stringTable[55], collection.getPermissionSyncStrategy());

            if (documentCount > 0) {
                double coverage = (permissionCount / (double) documentCount) * 100;
                stats.put(stringTable[56], String.format(stringTable[74], coverage));
            } else {
                stats.put(stringTable[75], stringTable[110]);
            }

            return Response.ok(stats).build();

        } catch (Exception e) {
            logger.error(stringTable[63],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[101]))
                .build();
        }
    }

    /**
     * Gets supported collection types for permission filtering.
     *
     * GET /v2/api/permissions/supported-types
     */
    @GET
    @Path("/supported-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSupportedTypes(@HeaderParam("SB-PKEY") String pkey) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        List<Map<String, Object>> types = List.of(
            Map.of(
                stringTable[28], 221,
                stringTable[65], stringTable[60],
                stringTable[102], stringTable[112]
            ),
            Map.of(
                stringTable[48], 225,
                stringTable[3], stringTable[40],
                stringTable[7], stringTable[31]
            ),
            Map.of(
                stringTable[48], 223,
                stringTable[3], stringTable[87],
                stringTable[7], stringTable[88]
            ),
            Map.of(
                stringTable[48], 224,
                stringTable[3], stringTable[8],
                stringTable[7], stringTable[0]
            ),
            Map.of(
                stringTable[48], 229,
                stringTable[3], stringTable[58],
                stringTable[7], stringTable[89]
            ),
            Map.of(
                stringTable[48], 230,
                stringTable[3], stringTable[2],
                stringTable[7], stringTable[41]
            ),
            Map.of(
                stringTable[48], 100,
                stringTable[3], stringTable[59],
                stringTable[7], stringTable[100]
            ),
            Map.of(
                stringTable[48], 110,
                stringTable[3], stringTable[1],
                stringTable[7], stringTable[68]
            )
        );

        List<Map<String, String>> strategies = List.of(
            Map.of(stringTable[71], stringTable[12], stringTable[103], stringTable[30]),
            Map.of(stringTable[32], stringTable[44], stringTable[37], stringTable[67]),
            Map.of(stringTable[32], stringTable[109], stringTable[37], stringTable[15]),
            Map.of(stringTable[32], stringTable[91], stringTable[37], stringTable[23]),
            Map.of(stringTable[32], stringTable[42], stringTable[37], stringTable[6])
        );

        return Response.ok(Map.of(
            stringTable[24], types,
            stringTable[54], strategies
        )).build();
    }

    /**
     * Deletes all permissions for a collection (cleanup).
     *
     * DELETE /v2/api/permissions/config/{collectionId}
     */
    @DELETE
    @Path("/config/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCollectionPermissions(
            @HeaderParam("SB-PKEY") String pkey,
            @PathParam("collectionId") int collectionId) {

        if (!checkPKHeader(pkey)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                .entity(Map.of(stringTable[105], unauthorizedMessage))
                .build();
        }

        try {
            Collection collection = CollectionManager.getInstance().getCollection(collectionId);
            if (collection == null) {
                return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(stringTable[105], stringTable[92] + collectionId))
                    .build();
            }

            // Delete permissions from OpenSearch
            long deletedCount = permissionService.deleteByCollectionId(collectionId);

            // Update collection config
            collection.setPermissionsEnabled(false);
            collection.setPermissionSyncStrategy(stringTable[12]);
            CollectionManager.getInstance().updateConfigFile(collectionId);

            Map<String, Object> response = new HashMap<>();
            response.put(stringTable[85], collectionId);
            response.put(stringTable[107], deletedCount);
            response.put(stringTable[106], stringTable[84]);

            logger.info(stringTable[27],
                deletedCount, collectionId);

            return Response.ok(response).build();

        } catch (Exception e) {
            logger.error(stringTable[9],
                collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(stringTable[105], stringTable[22]))
                .build();
        }
    }

    /**
     * Validates sync strategy value.
     */
    private boolean isValidSyncStrategy(String strategy) {
        if (strategy == null) {
            return false;
        }
        return strategy.equals(stringTable[12]) ||
               strategy.equals(stringTable[44]) ||
               strategy.equals(stringTable[109]) ||
               strategy.equals(stringTable[91]) ||
               strategy.equals(stringTable[42]);
    }

    private static final String[] stringTable;
    static {
        // Decodes the string table: chunks of the data string, each prefixed by its length, XOR-masked
        String[] table = new String[113];
        int stringIndex = 0;
        String stringData = "";
        int dataLength = "".length();
        char chunkLength = '\u001c';
        int position = -1;
        decode:
        while (true) {
            int seed = 53;
            position++;
            String chunk = stringData.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 108;
                            break;
                        case 1:
                            key = 67;
                            break;
                        case 2:
                            key = 54;
                            break;
                        case 3:
                            key = 102;
                            break;
                        case 4:
                            key = 37;
                            break;
                        case 5:
                            key = 91;
                            break;
                        default:
                            key = 51;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seed ^ key));
                }
                String stringValue = new String(chars).intern();

                switch (stage) {
                    case 0:
                        table[stringIndex++] = stringValue;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = stringData.charAt(position);
                            break;
                        }
                        break decode;
                    default:
                        table[stringIndex++] = stringValue;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = stringData.charAt(position);
                            continue decode;
                        }
                        stringData = "";
                        dataLength = "".length();
                        chunkLength = '\u000e';
                        position = -1;
                        break;
                }
                seed = 63;
                position++;
                chunk = stringData.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        stringTable = table;
        unauthorizedMessage = stringTable[80];
        logger = LoggerFactory.getLogger(PermissionConfigService.class);
    }
}
