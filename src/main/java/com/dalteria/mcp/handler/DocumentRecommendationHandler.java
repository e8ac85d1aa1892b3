package com.dalteria.mcp.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.kg.index.DocumentContextIndexer;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.kg.model.DocumentContext;
import com.dalteria.kg.query.DocumentRecommendationService;
import com.dalteria.mcp.McpTool;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Handler for document recommendation and learning path MCP tools.
 *
 * <p>Provides persona/role-based document recommendations, prerequisite analysis,
 * follow-up reading suggestions, learning path generation, and document context
 * browsing and filtering.
 *
 * @see DocumentRecommendationService
 * @see DocumentContextIndexer
 */
public class DocumentRecommendationHandler extends BaseToolHandler {

    private static final String[] strings;

    static {
        String[] table = new String[160];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int key = 81;
        boolean lastPart = false;
        int pos = -1;
        // The table is stored in two XOR-encoded parts; each chunk's length is the character before it
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '9';
            pos = -1;
            key = 19;
        }
        strings = table;
    }

    public DocumentRecommendationHandler() {
        super(strings[120]);
        registerTools();
    }

    private void registerTools() {
        ObjectNode actionSchema = McpTool.createSchema(strings[125], strings[100]);
        McpTool.addStringProperty(actionSchema, strings[100], strings[22]);
        McpTool.addStringProperty(actionSchema, strings[125], strings[143]);
        McpTool.addStringProperty(actionSchema, strings[68], strings[113]);
        McpTool.addBooleanProperty(actionSchema, strings[71], strings[2]);
        McpTool.addStringProperty(actionSchema, strings[3], strings[49]);
        McpTool.addStringProperty(actionSchema, strings[154], strings[133]);
        McpTool.addStringProperty(actionSchema, strings[110], strings[17]);
        McpTool.addStringProperty(actionSchema, strings[13], strings[23]);
        McpTool.addStringProperty(actionSchema, strings[81], strings[9]);
        McpTool.addStringProperty(actionSchema, strings[34], strings[75]);
        McpTool.addStringProperty(actionSchema, strings[87], strings[56]);
        McpTool.addIntegerProperty(actionSchema, strings[60], strings[139]);
        McpTool.addIntegerProperty(actionSchema, strings[126], strings[19]);
        registerTool(strings[93], strings[129], actionSchema);

        ObjectNode querySchema = McpTool.createSchema(strings[125], strings[100]);
        McpTool.addStringProperty(querySchema, strings[100], strings[155]);
        McpTool.addStringProperty(querySchema, strings[125], strings[84]);
        McpTool.addStringProperty(querySchema, strings[68], strings[37]);
        McpTool.addStringProperty(querySchema, strings[3], strings[58]);
        McpTool.addStringProperty(querySchema, strings[154], strings[115]);
        McpTool.addStringProperty(querySchema, strings[110], strings[158]);
        McpTool.addStringProperty(querySchema, strings[13], strings[97]);
        McpTool.addStringProperty(querySchema, strings[20], strings[10]);
        McpTool.addIntegerProperty(querySchema, strings[126], strings[47]);
        registerTool(strings[140], strings[122], querySchema);
    }

    @Override
    public JsonNode execute(String toolName, JsonNode arguments) throws Exception {
        if (toolName.equals(strings[144])) {
            return dispatchAction(arguments);
        } else if (toolName.equals(strings[12])) {
            return dispatchQuery(arguments);
        }
        return errorResult(strings[80] + toolName);
    }

    private JsonNode dispatchAction(JsonNode args) throws Exception {
        String action = getRequiredString(args, strings[123]);
        if (action.equals(strings[109])) {
            return enableKg(args);
        } else if (action.equals(strings[15])) {
            return handleFacetSummary(args);
        } else if (action.equals(strings[101])) {
            return handleGetByDocumentId(args);
        } else if (action.equals(strings[40])) {
            return handleBrowse(args);
        } else if (action.equals(strings[21])) {
            return handleFacets(args);
        }
        return errorResult(strings[127] + action);
    }

    private JsonNode dispatchQuery(JsonNode args) throws Exception {
        String action = getRequiredString(args, strings[100]);
        if (action.equals(strings[3])) {
            return handleRecommendByPersona(args);
        } else if (action.equals(strings[154])) {
            return handleRecommendByUseCase(args);
        } else if (action.equals(strings[110])) {
            return handleRecommendByRole(args);
        } else if (action.equals(strings[13])) {
            return handleRecommendByIndustry(args);
        } else if (action.equals(strings[6])) {
            return handleFindSimilar(args);
        } else if (action.equals(strings[45])) {
            return handlePrerequisites(args);
        } else if (action.equals(strings[8])) {
            return handleFollowUpReading(args);
        } else if (action.equals(strings[41])) {
            return handleLearningPath(args);
        } else if (action.equals(strings[30])) {
            return handleRecommendByIntent(args);
        }
        return errorResult(strings[103] + action);
    }

    // --- Helpers ---

    private int resolveCollectionId(String collection) {
        CollectionManager cm = CollectionManager.getInstance();
        try {
            return Integer.parseInt(collection);
        } catch (NumberFormatException e) {
            Collection coll = cm.getCollection(collection);
            return coll != null ? coll.getCollectionID() : -1;
        }
    }

    private JsonNode checkAvailability() {
        if (!KnowledgeGraphConfig.isAvailable()) {
            return errorResult(strings[95]);
        }
        KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
        if (!config.isEnabled()) {
            return errorResult(strings[119]);
        }
        DocumentRecommendationService service = DocumentRecommendationService.getInstance();
        if (service == null) {
            return errorResult(strings[124]);
        }
        return null;
    }

    private ArrayNode toRecommendationArray(List<DocumentRecommendationService.DocumentRecommendation> recommendations) {
        ArrayNode array = createArray();
        for (DocumentRecommendationService.DocumentRecommendation rec : recommendations) {
            ObjectNode node = mapper.createObjectNode();
            node.put(strings[36], rec.documentId());
            if (rec.documentUrl() != null) {
                node.put(strings[130], rec.documentUrl());
            }
            if (rec.documentTitle() != null) {
                node.put(strings[156], rec.documentTitle());
            }
            if (rec.documentType() != null) {
                node.put(strings[151], rec.documentType());
            }
            if (rec.complexityLevel() != null) {
                node.put(strings[54], rec.complexityLevel());
            }
            node.put(strings[5], rec.relevanceScore());
            if (rec.matchReason() != null) {
                node.put(strings[14], rec.matchReason());
            }
            if (rec.executiveSummary() != null) {
                node.put(strings[134], rec.executiveSummary());
            }
            if (rec.matchedCriteria() != null && !rec.matchedCriteria().isEmpty()) {
                ArrayNode matchedCriteria = createArray();
                for (String criterion : rec.matchedCriteria()) {
                    matchedCriteria.add(criterion);
                }
                node.set(strings[102], matchedCriteria);
            }
            if (rec.topics() != null && !rec.topics().isEmpty()) {
                ArrayNode topics = createArray();
                for (String topic : rec.topics()) {
                    topics.add(topic);
                }
                node.set(strings[33], topics);
            }
            array.add(node);
        }
        return array;
    }

    private ObjectNode toContextNode(DocumentContext ctx) {
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[36], ctx.documentId());
        if (ctx.documentUrl() != null) {
            node.put(strings[82], ctx.documentUrl());
        }
        if (ctx.documentTitle() != null) {
            node.put(strings[0], ctx.documentTitle());
        }
        if (ctx.documentType() != null) {
            node.put(strings[137], ctx.documentType());
        }
        if (ctx.complexityLevel() != null) {
            node.put(strings[149], ctx.complexityLevel());
        }
        if (ctx.executiveSummary() != null) {
            node.put(strings[146], ctx.executiveSummary());
        }
        node.put(strings[147], ctx.collectionId());
        if (ctx.targetAudiences() != null && !ctx.targetAudiences().isEmpty()) {
            ArrayNode arr = createArray();
            for (String s : ctx.targetAudiences()) {
                arr.add(s);
            }
            node.set(strings[153], arr);
        }
        if (ctx.useCases() != null && !ctx.useCases().isEmpty()) {
            ArrayNode arr = createArray();
            for (String s : ctx.useCases()) {
                arr.add(s);
            }
            node.set(strings[116], arr);
        }
        if (ctx.roles() != null && !ctx.roles().isEmpty()) {
            ArrayNode arr = createArray();
            for (String s : ctx.roles()) {
                arr.add(s);
            }
            node.set(strings[148], arr);
        }
        if (ctx.industries() != null && !ctx.industries().isEmpty()) {
            ArrayNode arr = createArray();
            for (String s : ctx.industries()) {
                arr.add(s);
            }
            node.set(strings[85], arr);
        }
        if (ctx.topics() != null && !ctx.topics().isEmpty()) {
            ArrayNode arr = createArray();
            for (String s : ctx.topics()) {
                arr.add(s);
            }
            node.set(strings[33], arr);
        }
        return node;
    }

    // =================== Action handlers ===================

    private JsonNode enableKg(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            String collection = getRequiredString(args, strings[125]);
            boolean autoBuild = getBoolean(args, strings[141], false);
            if (!autoBuild) {
                return errorResult(strings[138]);
            }
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            CollectionManager cm = CollectionManager.getInstance();
            Collection coll = cm.getCollection(collId);
            if (coll == null) {
                return errorResult(strings[38] + collection);
            }
            if (!coll.isKgEnabled()) {
                return errorResult(strings[27]);
            }
            Properties props = new Properties();
            props.putAll(coll.getScannerSettings());
            props.put(strings[69], strings[44]);
            props.put(strings[62], String.valueOf(System.currentTimeMillis()));
            cm.updateScannerSettings(collId, props);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[86], coll.getName());
            result.put(strings[61], strings[55]);
        } catch (Exception e) {
            logger.error(strings[94] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleFacetSummary(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentContextIndexer.DocumentFacets facets = service.getFacets(collId);
            CollectionManager cm = CollectionManager.getInstance();
            Collection coll = cm.getCollection(collId);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            if (coll != null) {
                result.put(strings[76], coll.getName());
                result.put(strings[66], coll.isKgEnabled());
                result.put(strings[63], coll.isRagEnabled());
            }
            ObjectNode summary = mapper.createObjectNode();
            summary.put(strings[57], facets.personas() != null ? facets.personas().size() : 0);
            summary.put(strings[24], facets.useCases() != null ? facets.useCases().size() : 0);
            summary.put(strings[11], facets.roles() != null ? facets.roles().size() : 0);
            summary.put(strings[89], facets.industries() != null ? facets.industries().size() : 0);
            summary.put(strings[128], facets.documentTypes() != null ? facets.documentTypes().size() : 0);
            summary.put(strings[145], facets.topics() != null ? facets.topics().size() : 0);
            result.set(strings[105], summary);
        } catch (Exception e) {
            logger.error(strings[4] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleGetByDocumentId(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String documentId = getRequiredString(args, strings[68]);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            KnowledgeGraphConfig config = KnowledgeGraphConfig.getInstance();
            DocumentContextIndexer indexer = config.getDocumentContextIndexer();
            if (indexer == null) {
                return errorResult(strings[46]);
            }
            Optional<DocumentContext> contextOpt = indexer.getByDocumentId(documentId, collId);
            if (contextOpt.isPresent()) {
                result.put(strings[26], true);
                result.put(strings[147], collId);
                result.set(strings[77], toContextNode(contextOpt.get()));
            } else {
                result.put(strings[26], false);
                result.put(strings[131], strings[48] + documentId);
            }
        } catch (Exception e) {
            logger.error(strings[32] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleBrowse(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            String persona = getString(args, strings[3], null);
            String useCase = getString(args, strings[53], null);
            String role = getString(args, strings[110], null);
            String industry = getString(args, strings[13], null);
            String docType = getString(args, strings[59], null);
            String complexity = getString(args, strings[34], null);
            String topic = getString(args, strings[121], null);
            int offset = getInt(args, strings[132], 0);
            int maxResults = getInt(args, strings[126], 20);

            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentContextIndexer.BrowseFilters filters = new DocumentContextIndexer.BrowseFilters(
                    persona, useCase, role, industry, docType, complexity, topic);
            DocumentContextIndexer.BrowseResult browseResult = service.browse(collId, filters, offset, maxResults);

            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[99], browseResult.total());
            result.put(strings[60], browseResult.offset());
            result.put(strings[126], browseResult.limit());
            result.put(strings[83], browseResult.hasMore());

            ArrayNode contexts = createArray();
            for (DocumentContext ctx : browseResult.contexts()) {
                contexts.add(toContextNode(ctx));
            }
            result.set(strings[142], contexts);

            // Echo back applied filters
            ObjectNode appliedFilters = mapper.createObjectNode();
            if (persona != null && !persona.isEmpty()) {
                appliedFilters.put(strings[3], persona);
            }
            if (useCase != null && !useCase.isEmpty()) {
                appliedFilters.put(strings[25], useCase);
            }
            if (role != null && !role.isEmpty()) {
                appliedFilters.put(strings[110], role);
            }
            if (industry != null && !industry.isEmpty()) {
                appliedFilters.put(strings[13], industry);
            }
            if (docType != null && !docType.isEmpty()) {
                appliedFilters.put(strings[16], docType);
            }
            if (complexity != null && !complexity.isEmpty()) {
                appliedFilters.put(strings[34], complexity);
            }
            if (topic != null && !topic.isEmpty()) {
                appliedFilters.put(strings[87], topic);
            }
            result.set(strings[90], appliedFilters);

        } catch (Exception e) {
            logger.error(strings[64] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleFacets(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentContextIndexer.DocumentFacets facets = service.getFacets(collId);

            result.put(strings[26], true);
            result.put(strings[147], collId);

            ObjectNode facetsNode = mapper.createObjectNode();
            facetsNode.set(strings[7], toFacetArray(facets.personas()));
            facetsNode.set(strings[117], toFacetArray(facets.useCases()));
            facetsNode.set(strings[1], toFacetArray(facets.roles()));
            facetsNode.set(strings[88], toFacetArray(facets.industries()));
            facetsNode.set(strings[29], toFacetArray(facets.documentTypes()));
            facetsNode.set(strings[39], toFacetArray(facets.complexityLevels()));
            facetsNode.set(strings[159], toFacetArray(facets.topics()));

            result.set(strings[43], facetsNode);

        } catch (Exception e) {
            logger.error(strings[65] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private ArrayNode toFacetArray(Map<String, Long> facetMap) {
        ArrayNode arr = createArray();
        if (facetMap != null) {
            for (Map.Entry<String, Long> entry : facetMap.entrySet()) {
                ObjectNode item = mapper.createObjectNode();
                item.put(strings[28], entry.getKey());
                item.put(strings[70], entry.getValue());
                arr.add(item);
            }
        }
        return arr;
    }

    // =================== Query handlers ===================

    private JsonNode handleRecommendByPersona(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String persona = getRequiredString(args, strings[35]);
            int maxResults = getInt(args, strings[126], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.recommendForPersona(collId, persona, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[3], persona);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[18], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[150] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleRecommendByUseCase(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String useCase = getRequiredString(args, strings[154]);
            int maxResults = getInt(args, strings[126], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.recommendForUseCase(collId, useCase, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[112], useCase);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[18], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[108] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleRecommendByRole(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String role = getRequiredString(args, strings[79]);
            int maxResults = getInt(args, strings[126], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.recommendForRole(collId, role, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[110], role);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[18], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[52] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleRecommendByIndustry(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String industry = getRequiredString(args, strings[111]);
            int maxResults = getInt(args, strings[126], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.recommendForIndustry(collId, industry, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[13], industry);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[18], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[136] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleFindSimilar(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String documentId = getRequiredString(args, strings[68]);
            int maxResults = getInt(args, strings[126], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.findSimilar(documentId, collId, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[36], documentId);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[18], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[135] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handlePrerequisites(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String useCase = getRequiredString(args, strings[74]);
            int maxResults = getInt(args, strings[126], 5);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.getPrerequisites(useCase, collId, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[96], useCase);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[73], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[152] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleFollowUpReading(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String documentId = getRequiredString(args, strings[68]);
            int maxResults = getInt(args, strings[126], 5);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.getFollowUpReading(documentId, collId, maxResults);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[36], documentId);
            result.put(strings[70], recResult.recommendations().size());
            result.set(strings[51], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[72] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleLearningPath(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[125]);
            String useCase = getRequiredString(args, strings[68]);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[38] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.getLearningPath(useCase, collId);
            result.put(strings[26], true);
            result.put(strings[147], collId);
            result.put(strings[91], useCase);
            result.put(strings[106], recResult.recommendations().size());
            result.set(strings[118], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[50] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[131], e.getMessage());
        }
        return result;
    }

    private JsonNode handleRecommendByIntent(JsonNode args) throws Exception {
        ObjectNode result = createResult();
        try {
            JsonNode avail = checkAvailability();
            if (avail != null) {
                return avail;
            }
            String collection = getRequiredString(args, strings[104]);
            String intent = getRequiredString(args, strings[98]);
            int maxResults = getInt(args, strings[42], 10);
            int collId = resolveCollectionId(collection);
            if (collId < 0) {
                return errorResult(strings[107] + collection);
            }
            DocumentRecommendationService service = DocumentRecommendationService.getInstance();
            DocumentRecommendationService.RecommendationResult recResult = service.recommendByIntent(intent, collId, maxResults);
            result.put(strings[78], true);
            result.put(strings[114], collId);
            result.put(strings[20], intent);
            result.put(strings[31], recResult.recommendations().size());
            result.set(strings[92], toRecommendationArray(recResult.recommendations()));
        } catch (Exception e) {
            logger.error(strings[67] + e.getMessage(), e);
            result.put(strings[26], false);
            result.put(strings[157], e.getMessage());
        }
        return result;
    }

}
