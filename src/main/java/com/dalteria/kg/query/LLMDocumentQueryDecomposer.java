package com.dalteria.kg.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.prompt.FlexiblePromptManager;
import com.dalteria.searchai.prompt.JsonResponseExtractor;
import com.dalteria.searchai.prompt.ModelPromptAdapter;
import com.dalteria.searchai.prompt.ModelPromptAdapter.JsonExtractionMode;
import com.dalteria.searchai.prompt.PromptConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decomposes natural language queries into structured document-level constraints
 * using LLM analysis.
 *
 * This is a centralized, reusable component that analyzes any natural language query
 * and extracts document-level constraints such as:
 * - Metadata constraints (author, dates, file formats)
 * - Document type filters
 * - Temporal expressions (quarters, relative periods, temporal context)
 * - Boolean constraints (must include, exclude)
 * - Query intent and topics
 *
 * Usage:
 * <pre>
 * LLMDocumentQueryDecomposer decomposer = LLMDocumentQueryDecomposer.getInstance();
 * DocumentQueryConstraints constraints = decomposer.decompose(query);
 * </pre>
 *
 * Supports async decomposition for asynchronous workflows:
 * <pre>
 * CompletableFuture<DocumentQueryConstraints> future = decomposer.decomposeAsync(query);
 * </pre>
 *
 * @see DocumentQueryConstraints
 * @see com.dalteria.searchai.chatbot.LLMService
 */
public class LLMDocumentQueryDecomposer {

    private static final SBLogger logger;
    private static final ObjectMapper objectMapper;

    /** Task name for prompt template lookup in FlexiblePromptManager */
    public static final String TASK_DOCUMENT_QUERY_DECOMPOSITION;

    // Singleton instance
    private static volatile LLMDocumentQueryDecomposer instance;
    private final FlexiblePromptManager promptManager = FlexiblePromptManager.getInstance();

    // Patterns for date extraction
    private static final Pattern relativeDatePattern;

    // Patterns for author extraction
    private static final Pattern authorPattern;

    // Patterns for document type extraction
    private static final Pattern documentTypePattern;

    private static final Pattern fileFormatPattern;

    private static final Pattern excludeTermPattern;

    private static final Pattern temporalPattern;

    private static final String RESERVED_TEXT;

    /** Expected output shared by two of the registered prompt examples */
    private static final String EXAMPLE_OUTPUT;

    private static final String[] STRINGS;

    static {
        // Decode the string table: two packed segments, each further string preceded by its length
        String[] table = new String[159];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = '\u0091';
        int key = 97;
        int position = -1;
        boolean lastSegment = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += partLength;
            if (position < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            lastSegment = true;
            data = "";
            dataLength = data.length();
            partLength = '\u0004';
            key = 85;
            position = -1;
        }
        STRINGS = table;
        RESERVED_TEXT = STRINGS[18];
        TASK_DOCUMENT_QUERY_DECOMPOSITION = STRINGS[69];
        EXAMPLE_OUTPUT = STRINGS[151];
        logger = LogManager.getLogger(STRINGS[66]);
        objectMapper = new ObjectMapper();
        relativeDatePattern = Pattern.compile(STRINGS[1], Pattern.CASE_INSENSITIVE);
        authorPattern = Pattern.compile(STRINGS[0], Pattern.CASE_INSENSITIVE);
        documentTypePattern = Pattern.compile(STRINGS[115], Pattern.CASE_INSENSITIVE);
        fileFormatPattern = Pattern.compile(STRINGS[11], Pattern.CASE_INSENSITIVE);
        excludeTermPattern = Pattern.compile(STRINGS[121], Pattern.CASE_INSENSITIVE);
        temporalPattern = Pattern.compile(STRINGS[72], Pattern.CASE_INSENSITIVE);
    }

    /**
     * Private constructor for singleton pattern.
     */
    private LLMDocumentQueryDecomposer() {
        registerPromptTask();
    }

