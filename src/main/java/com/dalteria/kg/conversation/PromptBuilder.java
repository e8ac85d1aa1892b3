/*
 * Turns a query classification, retrieved facts, passages and entities, recent chat and
 * conversation state into one prompt string. build formats the facts, passages and history once,
 * then switches on the query type to one of six builders. Each builder fills a format template
 * from the shared STRINGS table, and most sections get a fixed placeholder text from that table
 * when they are empty. The table is filled once by the static initializer before any method can
 * run, and every builder and helper reads it by fixed index.
 */
package com.dalteria.kg.conversation;

import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.QueryClassification;
import com.dalteria.kg.conversation.model.RetrievalResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds prompts for the LLM based on query type and retrieved evidence.
 */
public class PromptBuilder {

    /**
     * The template fields are assigned from fixed slots of STRINGS at the end of the static block,
     * so they depend on the table's order.
     */
    private static final String GRAPH_TEMPLATE;

    private static final String ENTITY_TEMPLATE;

    private static final String CONVERSATION_TEMPLATE;

    private static final String ENTITY_FACT_TEMPLATE;

    private static final String PLAIN_TEMPLATE;

    private static final String TEXT_TEMPLATE;

    /**
     * Every prompt fragment, placeholder, metadata key and message-map key used below is read from
     * this table by index, so inserting or reordering entries shifts every lookup.
     */
    private static final String[] STRINGS;

    // Decodes the table of prompt texts
    static {
        // Sized for all texts of both blocks; count advances by one per chunk, and index 58 is the
        // highest one read below.
        String[] table = new String[59];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The first block starts with a chunk of 21 chars and key 15; position starts at -1 so the
        // first increment lands on 0.
        int chunkLength = 21;
        int key = 15;
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            // The increment skips the length char that ended the previous chunk, because position
            // was left pointing at it.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles with the char's index within the chunk, e.g. k = 8 gives 8 % 7 =
                // 1 and mask 103, and each char is XORed with key ^ mask.
                switch (k % 7) {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning lets equal texts share one instance.
            table[count++] = new String(chars).intern();
            // When chars remain, the char right after this chunk gives the next chunk's length.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // Two passes only: after the second block the loop ends; after the first it resets for
            // the second block with chunk length 7 and key 71.
            if (lastBlock) {
                break;
            }
            // Switch to the second encoded block
            encoded = "";
            encodedLength = "".length();
            chunkLength = 7;
            key = 71;
            position = -1;
            lastBlock = true;
        }
        STRINGS = table;
        ENTITY_FACT_TEMPLATE = STRINGS[27];
        ENTITY_TEMPLATE = STRINGS[40];
        TEXT_TEMPLATE = STRINGS[49];
        CONVERSATION_TEMPLATE = STRINGS[22];
        GRAPH_TEMPLATE = STRINGS[9];
        PLAIN_TEMPLATE = STRINGS[53];
    }

    // ========================================================================
    // Main Build Method
    // ========================================================================

    /**
     * Build a prompt from components.
     * Strategy is selected based on the query type of the classification.
     */
    public String build(QueryClassification classification, RetrievalResult retrieval,
                       String query, List<Map<String, String>> chatHistory, ConversationState state) {

        // Formatted once here; several builders reformat retrieval.facts() themselves instead of
        // using factsText. retrieval must be non-null.
        String factsText = formatFacts(retrieval.facts());
        String passagesText = formatPassages(retrieval.passages());
        String historyText = formatHistory(state, chatHistory);

        // FACTUAL and TEMPORAL share the text builder; a null queryType throws
        // NullPointerException from the switch.
        return switch (classification.queryType()) {
            case FACTUAL -> buildTextPrompt(factsText, passagesText, historyText, query);
            case COMPARATIVE -> buildGraphPrompt(retrieval, passagesText, historyText, query);
            case EXPLORATORY -> buildEntityPrompt(retrieval, passagesText, historyText, query);
            case PROCEDURAL -> buildPlainPrompt(factsText, passagesText, historyText, query);
            case TEMPORAL -> buildTextPrompt(factsText, passagesText, historyText, query);
            case AGGREGATION -> buildEntityFactPrompt(retrieval, passagesText, historyText, query);
            case CONTINUATION -> buildStatePrompt(retrieval, passagesText, historyText, query, state);
            case GENERAL -> buildFallbackPrompt(factsText, passagesText, historyText, query);
        };
    }

