package com.dalteria.api.web.ui.merchandising;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jboss.resteasy.spi.HttpRequest;

/**
 * REST endpoints for Merchandising Rules.
 */
@Path("/v1/merchandising")
public class MerchandisingRestService {

    /** Decoded table of messages and response keys. */
    private static final String[] STRINGS = decodeStrings();

    private static final String SUCCESS = STRINGS[103];
    private static final String DATA = STRINGS[98];
    private static final String MESSAGE = STRINGS[88];

    private static final SBLogger logger = LogManager.getLogger(STRINGS[4]);

    private static final Set<String> VALID_RULE_TYPES = new HashSet<>(Arrays.asList(
            STRINGS[62],
            STRINGS[90],
            STRINGS[108]));

    private static final Set<String> VALID_MATCH_TYPES = new HashSet<>(Arrays.asList(
            STRINGS[64],
            STRINGS[65],
            STRINGS[48]));

    private static final Set<String> VALID_STATUSES = new HashSet<>(Arrays.asList(
            STRINGS[9],
            STRINGS[7],
            STRINGS[70],
            STRINGS[79]));

    /** Fixed set of boost fields. */
    private static final List<String> BOOST_FIELDS = Arrays.asList(
            STRINGS[73],
            STRINGS[69],
            STRINGS[52],
            STRINGS[39]);

    public MerchandisingRestService(@Context HttpRequest request) {
    }

