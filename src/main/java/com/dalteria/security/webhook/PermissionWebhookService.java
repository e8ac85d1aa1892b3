/*
 * Receives permission-change notifications from external content sources over REST and turns each
 * one into a delete or re-sync call on the shared PermissionSyncService, or into a background
 * delta sync. Every POST handler follows the same order: log, call authorize to check the
 * collection and its stored webhook secret, verify a signature or shared secret, parse the JSON
 * body, then pick delete or sync for the affected document id. The GET handlers only echo a
 * verification token. All user-facing text and JSON keys come from the STRINGS table, decoded once
 * in the static initializer. HMAC helpers and small JSON helpers are shared by the handlers.
 */
package com.dalteria.security.webhook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.security.sync.PermissionSyncService;
import com.dalteria.security.sync.PermissionWebhookSecretStore;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints for incoming permission-change webhooks and delta-sync notifications.
 *
 * <p>Each connector (SharePoint, Box, Google Drive, Dropbox, Confluence) has its own
 * endpoint, plus a generic one. All endpoints take the collection ID in the path.</p>
 *
 * <pre>
 * POST /v2/api/permissions/webhook/sharepoint/{collectionId}
 * POST /v2/api/permissions/webhook/googledrive/{collectionId}
 * POST /v2/api/permissions/webhook/dropbox/{collectionId}
 * POST /v2/api/permissions/webhook/box/{collectionId}
 * POST /v2/api/permissions/webhook/confluence/{collectionId}
 * POST /v2/api/permissions/webhook/generic/{collectionId}
 * GET  /v2/api/permissions/webhook/sharepoint/{collectionId}  (validation ping)
 * GET  /v2/api/permissions/webhook/dropbox/{collectionId}     (challenge)
 * </pre>
 */
@Path("v2/api/permissions/webhook")
public class PermissionWebhookService extends BaseWinkAPIController {

    private static final Logger logger = LoggerFactory.getLogger(PermissionWebhookService.class);
    /**
     * One static mapper serves all requests; the handlers only call readTree on it.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Each resource instance holds the process-wide sync service singleton, so every delete and
     * sync call goes to the same object.
     */
    private final PermissionSyncService syncService = PermissionSyncService.getInstance();

    /** Text used by this class, stored encoded and decoded once at class load. */
    private static final String[] STRINGS;

    static {
        // The table has room for 97 entries; the handlers and helpers read them by fixed index, so
        // the order in which the two segments are decoded fixes every index.
        String[] table = new String[97];
        int count = decodeSegment("", 12, 112, table, 0);
        // The second segment starts at the index the first one returned, so its entries follow
        // straight after the first segment's entries.
        decodeSegment("", 3, 115, table, count);
        STRINGS = table;
    }

