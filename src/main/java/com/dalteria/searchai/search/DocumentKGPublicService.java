package com.dalteria.searchai.search;

import com.dalteria.analytics.userprofile.UserProfile;
import com.dalteria.analytics.userprofile.UserProfileService;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.query.DocumentRecommendationService;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Public REST API service for Document Recommendation endpoints.
 * <p>
 * All endpoints are prefixed with {@code v2/api/document-kg/...}.
 * </p>
 *
 * <h3>Endpoint Summary</h3>
 * <pre>
 * ┌─────┬────────┬────────────────────────────────────────────────────────────┐
 * │  #  │ Method │ Endpoint                                                  │
 * ├─────┼────────┼────────────────────────────────────────────────────────────┤
 * │  1  │ GET    │ /document-kg/recommend/personalized                       │
 * │  2  │ GET    │ /document-kg/recommend/persona                            │
 * │  3  │ GET    │ /document-kg/recommend/use-case                           │
 * │  4  │ GET    │ /document-kg/recommend/role                               │
 * │  5  │ GET    │ /document-kg/recommend/query                              │
 * │  6  │ GET    │ /document-kg/document/{docId}/recommend/similar           │
 * │  7  │ GET    │ /document-kg/document/{docId}/recommend/follow-up         │
 * │  8  │ GET    │ /document-kg/document/{docId}/recommend/prerequisites     │
 * │  9  │ GET    │ /document-kg/document/{docId}/recommend/learning-path     │
 * └─────┴────────┴────────────────────────────────────────────────────────────┘
 * </pre>
 *
 */
@Path("v2/api/document-kg")
public class DocumentKGPublicService {

    private static final SBLogger logger;
    private static final String[] messages;

