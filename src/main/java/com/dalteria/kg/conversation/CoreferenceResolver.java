/*
 * Turns a query into resolved entities in three passes over one insertion-ordered map keyed by
 * entity id. First, candidate names taken from the query by regex are searched collection by
 * collection, and the first collection with a hit is used. Then, if the conversation has a primary
 * entity and the query contains a pronoun or demonstrative, that entity is added as a coreference.
 * Otherwise, if nothing was found at all, the primary entity is carried over at lower confidence.
 * Because putIfAbsent is used, an entity found by name keeps its name-match score even when a
 * pronoun also points to it.
 */
package com.dalteria.kg.conversation;

import com.dalteria.kg.conversation.model.ConversationState;
import com.dalteria.kg.conversation.model.ResolutionMethod;
import com.dalteria.kg.conversation.model.ResolvedEntity;
import com.dalteria.kg.model.Entity;
import com.dalteria.kg.query.GraphQueryService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ties the mentions of a query to knowledge graph entities: names found in the graph, pronouns and references
 * to the conversation's current subject, and that subject carried over when the query names nothing.
 */
public class CoreferenceResolver {
    /** Capitalized word runs and quoted phrases: the candidate entity names of a query. */
    private static final Pattern NAME = Pattern.compile("\"([^\"]{2,})\"|\\b(\\p{Lu}[\\p{L}\\p{N}&.-]*(?:\\s+\\p{Lu}[\\p{L}\\p{N}&.-]*)*)");
    /**
     * Whole-word, case-insensitive; only the first match in the query is used, as the coreference
     * mention text.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "\\b(it|its|they|them|their|this|that|these|those|he|she|him|her|his)\\b", Pattern.CASE_INSENSITIVE);
    /** Capitalized words that start questions or refer back to the subject rather than name entities. */
    private static final Set<String> QUESTION_WORDS = Set.of("what", "who", "where", "when", "which", "why", "how",
            "is", "are", "does", "do", "can", "tell", "show", "list", "give", "find", "i", "the", "a", "an",
            "it", "its", "they", "them", "their", "this", "that", "these", "those", "he", "she", "him", "her", "his");
    /**
     * Scores by resolution kind: exact matches get 1.0, fuzzy search hits 0.7, coreference 0.8 and
     * carry-over 0.6.
     */
    static final double FUZZY_CONFIDENCE = 0.7;
    static final double COREFERENCE_CONFIDENCE = 0.8;
    static final double CARRYOVER_CONFIDENCE = 0.6;

    private final GraphQueryService graphQueryService;

    /** The conversation state comes with each query, so the state manager is not kept. */
    public CoreferenceResolver(GraphQueryService graphQueryService, ConversationStateManager stateManager) {
        this.graphQueryService = graphQueryService;
    }

    private GraphQueryService graph() {
        // A null service given to the constructor defers to the singleton on every call.
        return graphQueryService != null ? graphQueryService : GraphQueryService.getInstance();
    }

    public List<ResolvedEntity> resolve(String query, ConversationState state, List<Integer> collectionIds) {
        Map<String, ResolvedEntity> resolved = new LinkedHashMap<>();
        for (String mention : candidateNames(query)) {
            // Collections are tried in the given order, and the loop stops at the first hit. For
            // example, if "Apollo" is missing from collection 3 but present in 5, collection 5's
            // entity is used and later collections are not searched.
            for (Integer collectionId : collectionIds) {
                ResolvedEntity entity = lookup(mention, collectionId);
                if (entity != null) {
                    resolved.putIfAbsent(entity.entityId(), entity);
                    break;
                }
            }
        }
        boolean hasSubject = state != null && state.getPrimaryEntityId() != null;
        Matcher reference = REFERENCE.matcher(query);
        // With a reference word, the subject is added even when names were also resolved. Without
        // one, the subject is carried over only when nothing resolved. For example, "What about
        // pricing?" yields no candidates ("What" is stripped), so the subject comes back at 0.6.
        if (hasSubject && reference.find()) {
            resolved.putIfAbsent(state.getPrimaryEntityId(), ResolvedEntity.fromCoreference(reference.group(1),
                    state.getPrimaryEntityId(), state.getPrimaryEntityName(), state.getPrimaryEntityType(),
                    COREFERENCE_CONFIDENCE));
        } else if (hasSubject && resolved.isEmpty()) {
            resolved.put(state.getPrimaryEntityId(), new ResolvedEntity(state.getPrimaryEntityName(),
                    state.getPrimaryEntityId(), state.getPrimaryEntityName(), state.getPrimaryEntityType(),
                    CARRYOVER_CONFIDENCE, ResolutionMethod.CONTEXT_CARRYOVER, Map.of(), null));
        }
        return new ArrayList<>(resolved.values());
    }

    /** The capitalized word runs (without leading question words) and quoted phrases of the query. */
    static List<String> candidateNames(String query) {
        Set<String> names = new LinkedHashSet<>();
        // A null query is treated as empty and gives an empty list.
        Matcher m = NAME.matcher(query == null ? "" : query);
        while (m.find()) {
            // Group 1 is a quoted phrase and group 2 a capitalized run; exactly one is set per
            // match.
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            List<String> words = new ArrayList<>(List.of(name.trim().split("\\s+")));
            // Only leading question words are stripped, for example "Show The Acme Report" becomes
            // "Acme Report". Quoted phrases are stripped the same way.
            while (!words.isEmpty() && QUESTION_WORDS.contains(words.get(0).toLowerCase())) {
                words.remove(0);
            }
            // Trailing dots are removed, so a sentence-final "Acme." and "Acme" collapse into one
            // candidate in the set.
            String candidate = String.join(" ", words).replaceAll("[.]+$", "");
            // Drops single-letter leftovers and runs made entirely of question words, which end up
            // empty.
            if (candidate.length() >= 2) {
                names.add(candidate);
            }
        }
        return new ArrayList<>(names);
    }

    private ResolvedEntity lookup(String mention, int collectionId) {
        try {
            // Only the top search hit is examined.
            List<Entity> found = graph().searchEntities(mention, collectionId, 1);
            if (found.isEmpty()) {
                return null;
            }
            Entity entity = found.get(0);
            // The match is exact when the canonical name or any alias equals the mention, ignoring
            // case; otherwise the hit is kept at fuzzy confidence.
            boolean exact = entity.canonicalName().equalsIgnoreCase(mention)
                    || (entity.aliases() != null && entity.aliases().stream().anyMatch(mention::equalsIgnoreCase));
            return new ResolvedEntity(mention, entity.entityId(), entity.canonicalName(), entity.entityType().getValue(),
                    exact ? 1.0 : FUZZY_CONFIDENCE, exact ? ResolutionMethod.EXACT_MATCH : ResolutionMethod.FUZZY_MATCH,
                    Map.of("mentionCount", entity.mentionCount()), null);
        } catch (Exception e) {
            return null;
        }
    }
}