    /**
     * Decodes a run of length-prefixed chunks (the first chunk's length is given) into
     * {@code out} starting at {@code index}; returns the next free index.
     */
    private static int decodeSegment(String data, int firstLength, int key, String[] out, int index) {
        // Walks the data as back-to-back chunks: a chunk's text is followed by one character that
        // holds the next chunk's length, and the loop stops once the position reaches the end.
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        do {
            // The position starts at -1 so that this increment lands on 0 for the first chunk; on
            // later passes it steps over the length character just read.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each character is XORed with the segment key combined with a mask chosen by its
                // position within the chunk, so the same character decodes differently at
                // different positions.
                chars[j] = (char) (chars[j] ^ (key ^ maskFor(j)));
            }
            // Interning makes every decoded entry the canonical String instance for its text.
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < length) {
                // The character right after a chunk is read as that next chunk's length, not as
                // text.
                chunkLength = data.charAt(pos);
            }
        } while (pos < length);
        return index;
    }

    /**
     * The mask depends only on the position modulo 7, so it repeats every seven characters;
     * positions 2 and 6 of each cycle get the same mask.
     */
    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 28;
            case 1:
                return 59;
            case 2:
                return 115;
            case 3:
                return 73;
            case 4:
                return 120;
            case 5:
                return 16;
            default:
                return 115;
        }
    }

    // =====================================================================
    //  SharePoint validation ping (GET)
    // =====================================================================

    /**
     * SharePoint sends a GET with {@code validationToken} to verify the endpoint.
     * The token is returned as plain text.
     */
    @GET
    @Path("/sharepoint/{collectionId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response validateSharePointWebhook(
            @PathParam("collectionId") int collectionId,
            @QueryParam("validationToken") String token) {
        // A null or empty token both fall through to the 400 response, so only a non-empty token
        // is echoed back.
        if (token != null && !token.isEmpty()) {
            logger.info(STRINGS[44], collectionId);
            // The token is returned unchanged as plain text, which is what lets the sender confirm
            // the endpoint.
            return Response.ok(token).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(STRINGS[92]).build();
    }

    // =====================================================================
    //  SharePoint push notification (POST)
    // =====================================================================

    /**
     * SharePoint pushes change notifications as a JSON array; each entry names a change
     * type and the changed resource.
     */
    @POST
    @Path("/sharepoint/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleSharePointWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("ClientState") String clientState,
            String body) {

        logger.debug(STRINGS[82], collectionId);

        try {
            // A missing ClientState header becomes an empty string rather than null, so authorize
            // still compares it with the stored secret instead of skipping that check.
            WebhookAuthResult auth = authorize(collectionId, STRINGS[59], clientState != null ? clientState : "");
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            // A malformed body makes readTree throw, which the catch below turns into a 500
            // response.
            JsonNode notifications = objectMapper.readTree(body).get(STRINGS[20]);
            // A missing or non-array notifications field is acknowledged with 200, so the sender
            // does not retry a payload that holds nothing to process.
            if (notifications == null || !notifications.isArray()) {
                return Response.ok(Map.of(STRINGS[87], STRINGS[0])).build();
            }

            int processed = 0;
            for (JsonNode n : notifications) {
                String changeType = jsonText(n, STRINGS[33]);
                // The document id is the part of the resource field after the token marker;
                // entries without a marker give null and are skipped without being counted.
                String docId = afterToken(jsonText(n, STRINGS[23]));
                if (docId == null) {
                    continue;
                }

                // Only an exact match on this change type deletes; every other change type,
                // including null, re-syncs the document with no principal list.
                if (STRINGS[91].equals(changeType)) {
                    syncService.deleteDocumentPermission(collectionId, docId);
                } else {
                    syncService.syncDocument(collectionId, docId, null);
                }
                // Only entries that reached the sync service are counted: three notifications with
                // one lacking a marker report 2.
                processed++;
            }

            logger.info(STRINGS[28], processed, collectionId);
            return Response.ok(Map.of(STRINGS[9], STRINGS[36], STRINGS[34], processed)).build();

        } catch (Exception e) {
            logger.error(STRINGS[63], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(STRINGS[4], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  Google Drive push notification (POST)
    // =====================================================================

    /**
     * Google Drive push notifications are signalled via headers rather than a JSON body.
     * The {@code X-Goog-Resource-State} header decides whether the resource's permissions
     * are deleted or synced.
     */
    @POST
    @Path("/googledrive/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleGoogleDriveWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("X-Goog-Channel-ID") String channelId,
            @HeaderParam("X-Goog-Resource-State") String resourceState,
            @HeaderParam("X-Goog-Resource-ID") String resourceId,
            @HeaderParam("X-Goog-Channel-Token") String token,
            String body) {

        logger.debug(STRINGS[62], collectionId, resourceState);

        try {
            // Same convention as SharePoint: a missing channel token header is compared as an
            // empty string, so it still goes through the secret check.
            WebhookAuthResult auth = authorize(collectionId, STRINGS[47], token != null ? token : "");
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            // A state that needs no work is just acknowledged
            if (STRINGS[79].equals(resourceState)) {
                logger.info(STRINGS[14], collectionId);
                // This acknowledgement has no body, unlike the JSON acknowledgement returned after
                // real work.
                return Response.ok().build();
            }

            // Delete or re-sync the permissions of the changed resource
            if (resourceId != null && !resourceId.isEmpty()) {
                // Either of two states removes the resource's permissions; STRINGS[29] is the same
                // delete constant the Confluence and generic handlers test against.
                String googleDeletedState = STRINGS[40];
                if (googleDeletedState.equals(resourceState) || STRINGS[29].equals(resourceState)) {
                    syncService.deleteDocumentPermission(collectionId, resourceId);
                    logger.info(STRINGS[5], resourceId, collectionId);
                } else {
                    syncService.syncDocument(collectionId, resourceId, null);
                    logger.info(STRINGS[1], resourceId, collectionId);
                }
            }

            // The same success body is returned whether or not a resource id was present; without
            // one nothing is synced.
            return Response.ok(Map.of(STRINGS[9], STRINGS[53])).build();

        } catch (Exception e) {
            logger.error(STRINGS[18], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Map.of(STRINGS[37], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  Dropbox push notification (POST + GET)
    // =====================================================================

    /**
     * Dropbox sends GET with {@code challenge} query param to verify.
     */
    @GET
    @Path("/dropbox/{collectionId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response verifyDropboxWebhook(
            @PathParam("collectionId") int collectionId,
            @QueryParam("challenge") String challenge) {

        // A null or empty challenge both give 400.
        if (challenge == null || challenge.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(STRINGS[39]).build();
        }
        logger.info(STRINGS[3], collectionId);
        // The challenge is echoed as the body with one extra response header taken from the table.
        return Response.ok(challenge).header(STRINGS[66], STRINGS[43]).build();
    }

    /**
     * Dropbox pushes a notification listing the accounts that have changes.
     * We verify the signature using the shared HMAC secret.
     */
    @POST
    @Path("/dropbox/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleDropboxWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("X-Dropbox-Signature") String signature,
            String body) {

        logger.debug(STRINGS[50], collectionId);

        try {
            // Passing null makes authorize skip the shared-secret comparison; the HMAC check below
            // is what authenticates this source.
            WebhookAuthResult auth = authorize(collectionId, STRINGS[89], null);
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            // The HMAC key is the part of the stored secret after the token marker; when there is
            // no marker the key is null, computeHmac throws, verifyHmac returns false and the
            // request gets 401.
            String secret = afterToken(auth.secret());
            // The signature is checked before the body is parsed, so an unverified payload never
            // reaches the sync service.
            if (signature == null || !verifyHmac(body, signature, secret)) {
                logger.warn(STRINGS[78], collectionId);
                return Response.status(Response.Status.UNAUTHORIZED).entity(Map.of(STRINGS[37], STRINGS[61])).build();
            }

            JsonNode notification = objectMapper.readTree(body);
            JsonNode accounts = notification.get(STRINGS[83]).get(STRINGS[96]);
            // The delta sync starts only when the accounts field is an array; otherwise the
            // request is still acknowledged with 200.
            if (accounts != null && accounts.isArray()) {
                logger.info(STRINGS[52], accounts.size(), collectionId);
                // Changed accounts trigger a background delta sync over the last five minutes
                syncService.deltaSync(collectionId, Instant.now().minusSeconds(300))
                        .thenAccept(r -> logger.info(STRINGS[54], collectionId, r.getMessage()));
            }
            // The response goes back as soon as the delta sync is started; its result is only
            // logged when the asynchronous stage completes.
            return Response.ok(Map.of(STRINGS[9], STRINGS[53])).build();
        } catch (Exception e) {
            logger.error(STRINGS[56], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of(STRINGS[37], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  Box push notification (POST)
    // =====================================================================

    /**
     * Box delivers webhook events as JSON with signature headers.
     * Either the primary or the secondary signature over body plus delivery timestamp must match.
     */
    @POST
    @Path("/box/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleBoxWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("Box-Signature-Primary") String sigPrimary,
            @HeaderParam("Box-Signature-Secondary") String sigSecondary,
            @HeaderParam("Box-Delivery-Id") String deliveryId,
            @HeaderParam("Box-Delivery-Timestamp") String timestamp,
            String body) {

        logger.debug(STRINGS[51], collectionId, deliveryId);

        try {
            WebhookAuthResult auth = authorize(collectionId, STRINGS[95], null);
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            // Key handling is the same as for Dropbox: the stored secret's part after the token
            // marker.
            String secret = afterToken(auth.secret());
            // The signed text is the raw body with the delivery timestamp appended; a missing
            // timestamp header is appended as the text "null" by string concatenation.
            String signedContent = body + timestamp;
            // The secondary signature is checked only when the primary one is absent or does not
            // match; either match is enough.
            boolean valid = (sigPrimary != null && verifyHmac(signedContent, sigPrimary, secret))
                    || (sigSecondary != null && verifyHmac(signedContent, sigSecondary, secret));

            if (!valid) {
                logger.warn(STRINGS[21], collectionId);
                return Response.status(Response.Status.UNAUTHORIZED).entity(Map.of(STRINGS[37], STRINGS[61])).build();
            }

            JsonNode event = objectMapper.readTree(body);
            String triggerType = jsonText(event, STRINGS[8]);
            JsonNode source = event.get(STRINGS[77]);
            // An event with no source node is acknowledged with 200 and triggers no sync.
            if (source == null) {
                return Response.ok(Map.of(STRINGS[9], STRINGS[16])).build();
            }

            // The id and name start out as those of the source node itself and are overridden
            // below only for matching trigger types.
            String docId = jsonText(source, STRINGS[11]);
            String name = jsonText(source, STRINGS[31]);

            // Only trigger types with this prefix lead to a sync call; any other type is
            // acknowledged without work.
            if (triggerType != null && triggerType.startsWith(STRINGS[15])) {
                // The affected item may be nested under the source node
                JsonNode item = source.get(STRINGS[85]);
                if (item != null) {
                    // The nested item's id replaces the source id only when the item node exists.
                    docId = jsonText(item, STRINGS[11]);
                }
                // The name is read from the nested item even when it is absent; jsonText then
                // returns null, so only the log text is affected.
                name = jsonText(item, STRINGS[93]);
                if (docId != null) {
                    // A substring match on the trigger type chooses delete; every other matching
                    // trigger re-syncs.
                    if (triggerType.contains(STRINGS[71])) {
                        syncService.deleteDocumentPermission(collectionId, docId);
                        logger.info(STRINGS[67], name, docId, collectionId);
                    } else {
                        syncService.syncDocument(collectionId, docId, null);
                        logger.info(STRINGS[75], name, docId, collectionId);
                    }
                }
            }

            return Response.ok(Map.of(STRINGS[9], STRINGS[53], STRINGS[68], triggerType)).build();

        } catch (Exception e) {
            logger.error(STRINGS[2], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of(STRINGS[37], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  Confluence push notification (POST)
    // =====================================================================

    /**
     * Confluence webhooks carry a prefixed HMAC in {@code X-Hub-Signature} for verification.
     * The event name decides whether a page's permissions are deleted or synced.
     */
    @POST
    @Path("/confluence/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleConfluenceWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("X-Atlassian-Webhook-Identifier") String identifier,
            @HeaderParam("X-Hub-Signature") String signature,
            String body) {

        logger.debug(STRINGS[17], collectionId);

        try {
            // As with Dropbox and Box, no shared secret is passed and the signature check below
            // authenticates the request.
            WebhookAuthResult auth = authorize(collectionId, STRINGS[22], null);
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            String secret = afterToken(auth.secret());
            // The expected header value is a fixed prefix followed by the hex HMAC of the raw
            // body, keyed with the secret's part after the token marker.
            String expectedSig = STRINGS[10] + computeHmac(body, secret);
            // Unlike verifyHmac, the whole value including its prefix is compared with
            // ConfigFile.constantTimeEquals, without ignoring case.
            if (signature == null || !ConfigFile.constantTimeEquals(expectedSig, signature)) {
                logger.warn(STRINGS[94], collectionId);
                return Response.status(Response.Status.UNAUTHORIZED).entity(Map.of(STRINGS[37], STRINGS[64])).build();
            }

            JsonNode event = objectMapper.readTree(body);
            String eventName = jsonText(event, STRINGS[88]);

            // The page node may sit under either of two fields
            JsonNode page = event.get(STRINGS[60]);
            // When the first field is missing, the page node is taken from the second field.
            if (page == null) {
                page = event.get(STRINGS[35]);
            }
            // With neither field present the id is null and the event is acknowledged without a
            // sync.
            String docId = page != null ? jsonText(page, STRINGS[45]) : null;

            if (docId != null && eventName != null) {
                // Only events whose name contains one of three markers are acted on; any other
                // event returns 200 with no sync.
                boolean handled = eventName.contains(STRINGS[65]) || eventName.contains(STRINGS[42])
                        || eventName.contains(STRINGS[73]);
                if (handled) {
                    // An event name containing STRINGS[65] is both handled and deleted; one that
                    // contains another handled marker together with STRINGS[29] is also deleted,
                    // and every other handled event is re-synced.
                    boolean remove = eventName.contains(STRINGS[65]) || eventName.contains(STRINGS[29]);
                    if (remove) {
                        syncService.deleteDocumentPermission(collectionId, docId);
                        logger.info(STRINGS[46], docId, collectionId);
                    } else {
                        syncService.syncDocument(collectionId, docId, null);
                        logger.info(STRINGS[70], docId, collectionId);
                    }
                }
            }

            return Response.ok(Map.of(STRINGS[9], STRINGS[53], STRINGS[90], eventName)).build();

        } catch (Exception e) {
            logger.error(STRINGS[57], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of(STRINGS[37], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  Generic JSON webhook (POST) — for custom/unsupported sources
    // =====================================================================

    /**
     * Generic endpoint for any source that can POST a JSON payload naming a document,
     * an action and optionally its principals.
     */
    @POST
    @Path("/generic/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response handleGenericWebhook(
            @PathParam("collectionId") int collectionId,
            @HeaderParam("X-Webhook-Secret") String secret,
            String body) {

        logger.debug(STRINGS[49], collectionId);

        try {
            // A missing X-Webhook-Secret header becomes an empty string, so it is still compared
            // with the stored secret.
            WebhookAuthResult auth = authorize(collectionId, STRINGS[19], secret != null ? secret : "");
            if (!auth.isAuthorized()) {
                return auth.response();
            }

            JsonNode event = objectMapper.readTree(body);
            String docId = jsonText(event, STRINGS[55]);
            String action = jsonText(event, STRINGS[81]);

            // The document id check runs after authorization, so an unauthorized caller gets the
            // auth error even when the body has no id.
            if (docId == null || docId.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(STRINGS[37], STRINGS[24])).build();
            }

            // The action is compared ignoring case; a null action makes equalsIgnoreCase return
            // false, so a missing action means sync.
            if (STRINGS[29].equalsIgnoreCase(action)) {
                syncService.deleteDocumentPermission(collectionId, docId);
                logger.info(STRINGS[58], docId, collectionId);
            } else {
                // The principals node is passed through as is and is null when the field is
                // absent; this is the only handler that passes principals.
                JsonNode principalsNode = event.get(STRINGS[13]);
                syncService.syncDocument(collectionId, docId, principalsNode);
                logger.info(STRINGS[6], docId, collectionId);
            }

            return Response.ok(Map.of(STRINGS[9], STRINGS[53], STRINGS[86], docId, STRINGS[69], action)).build();

        } catch (Exception e) {
            logger.error(STRINGS[30], collectionId, e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of(STRINGS[37], e.getMessage())).build();
        }
    }

    // =====================================================================
    //  HELPERS
    // =====================================================================

    private final class WebhookAuthResult {
        /**
         * False for every refusal; when it is false, response holds the error to return.
         */
        private final boolean authorized;
        /**
         * Null only when the collection was not found; it is kept so secret() can look up the key
         * later.
         */
        private final Collection collection;
        /**
         * Null on success, since a successful result needs no error response.
         */
        private final Response response;

        private WebhookAuthResult(boolean authorized, Collection collection, Response response) {
            this.authorized = authorized;
            this.collection = collection;
            this.response = response;
        }

        boolean isAuthorized() {
            return authorized;
        }

        /**
         * The secret is looked up in the store again on each call rather than kept from authorize,
         * and it is null when there is no collection.
         */
        String secret() {
            return secretFor(collection);
        }

        Response response() {
            return response;
        }
    }

    /**
     * Validates that the collection exists, has permissions enabled, uses a supported sync
     * strategy and has a stored secret, and that a provided secret matches the stored one.
     */
    private WebhookAuthResult authorize(int collectionId, String expectedStrategy, String providedSecret) {
        // The checks run in a fixed order and the first failure wins: unknown collection 404,
        // permissions disabled 400, unsupported strategy 400, no stored secret 401, secret
        // mismatch 401.
        Collection coll = CollectionManager.getInstance().getCollection(collectionId);
        if (coll == null) {
            return new WebhookAuthResult(false, null, Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of(
                            STRINGS[37],
                            STRINGS[76] + collectionId))
                    .build());
        }
        if (!coll.isPermissionsEnabled()) {
            return new WebhookAuthResult(false, coll, Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(
                            STRINGS[37],
                            STRINGS[38]))
                    .build());
        }

        String strategy = coll.getPermissionSyncStrategy();
        // The strategy must equal one of two table entries; a null strategy fails both and the 400
        // message ends with the text null.
        if (!STRINGS[32].equals(strategy)
                && !STRINGS[41].equals(strategy)) {
            return new WebhookAuthResult(false, coll, Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of(
                            STRINGS[37],
                            STRINGS[25] + strategy))
                    .build());
        }

        // Verify secret
        String storedSecret = secretFor(coll);
        // A collection with no stored secret is refused even for sources that pass no secret, so
        // every handler needs a configured secret.
        if (storedSecret == null || storedSecret.isEmpty()) {
            return new WebhookAuthResult(false, coll, Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(
                            STRINGS[37],
                            STRINGS[74] + collectionId))
                    .build());
        }
        // A caller that passes no secret verifies the request by other means
        if (providedSecret != null && !ConfigFile.constantTimeEquals(providedSecret, storedSecret)) {
            // A provided secret that differs from the stored one gets 401; an empty provided
            // secret reaches this comparison because authorize only skips it for null.
            return new WebhookAuthResult(false, coll, Response.status(Response.Status.UNAUTHORIZED)
                    .entity(Map.of(
                            STRINGS[37],
                            STRINGS[12]))
                    .build());
        }

        // A successful result carries the collection so the HMAC handlers can fetch the same
        // secret through secret().
        return new WebhookAuthResult(true, coll, null);
    }

    private String secretFor(Collection coll) {
        if (coll == null) {
            return null;
        }
        // The secret is looked up by the collection's own id, not by the id from the request path.
        return PermissionWebhookSecretStore.getSecret(coll.getCollectionID());
    }

    /**
     * Computes the HMAC of {@code content} with {@code secret} and compares it, ignoring case,
     * to {@code providedSignature} (hex). Used for Dropbox and Box.
     */
    private boolean verifyHmac(String content, String providedSignature, String secret) {
        // Any failure, including the RuntimeException from computeHmac on a null key, is logged
        // and reported as a mismatch rather than thrown.
        try {
            String expected = computeHmac(content, secret);
            // Strip a known prefix
            String sig = providedSignature;
            // When the signature starts with STRINGS[26], the first seven characters are dropped
            // before the comparison.
            if (providedSignature.startsWith(STRINGS[26])) {
                sig = providedSignature.substring(7);
            }
            // The hex comparison ignores case, so upper- and lower-case hex signatures both match.
            return expected.equalsIgnoreCase(sig);
        } catch (Exception e) {
            logger.error(STRINGS[80], e.getMessage());
            return false;
        }
    }

    private String computeHmac(String content, String secret) {
        try {
            // The MAC algorithm and the key algorithm are taken from two table entries.
            Mac mac = Mac.getInstance(STRINGS[27]);
            SecretKeySpec key = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), STRINGS[72]);
            mac.init(key);
            // Both the key and the content are encoded as UTF-8 bytes, so a signature made over
            // the same bytes by the sender matches.
            byte[] result = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return toHex(result);
        } catch (Exception e) {
            // Checked exceptions from the JCA calls, and a null key or content, surface as one
            // unchecked exception that callers catch.
            throw new RuntimeException(STRINGS[84], e);
        }
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte of the MAC is formatted with the pattern in STRINGS[7] and the pieces are
            // joined in byte order.
            sb.append(String.format(STRINGS[7], b));
        }
        return sb.toString();
    }

    /** Reads a JSON field as text; returns null if the node or field is absent or the field is JSON null. */
    private String jsonText(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode field2 = node.get(field);
        // asText turns non-text scalar nodes into their text form, so a numeric id 42 is returned
        // as "42".
        return (field2 != null && !field2.isNull()) ? field2.asText() : null;
    }

    /**
     * Splits the value and returns the part that follows the token marker,
     * or null when the value is null or holds no marker.
     */
    private String afterToken(String clientState) {
        if (clientState == null) {
            return null;
        }
        // String.split with an empty pattern splits the value into single-character parts.
        String[] parts = clientState.split("");
        // The last part is never tested, since it has no part after it to return.
        for (int i = 0; i < parts.length - 1; i++) {
            // The part after the first one equal to STRINGS[48] is returned; if there is no such
            // part the result is null.
            if (STRINGS[48].equals(parts[i])) {
                return parts[i + 1];
            }
        }
        return null;
    }
}