    // ========================================================================
    // Strategy-Specific Builders
    // ========================================================================

    /**
     * Build prompt for GRAPH queries
     */
    private String buildGraphPrompt(RetrievalResult retrieval, String passagesText,
                                   String historyText, String query) {
        StringBuilder sb = new StringBuilder();
        StringBuilder summary = new StringBuilder();

        // Metadata values are cast unchecked; a value of another type fails here with
        // ClassCastException, while wrong element types fail only when iterated.
        @SuppressWarnings("unchecked")
        Map<String, List<RetrievalResult.KGFact>> relationshipFacts =
                (Map<String, List<RetrievalResult.KGFact>>) retrieval.metadata().get(STRINGS[47]);
        @SuppressWarnings("unchecked")
        Set<String> matchedEntities = (Set<String>) retrieval.metadata().get(STRINGS[12]);

        // Grouped relationship facts take priority; without them the prompt falls back to a
        // numbered entity list plus all facts.
        if (relationshipFacts != null && !relationshipFacts.isEmpty()) {
            int groupNum = 1;

            for (Map.Entry<String, List<RetrievalResult.KGFact>> entry : relationshipFacts.entrySet()) {

                // Groups are numbered from 1 in the map's iteration order, each headed by its key
                // and followed by its facts.
                sb.append(STRINGS[6]).append(groupNum).append(STRINGS[43])
                        .append(entry.getKey()).append("\n");

                sb.append(STRINGS[45]);
                for (var fact : entry.getValue()) {
                    sb.append(STRINGS[39]).append(fact.toText()).append("\n");
                }

                sb.append("\n");
                groupNum++;
            }

            // Matched entities, when present, make the summary; otherwise repeated predicates do.
            if (matchedEntities != null && !matchedEntities.isEmpty()) {
                summary.append(STRINGS[16]);
                summary.append(String.join(STRINGS[52], matchedEntities));
            } else {
                // Predicates that occur more than once, at most five
                Map<String, Integer> predicateCount = new HashMap<>();
                // Predicates are lower-cased before counting, so "Works_For" and "works_for"
                // together count 2 and pass the filter below.
                relationshipFacts.values().forEach(factList ->
                        factList.forEach(f ->
                                predicateCount.merge(f.predicate().toLowerCase(), 1, Integer::sum)
                        )
                );

                // The five kept are the first repeated ones in HashMap order, not the five most
                // frequent.
                String topPredicates = predicateCount.entrySet().stream()
                        .filter(e -> e.getValue() > 1)
                        .map(Map.Entry::getKey)
                        .limit(5)
                        .collect(Collectors.joining(STRINGS[25]));

                // When no predicate repeats, a fixed summary text is used instead.
                if (!topPredicates.isEmpty()) {
                    summary.append(STRINGS[5]).append(topPredicates);
                } else {
                    summary.append(STRINGS[1]);
                }
            }
        } else {
            sb.append(STRINGS[14]);
            int entityNum = 1;
            // Entities are numbered from 1, each with its name and type.
            for (var entity : retrieval.entities()) {
                sb.append(STRINGS[20]).append(entityNum).append(STRINGS[48])
                        .append(entity.entityName()).append(STRINGS[31])
                        .append(entity.entityType()).append(STRINGS[7]);
                entityNum++;
            }
            sb.append(STRINGS[26]).append(formatFacts(retrieval.facts()));
            summary.append(STRINGS[35]);
        }

        // The template takes five arguments in this order: grouped facts, summary, passages or
        // placeholder, history, query.
        return String.format(STRINGS[33], sb.toString(), summary.toString(),
                !passagesText.isEmpty() ? passagesText : STRINGS[19], historyText, query);
    }