    static {
        // Decodes the message table: length-prefixed chunks, each XOR-ed with a per-blob key
        String[] decoded = new String[64];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '9';
        int pos = -1;
        int key = 122;
        boolean lastBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 18;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u000e';
            pos = -1;
            key = 98;
        }
        messages = decoded;
        logger = LogManager.getLogger(messages[27]);
    }

    // =========================================================================
    //  ENDPOINT 1 — Personalized Recommendations
    // =========================================================================

    /**
     * Personalized "You might also like" recommendations.
     * <p>
     * Accepts one or more identity parameters. The customer's pcode is taken
     * from {@code pcode}, otherwise resolved from {@code email}, otherwise from {@code phone}.
     * </p>
     *
     * @param pcode      Optional — principal ID (highest priority)
     * @param email      Optional — customer email address
     * @param phone      Optional — customer phone number
     * @param collectionId collection id (default 0)
     * @param campaignId Optional — echoed back in the response when present
     * @param limit      Optional — max results (default 10)
     * @param sort       Optional — sort order
     */
    @GET
    @Path("/recommend/personalized")
    @Produces(MediaType.APPLICATION_JSON)
    public Response recommendPersonalized(@QueryParam("pcode") String pcode,
                                           @QueryParam("email") String email,
                                           @QueryParam("phone") String phone,
                                           @QueryParam("col") @DefaultValue("0") int collectionId,
                                           @QueryParam("campaignId") String campaignId,
                                           @QueryParam("limit") @DefaultValue("10") int limit,
                                           @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            if ((pcode == null || pcode.isBlank()) && (email == null || email.isBlank())
                    && (phone == null || phone.isBlank())) {
                return badRequest(messages[0]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();

            // Resolve the customer's pcode: pcode → email → phone
            String resolvedPcode = pcode;
            if (resolvedPcode == null || resolvedPcode.isBlank()) {
                if (email != null) {
                    List<String> pcodes = UserProfileService.getInstance()
                            .getPcodesForEmail(email, collectionId);
                    if (!pcodes.isEmpty()) {
                        resolvedPcode = pcodes.get(pcodes.size() - 1);
                    }
                }
            }
            // Phone is only consulted when no email was given
            if ((resolvedPcode == null || resolvedPcode.isBlank())
                    && (email == null || email.isBlank())
                    && (phone != null && !phone.isBlank())) {
                List<String> pcodes = CustomerProfileService.getInstance()
                        .getPcodesForPhone(phone, collectionId);
                if (!pcodes.isEmpty()) {
                    resolvedPcode = pcodes.get(pcodes.size() - 1);
                }
            }

            // No pcode could be resolved from any identity
            if (resolvedPcode == null || resolvedPcode.isBlank()) {
                return badRequest(messages[11]);
            }

            // Optional user profile by email; lookup failures are ignored
UserProfile resolvedProfile = null;
if (email != null && !email.isBlank()) {
    try { resolvedProfile = UserProfileService.getInstance().getByEmail(email, collectionId); }
    catch (Exception ignored) {}
}
Response response = executePersonalizedRecommendation(
        service, resolvedPcode, collectionId, sort, limit, resolvedProfile, campaignId);
            return response;

        } catch (Exception e) {
            logger.error(messages[14] + e.getMessage(), e);
            return errorResponse(messages[1] + e.getMessage());
        }
    }

    /**
     * Executes personalized recommendation with a pre-resolved profile.
     */
    private Response executePersonalizedRecommendation(
            DocumentRecommendationService service,
            String resolvedPcode, int collectionId, String sort, int limit,
            UserProfile profile, String campaignId) {

        DocumentRecommendationService.PersonalizedRecommendationResponse result =
                service.recommendForCustomer(resolvedPcode, collectionId, limit, profile);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put(messages[28],
                toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));
        data.put(messages[43], result.journeyStage());
        data.put(messages[21],
                result.strategy() != null ? result.strategy().name() : null);
        data.put(messages[63], result.explanation());
        if (campaignId != null) {
            data.put(messages[35], campaignId);
        }
        return okResponse(messages[30], data);
    }

    // =========================================================================
    //  ENDPOINT 2 — Persona-Based Recommendations
    // =========================================================================

    /**
     * Persona-based recommendations — "Designed for your team".
     * <p>
     * Uses the {@code persona} param, or the persona of the user profile found by {@code email}.
     * </p>
     *
     * <pre>
     * GET /v2/api/document-kg/recommend/persona?persona=Executive&col=1&limit=10
     * </pre>
     *
     * @param persona    persona name (e.g. "Executive", "Engineer", "Student")
     * @param email      email — persona taken from the user profile if &quot;persona&quot; is absent
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/recommend/persona")
    @Produces(MediaType.APPLICATION_JSON)
    public Response recommendForPersona(@QueryParam("persona") String persona,
                                         @QueryParam("email") String email,
                                         @QueryParam("col") @DefaultValue("0") int collectionId,
                                         @QueryParam("limit") @DefaultValue("10") int limit,
                                         @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            // Resolve persona from the email's user profile if not provided
            String resolvedPersona = persona;
            if ((resolvedPersona == null || resolvedPersona.isBlank())
                    && (email != null && !email.isBlank())) {
                try {
                    UserProfile profile = UserProfileService.getInstance()
                            .getByEmail(email, collectionId);
                    if (profile != null && profile.getPersona() != null && !profile.getPersona().isBlank()) {
                        resolvedPersona = profile.getPersona();
                    }
                } catch (Exception ignored) {}
            }

            if (resolvedPersona == null || resolvedPersona.isBlank()) {
                return badRequest(messages[9]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.recommendForPersona(collectionId, resolvedPersona, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[16] + e.getMessage(), e);
            return errorResponse(messages[12] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 3 — Use Case-Based Recommendations
    // =========================================================================

    /**
     * Use case-based recommendations — "More docs for this use case".
     *
     * <pre>
     * GET /v2/api/document-kg/recommend/use-case?useCase=Large+Screen+Movie+Night&col=1&limit=10
     * </pre>
     *
     * @param useCase    use case text (e.g. "Daily Office Work")
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/recommend/use-case")
    @Produces(MediaType.APPLICATION_JSON)
    public Response recommendForUseCase(@QueryParam("useCase") String useCase,
                                          @QueryParam("col") @DefaultValue("0") int collectionId,
                                          @QueryParam("limit") @DefaultValue("10") int limit,
                                          @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }
            if (useCase == null || useCase.isBlank()) {
                return badRequest(messages[49]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.recommendForUseCase(collectionId, useCase, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[52] + e.getMessage(), e);
            return errorResponse(messages[3] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 4 — Role-Based Recommendations
    // =========================================================================

    /**
     * Role-based content recommendations — "Recommended for your role".
     * <p>
     * Uses the {@code role} param, or the role of the user profile found by {@code email}.
     * </p>
     *
     * <pre>
     * GET /v2/api/document-kg/recommend/role?role=Platform%20Engineer&col=1&limit=10
     * </pre>
     *
     * @param role       role name (e.g. "Platform Engineer", "SOC Analyst")
     * @param email      email — role taken from the user profile if "role" is absent
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/recommend/role")
    @Produces(MediaType.APPLICATION_JSON)
    public Response recommendForRole(@QueryParam("role") String role,
                                      @QueryParam("email") String email,
                                      @QueryParam("col") @DefaultValue("0") int collectionId,
                                      @QueryParam("limit") @DefaultValue("10") int limit,
                                      @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            // Resolve role from the email's user profile if not provided
            String resolvedRole = role;
            if ((resolvedRole == null || resolvedRole.isBlank())
                    && (email != null && !email.isBlank())) {
                try {
                    UserProfile profile = UserProfileService.getInstance()
                            .getByEmail(email, collectionId);
                    if (profile != null && profile.getRole() != null && !profile.getRole().isBlank()) {
                        resolvedRole = profile.getRole();
                    }
                } catch (Exception ignored) {}
            }

            if (resolvedRole == null || resolvedRole.isBlank()) {
                return badRequest(messages[6]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.recommendForRole(collectionId, resolvedRole, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[38] + e.getMessage(), e);
            return errorResponse(messages[57] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 5 — Query-Based Intent Recommendations
    // =========================================================================

    /**
     * Query-based intent recommendations — "Did you mean…"
     * <p>
     * Recommends documents matching the intent of the user's query.
     * </p>
     *
     * <pre>
     * GET /v2/api/document-kg/recommend/query?query=how+to+set+up+auto-scaling&col=1&limit=10
     * </pre>
     *
     * @param query      user query or search intent
     * @param q          alternative to {@code query}, used when it is absent
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/recommend/query")
    @Produces(MediaType.APPLICATION_JSON)
    public Response recommendByQuery(@QueryParam("query") String query,
                                       @QueryParam("q") String q,
                                       @QueryParam("col") @DefaultValue("0") int collectionId,
                                       @QueryParam("limit") @DefaultValue("10") int limit,
                                       @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[39]);
            }
            if (collectionId == 0) {
                return badRequest(messages[60]);
            }
            String queryText = query != null ? query : q;
            if (queryText == null || queryText.isBlank()) {
                return badRequest(messages[7]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.recommendByIntent(queryText, collectionId, limit);

            return okResponse(messages[51],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[45] + e.getMessage(), e);
            return errorResponse(messages[15] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 6 — Similar Documents (Doc-to-Doc)
    // =========================================================================

    /**
     * Documents similar to the given document.
     *
     * <pre>
     * GET /v2/api/document-kg/document/it-001-cloud-config/recommend/similar?col=1&limit=10
     * </pre>
     *
     * @param documentId ID of the source document
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/document/{docId}/recommend/similar")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSimilarDocuments(@PathParam("docId") String documentId,
                                         @QueryParam("col") @DefaultValue("0") int collectionId,
                                         @QueryParam("limit") @DefaultValue("10") int limit,
                                         @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.findSimilar(documentId, collectionId, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[13] + e.getMessage(), e);
            return errorResponse(messages[20] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 7 — Follow-up Reading
    // =========================================================================

    /**
     * Follow-up reading — documents to read after the given document.
     *
     * <pre>
     * GET /v2/api/document-kg/document/it-001-cloud-config/recommend/follow-up?col=1&limit=10
     * </pre>
     *
     * @param documentId ID of the current document
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/document/{docId}/recommend/follow-up")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFollowUpReading(@PathParam("docId") String documentId,
                                        @QueryParam("col") @DefaultValue("0") int collectionId,
                                        @QueryParam("limit") @DefaultValue("10") int limit,
                                        @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.getFollowUpReading(documentId, collectionId, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[26] + e.getMessage(), e);
            return errorResponse(messages[50] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 8 — Prerequisites
    // =========================================================================

    /**
     * Prerequisites — documents to read before tackling the given document.
     *
     * <pre>
     * GET /v2/api/document-kg/document/it-001-cloud-config/recommend/prerequisites?col=1&limit=10
     * </pre>
     *
     * @param documentId ID of the source document
     * @param collectionId collection filter (default 0)
     * @param limit      max results (default 10)
     * @param sort       sort order
     */
    @GET
    @Path("/document/{docId}/recommend/prerequisites")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPrerequisites(@PathParam("docId") String documentId,
                                      @QueryParam("col") @DefaultValue("0") int collectionId,
                                      @QueryParam("limit") @DefaultValue("10") int limit,
                                      @QueryParam("sort") String sort) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.getPrerequisites(documentId, collectionId, limit);

            return okResponse(messages[28],
                    toRecordMaps(sortDocumentRecommendations(result.recommendations(), sort)));

        } catch (Exception e) {
            logger.error(messages[40] + e.getMessage(), e);
            return errorResponse(messages[29] + e.getMessage());
        }
    }

    // =========================================================================
    //  ENDPOINT 9 — Learning Path
    // =========================================================================

    /**
     * Learning Path — documents in the same learning path as this document.
     * <p>
     * Returned in the order given by the recommendation service (no sorting applied).
     * </p>
     *
     * <pre>
     * GET /v2/api/document-kg/document/it-001-cloud-config/recommend/learning-path?col=1
     * </pre>
     *
     * @param documentId ID of the source document
     * @param collectionId collection filter (default 0)
     */
    @GET
    @Path("/document/{docId}/recommend/learning-path")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLearningPath(@PathParam("docId") String documentId,
                                     @QueryParam("col") @DefaultValue("0") int collectionId) {
        try {
            if (!KnowledgeGraphConfig.isAvailable() || !DocumentRecommendationService.isAvailable()) {
                return badRequest(messages[36]);
            }
            if (collectionId == 0) {
                return badRequest(messages[18]);
            }

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult result =
                    service.getLearningPath(documentId, collectionId);

            return okResponse(messages[4], toRecordMaps(result.recommendations()));

        } catch (Exception e) {
            logger.error(messages[48] + e.getMessage(), e);
            return errorResponse(messages[34] + e.getMessage());
        }
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    private Response okResponse(String recKey, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(messages[33], true);
        result.put(messages[8], 200);
        result.put(recKey, data);
        return Response.ok(result).build();
    }

    private Response errorResponse(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(messages[24], false);
        result.put(messages[56], 500);
        result.put(messages[47], message);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result).build();
    }

    private Response badRequest(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(messages[33], false);
        result.put(messages[8], 400);
        result.put(messages[59], message);
        return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
    }

    // =========================================================================
    //  Sort Support
    // =========================================================================

    /**
     * Sorts a list of recommendations based on the {@code sort} query parameter.
     * <p>
     * Sorts by complexity rank or by lower-cased document title, ascending or descending.
     * Unrecognised values are logged and leave the order unchanged.
     * </p>
     */
    private List<DocumentRecommendationService.DocumentRecommendation> sortDocumentRecommendations(
            List<DocumentRecommendationService.DocumentRecommendation> recommendations,
            String sort) {
        if (sort == null || sort.trim().isEmpty()) {
            return recommendations;
        }
        if (messages[61].equalsIgnoreCase(sort.trim())) {
            return recommendations;
        }
        String normalizedSort = sort.trim().toLowerCase();

        Comparator<DocumentRecommendationService.DocumentRecommendation> comparator;

        if (normalizedSort.equals(messages[31])) {
            comparator = Comparator.comparingInt(
                    r -> complexityRank(r.complexityLevel()));
        } else if (normalizedSort.equals(messages[10])) {
            comparator = Comparator.comparingInt(
                    (DocumentRecommendationService.DocumentRecommendation r) ->
                            complexityRank(r.complexityLevel())).reversed();
        } else if (normalizedSort.equals(messages[23])) {
            comparator = Comparator.comparing(
                    r -> r.documentTitle() != null ? r.documentTitle().toLowerCase() : "",
                    Comparator.naturalOrder());
        } else if (normalizedSort.equals(messages[54])) {
            comparator = Comparator.comparing(
                    r -> r.documentTitle() != null ? r.documentTitle().toLowerCase() : "",
                    Comparator.reverseOrder());
        } else {
            logger.warn(messages[53] + sort + messages[5]);
            comparator = null;
        }

        return comparator == null ? recommendations :
                recommendations.stream().sorted(comparator).collect(Collectors.toList());
    }

    /**
     * Maps complexity level labels to a numeric rank for sorting.
     *
     * @param level complexity level label, compared case-insensitively
     * @return ascending rank 1 to 4; 0 for null or unrecognised labels
     */
    private int complexityRank(String level) {
        if (level == null) return 0;
        String normalizedLevel = level.toLowerCase();
        if (normalizedLevel.equals(messages[58])) return 1;
        if (normalizedLevel.equals(messages[2]))  return 2;
        if (normalizedLevel.equals(messages[37])) return 3;
        if (normalizedLevel.equals(messages[25])) return 4;
        return 0;
    }

    /**
     * Converts a list of recommendation objects to a list of flat Maps
     * for JSON serialization.
     */
    private List<Map<String, Object>> toRecordMaps(
            List<DocumentRecommendationService.DocumentRecommendation> recommendations) {
        return recommendations.stream()
                .map(r -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put(messages[32], r.documentId());
                    map.put(messages[17], r.documentUrl());
                    map.put(messages[41], r.documentTitle());
                    map.put(messages[55], r.documentType());
                    map.put(messages[46], r.complexityLevel());
                    map.put(messages[62], r.relevanceScore());
                    map.put(messages[19], r.matchReason());
                    map.put(messages[44], r.matchedCriteria());
                    map.put(messages[42], r.executiveSummary());
                    map.put(messages[22], r.topics());
                    return map;
                })
                .collect(Collectors.toList());
    }
}
