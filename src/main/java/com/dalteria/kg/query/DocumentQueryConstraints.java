package com.dalteria.kg.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DocumentQueryConstraints(
        @JsonProperty("searchTerms") List<String> searchTerms,
        @JsonProperty("requiredTerms") List<String> requiredTerms,
        @JsonProperty("excludeTerms") List<String> excludeTerms,
        @JsonProperty("topics") List<String> topics,
        @JsonProperty("domain") String domain,
        @JsonProperty("subDomain") String subDomain,
        @JsonProperty("documentType") DocumentType documentType,
        @JsonProperty("documentTypes") List<String> documentTypes,
        @JsonProperty("fileFormats") List<String> fileFormats,
        @JsonProperty("author") String author,
        @JsonProperty("authors") List<String> authors,
        @JsonProperty("source") String source,
        @JsonProperty("sources") List<String> sources,
        @JsonProperty("department") String department,
        @JsonProperty("dateRange") DateRange dateRange,
        @JsonProperty("temporalContext") TemporalContext temporalContext,
        @JsonProperty("entities") List<EntityMention> entities,
        @JsonProperty("focusEntity") String focusEntity,
        @JsonProperty("sections") List<String> sections,
        @JsonProperty("headings") List<String> headings,
        @JsonProperty("language") String language,
        @JsonProperty("locale") String locale,
        @JsonProperty("intent") QueryIntent intent,
        @JsonProperty("queryType") DocumentQueryType queryType,
        @JsonProperty("inferredConstraints") List<InferredConstraint> inferredConstraints,
        @JsonProperty("sortBy") SortPreference sortBy,
        @JsonProperty("sortOrder") String sortOrder,
        @JsonProperty("originalQuery") String originalQuery,
        @JsonProperty("normalizedQuery") String normalizedQuery,
        @JsonProperty("confidence") Double confidence) {

    private static String[] decodedStrings;
    private static final String[] fieldNames;

    // Decodes the table of map keys from two encoded segments.
    static {
        String[] values = new String[46];
        int count = 0;
        setDecodedStrings(null);
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\f';
        int position = -1;
        int key = 127;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 20;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 20;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            values[count++] = new String(chars).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u000f';
            position = -1;
            key = 51;
            secondPart = true;
        }
        fieldNames = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static DocumentQueryConstraints empty() {
        return builder().build();
    }

    public boolean hasConstraints() {

        return searchTerms != null
                && !searchTerms.isEmpty()
                || requiredTerms != null
                && !requiredTerms.isEmpty()
                || topics != null
                && !topics.isEmpty()
                || documentType != null
                || author != null
                || dateRange != null
                && dateRange.hasConstraint()
                || temporalContext != TemporalContext.ANY
                || entities != null
                && !entities.isEmpty();
    }

    public boolean hasDateConstraint() {

        return dateRange != null && dateRange.hasConstraint()
                || temporalContext == TemporalContext.CURRENT
                || temporalContext == TemporalContext.RECENT
                || temporalContext == TemporalContext.HISTORICAL;
    }

    public Map<String, Object> toSummaryMap() {

        Map<String, Object> values = new LinkedHashMap<>();

        if (topics != null && !topics.isEmpty()) {
            values.put(fieldNames[41], topics);
        }
        if (documentType != null) {

            values.put(fieldNames[0], documentType);
        }
        if (author != null) {

            values.put(fieldNames[8], author);
        }
        if (dateRange != null && dateRange.hasConstraint()) {

            values.put(fieldNames[5], dateRange.description());
        }
        if (temporalContext != TemporalContext.ANY) {

            values.put(fieldNames[18], temporalContext);
        }
        if (intent != null) {

            values.put(fieldNames[16], intent);
        }
        if (queryType != null) {
            values.put(fieldNames[37], queryType);
        }
        if (excludeTerms != null && !excludeTerms.isEmpty()) {

            values.put(fieldNames[21], excludeTerms);
        }
        values.put(fieldNames[14], confidence);

        return values;
    }

    public Map<String, Object> toMap() {

        Map<String, Object> values = new LinkedHashMap<>();
        if (searchTerms != null) {
            if (!searchTerms.isEmpty()) {
                values.put(fieldNames[40], searchTerms);
            }
        }
        if (requiredTerms != null) {
            if (!requiredTerms.isEmpty()) {

                values.put(fieldNames[19], requiredTerms);
            }
        }
        if (excludeTerms != null) {
            if (!excludeTerms.isEmpty()) {


                values.put(fieldNames[38], excludeTerms);
            }
        }
        if (topics != null) {

            if (!topics.isEmpty()) {
                values.put(fieldNames[36], topics);
            }
        }
        if (domain != null) {
            values.put(fieldNames[11], domain);
        }
        if (subDomain != null) {

            values.put(fieldNames[28], subDomain);
        }
        if (documentType != null) {
            values.put(fieldNames[20], documentType.name());
        }
        if (documentTypes != null) {
            if (!documentTypes.isEmpty()) {
                values.put(fieldNames[6], documentTypes);
            }
        }
        if (fileFormats != null) {
            if (!fileFormats.isEmpty()) {
                values.put(fieldNames[22], fileFormats);
            }
        }
        if (author != null) {
            values.put(fieldNames[12], author);
        }
        if (authors != null) {
            if (!authors.isEmpty()) {
                values.put(fieldNames[13], authors);
            }
        }
        if (source != null) {
            values.put(fieldNames[23], source);
        }
        if (sources != null) {
            if (!sources.isEmpty()) {
                values.put(fieldNames[29], sources);
            }
        }
        if (department != null) {
            values.put(fieldNames[32], department);
        }
        if (dateRange != null) {
            Map<String, Object> range = new LinkedHashMap<>();
            String s = dateRange.start();
            if (s != null) {
                range.put(fieldNames[26], dateRange.start());
            }
            s = dateRange.end();
            if (s != null) {
                range.put(fieldNames[33], dateRange.end());
            }
            s = dateRange.relative();
            if (s != null) {
                range.put(fieldNames[27], dateRange.relative());
            }
            s = dateRange.description();
            if (s != null) {
                range.put(fieldNames[7], dateRange.description());
            }
            if (!range.isEmpty()) {
                values.put(fieldNames[35], range);
            }
        }
        if (temporalContext != null) {
            if (temporalContext != TemporalContext.ANY) {
                values.put(fieldNames[44], temporalContext.name());
            }
        }
        if (entities != null) {

            if (!entities.isEmpty()) {
                List<Map<String, Object>> mappings = new ArrayList<>();
                for (EntityMention entity : entities) {
                    Map<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put(fieldNames[2], entity.name());
                    String s = entity.type();
                    if (s != null) {
                        mapping.put(fieldNames[43], entity.type());
                    }
                    s = entity.role();
                    if (s != null) {
                        mapping.put(fieldNames[34], entity.role());
                    }
                    mappings.add(mapping);
                    if (getDecodedStrings() == null) {
                        continue;
                    }
                    SBLogger.setStrings(new String[1]);
                }
                values.put(fieldNames[9], mappings);
            }
        }
        if (focusEntity != null) {
            values.put(fieldNames[3], focusEntity);
        }
        if (sections != null) {
            if (!sections.isEmpty()) {
                values.put(fieldNames[10], sections);
            }
        }
        if (headings != null) {
            if (!headings.isEmpty()) {
                values.put(fieldNames[45], headings);
            }
        }
        if (language != null) {
            values.put(fieldNames[4], language);
        }
        if (intent != null) {
            values.put(fieldNames[15], intent.name());
        }
        if (queryType != null) {
            values.put(fieldNames[39], queryType.name());
        }
        if (inferredConstraints != null) {
            if (!inferredConstraints.isEmpty()) {
                List<Map<String, Object>> inferred = new ArrayList<>();
                for (InferredConstraint constraint : inferredConstraints) {
                    Map<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put(fieldNames[1], constraint.field());
                    mapping.put(fieldNames[17], constraint.operator());
                    mapping.put(fieldNames[30], constraint.value());
                    String s = constraint.reasoning();
                    if (s != null) {
                        mapping.put(fieldNames[25], constraint.reasoning());
                    }
                    inferred.add(mapping);
                }
                values.put(fieldNames[42], inferred);
            }
        }
        if (sortBy != null) {
            if (sortBy != SortPreference.RELEVANCE) {

                values.put(fieldNames[24], sortBy.name());
            }
        }
        values.put(fieldNames[31], confidence);

        return values;
    }

    public static void setDecodedStrings(String[] decodedStrings) {
        DocumentQueryConstraints.decodedStrings = decodedStrings;
    }

    /** The decoded strings, as read by the guards of the RAG contexts (null until set). */
    public static String[] getStrings() {
        return decodedStrings;
    }

    public static String[] getDecodedStrings() {
        return decodedStrings;
    }

    /** Kinds of documents a query may ask for. */
    public enum DocumentType {
        ARTICLE, REPORT, MANUAL, GUIDE, TUTORIAL, POLICY, CONTRACT, INVOICE, PRESENTATION, SPREADSHEET, EMAIL, FAQ,
        WHITEPAPER, SPECIFICATION, PROPOSAL, RESEARCH;

        /** The type named by the text (case, spacing, dashes and a plural "s" ignored); null when none is. */
        public static DocumentType fromString(String text) {
            String key = text == null ? "" : text.replaceAll("[^A-Za-z]", "").toUpperCase();
            for (DocumentType type : values()) {
                String name = type.name().replace("_", "");
                if (name.equals(key) || (name + "S").equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Time frame of the documents a query asks for. */
    public enum TemporalContext {
        ANY, CURRENT, RECENT, HISTORICAL;

        public static TemporalContext fromString(String text) {
            return constantOf(TemporalContext.class, text, ANY);
        }
    }

    /** What the user wants to do with the answer. */
    public enum QueryIntent {
        INFORMATIONAL, INSTRUCTIONAL, COMPARATIVE, ANALYTICAL, NAVIGATIONAL, VERIFICATION, EXPLORATORY;

        public static QueryIntent fromString(String text) {
            return constantOf(QueryIntent.class, text, INFORMATIONAL);
        }
    }

    /** Shape of the query, for the search strategy. */
    public enum DocumentQueryType {
        GENERAL, COMPARATIVE, PROCEDURAL, AGGREGATION, MULTI_CONSTRAINT, TEMPORAL, METADATA_FOCUSED, ENTITY_FOCUSED;

        public static DocumentQueryType fromString(String text) {
            return constantOf(DocumentQueryType.class, text, GENERAL);
        }
    }

    /** Order of the results the query asks for. */
    public enum SortPreference {
        RELEVANCE, NEWEST, OLDEST, TITLE;

        public static SortPreference fromString(String text) {
            return constantOf(SortPreference.class, text, RELEVANCE);
        }
    }

    /** The constant named by the text (case-insensitive, spaces and dashes as underscores), else the fallback. */
    static <E extends Enum<E>> E constantOf(Class<E> type, String text, E fallback) {
        if (text != null) {
            String key = text.trim().replaceAll("[\\s-]+", "_");
            for (E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(key)) {
                    return value;
                }
            }
        }
        return fallback;
    }

    /**
     * Date range of a query: absolute ISO dates (start, end) and/or a relative expression such as
     * "today", "this month", "last year" or "last 30 days".
     */
    public record DateRange(String start, String end, String relative, String description) {
        private static final java.util.regex.Pattern LAST_N = java.util.regex.Pattern.compile(
                "(?:last|past|previous)\\s+(\\d+)\\s+(day|week|month|year)s?");
        private static final java.util.regex.Pattern THIS_OR_LAST = java.util.regex.Pattern.compile(
                "(this|current|last|previous|past)\\s+(day|week|month|year)");

        public boolean hasConstraint() {
            return start != null || end != null || relative != null;
        }

        /** The range with its relative expression turned into dates up to today; unchanged when it is not understood. */
        public DateRange toAbsolute() {
            return toAbsolute(java.time.LocalDate.now());
        }

        DateRange toAbsolute(java.time.LocalDate today) {
            if (relative == null) {
                return this;
            }
            String text = relative.trim().toLowerCase();
            java.time.LocalDate from = null;
            java.time.LocalDate to = today;
            java.util.regex.Matcher m;
            if (text.equals("today")) {
                from = today;
            } else if (text.equals("yesterday")) {
                from = to = today.minusDays(1);
            } else if ((m = LAST_N.matcher(text)).find()) {
                from = today.minus(Long.parseLong(m.group(1)), unit(m.group(2)));
            } else if ((m = THIS_OR_LAST.matcher(text)).find()) {
                java.time.temporal.ChronoUnit unit = unit(m.group(2));
                java.time.LocalDate periodStart = switch (unit) {
                    case WEEKS -> today.with(java.time.DayOfWeek.MONDAY);
                    case MONTHS -> today.withDayOfMonth(1);
                    case YEARS -> today.withDayOfYear(1);
                    default -> today;
                };
                if (m.group(1).equals("this") || m.group(1).equals("current")) {
                    from = periodStart;
                } else {
                    from = periodStart.minus(1, unit);
                    to = periodStart.minusDays(1);
                }
            }
            if (from == null) {
                return this;
            }
            return new DateRange(from.toString(), to.toString(), null, description != null ? description : relative);
        }

        private static java.time.temporal.ChronoUnit unit(String word) {
            return switch (word) {
                case "week" -> java.time.temporal.ChronoUnit.WEEKS;
                case "month" -> java.time.temporal.ChronoUnit.MONTHS;
                case "year" -> java.time.temporal.ChronoUnit.YEARS;
                default -> java.time.temporal.ChronoUnit.DAYS;
            };
        }
    }

    /** An entity the query names, with its type and role in the query. */
    public record EntityMention(String name, String type, String role, double confidence) {
    }

    /** A constraint the query implies without saying it (field, operator, value) and why. */
    public record InferredConstraint(String field, String operator, String value, String reasoning, double confidence) {
    }

    /** Builder of the constraints; unset lists are empty. */
    public static class Builder {
        private List<String> searchTerms = new ArrayList<>();
        private List<String> requiredTerms = new ArrayList<>();
        private List<String> excludeTerms = new ArrayList<>();
        private List<String> topics = new ArrayList<>();
        private String domain;
        private String subDomain;
        private DocumentType documentType;
        private List<String> documentTypes = new ArrayList<>();
        private List<String> fileFormats = new ArrayList<>();
        private String author;
        private List<String> authors = new ArrayList<>();
        private String source;
        private List<String> sources = new ArrayList<>();
        private String department;
        private DateRange dateRange;
        private TemporalContext temporalContext = TemporalContext.ANY;
        private List<EntityMention> entities = new ArrayList<>();
        private String focusEntity;
        private List<String> sections = new ArrayList<>();
        private List<String> headings = new ArrayList<>();
        private String language;
        private String locale;
        private QueryIntent intent = QueryIntent.INFORMATIONAL;
        private DocumentQueryType queryType = DocumentQueryType.GENERAL;
        private List<InferredConstraint> inferredConstraints = new ArrayList<>();
        private SortPreference sortBy = SortPreference.RELEVANCE;
        private String sortOrder = "";
        private String originalQuery;
        private String normalizedQuery;
        private Double confidence = 0.5;

        public Builder searchTerms(List<String> searchTerms) {
            this.searchTerms = searchTerms != null ? searchTerms : new ArrayList<>();
            return this;
        }

        public Builder requiredTerms(List<String> requiredTerms) {
            this.requiredTerms = requiredTerms != null ? requiredTerms : new ArrayList<>();
            return this;
        }

        public Builder excludeTerms(List<String> excludeTerms) {
            this.excludeTerms = excludeTerms != null ? excludeTerms : new ArrayList<>();
            return this;
        }

        public Builder topics(List<String> topics) {
            this.topics = topics != null ? topics : new ArrayList<>();
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder subDomain(String subDomain) {
            this.subDomain = subDomain;
            return this;
        }

        public Builder documentType(DocumentType documentType) {
            this.documentType = documentType;
            return this;
        }

        public Builder documentTypes(List<String> documentTypes) {
            this.documentTypes = documentTypes != null ? documentTypes : new ArrayList<>();
            return this;
        }

        public Builder fileFormats(List<String> fileFormats) {
            this.fileFormats = fileFormats != null ? fileFormats : new ArrayList<>();
            return this;
        }

        public Builder author(String author) {
            this.author = author;
            return this;
        }

        public Builder authors(List<String> authors) {
            this.authors = authors != null ? authors : new ArrayList<>();
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder sources(List<String> sources) {
            this.sources = sources != null ? sources : new ArrayList<>();
            return this;
        }

        public Builder department(String department) {
            this.department = department;
            return this;
        }

        public Builder dateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        public Builder temporalContext(TemporalContext temporalContext) {
            this.temporalContext = temporalContext != null ? temporalContext : TemporalContext.ANY;
            return this;
        }

        public Builder entities(List<EntityMention> entities) {
            this.entities = entities != null ? entities : new ArrayList<>();
            return this;
        }

        public Builder focusEntity(String focusEntity) {
            this.focusEntity = focusEntity;
            return this;
        }

        public Builder sections(List<String> sections) {
            this.sections = sections != null ? sections : new ArrayList<>();
            return this;
        }

        public Builder headings(List<String> headings) {
            this.headings = headings != null ? headings : new ArrayList<>();
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder locale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder intent(QueryIntent intent) {
            this.intent = intent != null ? intent : QueryIntent.INFORMATIONAL;
            return this;
        }

        public Builder queryType(DocumentQueryType queryType) {
            this.queryType = queryType != null ? queryType : DocumentQueryType.GENERAL;
            return this;
        }

        public Builder inferredConstraints(List<InferredConstraint> inferredConstraints) {
            this.inferredConstraints = inferredConstraints != null ? inferredConstraints : new ArrayList<>();
            return this;
        }

        public Builder sortBy(SortPreference sortBy) {
            this.sortBy = sortBy != null ? sortBy : SortPreference.RELEVANCE;
            return this;
        }

        public Builder sortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder originalQuery(String originalQuery) {
            this.originalQuery = originalQuery;
            return this;
        }

        public Builder normalizedQuery(String normalizedQuery) {
            this.normalizedQuery = normalizedQuery;
            return this;
        }

        public Builder confidence(Double confidence) {
            this.confidence = confidence != null ? confidence : 0.5;
            return this;
        }

        public DocumentQueryConstraints build() {
            return new DocumentQueryConstraints(
                searchTerms,
                requiredTerms,
                excludeTerms,
                topics,
                domain,
                subDomain,
                documentType,
                documentTypes,
                fileFormats,
                author,
                authors,
                source,
                sources,
                department,
                dateRange,
                temporalContext,
                entities,
                focusEntity,
                sections,
                headings,
                language,
                locale,
                intent,
                queryType,
                inferredConstraints,
                sortBy,
                sortOrder,
                originalQuery,
                normalizedQuery,
                confidence
            );
        }
    }
}