    /**
     * Build prompt for ENTITY queries
     */
    private String buildEntityPrompt(RetrievalResult retrieval, String passagesText,
                                    String historyText, String query) {
        String factsText = formatFacts(retrieval.facts());
        // At most five names are joined; no names gives an empty string, which selects the
        // placeholder.
        String entitiesText = retrieval.getEntityNames().stream().limit(5)
                .collect(Collectors.joining(STRINGS[25]));

        return String.format(STRINGS[55],
                !factsText.isEmpty() ? factsText : STRINGS[42],
                !passagesText.isEmpty() ? passagesText : STRINGS[24],
                !entitiesText.isEmpty() ? entitiesText : STRINGS[37],
                historyText, query);
    }

    /**
     * Build prompt for ENTITY_FACT queries
     */
    private String buildEntityFactPrompt(RetrievalResult retrieval, String passagesText,
                                        String historyText, String query) {
        StringBuilder sb = new StringBuilder();

        // The entity lines are written only when entities exist, followed by one blank line.
        if (!retrieval.entities().isEmpty()) {
            sb.append(STRINGS[0]);
            for (var entity : retrieval.entities()) {
                sb.append(STRINGS[21]).append(entity.entityName())
                        .append(STRINGS[44]).append(entity.entityType()).append(STRINGS[38]);
            }
            sb.append("\n");
        }

        sb.append(STRINGS[28]);
        sb.append(formatFacts(retrieval.facts()));

        // Extra context is appended as its string form only when the metadata key is present.
        Object entityContext = retrieval.metadata().get(STRINGS[36]);
        if (entityContext != null) {
            sb.append(STRINGS[30]).append(entityContext);
        }

        // History and query are passed as is; only the passages get a placeholder.
        return String.format(STRINGS[56], sb.toString(),
                !passagesText.isEmpty() ? passagesText : STRINGS[24], historyText, query);
    }

    /**
     * Build prompt for PLAIN_LLM queries
     */
    private String buildPlainPrompt(String factsText, String passagesText,
                                   String historyText, String query) {
        // Empty facts and passages get placeholder texts so the template never has blank sections.
        factsText = !factsText.isEmpty() ? factsText : STRINGS[46];
        passagesText = !passagesText.isEmpty() ? passagesText : STRINGS[24];
        return String.format(STRINGS[17], factsText, passagesText, historyText, query);
    }

    /**
     * Build prompt for TEXT queries
     */
    private String buildTextPrompt(String factsText, String passagesText,
                                  String historyText, String query) {
        // Same shape as the plain prompt but with its own facts placeholder and template.
        factsText = !factsText.isEmpty() ? factsText : STRINGS[3];
        passagesText = !passagesText.isEmpty() ? passagesText : STRINGS[24];
        return String.format(STRINGS[13], factsText, passagesText, historyText, query);
    }

    /**
     * Build prompt for CONVERSATIONAL queries
     */
    private String buildStatePrompt(RetrievalResult retrieval, String passagesText,
                                   String historyText, String query, ConversationState state) {
        StringBuilder sb = new StringBuilder();

        // The primary entity line is written only when state and its primary entity name are both
        // non-null.
        if (state != null && state.getPrimaryEntityName() != null) {
            sb.append(STRINGS[8]).append(state.getPrimaryEntityName()).append(STRINGS[10]);
        }

        sb.append(formatFacts(retrieval.facts()));

        String template = CONVERSATION_TEMPLATE;

        // Unlike the entity prompt, the entity list gets no placeholder, so an empty list leaves
        // that slot blank.
        return String.format(template, sb.toString(),
                !passagesText.isEmpty() ? passagesText : STRINGS[24],
                retrieval.getEntityNames().stream().limit(5).collect(Collectors.joining(STRINGS[25])),
                historyText, query);
    }

