/*
 * Exposes the checkout session lifecycle over JAX-RS: create, read, update, add, change or remove
 * line items, complete and cancel. Each handler gets the CheckoutSessionManager singleton, hands
 * the session change to it, and wraps the resulting UCPCheckout or a small result map in
 * UCPResponse.success, or returns UCPResponse.error with an HTTP status. Every handler except
 * cancel first returns 503 when UCPConfig reports checkout disabled. Error codes and texts come
 * from the static STRINGS table, which is filled once at class load before any request is served.
 * Handlers that catch IllegalArgumentException map it to 404, completion maps
 * IllegalStateException to 400, and any other exception becomes 500.
 */
package com.dalteria.api.ucp;

import com.dalteria.index.CollectionManager;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.checkout.CheckoutSessionManager;
import com.dalteria.ucp.models.UCPCheckout;
import com.dalteria.ucp.models.UCPRequests;
import com.dalteria.ucp.models.UCPResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * REST endpoints for the UCP checkout session lifecycle.
 */
@Path("/ucp/v1/checkout")
public class UCPCheckoutServices {

    /**
     * Table of 44 message strings that the handlers read by fixed index, often in code/text pairs.
     * Positions are shared between handlers, so changing how the table is built shifts every
     * message that follows.
     */
    private static final String[] STRINGS;

    // Decodes the encoded message table: each blob holds length-prefixed segments XOR-ed with a key and a 7-entry mask.
    static {
        // Capacity is fixed at 44. If the blobs together held more segments, count++ would run
        // past the end and class initialisation would fail with an ArrayIndexOutOfBoundsException.
        String[] decoded = new String[44];
        int count = 0;
        String[] blobs = { "", "" };
        // The first segment's length is taken from this table, one entry per blob. Each later
        // length is read from the data itself.
        char[] firstSegmentLengths = { '\u001f', '\u0013' };
        int[] keys = { 18, 88 };
        int[] masks = { 76, 113, 80, 63, 95, 121, 56 };
        for (int blob = 0; blob < blobs.length; blob++) {
            String data = blobs[blob];
            int length = data.length();
            // Each blob carries its own length chain, so the length is reset from the table at the
            // start of every blob.
            char segmentLength = firstSegmentLengths[blob];
            int index = -1;
            while (true) {
                index++;
                // Index starts at -1 and is incremented first, so the first segment begins at 0.
                // On later passes the increment steps over the single length character that
                // precedes each segment.
                char[] chars = data.substring(index, index + segmentLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // The per-character key is keys[blob] XOR masks[j % 7], and j restarts at 0
                    // for every segment. In the first blob, position 0 uses 18 ^ 76 = 94, and
                    // position 7 wraps back to mask 76.
                    chars[j] = (char) (chars[j] ^ (keys[blob] ^ masks[j % 7]));
                }
                // Interning makes equal texts share one String instance across the table.
                decoded[count++] = new String(chars).intern();
                // After a segment, index points at the character that gives the next segment's
                // length. The loop ends when that position reaches the end of the blob, so a blob
                // must end exactly on a segment boundary.
                if ((index += segmentLength) < length) {
                    segmentLength = data.charAt(index);
                } else {
                    break;
                }
            }
        }
        // Assigned only after every blob has been processed, so the handlers never see a partly
        // filled table.
        STRINGS = decoded;
    }