    /**
     * Get singleton instance.
     *
     * @return The singleton instance
     */
    public static LLMDocumentQueryDecomposer getInstance() {
        if (instance == null) {
            synchronized (LLMDocumentQueryDecomposer.class) {
                if (instance == null) {
                    instance = new LLMDocumentQueryDecomposer();
                }
            }
        }
        return instance;
    }

    /**
     * Register the prompt task with FlexiblePromptManager.
     */
    private void registerPromptTask() {
        try {
            PromptConfig config = new PromptConfig();

            config.setBasePrompt(STRINGS[139]);

            config.setRequiresJson(true);
            config.addExample(STRINGS[91], STRINGS[68]);

            config.addExample(STRINGS[33], EXAMPLE_OUTPUT);

            config.addExample(STRINGS[30], EXAMPLE_OUTPUT);

            promptManager.addCustomTask(TASK_DOCUMENT_QUERY_DECOMPOSITION, config);
            logger.info(STRINGS[7]);

        } catch (Exception e) {
            logger.warn(STRINGS[89] + e.getMessage());
        }
    }

    /**
     * Decompose a natural language query into structured document constraints.
     *
     * @param query Natural language query
     * @return Structured DocumentQueryConstraints
     */
    public DocumentQueryConstraints decompose(String query) {
        return decompose(query, 0);
    }

    /**
     * Decompose a natural language query with collection context.
     *
     * @param query        Natural language query
     * @param collectionId Collection ID used for prompt lookup (0 when none is given)
     * @return Structured DocumentQueryConstraints
     */
    public DocumentQueryConstraints decompose(String query, int collectionId) {
        if (query == null || query.trim().isEmpty()) {
            return DocumentQueryConstraints.empty();
        }

        long startTime = System.currentTimeMillis();
        String trimmedQuery = query.trim();

        try {
            LLMService llmService = LLMService.getInstanceForTask(STRINGS[149]);
            String provider = resolveProvider(llmService);

            Map<String, String> variables = new HashMap<>();
            variables.put(STRINGS[43], trimmedQuery);
            String prompt = promptManager.getPrompt(TASK_DOCUMENT_QUERY_DECOMPOSITION, collectionId, provider, variables);

            Map<String, Object> requestPayload = buildRequestPayload(prompt);

            logger.debug(STRINGS[67] + truncateForLog(trimmedQuery, 100)
                + STRINGS[132] + provider + STRINGS[76] + collectionId);

            LLMResponse response = llmService.generate(requestPayload, false);

            if (response == null || response.getContent() == null) {
                logger.warn(STRINGS[14]);
                return decomposeHeuristically(trimmedQuery);
            }

            String responseContent = response.getContent();
            logger.info(STRINGS[113] + responseContent.length()
                + STRINGS[58] + truncateForLog(responseContent.replaceAll(STRINGS[153], " "), 500));

            JsonExtractionMode extractionMode = ModelPromptAdapter.getJsonExtractionMode(provider);
            JsonNode jsonNode = JsonResponseExtractor.extract(response.getContent(), extractionMode);

            if (jsonNode == null) {
                logger.warn(STRINGS[19]);
                return decomposeHeuristically(trimmedQuery);
            }

            DocumentQueryConstraints constraints = buildConstraints(jsonNode, trimmedQuery);

            long elapsed = System.currentTimeMillis() - startTime;
            logger.info(STRINGS[127] + truncateForLog(trimmedQuery, 50) + STRINGS[106] + elapsed + STRINGS[92]
                + constraints.toSummaryMap());

            return constraints;

        } catch (LLMServiceException e) {
            logger.warn(STRINGS[73] + e.getMessage() + STRINGS[87]);
            return decomposeHeuristically(trimmedQuery);
        } catch (Exception e) {
            logger.error(STRINGS[47] + e.getMessage(), e);
            return decomposeHeuristically(trimmedQuery);
        }
    }

