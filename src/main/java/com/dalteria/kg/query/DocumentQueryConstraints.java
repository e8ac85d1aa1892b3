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

    public static String[] getDecodedStrings() {
        return decodedStrings;
    }
}
