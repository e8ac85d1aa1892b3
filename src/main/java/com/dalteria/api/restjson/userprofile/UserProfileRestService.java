/*
 * Exposes user-profile operations as JSON HTTP endpoints scoped to a numeric collection id: single
 * and bulk create, read, update and delete, statistics, clickstream event capture, linking of a
 * session code to an email or phone number, journey timelines and paged export. Every endpoint
 * first calls validateCollection, then hands storage to the UserProfileService singleton and
 * related analytics or customer services, and turns results into ordered maps for the response
 * body. Request maps become profiles through profileFromMap for new records or applyMapFields for
 * existing ones, and profiles go back out through profileToMap. Response keys, messages and the
 * email regex come from the static strings table, which the static initializer fills before it
 * creates the logger and the pattern. Each endpoint catches its own failures and answers with a
 * 500 body through errorResponse.
 */
package com.dalteria.api.restjson.userprofile;

import com.dalteria.analytics.ClickstreamService;
import com.dalteria.analytics.CustomerJourneyService;
import com.dalteria.analytics.userprofile.DocumentJourneyHelper;
import com.dalteria.analytics.userprofile.UserProfile;
import com.dalteria.analytics.userprofile.UserProfileService;
import com.dalteria.ecommerce.customer.AnonymousProfileService;
import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.annotation.security.PermitAll;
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * REST API for E-Commerce User Profile management.
 *
 * Supports:
 * - Profile CRUD (single and bulk)
 * - Clickstream event tracking
 * - Identity stitching (pcode ↔ email)
 * - Profile segmentation queries
 */
@Path("/v2/api/user-profiles")
public class UserProfileRestService extends BaseWinkAPIController {

    /**
     * Created at the end of the static initializer from an entry of the string table, so it can be
     * used only after that block has run.
     */
    private static final SBLogger logger;
    /**
     * Upper bound on the list size that bulkImport accepts; a list of 1001 entries is rejected
     * whole with a 400 before any entry is processed.
     */
    private static final int maxBatchSize = 1000;
    /**
     * Maximum number of characters for text values: createProfile rejects a longer email outright,
     * while truncateValue cuts every other stored text field down to this length.
     */
    private static final int maxValueLength = 500;
    /**
     * Cap on the listProfiles limit and the exportProfiles pageSize, so a request for 500 rows
     * returns at most 200.
     */
    private static final int maxLimit = 200;
    /**
     * Compiled in the static initializer from strings[110]; it is used with matches(), so the
     * whole email must fit the pattern, not just part of it.
     */
    private static final Pattern emailPattern;

    // ==================== PROFILE CRUD ====================

    @POST
    @Path("/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response createProfile(@PathParam("collectionId") int collectionId,
                                   Map<String, Object> body) {
        // Creates one profile and answers 201, or 409 with the existing profile id when
        // loadFromIndex already finds one for this email in the collection. The checks run in
        // order (collection, then body and key present, then non-blank email, then length and
        // format), so each failure has its own 400 message. The duplicate check comes before any
        // field mapping, so a conflicting request changes nothing.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            // A null body and a body without the key share one message; a key that is present with
            // a null value passes here and is caught by the blank check below.
            if (body == null || !body.containsKey(strings[88])) {
                return badRequest(strings[25]);
            }

            String email = asString(body.get(strings[88]));
            if (email == null || email.isBlank()) {
                return badRequest(strings[59]);
            }
            // Length is tested before the pattern, so an over-long address is rejected without
            // running the regex on it.
            if (email.length() > maxValueLength || !emailPattern.matcher(email).matches()) {
                return badRequest(strings[7]);
            }

            UserProfileService svc = UserProfileService.getInstance();

            UserProfile existing = svc.loadFromIndex(email, collectionId);
            if (existing != null) {
                Map<String, Object> resp = new LinkedHashMap<>();
                resp.put(strings[115], false);
                resp.put(strings[12], strings[27] + email);
                resp.put(strings[77], existing.getProfileId());
                return Response.status(Response.Status.CONFLICT).entity(resp).build();
            }

            // Every text field of the new profile is truncated by profileFromMap, but the email
            // has already been checked against the same limit above, so it is stored in full.
            UserProfile profile = profileFromMap(body, collectionId);

            // Source tagging
            if (profile.getPlatform() == null || profile.getPlatform().isEmpty()) {
                // A platform is filled in only when the request gave none or an empty one; a value
                // the client supplied is kept.
                profile.setPlatform(strings[69]);
            }

            // Auto-segment
            if (body.get(strings[103]) == null) {
                profile.computeSegment();
            }
            // The segment above is computed only when the request gave no value, or a null, for
            // strings[103], so a segment the client supplied survives; the engagement score is
            // recomputed in every case before the save.
            profile.computeEngagementScore();

            svc.save(profile);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[77], profile.getProfileId());
            result.put(strings[88], profile.getEmail());
            result.put(strings[137], strings[32]);