    // ==================================================================
    // Create Checkout Session
    // ==================================================================
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response createCheckout(UCPRequests.CheckoutCreateRequest request) {
        // Any unexpected exception, including a NullPointerException if the request body is absent
        // and a getter is called on null, ends in the 500 branch below.
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            // Validate collection
            Integer collectionId = request.getCollectionId();
            // Only null is rejected here. A non-null id still has to pass both the existence check
            // and the type check that follow.
            if (collectionId == null) {
                return Response.status(400)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[20])).build();
            }

            // Validate collection exists and is type 226
            CollectionManager cm = CollectionManager.getInstance();
            if (!cm.isCollectionExist(collectionId)) {
                return Response.status(404)
                        .entity(UCPResponse.error(STRINGS[12], STRINGS[3] + collectionId)).build();
            }
            // Only collections whose type equals 226 can back a checkout. Any other type gets a
            // 400 with a different message from the missing-id case.
            if (cm.getCollection(collectionId).getCollectionType() != 226) {
                return Response.status(400)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[28])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            // The session is created before the optional fields and items are applied, so a
            // failure further on still leaves a session in the manager.
            UCPCheckout checkout = sessionMgr.createSession(collectionId);

            // Set optional fields
            if (request.getCustomer() != null) {
                checkout.setCustomer(request.getCustomer());
            }
            if (request.getMetadata() != null) {
                checkout.setMetadata(request.getMetadata());
            }

            // Add initial line items
            if (request.getItems() != null && !request.getItems().isEmpty()) {
                for (UCPRequests.LineItemRequest li : request.getItems()) {
                    try {
                        // The local reference is replaced with the manager's returned checkout
                        // after each item, so the next item and the final response use the latest
                        // state. A null quantity defaults to 1.
                        checkout = sessionMgr.addLineItem(
                                checkout.getSessionId(),
                                li.getItemId(),
                                li.getQuantity() != null ? li.getQuantity() : 1
                        );
                    } catch (Exception e) {
                        // A failing item does not abort creation. Its error text, including the
                        // item id and the exception message, is appended to the current checkout's
                        // messages, and the loop moves on to the next item.
                        checkout.getMessages().add(new UCPCheckout.Message(
                                STRINGS[17], STRINGS[25] + li.getItemId() + STRINGS[22] + e.getMessage()));
                    }
                }
            }

            // Returns 201 rather than 200 because a new session was created, even when some items
            // were rejected.
            return Response.status(201).entity(UCPResponse.success(checkout)).build();

        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[8] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Get Checkout Session
    // ==================================================================
    @GET
    @Path("/{sessionId}")
    @Produces("application/json")
    public Response getCheckout(@PathParam("sessionId") String sessionId) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[4], STRINGS[34])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            // A missing session arrives as an empty Optional rather than an exception, and is
            // turned into a 404 that quotes the requested id.
            Optional<UCPCheckout> checkout = sessionMgr.getSession(sessionId);

            if (checkout.isEmpty()) {
                return Response.status(404)
                        .entity(UCPResponse.error(STRINGS[30], STRINGS[18] + sessionId)).build();
            }

            return Response.ok(UCPResponse.success(checkout.get())).build();

        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[9], STRINGS[31] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Update Checkout Session
    // ==================================================================
    @PUT
    @Path("/{sessionId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateCheckout(@PathParam("sessionId") String sessionId,
                                    UCPRequests.CheckoutUpdateRequest request) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            Optional<UCPCheckout> opt = sessionMgr.getSession(sessionId);
            if (opt.isEmpty()) {
                return Response.status(404)
                        .entity(UCPResponse.error(STRINGS[27], STRINGS[15] + sessionId)).build();
            }

            UCPCheckout checkout = opt.get();

            // Update customer if provided
            if (request.getCustomer() != null) {
                checkout.setCustomer(request.getCustomer());
            }

            // Update metadata if provided
            if (request.getMetadata() != null) {
                // A new LinkedHashMap is created when none exists yet, so merged keys keep their
                // insertion order in the output.
                if (checkout.getMetadata() == null) {
                    checkout.setMetadata(new LinkedHashMap<>());
                }
                // Merge, not replace: keys in the request overwrite matching keys, and all other
                // existing metadata entries are kept.
                checkout.getMetadata().putAll(request.getMetadata());
            }

            // Update fulfillment if provided
            if (request.getFulfillment() != null) {
                UCPRequests.FulfillmentRequest fr = request.getFulfillment();
                // Fulfillment is applied only when both method id and destination are present.
                // With only one of them, the fulfillment part is skipped without any error.
                if (fr.getMethodId() != null && fr.getDestination() != null) {
                    // The manager's returned checkout replaces the local reference, so that object
                    // is the one passed to updateSession and returned.
                    checkout = sessionMgr.setFulfillment(sessionId, fr.getMethodId(), fr.getDestination());
                }
            }

            // Persist the updated session
            sessionMgr.updateSession(checkout);
            return Response.ok(UCPResponse.success(checkout)).build();

        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[38] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Add Line Item
    // ==================================================================
    @POST
    @Path("/{sessionId}/items")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addLineItem(@PathParam("sessionId") String sessionId,
                                 UCPRequests.LineItemRequest request) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            // The item id is required. The quantity is optional and checked next.
            if (request.getItemId() == null) {
                return Response.status(400)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[42])).build();
            }

            int qty = request.getQuantity() != null ? request.getQuantity() : 1;
            // A null quantity becomes 1. Zero or negative values, such as 0 or -3, are rejected
            // with 400 before the manager is called.
            if (qty <= 0) {
                return Response.status(400)
                        .entity(UCPResponse.error(STRINGS[10], STRINGS[11])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            UCPCheckout checkout = sessionMgr.addLineItem(sessionId, request.getItemId(), qty);

            return Response.ok(UCPResponse.success(checkout)).build();

        } catch (IllegalArgumentException e) {
            // The manager's IllegalArgumentException is reported as 404 with its own message. This
            // catch must stay before the generic Exception catch, which handles everything else.
            return Response.status(404)
                    .entity(UCPResponse.error(STRINGS[1], e.getMessage())).build();
        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[13] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Update Line Item Quantity
    // ==================================================================
    @PUT
    @Path("/{sessionId}/items/{lineItemId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateLineItem(@PathParam("sessionId") String sessionId,
                                    @PathParam("lineItemId") String lineItemId,
                                    UCPRequests.LineItemUpdateRequest request) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            // Only presence is checked here. The quantity's range is left to
            // updateLineItemQuantity, and the line item id in the path is not checked at all.
            if (request.getQuantity() == null) {
                return Response.status(400)
                        .entity(UCPResponse.error(STRINGS[16], STRINGS[40])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            UCPCheckout checkout = sessionMgr.updateLineItemQuantity(
                    sessionId, lineItemId, request.getQuantity());

            return Response.ok(UCPResponse.success(checkout)).build();

        } catch (IllegalArgumentException e) {
            return Response.status(404)
                    .entity(UCPResponse.error(STRINGS[1], e.getMessage())).build();
        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[43] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Remove Line Item
    // ==================================================================
    @DELETE
    @Path("/{sessionId}/items/{lineItemId}")
    @Produces("application/json")
    public Response removeLineItem(@PathParam("sessionId") String sessionId,
                                    @PathParam("lineItemId") String lineItemId) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            // The path ids go to the manager unchecked. An IllegalArgumentException it throws
            // becomes a 404 with an error code that differs from the add and update handlers.
            UCPCheckout checkout = sessionMgr.removeLineItem(sessionId, lineItemId);

            return Response.ok(UCPResponse.success(checkout)).build();

        } catch (IllegalArgumentException e) {
            return Response.status(404)
                    .entity(UCPResponse.error(STRINGS[21], e.getMessage())).build();
        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[26] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Complete Checkout
    // ==================================================================
    @POST
    @Path("/{sessionId}/complete")
    @Consumes("application/json")
    @Produces("application/json")
    public Response completeCheckout(@PathParam("sessionId") String sessionId,
                                      UCPRequests.CheckoutCompleteRequest request) {
        try {
            if (!UCPConfig.getInstance().isCheckoutEnabled()) {
                return Response.status(503)
                        .entity(UCPResponse.error(STRINGS[32], STRINGS[0])).build();
            }

            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            // The manager decides whether completion is allowed. An unknown session surfaces as
            // IllegalArgumentException (404), and a session in the wrong state as
            // IllegalStateException (400).
            UCPCheckout checkout = sessionMgr.completeCheckout(sessionId);

            // LinkedHashMap keeps the three entries in insertion order in the serialized result.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(STRINGS[35], checkout);
            // The reference is a fixed prefix plus the first 8 characters of a random UUID,
            // uppercased. For a UUID beginning "3f2a9c1e-", the suffix is "3F2A9C1E". It is made
            // fresh on each call and does not depend on the session.
            result.put(STRINGS[36], STRINGS[37] + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
            result.put(STRINGS[29], STRINGS[14]);

            return Response.ok(UCPResponse.success(result)).build();

        } catch (IllegalArgumentException e) {
            return Response.status(404)
                    .entity(UCPResponse.error(STRINGS[27], e.getMessage())).build();
        } catch (IllegalStateException e) {
            return Response.status(400)
                    .entity(UCPResponse.error(STRINGS[33], e.getMessage())).build();
        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[6] + e.getMessage())).build();
        }
    }

    // ==================================================================
    // Cancel Checkout
    // ==================================================================
    @DELETE
    @Path("/{sessionId}")
    @Produces("application/json")
    public Response cancelCheckout(@PathParam("sessionId") String sessionId) {
        // Unlike every other handler, cancel does not check isCheckoutEnabled, so sessions can
        // still be deleted while checkout is disabled.
        try {
            CheckoutSessionManager sessionMgr = CheckoutSessionManager.getInstance();
            Optional<UCPCheckout> opt = sessionMgr.getSession(sessionId);
            // Existence is checked first so that an unknown id gets a 404 instead of a delete call
            // on a missing session.
            if (opt.isEmpty()) {
                return Response.status(404)
                        .entity(UCPResponse.error(STRINGS[27], STRINGS[23] + sessionId)).build();
            }

            sessionMgr.deleteSession(sessionId);

            // The result echoes the deleted session id together with two fixed entries from the
            // table, in insertion order.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(STRINGS[39], sessionId);
            result.put(STRINGS[2], STRINGS[41]);
            result.put(STRINGS[7], STRINGS[19]);

            return Response.ok(UCPResponse.success(result)).build();

        } catch (Exception e) {
            return Response.status(500)
                    .entity(UCPResponse.error(STRINGS[5], STRINGS[24] + e.getMessage())).build();
        }
    }

}