    /**
     * GET /v1/merchandising/rules
     *
     * Supported query params:
     * colId, ruleType, search, page, pageSize.
     */
    @GET
    @Path("/rules")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response listRules(
            @QueryParam("colId") String colId,
            @QueryParam("ruleType") String ruleType,
            @QueryParam("search") String search,
            @QueryParam("page") @DefaultValue("1") int page,
            @QueryParam("pageSize") @DefaultValue("20") int pageSize) {
        try {
            if (ruleType != null && !ruleType.isEmpty() && !VALID_RULE_TYPES.contains(ruleType.toLowerCase())) {
                return badRequest(STRINGS[68]);
            }

            MerchandisingRuleStore.SearchResult result = MerchandisingRuleStore.getInstance().list(
                    colId, ruleType, search, page, pageSize);

            List<Map<String, Object>> rules = new ArrayList<>(result.rules.size());
            for (MerchandisingRule rule : result.rules) {
                fillCollectionName(rule);
                rule.setStatus(ruleStatus(rule));
                rules.add(ruleToMap(rule));
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[59], true);
            response.put(STRINGS[83], result.total);
            response.put(STRINGS[101], rules);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[40] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    /**
     * GET /v1/merchandising/rules/{ruleId}
     */
    @GET
    @Path("/rules/{ruleId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response getRule(@PathParam("ruleId") String ruleId) {
        try {
            MerchandisingRule rule = MerchandisingRuleStore.getInstance().get(ruleId);
            if (rule == null) {
                return notFound(STRINGS[45] + ruleId);
            }
            fillCollectionName(rule);
            rule.setStatus(ruleStatus(rule));

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[59], true);
            response.put(STRINGS[43], rule);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[57] + ruleId + STRINGS[74] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    /** POST /v1/merchandising/rules/create - explicit create route. */
    @POST
    @Path("/rules/create")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response createRule(MerchandisingRule rule) {
        return saveRule(null, rule);
    }

    /** PUT /v1/merchandising/rules/{ruleId} - explicit update-by-path route. */
    @PUT
    @Path("/rules/{ruleId}")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response updateRule(
            @PathParam("ruleId") String ruleId,
            MerchandisingRule rule) {
        return saveRule(ruleId, rule);
    }

    /** PUT /v1/merchandising/rules - saves the rule under its own id, creating it when no id is given. */
    @PUT
    @Path("/rules")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response upsertRulePut(MerchandisingRule rule) {
        return saveRule(rule != null ? rule.getId() : null, rule);
    }

    /** POST /v1/merchandising/rules/save - explicit save route. */
    @POST
    @Path("/rules/save")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response upsertRuleSavePost(MerchandisingRule rule) {
        return saveRule(rule != null ? rule.getId() : null, rule);
    }

    /** PUT /v1/merchandising/rules/save - explicit save route. */
    @PUT
    @Path("/rules/save")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response upsertRuleSavePut(MerchandisingRule rule) {
        return saveRule(rule != null ? rule.getId() : null, rule);
    }

    private Response saveRule(String requestedRuleId, MerchandisingRule rule) {
        try {
            if (rule == null) {
                return badRequest(STRINGS[46]);
            }

            String ruleId = isNotBlank(requestedRuleId) ? requestedRuleId.trim() :
                    (isNotBlank(rule.getId()) ? rule.getId().trim() : null);
            MerchandisingRule existing = ruleId != null ? MerchandisingRuleStore.getInstance().get(ruleId) : null;

            if (ruleId != null && existing == null && isNotBlank(requestedRuleId)) {
                return notFound(STRINGS[29] + requestedRuleId);
            }
            // A create whose id is already taken makes a new rule under a new id.
            if (existing != null && !isNotBlank(requestedRuleId)) {
                ruleId = null;
                existing = null;
            }

            normalizeRule(rule);
            String error = validateRule(rule);
            if (error != null) {
                return badRequest(error);
            }

            String now = Instant.now().toString();
            boolean update = existing != null;
            if (update) {
                rule.setId(existing.getId());
                // Preserve created date.
                rule.setCreatedAt(existing.getCreatedAt() != null ? existing.getCreatedAt() : now);
                rule.setUpdatedAt(now);
            } else {
                rule.setId(ruleId != null ? ruleId : STRINGS[53]
                        + UUID.randomUUID().toString().replace("", "").substring(0, 12));
                rule.setCreatedAt(now);
                rule.setUpdatedAt(now);
            }

            MerchandisingRuleStore.getInstance().save(rule);
            fillCollectionName(rule);
            rule.setStatus(ruleStatus(rule));

            int status = update ? 200 : 201;
            String message = update ? STRINGS[27] : STRINGS[28];
            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[59], true);
            response.put(STRINGS[36], status);
            response.put(STRINGS[23], message);
            response.put(STRINGS[21], rule);
            return Response.status(status).entity(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[107] + requestedRuleId + STRINGS[47] + e.getMessage(), e);
            return serverError(STRINGS[34] + e.getMessage());
        }
    }

    @PUT
    @Path("/rules/status/{ruleId}/{active}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
    public Response activateOrDeactivateRule(
            @PathParam("ruleId") String ruleId,
            @PathParam("active") boolean active) {
        try {
            if (isBlank(ruleId)) {
                return badRequest(STRINGS[106]);
            }
            MerchandisingRule updated = MerchandisingRuleStore.getInstance().setActive(ruleId, active);
            if (updated == null) {
                return notFound(STRINGS[29] + ruleId);
            }
            fillCollectionName(updated);
            updated.setStatus(ruleStatus(updated));

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[59], true);
            response.put(STRINGS[92], 200);
            response.put(STRINGS[25], active ? STRINGS[13] : STRINGS[44]);
            response.put(STRINGS[21], updated);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[97] + ruleId + STRINGS[99] + active + STRINGS[47] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }
    /**
     * GET /v1/merchandising/rules/filter
     *
     * Filter + paginate rules by colId, ruleType, status and free text search.
     * Query params: colId, ruleType, status, search (or query when search is blank), page, pageSize.
     */
    @GET
    @Path("/rules/filter")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response filterRules(
            @QueryParam("colId") String colId,
            @QueryParam("ruleType") String ruleType,
            @QueryParam("status") String status,
            @QueryParam("search") String search,
            @QueryParam("query") String query,
            @QueryParam("page") @DefaultValue("1") int page,
            @QueryParam("pageSize") @DefaultValue("20") int pageSize) {
        try {
            if (page <= 0) {
                return badRequest(STRINGS[93]);
            }
            if (ruleType != null && !ruleType.isEmpty() && !VALID_RULE_TYPES.contains(ruleType.toLowerCase())) {
                return badRequest(STRINGS[96]);
            }
            if (status != null && !status.isEmpty() && !VALID_STATUSES.contains(status.trim().toUpperCase())) {
                return badRequest(STRINGS[42]);
            }

            String effectiveSearch = isNotBlank(search) ? search : query;
            MerchandisingRuleStore.SearchResult result = MerchandisingRuleStore.getInstance().list(
                    colId, ruleType, status, effectiveSearch, page, pageSize);

            List<Map<String, Object>> rules = new ArrayList<>(result.rules.size());
            for (MerchandisingRule rule : result.rules) {
                fillCollectionName(rule);
                rule.setStatus(ruleStatus(rule));
                rules.add(ruleToMap(rule));
            }

            int effectivePageSize = pageSize <= 0 ? 20 : pageSize;
            int totalPages = effectivePageSize == 0 ? 1 :
                    (int) Math.max(1, Math.ceil((double) result.total / (double) effectivePageSize));

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[30], true);
            response.put(STRINGS[55], result.total);
            response.put(STRINGS[33], page);
            response.put(STRINGS[67], totalPages);
            response.put(STRINGS[5], effectivePageSize);
            response.put(STRINGS[38], rules);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[0] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    @DELETE
    @Path("/rules/{ruleId}")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
    public Response deleteRule(@PathParam("ruleId") String ruleId) {
        try {
            boolean deleted = MerchandisingRuleStore.getInstance().delete(ruleId);
            if (!deleted) {
                return notFound(STRINGS[29] + ruleId);
            }

            Map<String, Object> response = new LinkedHashMap<>();
            response.put(STRINGS[59], true);
            response.put(STRINGS[25], STRINGS[35]);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[78] + ruleId + STRINGS[47] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    /**
     * POST /v1/merchandising/rules/{ruleId}/preview
     *
     * The body provides the query and can override the saved rule.
     * This previews only the selected rule.
     */
    @POST
    @Path("/rules/{ruleId}/preview")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response previewRuleById(
            @PathParam("ruleId") String ruleId,
            PreviewRuleRequest body) {
        try {
            if (isBlank(ruleId)) {
                return badRequest(STRINGS[3]);
            }
            if (body == null) {
                return badRequest(STRINGS[46]);
            }

            String query = body.effectiveQuery();
            if (isBlank(query)) {
                return badRequest(STRINGS[82]);
            }

            MerchandisingRule ruleOverride = body.ruleOverride;
            if (ruleOverride != null) {
                ruleOverride.setId(ruleId);
                normalizeRule(ruleOverride);
                String error = validateRule(ruleOverride);
                if (error != null) {
                    return badRequest(error);
                }
            } else {
                ruleOverride = MerchandisingRuleStore.getInstance().get(ruleId);
                if (ruleOverride == null) {
                    return notFound(STRINGS[29] + ruleId);
                }
            }

            Object response = MerchandisingPreviewService.getInstance().previewRule(
                    ruleOverride, query, body.effectiveLimit());
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[49] + ruleId + STRINGS[47] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    /**
     * POST /v1/merchandising/rules/preview
     *
     * Non-persistent draft rule preview.
     */
    @POST
    @Path("/rules/preview")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response previewDraftRule(PreviewRuleRequest body) {
        try {
            if (body == null) {
                return badRequest(STRINGS[46]);
            }
            String query = body.effectiveQuery();
            if (isBlank(query)) {
                return badRequest(STRINGS[82]);
            }
            if (body.ruleOverride == null) {
                return badRequest(STRINGS[26]);
            }

            MerchandisingRule rule = body.ruleOverride;
            normalizeRule(rule);
            String error = validateRule(rule);
            if (error != null) {
                return badRequest(error);
            }

            Object response = MerchandisingPreviewService.getInstance().previewRule(
                    rule, query, body.effectiveLimit());
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[32] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    /**
     * POST /v1/merchandising/preview
     *
     * Previews the pipeline of a collection for a query, passing along the
     * valid draft rules from the body.
     */
    @POST
    @Path("/preview")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER", "BUSINESS_USER"})
    public Response previewPipeline(PreviewPipelineRequest body) {
        try {
            if (body == null) {
                return badRequest(STRINGS[76]);
            }
            if (isBlank(body.collectionId)) {
                return badRequest(STRINGS[54]);
            }
            String query = body.effectiveQuery();
            if (isBlank(query)) {
                return badRequest(STRINGS[72]);
            }

            List<MerchandisingRule> draftRules = new ArrayList<>();
            if (body.draftRules != null) {
                for (MerchandisingRule rule : body.draftRules) {
                    if (rule == null) {
                        continue;
                    }
                    if (isBlank(rule.getColId())) {
                        rule.setColId(body.collectionId);
                    }
                    normalizeRule(rule);
                    String error = validateRule(rule);
                    if (error == null) {
                        draftRules.add(rule);
                    } else {
                        // For preview, do not fail the whole request because one draft is incomplete.
                        logger.warn(STRINGS[87] + error);
                    }
                }
            }

            Object response = MerchandisingPreviewService.getInstance().previewPipeline(
                    body.collectionId, query, body.effectiveLimit(), draftRules);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(STRINGS[84] + e.getMessage(), e);
            return serverError(e.getMessage());
        }
    }

    private void normalizeRule(MerchandisingRule rule) {
        if (rule == null) {
            return;
        }
        if (rule.getRuleType() != null) {
            rule.setRuleType(rule.getRuleType().toLowerCase());
        }
        if (rule.getMatchType() != null) {
            rule.setMatchType(rule.getMatchType().toLowerCase());
        }
        if (rule.getColId() != null) {
            rule.setColId(rule.getColId().trim());
        }
        rule.setColName(null); // colName is service-filled only.
        rule.setStatus(null); // status is response-filled only.

        if (rule.getKeywords() != null) {
            List<String> cleanKeywords = new ArrayList<>(rule.getKeywords().size());
            for (String keyword : rule.getKeywords()) {
                if (keyword == null) {
                    keyword = "";
                } else {
                    keyword = keyword.trim();
                }
                if (!keyword.isEmpty()) {
                    cleanKeywords.add(keyword);
                }
            }
            rule.setKeywords(cleanKeywords);
        }

        // Normalize boosts to the fixed boost fields; missing fields get a default boost.
        if (STRINGS[60].equals(rule.getRuleType())) {
            Map<String, MerchandisingRule.Boost> byField = new LinkedHashMap<>();
            for (String field : BOOST_FIELDS) {
                MerchandisingRule.Boost boost = new MerchandisingRule.Boost();
                boost.setField(field);
                boost.setValues(new ArrayList<>());
                boost.setWeight(50);
                byField.put(field, boost);
            }
            if (rule.getBoosts() != null) {
                for (MerchandisingRule.Boost boost : rule.getBoosts()) {
                    if (boost != null && boost.getField() != null && byField.containsKey(boost.getField())) {
                        byField.put(boost.getField(), boost);
                    }
                }
            }
            rule.setBoosts(new ArrayList<>(byField.values()));
        } else {
            rule.setBoosts(new ArrayList<>());
        }

        // target.position is cleared for this rule type.
        if (STRINGS[104].equals(rule.getRuleType()) && rule.getTargets() != null) {
            for (MerchandisingRule.Target target : rule.getTargets()) {
                if (target != null) {
                    target.setPosition(null);
                }
            }
        }
    }

    private String validateRule(MerchandisingRule rule) {
        if (rule == null) {
            return STRINGS[46];
        }
        if (isBlank(rule.getName())) {
            return STRINGS[56];
        }
        if (isBlank(rule.getColId())) {
            return STRINGS[1];
        }
        if (isBlank(rule.getRuleType())) {
            return STRINGS[58];
        }
        if (isBlank(rule.getMatchType())) {
            return STRINGS[11];
        }
        if (!VALID_RULE_TYPES.contains(rule.getRuleType())) {
            return STRINGS[68];
        }
        if (!VALID_MATCH_TYPES.contains(rule.getMatchType())) {
            return STRINGS[20];
        }
        int collectionId;
        try {
            collectionId = Integer.parseInt(rule.getColId());
        } catch (NumberFormatException e) {
            return STRINGS[66];
        }
        CollectionManager manager = CollectionManager.getInstance();
        if (!manager.isCollectionExist(collectionId)) {
            return STRINGS[6] + rule.getColId();
        }

        Collection collection = manager.getCollection(collectionId);
        if (collection == null || collection.getCollectionType() != 226) {
            return STRINGS[81] + rule.getColId() + STRINGS[24];
        }

        // Keywords are mandatory.
        if (rule.getKeywords() == null || rule.getKeywords().isEmpty()) {
            return STRINGS[80];
        }

        Instant startDate = parseInstant(rule.getStartDate());
        Instant expires = parseInstant(rule.getExpires());
        if (!isBlank(rule.getStartDate()) && startDate == null) {
            return STRINGS[50];
        }
        if (!isBlank(rule.getExpires()) && expires == null) {
            return STRINGS[63];
        }
        if (startDate != null && expires != null && startDate.isAfter(expires)) {
           return STRINGS[22];
        }
        String ruleType = rule.getRuleType();
        if (ruleType.equals(STRINGS[16])) {
            if (rule.getTargets() == null || rule.getTargets().isEmpty()) return STRINGS[41];
            for (MerchandisingRule.Target target : rule.getTargets()) {
                if (target == null || isBlank(target.getProductId())) {
                    return STRINGS[18];
                }
                if (target.getPosition() == null || target.getPosition() < 1) {
                    return STRINGS[94];
                }
            }
            return null;
        } else if (ruleType.equals(STRINGS[108])) {
            if (rule.getTargets() == null || rule.getTargets().isEmpty()) return STRINGS[10];
            for (MerchandisingRule.Target target : rule.getTargets()) {
                if (target == null || isBlank(target.getProductId())) {
                    return STRINGS[61];
                }
            }
            return null;
        } else if (ruleType.equals(STRINGS[62])) {
            // Needs at least one target or one boost with values.
            boolean hasTargets = rule.getTargets() != null && !rule.getTargets().isEmpty();
            boolean hasBoostValues = false;
            if (rule.getBoosts() != null) {
                for (MerchandisingRule.Boost boost : rule.getBoosts()) {
                    if (boost != null && boost.getValues() != null && !boost.getValues().isEmpty()) {
                        hasBoostValues = true;
                        break;
                    }
                }
            }
            if (!hasTargets && !hasBoostValues) return STRINGS[14];
            if (rule.getBoosts() != null) {
                for (MerchandisingRule.Boost boost : rule.getBoosts()) {
                    if (boost == null) continue;
                    if (!BOOST_FIELDS.contains(boost.getField())) {
                        return STRINGS[51];
                    }
                    if (boost.getWeight() < 1 || boost.getWeight() > 100) {
                        return STRINGS[12];
                    }
                }
            }
            if (rule.getTargets() == null) return null;
            for (MerchandisingRule.Target target : rule.getTargets()) {
                if (target == null || isBlank(target.getProductId())) {
                    return STRINGS[109];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private String ruleStatus(MerchandisingRule rule) {
        if (rule == null) {
            return null;
        }
        if (!rule.isActive()) {
            return STRINGS[31];
        }

        Instant now = Instant.now();
        Instant start = parseInstant(rule.getStartDate());
        Instant expires = parseInstant(rule.getExpires());
        if (start != null && now.isBefore(start)) {
            return STRINGS[91];
        }
        if (expires != null && now.isAfter(expires)) {
            return STRINGS[85];
        }
        return STRINGS[75];
    }

    private void fillCollectionName(MerchandisingRule rule) {
        if (rule == null || isBlank(rule.getColId())) {
            return;
        }
        try {
            int colId = Integer.parseInt(rule.getColId());
            String colName = CollectionManager.getInstance().getCollectionName(colId);
            if (colName != null && !colName.isEmpty()) {
                rule.setColName(colName);
            }
        } catch (NumberFormatException ignored) {
            // Keep colName empty.
        }
    }

    private Map<String, Object> ruleToMap(MerchandisingRule rule) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[37], rule.getId());
        map.put(STRINGS[17], rule.getColId());
        map.put(STRINGS[19], rule.getColName());
        map.put(STRINGS[2], rule.getName());
        map.put(STRINGS[77], rule.getRuleType());
        map.put(STRINGS[102], rule.isActive());
        map.put(STRINGS[86], rule.getStatus());
        map.put(STRINGS[8], rule.getExpires());
        return map;
    }

    private Instant parseInstant(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            return Instant.parse(value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private Response badRequest(String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(STRINGS[59], false);
        response.put(STRINGS[95], STRINGS[89]);
        response.put(STRINGS[25], message);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    private Response notFound(String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(STRINGS[59], false);
        response.put(STRINGS[95], STRINGS[71]);
        response.put(STRINGS[25], message);
        return Response.status(Response.Status.NOT_FOUND).entity(response).build();
    }

    private Response serverError(String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(STRINGS[59], false);
        response.put(STRINGS[100], STRINGS[105]);
        response.put(STRINGS[25], message == null ? STRINGS[15] : message);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
    }

    private static String[] decodeStrings() {
        String[] table = new String[110];
        int count = decodeBlock("", '!', 44, table, 0);
        decodeBlock("", '\u0004', 70, table, count);
        return table;
    }

    /**
     * Decodes one block of length-prefixed entries into the table, starting at
     * {@code count}, and returns the new entry count.
     */
    private static int decodeBlock(String blob, int firstLength, int key, String[] table, int count) {
        int length = firstLength;
        int position = 0;
        while (true) {
            char[] chars = blob.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
            }
            table[count++] = new String(chars).intern();
            position += length;
            if (position >= blob.length()) {
                return count;
            }
            length = blob.charAt(position);
            position++;
        }
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 124;
            case 1:
                return 49;
            case 2:
                return 101;
            case 3:
                return 126;
            case 4:
                return 24;
            case 5:
                return 77;
            default:
                return 15;
        }
    }

    /**
     * Request body for the rule preview endpoints.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PreviewRuleRequest {
        public String collectionId;
        public String query;
        public String q;
        public Integer size;
        public Integer limit;
        public MerchandisingRule ruleOverride;

        private PreviewRuleRequest() {
        }

        public String effectiveQuery() {
            if (query != null && !query.trim().isEmpty()) {
                return query;
            }
            return q;
        }

        public int effectiveLimit() {
            if (size != null) {
                return size;
            }
            if (limit != null) {
                return limit;
            }
            return MerchandisingDirectives.DEFAULT_PREVIEW_SIZE;
        }
    }

    /**
     * Request body for {@code /v1/merchandising/preview}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PreviewPipelineRequest {
        public String collectionId;
        public String query;
        public String q;
        public Integer size;
        public Integer limit;
        public List<MerchandisingRule> draftRules;

        private PreviewPipelineRequest() {
        }

        public String effectiveQuery() {
            if (query != null && !query.trim().isEmpty()) {
                return query;
            }
            return q;
        }

        public int effectiveLimit() {
            if (size != null) {
                return size;
            }
            if (limit != null) {
                return limit;
            }
            return MerchandisingDirectives.DEFAULT_PREVIEW_SIZE;
        }
    }
}