            logger.info(strings[24] + email + strings[47] + collectionId);
            return Response.status(Response.Status.CREATED).entity(result).build();

        } catch (Exception e) {
            logger.error(strings[4] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Picks exactly one query mode by precedence: email first, then segment, then topic, and only
     * when none is given the paged listing. Only the paged listing uses offset, and only it
     * reports the collection-wide total from countProfiles together with the applied limit and
     * offset. The segment and topic modes report the size of the returned list, and the email mode
     * returns zero or one profile.
     */
    @GET
    @Path("/{collectionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response listProfiles(@PathParam("collectionId") int collectionId,
                                  @QueryParam("email") String queryEmail,
                                  @QueryParam("segment") String segment,
                                  @QueryParam("topic") String topic,
                                  @QueryParam("limit") @DefaultValue("20") int limit,
                                  @QueryParam("offset") @DefaultValue("0") int offset) {
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            // Clamps the paging input: limit 500 becomes 200, limit 0 or -3 becomes 1, and offset
            // -5 becomes 0.
            limit = Math.max(1, Math.min(limit, maxLimit));
            offset = Math.max(0, offset);

            UserProfileService svc = UserProfileService.getInstance();
            Map<String, Object> result = new LinkedHashMap<>();

            if (queryEmail != null && !queryEmail.isEmpty()) {
                UserProfile profile = svc.getByEmail(queryEmail, collectionId);
                if (profile == null) {
                    result.put(strings[115], true);
                    result.put(strings[50], Collections.<Map<String,Object>>emptyList());
                    result.put(strings[143], 0);
                } else {
                    result.put(strings[115], true);
                    result.put(strings[58], List.of(profileToMap(profile)));
                    result.put(strings[123], 1);
                }
            } else if (segment != null && !segment.isEmpty()) {
                List<UserProfile> profiles = svc.getBySegment(segment, collectionId, limit);
                result.put(strings[115], true);
                result.put(strings[58], profilesToMaps(profiles));
                result.put(strings[123], profiles.size());
            } else if (topic != null && !topic.isEmpty()) {
                List<UserProfile> profiles = svc.getByTopic(topic, collectionId, limit);
                result.put(strings[115], true);
                result.put(strings[58], profilesToMaps(profiles));
                result.put(strings[123], profiles.size());
            } else {
                List<UserProfile> profiles = svc.listProfiles(collectionId, limit, offset);
                long total = svc.countProfiles(collectionId);
                result.put(strings[115], true);
                result.put(strings[58], profilesToMaps(profiles));
                result.put(strings[123], total);
                result.put(strings[156], limit);
                result.put(strings[127], offset);
            }

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[10] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Looks the profile up by id alone and then checks that it belongs to the collection in the
     * path. A profile from another collection gets a 404 just like a missing one, so one
     * collection cannot read another's profiles, but the message names the collection instead of
     * the id.
     */
    @GET
    @Path("/{collectionId}/{profileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getProfile(@PathParam("collectionId") int collectionId,
                                @PathParam("profileId") String profileId) {
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            UserProfile profile = UserProfileService.getInstance().getByProfileId(profileId);
            if (profile == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(strings[115], false, strings[12], strings[34] + profileId))
                        .build();
            }
            if (profile.getCollectionId() != collectionId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(strings[115], false, strings[12], strings[82] + collectionId))
                        .build();
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[153], profileToMap(profile));
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[155] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Merges the body into an existing profile of this collection and saves it, setting updatedAt
     * to the current time even when no field changed. Segment and engagement score are recomputed
     * only when applyMapFields reports a changed activity counter. Unlike createProfile, the
     * segment is left alone whenever the key strings[103] is present, even with a null value.
     */
    @PUT
    @Path("/{collectionId}/{profileId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response updateProfile(@PathParam("collectionId") int collectionId,
                                   @PathParam("profileId") String profileId,
                                   Map<String, Object> body) {
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            UserProfileService svc = UserProfileService.getInstance();
            UserProfile profile = svc.getByProfileId(profileId);
            if (profile == null || profile.getCollectionId() != collectionId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(strings[115], false, strings[12], strings[34] + profileId))
                        .build();
            }

            // The email is not among the fields applyMapFields sets, so a profile's email cannot
            // be changed through this endpoint.
            boolean changed = applyMapFields(profile, body);
            if (changed) {
                if (!body.containsKey(strings[103])) {
                    profile.computeSegment();
                }
                profile.computeEngagementScore();
            }
            profile.setUpdatedAt(Instant.now());
            svc.save(profile);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[77], profileId);
            result.put(strings[137], strings[116]);

            logger.info(strings[51] + profileId + strings[47] + collectionId);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[17] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    /**
     * Checks that the profile belongs to this collection before deleting, so an id from another
     * collection is a 404 and nothing is removed; a false result from the service delete becomes a
     * 400 rather than a 404.
     */
    @DELETE
    @Path("/{collectionId}/{profileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response deleteProfile(@PathParam("collectionId") int collectionId,
                                   @PathParam("profileId") String profileId) {
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            UserProfileService svc = UserProfileService.getInstance();
            UserProfile profile = svc.getByProfileId(profileId);
            if (profile == null || profile.getCollectionId() != collectionId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(strings[115], false, strings[12], strings[34] + profileId))
                        .build();
            }

            boolean deleted = svc.delete(profileId);
            if (!deleted) {
                return badRequest(strings[57]);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[77], profileId);
            result.put(strings[149], strings[49]);

            logger.info(strings[126] + profileId + strings[81] + collectionId);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[112] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== STATISTICS ====================

    @GET
    @Path("/{collectionId}/stats")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getStats(@PathParam("collectionId") int collectionId) {
        // Returns the collection id, the profile count and the per-segment counts; the count and
        // the segment map come from two separate service calls, and the map is passed through as
        // the service returns it.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            UserProfileService svc = UserProfileService.getInstance();
            long total = svc.countProfiles(collectionId);
            Map<String, Long> segmentCounts = svc.getSegmentCounts(collectionId);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[33], collectionId);
            result.put(strings[20], total);
            result.put(strings[73], segmentCounts);

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[75] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== CLICKSTREAM TRACKING ====================

    @POST
    @Path("/{collectionId}/events")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response recordEvent(@PathParam("collectionId") int collectionId,
                                 Map<String, Object> body) {
        // Unlike the profile endpoints this one is open to any caller, and it works on the
        // anonymous session code rather than a stored profile. The event type must equal one of
        // five table strings. The recognised types write to ClickstreamService and most also
        // record into AnonymousProfileService; any other type is a 400. Missing optional fields do
        // not fail the request: a search without a query, or a click or download without a
        // document URL, records nothing and still returns success.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            if (body == null) {
                return badRequest(strings[89]);
            }

            String sessionPcode = asString(body.get(strings[140]));
            String eventType = asString(body.get(strings[154]));

            if (sessionPcode == null || sessionPcode.isBlank()) {
                return badRequest(strings[135]);
            }
            if (eventType == null || eventType.isBlank()) {
                return badRequest(strings[36]);
            }

            String colId = String.valueOf(collectionId);
            String query = asString(body.get(strings[113]));
            String documentUrl = asString(body.get(strings[16]));
            // Position defaults to 0 and is taken only from a JSON number, cut to an int so 2.7
            // becomes 2; a position sent as text is ignored.
            int position = 0;
            Object posObj = body.get(strings[117]);
            if (posObj instanceof Number) position = ((Number) posObj).intValue();
            String context = asString(body.get(strings[124]));
            String title = asString(body.get(strings[70]));

            AnonymousProfileService svc = AnonymousProfileService.getInstance();

            // A page view is always logged to the clickstream, even with a null URL, but it is
            // added to the anonymous profile only when a URL is present.
            if (eventType.equals(strings[72])) {
                if (documentUrl != null) {
                    svc.recordDocumentView(sessionPcode, documentUrl);
                }
                ClickstreamService.logPageView(sessionPcode, documentUrl, context, colId, title);
            } else if (eventType.equals(strings[18])) {
                if (query != null) {
                    svc.recordSearch(sessionPcode, query);
                    // The search is logged with 0 as its third argument no matter what the body
                    // holds.
                    ClickstreamService.logSearch(sessionPcode, query, 0, colId, title);
                }
            } else if (eventType.equals(strings[145])) {
                if (documentUrl != null) {
                    svc.recordClick(sessionPcode, documentUrl);
                    ClickstreamService.logClick(sessionPcode, documentUrl, query, position, colId, title);
                }
            } else if (eventType.equals(strings[23])) {
                if (documentUrl != null) {
                    svc.recordDownload(sessionPcode, documentUrl);
                    ClickstreamService.logDownload(sessionPcode, documentUrl, context, colId, title);
                }
            } else if (eventType.equals(strings[129])) {
                // A return visit is only logged; nothing is recorded on the anonymous profile.
                ClickstreamService.logReturnVisit(sessionPcode, documentUrl, context, colId, title);
            } else {
                return badRequest(strings[68] + eventType + strings[114]);
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[37], eventType);
            result.put(strings[140], sessionPcode);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[92] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== IDENTITY STITCHING ====================

    @POST
    @Path("/{collectionId}/identify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PermitAll
    public Response identify(@PathParam("collectionId") int collectionId,
                              Map<String, Object> body) {
        // Links an anonymous session code to a known identity. The session is read from the key
        // strings[0] but echoed back under strings[140], the key that recordEvent reads. At least
        // one of email and phone must be non-blank, and an email, when given, must match
        // emailPattern; its length is not checked here as it is in createProfile. The phone number
        // gets no format check at all.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            if (body == null) {
                return badRequest(strings[2]);
            }

            String sessionPcode = asString(body.get(strings[0]));
            String email = asString(body.get(strings[88]));
            String phoneNumber = asString(body.get(strings[91]));
            String platform = asString(body.get(strings[139]));

            if (sessionPcode == null || sessionPcode.isBlank()) {
                return badRequest(strings[83]);
            }
            // Either an email or a phone number is required
            if ((email == null || email.isBlank())
                    && (phoneNumber == null || phoneNumber.isBlank())) {
                return badRequest(strings[60]);
            }
            // Validate email format when provided
            if (email != null && !email.isBlank()
                    && !emailPattern.matcher(email).matches()) {
                return badRequest(strings[147]);
            }

            // --- Phone-based identity resolution ---
            // Check if this phone already has a known email
            if (email == null || email.isBlank()) {
                // A phone-only request borrows the email of a customer already stored under that
                // phone in this collection, so the email-based merge below can still run; without
                // a match the email stays null or blank.
                CustomerProfile existingByPhone = CustomerProfileService.getInstance()
                        .getCustomerByPhone(phoneNumber, collectionId);
                if (existingByPhone != null && existingByPhone.getEmail() != null) {
                    email = existingByPhone.getEmail();
                }
            }

            if (email != null && !email.isBlank()) {
                // Anonymous activity is merged into the email-keyed profile only when an email is
                // known after the phone lookup.
                AnonymousProfileService.getInstance().mergeToUserProfile(sessionPcode, email, collectionId);
            }

            UserProfileService svc = UserProfileService.getInstance();
            // Called on every request that passes validation, even when the email is still null
            // because only an unmatched phone was given.
            svc.recordPcodeIdentity(sessionPcode, email, collectionId);

            if (phoneNumber != null && !phoneNumber.isBlank()) {
                // The phone link is stored together with whatever email is now known, which may be
                // the one borrowed from the phone lookup or null.
                CustomerProfileService.getInstance().recordPcodeIdentity(sessionPcode, email, phoneNumber, collectionId);
            }

            // The clickstream identity prefers the email and falls back to the phone; a phone-only
            // request with no matching customer logs the phone number.
            String effectiveId = (email != null && !email.isBlank()) ? email : phoneNumber;

            ClickstreamService.logIdentify(sessionPcode, effectiveId, String.valueOf(collectionId), platform);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[140], sessionPcode);
            if (email != null && !email.isBlank()) {
                result.put(strings[88], email);
            }
            if (phoneNumber != null && !phoneNumber.isBlank()) {
                result.put(strings[3], phoneNumber);
            }
            result.put(strings[137], strings[42]);

            // String concatenation writes a missing email or phone as the text null in this log
            // line.
            logger.info(strings[55] + sessionPcode + strings[63] + email + strings[128] + phoneNumber + strings[47] + collectionId);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[141] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== USER JOURNEY WITH DOCUMENT FUNNEL ====================

    @GET
    @Path("/{collectionId}/{profileId}/journey")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response getJourney(@PathParam("collectionId") int collectionId,
                               @PathParam("profileId") String profileId,
                               @QueryParam("limit") @DefaultValue("50") int limit) {
        // Builds a document-funnel timeline for one profile from journey events looked up by the
        // profile's email. Events for which DocumentJourneyHelper.remapStage returns null are
        // dropped, and the rest are cut to limit. At least 10 events are fetched, so limit 3
        // fetches 10, filters them and then keeps the first 3 that have a stage.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            UserProfileService svc = UserProfileService.getInstance();
            UserProfile profile = svc.getByProfileId(profileId);

            if (profile == null || profile.getCollectionId() != collectionId) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of(strings[138], false,
                                strings[118], strings[54] + profileId))
                        .build();
            }

            // Get journey from CustomerJourneyService using the profile's email
            String lookupId = profile.getEmail();
            // A profile without an email cannot be looked up, so it gets a 400 rather than an
            // empty timeline.
            if (lookupId == null || lookupId.isEmpty()) {
                return badRequest(strings[80]);
            }

            int fetchLimit = Math.max(10, limit);
            List<CustomerJourneyService.JourneyEvent> allEvents =
                    CustomerJourneyService.getJourneyByEmail(lookupId, collectionId, fetchLimit);

            // Filter to only Document Funnel events
            List<CustomerJourneyService.JourneyEvent> events = new ArrayList<>();
            for (CustomerJourneyService.JourneyEvent event : allEvents) {
                String stage = DocumentJourneyHelper.remapStage(event);
                if (stage != null) {
                    events.add(event);
                }
            }
            if (events.size() > limit) {
                events = events.subList(0, limit);
            }

            // Build stage counts using Document Funnel stages only
            Map<String, Integer> stageCounts = new LinkedHashMap<>();
            // Every funnel stage is seeded with 0 in the helper's order, so the counts map lists
            // every stage, including those with no events, in a fixed order.
            for (String stage : DocumentJourneyHelper.getDocumentFunnelStages()) {
                stageCounts.put(stage, 0);
            }
            for (CustomerJourneyService.JourneyEvent event : events) {
                String remappedStage = DocumentJourneyHelper.remapStage(event);
                if (remappedStage != null) {
                    stageCounts.merge(remappedStage, 1, Integer::sum);
                }
            }

            // Calculate time range
            long firstEventTime = events.isEmpty() ? 0 : events.get(0).timestamp;
            // First and last are taken in list order, so the span is correct only if the service
            // returns events oldest first; timestamps 1000 and 4000 give a span of 3000, and an
            // empty list gives 0 for both and a span of 0.
            long lastEventTime = events.isEmpty() ? 0 : events.get(events.size() - 1).timestamp;
            long timeToFinalStage = lastEventTime - firstEventTime;

            // Build timeline with Document Funnel stage labels
            List<Map<String, Object>> timeline = new ArrayList<>();
            // Each entry gets its offset from the first event and the gap since the previous one;
            // for timestamps 1000, 1500 and 4000 these come out as 0 and 0, 500 and 500, then 3000
            // and 2500.
            long prevTimestamp = firstEventTime;
            for (CustomerJourneyService.JourneyEvent event : events) {
                Map<String, Object> eventMap = event.toMap();
                // Override stage with Document Funnel stage
                String remappedStage = DocumentJourneyHelper.remapStage(event);
                // remapStage is called again on the same event here, and the timeline relies on it
                // giving the same non-null stage as in the filter above.
                eventMap.put(strings[22], remappedStage);
                eventMap.put(strings[28], event.timestamp - firstEventTime);
                eventMap.put(strings[134], event.timestamp - prevTimestamp);
                eventMap.put(strings[131], Instant.ofEpochMilli(event.timestamp).toString());
                timeline.add(eventMap);
                prevTimestamp = event.timestamp;
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[77], profileId);
            result.put(strings[88], profile.getEmail());
            result.put(strings[109], timeline.size());
            result.put(strings[11], timeToFinalStage);
            // A time of 0 means there were no events, so the start and end fields become null
            // instead of the epoch.
            result.put(strings[1],
                    firstEventTime > 0 ? Instant.ofEpochMilli(firstEventTime).toString() : null);
            result.put(strings[52],
                    lastEventTime > 0 ? Instant.ofEpochMilli(lastEventTime).toString() : null);
            // The furthest stage is worked out by the helper from the filtered and trimmed events
            // only, not from everything that was fetched.
            result.put(strings[85], DocumentJourneyHelper.determineFurthestStage(events));
            result.put(strings[74], stageCounts);
            result.put(strings[5], timeline);

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[62] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== BULK OPERATIONS ====================

    @POST
    @Path("/{collectionId}/bulk")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response bulkImport(@PathParam("collectionId") int collectionId,
                                List<Map<String, Object>> profiles) {
        // Upserts up to maxBatchSize profiles keyed by email: an existing profile in the
        // collection is merged with applyMapFields, otherwise a new one is built. Each entry runs
        // in its own try, so a bad entry is counted as skipped and its index added to the errors
        // list while the others still save. The response is 200 even when every entry was skipped,
        // and the errors list appears only when it is non-empty.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            if (profiles == null || profiles.isEmpty()) {
                return badRequest(strings[96]);
            }

            if (profiles.size() > maxBatchSize) {
                return badRequest(strings[90]);
            }

            UserProfileService svc = UserProfileService.getInstance();
            int inserted = 0;
            int updated = 0;
            int skipped = 0;
            List<String> errors = new ArrayList<>();

            for (int i = 0; i < profiles.size(); i++) {
                Map<String, Object> pMap = profiles.get(i);
                try {
                    // A direct cast, so an email sent as a number throws ClassCastException, which
                    // the per-entry catch turns into a skipped entry; a null entry in the list
                    // fails the same way.
                    String email = (String) pMap.get(strings[88]);
                    if (email == null || email.isBlank()) {
                        skipped++;
                        errors.add(strings[130] + i + strings[108]);
                        continue;
                    }

                    UserProfile existing = svc.loadFromIndex(email, collectionId);
                    if (existing != null) {
                        // Existing profiles have segment and score recomputed whether or not
                        // applyMapFields reported a change, unlike updateProfile; as there, the
                        // email itself is never rewritten.
                        applyMapFields(existing, pMap);
                        if (pMap.get(strings[103]) == null) {
                            existing.computeSegment();
                        }
                        existing.computeEngagementScore();
                        svc.save(existing);
                        updated++;
                    } else {
                        UserProfile newProfile = profileFromMap(pMap, collectionId);
                        if (newProfile.getPlatform() == null || newProfile.getPlatform().isEmpty()) {
                            // New bulk profiles take their default platform from strings[98],
                            // while createProfile uses strings[69].
                            newProfile.setPlatform(strings[98]);
                        }
                        if (pMap.get(strings[103]) == null) {
                            newProfile.computeSegment();
                        }
                        newProfile.computeEngagementScore();
                        svc.save(newProfile);
                        inserted++;
                    }
                } catch (Exception e) {
                    skipped++;
                    errors.add(strings[151] + i + strings[132] + e.getMessage());
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[64], inserted);
            result.put(strings[6], updated);
            result.put(strings[61], skipped);
            if (!errors.isEmpty()) {
                result.put(strings[101], errors);
            }

            logger.info(strings[13] + inserted + strings[87] + updated + strings[41] + skipped + strings[47] + collectionId);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[76] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    @GET
    @Path("/{collectionId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response exportProfiles(@PathParam("collectionId") int collectionId,
                                    @QueryParam("pageSize") @DefaultValue("100") int pageSize,
                                    @QueryParam("cursor") String cursor) {
        // Returns one page of profiles and a cursor for the next one: the service receives the
        // previous cursor as a search-after list and returns the page, a hasMore flag and the next
        // cursor list. The cursor is left out of the response when the service supplies none.
        try {
            Response validationError = validateCollection(collectionId);
            if (validationError != null) return validationError;

            pageSize = Math.max(1, Math.min(pageSize, maxLimit));

            UserProfileService svc = UserProfileService.getInstance();
            List<Object> searchAfter = null;
            if (cursor != null && !cursor.isBlank()) {
                // The cursor text is split into single characters for the service, and the
                // returned cursor list is joined back with no separator below.
                searchAfter = Arrays.asList(cursor.split(""));
            }

            Map<String, Object> exportResult = svc.exportProfiles(collectionId, pageSize, searchAfter);
            @SuppressWarnings("unchecked")
            List<UserProfile> profiles = (List<UserProfile>) exportResult.get(strings[58]);
            // Unboxed directly, so this flag has to be present in the service result; a null would
            // throw and end in the 500 path.
            boolean hasMore = (Boolean) exportResult.get(strings[86]);
            @SuppressWarnings("unchecked")
            List<String> nextCursor = (List<String>) exportResult.get(strings[97]);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put(strings[115], true);
            result.put(strings[58], profilesToMaps(profiles));
            result.put(strings[45], pageSize);
            result.put(strings[67], hasMore);
            if (nextCursor != null) {
                result.put(strings[53], String.join("", nextCursor));
            }

            return Response.ok(result).build();

        } catch (Exception e) {
            logger.error(strings[39] + e.getMessage(), e);
            return errorResponse(e);
        }
    }

    // ==================== HELPERS ====================

    private Response validateCollection(int collectionId) {
        // Returns a 400 only when the collection exists and its type code equals 226. An unknown
        // collection, a missing manager and any exception during the lookup all return null, so
        // the caller goes on. Exceptions are logged as warnings and never fail the request.
        try {
            CollectionManager collectionManager = CollectionManager.getInstance();
            if (collectionManager == null || !collectionManager.isCollectionExist(collectionId)) {
                return null;
            }
            Collection col = collectionManager.getCollection(collectionId);
            if (col == null ) {
                return null;
            }
            if(col.getCollectionType() == 226){
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(Map.of(strings[115], false, strings[12], strings[35]))
                        .build();
            }
        } catch (Exception e) {
            logger.warn(strings[21] + e.getMessage());
        }
        return null;
    }

    private Response errorResponse(Exception e) {
        // Map.of does not accept null values, so a null exception message, as a
        // NullPointerException often has, is replaced by strings[66].
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(Map.of(strings[115], false, strings[12],
                        e.getMessage() != null ? e.getMessage() : strings[66]))
                .build();
    }

    private Response badRequest(String message) {
        // The message must not be null, for the same Map.of reason as in errorResponse; every
        // caller here passes a table string or a concatenation.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(Map.of(strings[115], false, strings[12], message))
                .build();
    }

    /**
     * Builds a new profile for the given collection from only the keys present in the map; absent
     * keys leave the UserProfile defaults. Text values are turned into strings by asString and cut
     * by truncateValue. Counters are taken only from JSON numbers, so 2.9 becomes 2 and a number
     * sent as text is ignored. Tags and preferred topics are copied into new HashSets, which also
     * removes duplicates.
     */
    @SuppressWarnings("unchecked")
    private UserProfile profileFromMap(Map<String, Object> m, int collectionId) {
        UserProfile profile = new UserProfile();
        profile.setCollectionId(collectionId);

        if (m.containsKey(strings[88]))
            profile.setEmail(truncateValue(asString(m.get(strings[88]))));
        if (m.containsKey(strings[93]))
            profile.setDisplayName(truncateValue(asString(m.get(strings[93]))));
        if (m.containsKey(strings[104]))
            profile.setPlatform(truncateValue(asString(m.get(strings[104]))));
        if (m.containsKey(strings[103]))
            profile.setSegment(truncateValue(asString(m.get(strings[103]))));
        if (m.containsKey(strings[14]))
            profile.setRole(truncateValue(asString(m.get(strings[14]))));
        if (m.containsKey(strings[119]))
            profile.setDepartment(truncateValue(asString(m.get(strings[119]))));
        if (m.containsKey(strings[30]))
            profile.setPersona(truncateValue(asString(m.get(strings[30]))));

        if (m.containsKey(strings[150])) {
            Object v = m.get(strings[150]);
            if (v instanceof Number) profile.setTotalSearches(((Number) v).intValue());
        }
        if (m.containsKey(strings[65])) {
            Object v = m.get(strings[65]);
            if (v instanceof Number) profile.setTotalClicks(((Number) v).intValue());
        }
        if (m.containsKey(strings[43])) {
            Object v = m.get(strings[43]);
            if (v instanceof Number) profile.setTotalDownloads(((Number) v).intValue());
        }
        if (m.containsKey(strings[100])) {
            Object v = m.get(strings[100]);
            if (v instanceof Number) profile.setTotalPageViews(((Number) v).intValue());
        }
        if (m.containsKey(strings[9])) {
            Object v = m.get(strings[9]);
            if (v instanceof java.util.Collection) profile.setTags(new HashSet<>((java.util.Collection<String>) v));
        }
        if (m.containsKey(strings[120])) {
            Object v = m.get(strings[120]);
            if (v instanceof java.util.Collection) profile.setPreferredTopics(new HashSet<>((java.util.Collection<String>) v));
        }
        if (m.containsKey(strings[133])) {
            Object v = m.get(strings[133]);
            // Topic scores keep only numeric values: an input of {a: 0.5, b: "x"} yields a map
            // with just a mapped to 0.5, and a value that is not a map leaves the scores
            // untouched.
            if (v instanceof Map) {
                Map<String, Object> rawScores = (Map<String, Object>) v;
                Map<String, Double> scores = new HashMap<>();
                for (Map.Entry<String, Object> entry : rawScores.entrySet()) {
                    if (entry.getValue() instanceof Number)
                        scores.put(entry.getKey(), ((Number) entry.getValue()).doubleValue());
                }
                profile.setTopicInterests(scores);
            }
        }
        return profile;
    }

    /**
     * Applies the map's fields to the profile; returns true only if an activity counter was changed.
     */
    @SuppressWarnings("unchecked")
    private boolean applyMapFields(UserProfile profile, Map<String, Object> m) {
        // Edits to text fields, tags, topics or scores take effect but still return false, so
        // updateProfile does not recompute segment or score for them. The email key is not read at
        // all, so a profile's email never changes through this path.
        boolean changed = false;
        if (m.containsKey(strings[93])) {
            profile.setDisplayName(truncateValue(asString(m.get(strings[93]))));
        }
        if (m.containsKey(strings[104])) {
            profile.setPlatform(truncateValue(asString(m.get(strings[104]))));
        }
        if (m.containsKey(strings[103])) {
            profile.setSegment(truncateValue(asString(m.get(strings[103]))));
        }
        if (m.containsKey(strings[14])) {
            profile.setRole(truncateValue(asString(m.get(strings[14]))));
        }
        if (m.containsKey(strings[119])) {
            profile.setDepartment(truncateValue(asString(m.get(strings[119]))));
        }
        if (m.containsKey(strings[30])) {
            profile.setPersona(truncateValue(asString(m.get(strings[30]))));
        }
        if (m.containsKey(strings[150])) {
            Object v = m.get(strings[150]);
            if (v instanceof Number) { profile.setTotalSearches(((Number) v).intValue()); changed = true; }
        }
        if (m.containsKey(strings[65])) {
            Object v = m.get(strings[65]);
            if (v instanceof Number) { profile.setTotalClicks(((Number) v).intValue()); changed = true; }
        }
        if (m.containsKey(strings[43])) {
            Object v = m.get(strings[43]);
            if (v instanceof Number) { profile.setTotalDownloads(((Number) v).intValue()); changed = true; }
        }
        if (m.containsKey(strings[100])) {
            Object v = m.get(strings[100]);
            if (v instanceof Number) { profile.setTotalPageViews(((Number) v).intValue()); changed = true; }
        }
        if (m.containsKey(strings[9])) {
            Object v = m.get(strings[9]);
            if (v instanceof java.util.Collection) { profile.setTags(new HashSet<>((java.util.Collection<String>) v)); }
        }
        if (m.containsKey(strings[120])) {
            Object v = m.get(strings[120]);
            if (v instanceof java.util.Collection) { profile.setPreferredTopics(new HashSet<>((java.util.Collection<String>) v)); }
        }
        if (m.containsKey(strings[133])) {
            Object v = m.get(strings[133]);
            if (v instanceof Map) {
                Map<String, Object> rawScores = (Map<String, Object>) v;
                Map<String, Double> scores = new HashMap<>();
                for (Map.Entry<String, Object> entry : rawScores.entrySet()) {
                    if (entry.getValue() instanceof Number)
                        scores.put(entry.getKey(), ((Number) entry.getValue()).doubleValue());
                }
                profile.setTopicInterests(scores);
            }
        }
        return changed;
    }

    /**
     * Flattens a profile into an ordered map for JSON. Collection fields are copied into new
     * ArrayLists, so the response holds its own lists. Topic interests and custom attributes are
     * left out when null or empty, and the three timestamps are written as their toString text
     * only when set.
     */
    private Map<String, Object> profileToMap(UserProfile profile) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(strings[148], profile.getProfileId());
        m.put(strings[105], profile.getEmail());
        m.put(strings[84], profile.getDisplayName());
        m.put(strings[78], profile.getDisplayNameOrEmail());
        m.put(strings[106], profile.getCollectionId());
        m.put(strings[94], profile.getPlatform());
        m.put(strings[71], profile.getRole());
        m.put(strings[44], profile.getDepartment());
        m.put(strings[8], profile.getPersona());
        m.put(strings[136], profile.getSegment());
        m.put(strings[19], profile.getEngagementScore());
        m.put(strings[15], profile.getTotalSearches());
        m.put(strings[56], profile.getTotalClicks());
        m.put(strings[31], profile.getTotalDownloads());
        m.put(strings[38], profile.getTotalPageViews());
        m.put(strings[95], profile.getAverageSessionDurationMs());
        m.put(strings[26], profile.isActive());
        m.put(strings[79], profile.isPowerUser());
        m.put(strings[102], profile.isInactive());
        m.put(strings[40], new ArrayList<>(profile.getTags()));
        m.put(strings[121], new ArrayList<>(profile.getPreferredTopics()));
        if (profile.getTopicInterests() != null && !profile.getTopicInterests().isEmpty())
            m.put(strings[46], profile.getTopicInterests());
        m.put(strings[111], new ArrayList<>(profile.getViewedDocumentUrls()));
        m.put(strings[142], new ArrayList<>(profile.getViewedDocumentTitles()));
        m.put(strings[29], new ArrayList<>(profile.getSearchQueries()));
        m.put(strings[125], new ArrayList<>(profile.getClickedUrls()));
        m.put(strings[146], new ArrayList<>(profile.getDownloadedUrls()));
        m.put(strings[99], new ArrayList<>(profile.getBookmarkedUrls()));
        if (profile.getCustomAttributes() != null && !profile.getCustomAttributes().isEmpty())
            m.put(strings[152], profile.getCustomAttributes());
        if (profile.getCreatedAt() != null) m.put(strings[122], profile.getCreatedAt().toString());
        if (profile.getUpdatedAt() != null) m.put(strings[144], profile.getUpdatedAt().toString());
        if (profile.getLastActiveAt() != null) m.put(strings[107], profile.getLastActiveAt().toString());
        return m;
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    private List<Map<String, Object>> profilesToMaps(List<UserProfile> profiles) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (UserProfile p : profiles) {
            list.add(profileToMap(p));
        }
        return list;
    }

    /**
     * Non-string values become their toString text, so a JSON number 42 arrives as the string 42;
     * null stays null.
     */
    private static String asString(Object value) {
        if (value instanceof String) return (String) value;
        return value == null ? null : value.toString();
    }

    /**
     * A 600-character value keeps its first 500 characters; shorter values and null pass through
     * unchanged.
     */
    private static String truncateValue(String value) {
        if (value == null) return null;
        return value.length() > maxValueLength ? value.substring(0, maxValueLength) : value;
    }

    // ==================== STATIC INITIALIZATION ====================

    private static final String[] strings;
    /**
     * Static array shared by every caller of setState and getState.
     */
    private static int[] state = null;

    // Decodes the string table: each entry is stored as a length character followed by
    // the XOR-encoded characters; the table is split into two encoded segments.
    static {
        // Fills the 157-entry table once, when the class loads. Each pass reads chunkLength
        // characters after position, XORs each one with segmentKey combined with one of seven keys
        // picked by its index modulo 7, interns the result, and then reads the next length from
        // the character that follows. When the first segment runs out, the loop resets position,
        // length and key for the second segment and stops after that one.
        String[] decoded = new String[157];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 5;
        int position = -1;
        int segmentKey = 5;
        boolean secondSegment = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int tableKey;
                // j counts from 0 inside each chunk, so the seven-key cycle restarts for every
                // entry rather than running across the whole segment.
                switch (j % 7) {
                    case 0:
                        tableKey = 102;
                        break;
                    case 1:
                        tableKey = 100;
                        break;
                    case 2:
                        tableKey = 6;
                        break;
                    case 3:
                        tableKey = 107;
                        break;
                    case 4:
                        tableKey = 103;
                        break;
                    case 5:
                        tableKey = 31;
                        break;
                    default:
                        tableKey = 105;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (segmentKey ^ tableKey));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The character right after a chunk is read as the next chunk's length, which is
                // why position is moved past the chunk first.
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondSegment) {
                break;
            }
            // The second segment starts with its own first length and segment key, and
            // secondSegment makes the loop end once it is used up.
            encoded = "";
            encodedLength = "".length();
            chunkLength = 30;
            position = -1;
            segmentKey = 73;
            secondSegment = true;
        }
        strings = decoded;
        // The logger and email pattern are built only after strings is assigned, because both read
        // entries from it.
        logger = LogManager.getLogger(strings[48]);
        emailPattern = Pattern.compile(strings[110]);
    }

    public static void setState(int[] state) {
        // The caller's array is stored as is, not copied, so later changes the caller makes to it
        // show through getState.
        UserProfileRestService.state = state;
    }

    public static int[] getState() {
        // Returns the stored array itself, which stays null until setState is called.
        return state;
    }
}