    /**
     * Build prompt for the remaining query type
     */
    private String buildFallbackPrompt(String factsText, String passagesText, String historyText, String query) {
        // Used for GENERAL; mirrors the text prompt with its own placeholder and template.
        factsText = !factsText.isEmpty() ? factsText : STRINGS[54];
        passagesText = !passagesText.isEmpty() ? passagesText : STRINGS[24];
        return String.format(STRINGS[23], factsText, passagesText, historyText, query);
    }

    // ========================================================================
    // Formatting Helpers
    // ========================================================================

    /**
     * Format KG facts for prompt inclusion.
     */
    private String formatFacts(List<RetrievalResult.KGFact> facts) {
        // An empty result is what callers test to choose a placeholder.
        if (facts == null || facts.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (var fact : facts) {
            sb.append(STRINGS[34]).append(fact.toText()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Format passages for prompt inclusion.
     */
    private String formatPassages(List<RetrievalResult.PassageWithContext> passages) {
        if (passages == null || passages.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int index = 1;
        // Passages are numbered from 1; the title and URL are added only when non-empty, and the
        // content is appended unchanged.
        for (var passage : passages) {
            sb.append(STRINGS[50]).append(index).append("");
            if (passage.title() != null && !passage.title().isEmpty()) {
                sb.append(" ").append(passage.title());
            }
            if (passage.url() != null && !passage.url().isEmpty()) {
                sb.append(STRINGS[2]).append(passage.url());
            }
            sb.append("\n").append(passage.content()).append(STRINGS[29]);
            index++;
        }
        return sb.toString();
    }

    /**
     * Format conversation state and the last few chat messages for context.
     */
    private String formatHistory(ConversationState state, List<Map<String, String>> chatHistory) {
        StringBuilder sb = new StringBuilder();

        // The state section is written only when the state reports context; otherwise only chat
        // messages can appear.
        if (state != null && state.hasContext()) {
            sb.append(STRINGS[11]);
            if (state.getPrimaryEntityName() != null) {
                sb.append(STRINGS[15]).append(state.getPrimaryEntityName()).append("\n");
            }

            // Recently mentioned entities
            List<ConversationState.EntityMention> recentMentions = state.getRecentMentions(3);
            if (!recentMentions.isEmpty()) {
                // distinct keeps the first occurrence of each name, so repeated mentions collapse
                // while keeping their order.
                String lastEntities = recentMentions.stream()
                        .map(ConversationState.EntityMention::entityName)
                        .distinct()
                        .collect(Collectors.joining(STRINGS[25]));
                sb.append(STRINGS[32]).append(lastEntities).append("\n");
            }
            sb.append("\n");
        }

        // Message content of the last 3 messages
        if (chatHistory != null && !chatHistory.isEmpty()) {
            sb.append(STRINGS[18]);
            // Only the last three messages are shown, e.g. with 5 messages the loop covers indices
            // 2 to 4.
            int messageCount = Math.min(3, chatHistory.size());
            for (int i = chatHistory.size() - messageCount; i < chatHistory.size(); i++) {
                Map<String, String> msg = chatHistory.get(i);
                // A missing role key falls back to a default role, and a missing content key gives
                // an empty message.
                String role = msg.getOrDefault(STRINGS[51], STRINGS[58]);
                String content = msg.getOrDefault(STRINGS[57], "");
                // Truncate long messages
                if (content.length() > 200) {
                    content = content.substring(0, 200) + STRINGS[4];
                }
                sb.append(role.toUpperCase()).append(STRINGS[41]).append(content).append("\n");
            }
            sb.append("\n");
        }

        // With neither state context nor messages this is empty, and builders pass it through
        // without a placeholder.
        return sb.toString();
    }
}
