package com.dalteria.kg.conversation;

import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.QueryClassification;
import com.dalteria.kg.conversation.model.QueryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies queries based on type and context.
 * Uses pattern matching to determine intent.
 */
public class QueryClassifier {

    // Patterns that indicate query types
    private static final Pattern FACTUAL_PATTERN;

    private static final Pattern COMPARATIVE_PATTERN;

    private static final Pattern EXPLORATORY_PATTERN;

    private static final Pattern PROCEDURAL_PATTERN;

    private static final Pattern TEMPORAL_PATTERN;

    private static final Pattern AGGREGATION_PATTERN;

    private static final Pattern CONTINUATION_PATTERN;

    private static final Pattern REFERENCE_PATTERN;

    private static final Pattern ENTITY_PATTERN;

    private static final Set<String> STOP_WORDS;

    private static final String[] STRINGS;

    static {
        // Decode the string table used by the patterns and stop words
        String[] table = new String[137];
        int count = decodeChunks("", '\u0005', 98, table, 0);
        decodeChunks("", '\u0004', 37, table, count);
        STRINGS = table;

        FACTUAL_PATTERN = Pattern.compile(table[48]);
        COMPARATIVE_PATTERN = Pattern.compile(table[28]);
        EXPLORATORY_PATTERN = Pattern.compile(table[89]);
        PROCEDURAL_PATTERN = Pattern.compile(table[29]);
        TEMPORAL_PATTERN = Pattern.compile(table[83]);
        AGGREGATION_PATTERN = Pattern.compile(table[56]);
        CONTINUATION_PATTERN = Pattern.compile(table[46]);
        REFERENCE_PATTERN = Pattern.compile(table[121]);
        ENTITY_PATTERN = Pattern.compile(table[30]);

        STOP_WORDS = Set.of(new String[]{table[39], "", table[1], table[91], table[37], table[55], table[118], table[62],
                table[97], table[34], table[68], table[4], table[123], table[85], table[84], table[35], table[15],
                table[49], table[3], table[115], table[11], table[73], table[21], table[103], table[57], table[44],
                table[90], table[0], table[136], table[101], table[18], table[26], table[117], table[110], table[80],
                table[50], table[64], table[19], table[33], table[38], table[52], table[75], table[8], table[99],
                table[36], table[69], table[106], table[107], table[66], table[12], table[14], table[102], table[116],
                table[132], table[125], table[104], table[87], table[67], table[113], table[100], table[5], table[7],
                table[122], table[59], table[96], table[98], table[2], table[109], table[16], table[128], table[65],
                table[74], table[31], table[130], table[42], table[40], table[53], table[111], table[77], table[27],
                table[13], table[105], table[133], table[76], table[127], table[22], table[81], "", table[124],
                table[119], table[112], table[129], table[43], table[114], table[23], table[92], table[131],
                table[134], table[24], table[60], table[86], table[54], table[82], table[95], table[126], table[78],
                table[93], table[41], table[32], table[25], table[6], table[61], table[9], table[108], table[71],
                table[94], table[88], table[10], table[51], table[120], table[79], table[72], table[17], table[47],
                table[63], table[45], table[135], table[20], table[70]});
    }

    /**
     * Decode length-prefixed chunks of data into the table, starting at the given index.
     * Returns the next free index.
     */
    private static int decodeChunks(String data, int firstLength, int key, String[] table, int count) {
        int[] masks = {34, 17, 14, 17, 48, 21, 84};
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(position);
        }
    }

    /**
     * Classify a query along multiple dimensions.
     */
    public QueryClassification classify(String query, ConversationState priorState) {
        if (query == null || query.trim().isEmpty()) {
            return QueryClassification.of(QueryType.GENERAL, 0.0);
        }

        query = query.trim();
        List<String> entities = extractEntities(query);
        boolean hasExplicitReference = REFERENCE_PATTERN.matcher(query).find();
        boolean newEntityDetected = isNewEntityQuery(query, priorState);

        // Check for continuation
        if (CONTINUATION_PATTERN.matcher(query).matches()) {
            return new QueryClassification(QueryType.CONTINUATION, 0.95, false, entities, query);
        }

        // Check for specific patterns
        if (COMPARATIVE_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.COMPARATIVE, 0.9, newEntityDetected, entities, query);
        }

        if (AGGREGATION_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.AGGREGATION, 0.9, newEntityDetected, entities, query);
        }

        if (PROCEDURAL_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.PROCEDURAL, 0.85, newEntityDetected, entities, query);
        }

        if (TEMPORAL_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.TEMPORAL, 0.85, newEntityDetected, entities, query);
        }

        if (EXPLORATORY_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.EXPLORATORY, 0.85, newEntityDetected, entities, query);
        }

        if (FACTUAL_PATTERN.matcher(query).find()) {
            return new QueryClassification(QueryType.FACTUAL, 0.85, newEntityDetected, entities, query);
        }

        // If has reference and prior context, likely continuation
        if (hasExplicitReference && priorState != null && priorState.hasContext()) {
            return new QueryClassification(QueryType.CONTINUATION, 0.7, false, entities, query);
        }

        // Default
        return new QueryClassification(QueryType.GENERAL, 0.5, newEntityDetected, entities, query);
    }

    /**
     * Extract named entities from the query.
     */
    private List<String> extractEntities(String query) {
        List<String> entities = new ArrayList<>();

        Matcher matcher = ENTITY_PATTERN.matcher(query);
        while (matcher.find()) {
            // Try each capture group
            String match = matcher.group(1);
            if (match == null) match = matcher.group(2);
            if (match == null) match = matcher.group(3);

            if (match != null && !match.isEmpty() && match.length() > 1) {
                // Avoid common words
                String lower = match.toLowerCase();
                if (!STOP_WORDS.contains(lower)) {
                    entities.add(match);
                }
            }
        }

        return entities;
    }

    /**
     * Detect if query introduces a new entity (vs. continuing discussion).
     */
    private boolean isNewEntityQuery(String query, ConversationState priorState) {
        if (priorState == null || !priorState.hasContext()) {
            return true;
        }

        // If query is very short, likely same entity
        if (query.split(STRINGS[58]).length <= 3) {
            return false;
        }

        // Check if query directly references prior entity
        String priorEntity = priorState.getPrimaryEntityName();
        if (priorEntity != null && query.toLowerCase().contains(priorEntity.toLowerCase())) {
            return false;
        }

        // If query matches the reference pattern, it's likely not a new entity
        if (REFERENCE_PATTERN.matcher(query).find()) {
            return false;
        }

        // Otherwise, check extracted entities against the prior entity
        List<String> entities = extractEntities(query);
        return !entities.isEmpty() && priorEntity != null && !entities.stream()
                .anyMatch(e -> e.toLowerCase().contains(priorEntity.toLowerCase())
                        || priorEntity.toLowerCase().contains(e.toLowerCase()));
    }
}