    /**
     * Async version of decompose for non-blocking usage.
     *
     * @param query Natural language query
     * @return CompletableFuture with DocumentQueryConstraints
     */
    public CompletableFuture<DocumentQueryConstraints> decomposeAsync(String query) {
        return CompletableFuture.supplyAsync(() -> decompose(query));
    }

    /**
     * Async version of decompose with collection context.
     *
     * @param query        Natural language query
     * @param collectionId Collection ID used for prompt lookup
     * @return CompletableFuture with DocumentQueryConstraints
     */
    public CompletableFuture<DocumentQueryConstraints> decomposeAsync(String query, int collectionId) {
        return CompletableFuture.supplyAsync(() -> decompose(query, collectionId));
    }

    /**
     * Build the request payload for the LLM API.
     */
    private Map<String, Object> buildRequestPayload(String prompt) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(STRINGS[51], prompt);

        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of(STRINGS[60], STRINGS[56], STRINGS[57], prompt));
        payload.put(STRINGS[5], messages);

        payload.put(STRINGS[38], 0.2);
        payload.put(STRINGS[25], 2000);

        return payload;
    }

    /**
     * Build DocumentQueryConstraints from parsed JSON node.
     */
    private DocumentQueryConstraints buildConstraints(JsonNode node, String originalQuery) {
        try {
            DocumentQueryConstraints.Builder builder = DocumentQueryConstraints.builder()
                .originalQuery(originalQuery)
                .searchTerms(getStringList(node, STRINGS[144]))
                .requiredTerms(getStringList(node, STRINGS[52]))
                .excludeTerms(getStringList(node, STRINGS[86]))
                .topics(getStringList(node, STRINGS[104]))
                .domain(getTextOrNull(node, STRINGS[141]))
                .subDomain(getTextOrNull(node, STRINGS[108]));

            String docType = getTextOrNull(node, STRINGS[35]);
            if (docType != null) {
                builder.documentType(DocumentQueryConstraints.DocumentType.fromString(docType));
            }

            builder.documentTypes(getStringList(node, STRINGS[74]))
                .fileFormats(getStringList(node, STRINGS[102]))
                .author(getTextOrNull(node, STRINGS[83]))
                .authors(getStringList(node, STRINGS[9]))
                .source(getTextOrNull(node, STRINGS[117]))
                .sources(getStringList(node, STRINGS[118]))
                .department(getTextOrNull(node, STRINGS[77]));

            if (node.has(STRINGS[65]) && !node.get(STRINGS[134]).isNull()) {
                JsonNode dateNode = node.get(STRINGS[134]);
                builder.dateRange(new DocumentQueryConstraints.DateRange(
                    getTextOrNull(dateNode, STRINGS[145]),
                    getTextOrNull(dateNode, STRINGS[63]),
                    getTextOrNull(dateNode, STRINGS[131]),
                    getTextOrNull(dateNode, STRINGS[13])
                ));
            }

            String temporalContext = getTextOrNull(node, STRINGS[82]);
            if (temporalContext != null) {
                builder.temporalContext(DocumentQueryConstraints.TemporalContext.fromString(temporalContext));
            }

            if (node.has(STRINGS[50]) && node.get(STRINGS[59]).isArray()) {
                List<DocumentQueryConstraints.EntityMention> entities = new ArrayList<>();
                for (JsonNode entityNode : node.get(STRINGS[59])) {
                    entities.add(new DocumentQueryConstraints.EntityMention(
                        getTextOrNull(entityNode, STRINGS[54]),
                        getTextOrNull(entityNode, STRINGS[23]),
                        getTextOrNull(entityNode, STRINGS[41]),
                        getDoubleOrDefault(entityNode, STRINGS[15], 0.8)
                    ));
                }
                builder.entities(entities);
            }

            builder.focusEntity(getTextOrNull(node, STRINGS[103]))
                .sections(getStringList(node, STRINGS[124]))
                .headings(getStringList(node, STRINGS[44]))
                .language(getTextOrNull(node, STRINGS[26]));

            String intent = getTextOrNull(node, STRINGS[55]);
            if (intent != null) {
                builder.intent(DocumentQueryConstraints.QueryIntent.fromString(intent));
            }

            String queryTypeStr = getTextOrNull(node, STRINGS[93]);
            if (queryTypeStr != null) {
                builder.queryType(DocumentQueryConstraints.DocumentQueryType.fromString(queryTypeStr));
            }

            if (node.has(STRINGS[6]) && node.get(STRINGS[42]).isArray()) {
                List<DocumentQueryConstraints.InferredConstraint> inferred = new ArrayList<>();
                for (JsonNode infNode : node.get(STRINGS[42])) {
                    inferred.add(new DocumentQueryConstraints.InferredConstraint(
                        getTextOrNull(infNode, STRINGS[122]),
                        getTextOrNull(infNode, STRINGS[100]),
                        getTextOrNull(infNode, STRINGS[49]),
                        getTextOrNull(infNode, STRINGS[105]),
                        getDoubleOrDefault(infNode, STRINGS[94], 0.8)
                    ));
                }
                builder.inferredConstraints(inferred);
            }

            String sortBy = getTextOrNull(node, STRINGS[150]);
            if (sortBy != null) {
                builder.sortBy(DocumentQueryConstraints.SortPreference.fromString(sortBy));
            }

            builder.normalizedQuery(getTextOrNull(node, STRINGS[98]))
                .confidence(getDoubleOrDefault(node, STRINGS[94], 0.8));

            return builder.build();

        } catch (Exception e) {
            logger.error(STRINGS[24] + e.getMessage(), e);
            return DocumentQueryConstraints.builder().originalQuery(originalQuery).build();
        }
    }

    /**
     * Heuristic-based query decomposition as fallback when the LLM gives no usable result.
     */
    private DocumentQueryConstraints decomposeHeuristically(String query) {
        logger.debug(STRINGS[71] + truncateForLog(query, 100));

        DocumentQueryConstraints.Builder builder = DocumentQueryConstraints.builder()
            .originalQuery(query);

        // Extract date range
        DocumentQueryConstraints.DateRange dateRange = extractDateRange(query);
        if (dateRange != null && dateRange.hasConstraint()) {
            builder.dateRange(dateRange);
        }

        // Extract temporal context
        builder.temporalContext(detectTemporalContext(query));

        // Extract author
        String author = extractAuthor(query);
        if (author != null) {
            if (author.toLowerCase().contains(STRINGS[111]) || author.toLowerCase().contains(STRINGS[10])) {
                builder.department(author);
            } else {
                builder.author(author);
            }
        }

        // Extract document type
        DocumentQueryConstraints.DocumentType docType = detectDocumentType(query);
        if (docType != null) {
            builder.documentType(docType);
        }

        // Extract file formats
        List<String> fileFormats = extractFileFormats(query);
        if (!fileFormats.isEmpty()) {
            builder.fileFormats(fileFormats);
        }

        // Extract exclude terms
        List<String> excludeTerms = extractExcludeTerms(query);
        if (!excludeTerms.isEmpty()) {
            builder.excludeTerms(excludeTerms);
        }

        // Extract topics
        List<String> topics = extractTopics(query);
        if (!topics.isEmpty()) {
            builder.topics(topics);
        }

        // Detect intent
        builder.intent(detectQueryIntent(query));

        // Classify query type
        builder.queryType(classifyQueryType(query, dateRange, author, docType));

        builder.confidence(0.5);

        return builder.build();
    }

    /**
     * Extract date range from query using regex patterns.
     */
    private DocumentQueryConstraints.DateRange extractDateRange(String query) {
        Matcher matcher = relativeDatePattern.matcher(query);
        if (!matcher.find()) {
            return null;
        }

        String matched = matcher.group();
        String lower = matched.toLowerCase();

        if (lower.matches(STRINGS[148])) {
            return parseQuarterRange(matched);
        } else if (lower.contains(STRINGS[138]) || lower.contains(STRINGS[2]) || lower.contains(STRINGS[126])) {
            return parseRelativeRange(matched);
        } else if (lower.matches(STRINGS[107])) {
            return new DocumentQueryConstraints.DateRange(null, null, matched, STRINGS[130]);
        }

        return new DocumentQueryConstraints.DateRange(null, null, matched, matched);
    }

    /**
     * Parse quarter reference to date range.
     */
    private DocumentQueryConstraints.DateRange parseQuarterRange(String quarterExpr) {
        String lower = quarterExpr.toLowerCase();
        int quarter = Integer.parseInt(lower.replaceAll(STRINGS[109], "").substring(1, 2));
        int year = LocalDate.now().getYear();

        Pattern yearPattern = Pattern.compile(STRINGS[3]);
        Matcher yearMatcher = yearPattern.matcher(quarterExpr);
        if (yearMatcher.find()) {
            year = Integer.parseInt(yearMatcher.group());
        }

        LocalDate startDate, endDate;
        switch (quarter) {
            case 1:
                startDate = LocalDate.of(year, 1, 1);
                endDate = LocalDate.of(year, 3, 31);
                break;
            case 2:
                startDate = LocalDate.of(year, 4, 1);
                endDate = LocalDate.of(year, 6, 30);
                break;
            case 3:
                startDate = LocalDate.of(year, 7, 1);
                endDate = LocalDate.of(year, 9, 30);
                break;
            case 4:
                startDate = LocalDate.of(year, 10, 1);
                endDate = LocalDate.of(year, 12, 31);
                break;
            default:
                return null;
        }

        return new DocumentQueryConstraints.DateRange(
            startDate.format(DateTimeFormatter.ISO_DATE),
            endDate.format(DateTimeFormatter.ISO_DATE),
            null,
            "" + quarter + " " + year
        );
    }

    /**
     * Parse relative date range.
     */
    private DocumentQueryConstraints.DateRange parseRelativeRange(String relativeExpr) {
        String lower = relativeExpr.toLowerCase();
        LocalDate today = LocalDate.now();
        LocalDate startDate = null;
        LocalDate endDate = today;

        if (lower.contains(STRINGS[123])) {
            startDate = today.minusWeeks(1);
        } else if (lower.contains(STRINGS[158])) {
            startDate = today.minusMonths(1);
        } else if (lower.contains(STRINGS[37])) {
            startDate = today.minusMonths(3);
        } else if (lower.contains(STRINGS[36])) {
            startDate = today.minusYears(1);
        } else if (lower.contains(STRINGS[48])) {
            Pattern daysPattern = Pattern.compile(STRINGS[62]);
            Matcher matcher = daysPattern.matcher(lower);
            if (matcher.find()) {
                int days = Integer.parseInt(matcher.group());
                startDate = today.minusDays(days);
            }
        }

        if (startDate != null) {
            return new DocumentQueryConstraints.DateRange(
                startDate.format(DateTimeFormatter.ISO_DATE),
                endDate.format(DateTimeFormatter.ISO_DATE),
                relativeExpr,
                relativeExpr
            );
        }

        return new DocumentQueryConstraints.DateRange(null, null, relativeExpr, relativeExpr);
    }

    /**
     * Detect temporal context from query.
     */
    private DocumentQueryConstraints.TemporalContext detectTemporalContext(String query) {
        Matcher matcher = temporalPattern.matcher(query);
        if (!matcher.find()) {
            return DocumentQueryConstraints.TemporalContext.ANY;
        }

        String matched = matcher.group().toLowerCase();
        if (matched.contains(STRINGS[40]) || matched.contains(STRINGS[45]) || matched.contains(STRINGS[21])) {
            return DocumentQueryConstraints.TemporalContext.CURRENT;
        } else if (matched.contains(STRINGS[147]) || matched.contains(STRINGS[79]) || matched.contains(STRINGS[88])) {
            return DocumentQueryConstraints.TemporalContext.RECENT;
        } else if (matched.contains(STRINGS[95]) || matched.contains(STRINGS[12]) || matched.contains(STRINGS[128])
            || matched.contains(STRINGS[8])) {
            return DocumentQueryConstraints.TemporalContext.HISTORICAL;
        }

        return DocumentQueryConstraints.TemporalContext.ANY;
    }

    /**
     * Extract author name from query.
     */
    private String extractAuthor(String query) {
        Matcher matcher = authorPattern.matcher(query);
        if (matcher.find()) {
            String author = matcher.group(1);
            if (author == null) {
                author = matcher.group(2);
            }
            return author != null ? author.trim() : null;
        }
        return null;
    }

    /**
     * Detect document type from query keywords.
     */
    private DocumentQueryConstraints.DocumentType detectDocumentType(String query) {
        Matcher matcher = documentTypePattern.matcher(query);
        if (matcher.find()) {
            return DocumentQueryConstraints.DocumentType.fromString(
                matcher.group(1).toLowerCase().replace(" ", "").replace("", ""));
        }
        return null;
    }

    /**
     * Extract file formats from query.
     */
    private List<String> extractFileFormats(String query) {
        List<String> formats = new ArrayList<>();
        Matcher matcher = fileFormatPattern.matcher(query);
        while (matcher.find()) {
            formats.add(matcher.group(1).toLowerCase());
        }
        return formats;
    }

    /**
     * Extract exclude terms from negation constructs.
     */
    private List<String> extractExcludeTerms(String query) {
        List<String> excludes = new ArrayList<>();
        Matcher matcher = excludeTermPattern.matcher(query);
        while (matcher.find()) {
            String term = matcher.group(1);
            if (term == null) {
                term = matcher.group(2);
            }
            if (term != null && !term.trim().isEmpty()) {
                excludes.add(term.trim());
            }
        }
        return excludes;
    }

    /**
     * Extract topics from query.
     */
    private List<String> extractTopics(String query) {
        List<String> topics = new ArrayList<>();

        Pattern termPattern = Pattern.compile(STRINGS[29]);
        Matcher matcher = termPattern.matcher(query);
        Set<String> ignoredWords = Set.of(STRINGS[114], STRINGS[140], STRINGS[129], STRINGS[28], STRINGS[34],
            STRINGS[112], STRINGS[16], STRINGS[78], STRINGS[22], STRINGS[31], STRINGS[101]);
        while (matcher.find()) {
            String word = matcher.group(1);
            if (!ignoredWords.contains(word) && word.length() > 2) {
                topics.add(word);
            }
        }

        Pattern phrasePattern = Pattern.compile(STRINGS[137]);
        Matcher phraseMatcher = phrasePattern.matcher(query);
        while (phraseMatcher.find()) {
            String phrase = phraseMatcher.group(1);
            if (phrase == null) {
                phrase = phraseMatcher.group(2);
            }
            if (phrase != null) {
                topics.add(phrase);
            }
        }

        return topics.stream().distinct().limit(5).toList();
    }

    /**
     * Detect query intent from query patterns.
     */
    private DocumentQueryConstraints.QueryIntent detectQueryIntent(String query) {
        String lower = query.toLowerCase();

        if (lower.startsWith(STRINGS[133]) || lower.contains(STRINGS[61]) || lower.contains(STRINGS[39])
            || lower.contains(STRINGS[142])) {
            return DocumentQueryConstraints.QueryIntent.INSTRUCTIONAL;
        } else if (lower.contains(STRINGS[81]) || lower.contains(STRINGS[156]) || lower.contains(STRINGS[152])
            || lower.contains(STRINGS[110])) {
            return DocumentQueryConstraints.QueryIntent.COMPARATIVE;
        } else if (lower.contains(STRINGS[136]) || lower.contains(STRINGS[84]) || lower.contains(STRINGS[119])
            || lower.contains(STRINGS[154])) {
            return DocumentQueryConstraints.QueryIntent.ANALYTICAL;
        } else if (lower.startsWith(STRINGS[146]) || lower.startsWith(STRINGS[120]) || lower.startsWith(STRINGS[46])) {
            return DocumentQueryConstraints.QueryIntent.NAVIGATIONAL;
        } else if (lower.contains(STRINGS[85]) || lower.contains(STRINGS[32]) || lower.contains(STRINGS[125])
            || lower.contains(STRINGS[97])) {
            return DocumentQueryConstraints.QueryIntent.VERIFICATION;
        } else if (lower.contains(STRINGS[99]) || lower.contains(STRINGS[20]) || lower.contains(STRINGS[27])
            || lower.startsWith(STRINGS[135])) {
            return DocumentQueryConstraints.QueryIntent.EXPLORATORY;
        }

        return DocumentQueryConstraints.QueryIntent.INFORMATIONAL;
    }

    /**
     * Classify query type based on extracted constraints and query patterns.
     */
    private DocumentQueryConstraints.DocumentQueryType classifyQueryType(String query,
            DocumentQueryConstraints.DateRange dateRange, String author,
            DocumentQueryConstraints.DocumentType docType) {
        String lower = query.toLowerCase();

        if (lower.contains(STRINGS[64]) || lower.contains(STRINGS[157]) || lower.contains(STRINGS[80])
            || lower.contains(STRINGS[96])) {
            return DocumentQueryConstraints.DocumentQueryType.COMPARATIVE;
        }

        if ((lower.startsWith(STRINGS[75]) || lower.contains(STRINGS[90]) || lower.contains(STRINGS[143]))) {
            return DocumentQueryConstraints.DocumentQueryType.PROCEDURAL;
        }

        if (lower.startsWith(STRINGS[70]) || lower.contains(STRINGS[116]) || lower.contains(STRINGS[17])
            || lower.startsWith(STRINGS[4])) {
            return DocumentQueryConstraints.DocumentQueryType.AGGREGATION;
        }

        int constraintCount = 0;
        if (dateRange != null && dateRange.hasConstraint()) constraintCount++;
        if (author != null) constraintCount++;
        if (docType != null) constraintCount++;

        if (constraintCount >= 2) {
            return DocumentQueryConstraints.DocumentQueryType.MULTI_CONSTRAINT;
        } else if (constraintCount == 1) {
            if (dateRange != null && dateRange.hasConstraint()) {
                return DocumentQueryConstraints.DocumentQueryType.TEMPORAL;
            }
            return DocumentQueryConstraints.DocumentQueryType.METADATA_FOCUSED;
        }

        Pattern entityPattern = Pattern.compile(STRINGS[53]);
        if (entityPattern.matcher(query).find()) {
            return DocumentQueryConstraints.DocumentQueryType.ENTITY_FOCUSED;
        }

        return DocumentQueryConstraints.DocumentQueryType.GENERAL;
    }

    /**
     * Resolve the LLM provider configured for the decomposition task.
     */
    private String resolveProvider(LLMService llmService) {
        try {
            return SearchAIManager.getTaskProviderConfig(TASK_DOCUMENT_QUERY_DECOMPOSITION).getPlatform();
        } catch (Exception e) {
            return SearchAIManager.getLLMProvider();
        }
    }

    // ==================== Helper Methods ====================

    private String getTextOrNull(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        return node.get(field).asText();
    }

    private Double getDoubleOrNull(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        return node.get(field).asDouble();
    }

    private double getDoubleOrDefault(JsonNode node, String field, double defaultValue) {
        Double value = getDoubleOrNull(node, field);
        return value != null ? value : defaultValue;
    }

    private List<String> getStringList(JsonNode node, String field) {
        if (node == null || !node.has(field) || !node.get(field).isArray()) {
            return List.of();
        }
        List<String> list = new ArrayList<>();
        for (JsonNode item : node.get(field)) {
            if (!item.isNull()) {
                list.add(item.asText());
            }
        }
        return list;
    }

    private String truncateForLog(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + STRINGS[155];
    }
}
