/*
 * Sorts a user's product query into one query type with a fixed confidence by testing it against a
 * series of regular expressions in a set priority order. A static initializer builds the source
 * strings for those expressions once, when the class loads, and compiles the patterns that the
 * classify method uses. extractProductMentions compiles one more of those stored sources on each
 * call and collects its matches from the query.
 */
package com.dalteria.ecommerce.conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies product-related queries to determine the appropriate handling strategy.
 * Uses pattern matching to identify query types.
 */
public class ProductQueryClassifier {

    /**
     * Result of classify, whose confidence is a constant chosen by the branch that matched and
     * whose isTopicShift is false on every return path.
     */
    public record ProductQueryClassification(
            ProductQueryType queryType,
            double confidence,
            boolean isTopicShift
    ) {}

    // Pattern for comparison queries
    private static final Pattern comparisonPattern;

    // Pattern for specification queries
    private static final Pattern specificationsPattern;

    // Pattern for similar product queries
    private static final Pattern similarPattern;

    // Pattern for compatibility queries
    private static final Pattern compatiblePattern;

    // Pattern for continuation queries
    private static final Pattern continuationPattern;

    // Pattern for budget queries
    private static final Pattern budgetPattern;

    // Pattern for use case/scenario queries
    private static final Pattern useCasePattern;

    // Pattern for persona queries
    private static final Pattern personaPattern;

    // Pattern for pros/cons queries
    private static final Pattern prosConsPattern;

    // Pattern for upgrade queries
    private static final Pattern upgradePattern;

    // Pattern for feature queries
    private static final Pattern featurePattern;

    // Pattern for product search queries
    private static final Pattern productSearchPattern;

    /**
     * Holds all 13 decoded sources in the order they were produced; the static initializer
     * compiles twelve of them into the fields above, and extractProductMentions compiles slot 3 on
     * each call.
     */
    private static final String[] patternSources;

    static {
        // Decodes the regular expression sources used by the patterns above
        String[] decoded = new String[13];
        // count is the next free slot in decoded, and position walks through data, where each
        // segment is preceded by a char giving its length; segmentLength is seeded with the first
        // segment's length because no char precedes it.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u00ce';
        int position = -1;
        outer:
        while (true) {
            // Each of the two data blocks uses its own key, 45 for the first and 38 for the
            // second, and the increment skips the length char so the segment starts right after
            // it.
            int key = 45;
            position++;
            String segment = data.substring(position, position + segmentLength);
            int stage = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask repeats every 7 chars by index, and each char is XORed with key ^
                    // mask; for example, index 8 gives 8 % 7 = 1, so mask 127, and with key 45 the
                    // char is XORed with 45 ^ 127 = 82.
                    switch (index % 7) {
                        case 0:
                            mask = 30;
                            break;
                        case 1:
                            mask = 127;
                            break;
                        case 2:
                            mask = 31;
                            break;
                        case 3:
                            mask = 94;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 39;
                            break;
                        default:
                            mask = 98;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                // stage -1 marks segments from the first block and stage 0 marks segments from the
                // second, so the code knows whether to switch blocks or finish once data runs out.
                switch (stage) {
                    case 0: {
                        decoded[count++] = value;
                        // Moves position past the segment; if data remains, the char found there
                        // is the next segment's length, and the loop increments past it before
                        // taking the substring.
                        if ((position += segmentLength) < dataLength) {
                            segmentLength = data.charAt(position);
                            break;
                        }
                        // The second block is exhausted, so every slot is filled; each pattern
                        // field must keep the index shown here, because the slots do not follow
                        // the order of the field declarations.
                        patternSources = decoded;
                        String[] sources = patternSources;
                        useCasePattern = Pattern.compile(sources[6]);
                        personaPattern = Pattern.compile(sources[1]);
                        comparisonPattern = Pattern.compile(sources[5]);
                        featurePattern = Pattern.compile(sources[10]);
                        similarPattern = Pattern.compile(sources[8]);
                        compatiblePattern = Pattern.compile(sources[0]);
                        budgetPattern = Pattern.compile(sources[4]);
                        upgradePattern = Pattern.compile(sources[9]);
                        prosConsPattern = Pattern.compile(sources[7]);
                        specificationsPattern = Pattern.compile(sources[12]);
                        continuationPattern = Pattern.compile(sources[2]);
                        productSearchPattern = Pattern.compile(sources[11]);
                        break outer;
                    }
                    default:
                        decoded[count++] = value;
                        if ((position += segmentLength) < dataLength) {
                            segmentLength = data.charAt(position);
                            continue outer;
                        }
                        // The first block is exhausted, so the same state is reset for the second
                        // block: position goes back to -1 so the following increment lands on 0,
                        // then the key and stage change below.
                        data = "";
                        dataLength = "".length();
                        segmentLength = '\u011a';
                        position = -1;
                        break;
                }
                key = 38;
                position++;
                segment = data.substring(position, position + segmentLength);
                stage = 0;
            }
        }
    }

    /**
     * Classify a product query and determine its type
     *
     * @param query User's query
     * @param state Current conversation state
     * @return Classification with query type and confidence
     */
    public ProductQueryClassification classify(String query, ProductConversationState state) {
        // Null, empty and whitespace-only input all give GENERAL with confidence 0.0, which is
        // lower than the 0.5 given to text that matches nothing.
        if (query == null) return new ProductQueryClassification(ProductQueryType.GENERAL, 0.0, false);
        
        query = query.trim();
        if (query.isEmpty()) {
            return new ProductQueryClassification(ProductQueryType.GENERAL, 0.0, false);
        }

        // Every pattern runs on this lowercased copy using the default locale, so the patterns
        // only need to handle lower case.
        String lowerQuery = query.toLowerCase();

        // Topic shift is not detected; always reported as false
        boolean topicShift = false;

        // Check for continuation words first if we have a primary product
        if (state != null && state.hasPrimaryProduct()) {
            // A continuation is only considered when state is non-null and has a primary product;
            // otherwise a continuation-like query falls through to the checks below.
            if (continuationPattern.matcher(lowerQuery).find()) {
                return new ProductQueryClassification(
                        ProductQueryType.CONTINUATION,
                        0.90,
                        false
                );
            }
        }
        
        // The order of these checks is the priority, and the first pattern whose find() succeeds
        // anywhere in the text wins; for example, a query matching both the comparison and budget
        // patterns returns COMPARISON at 0.95.
        if (comparisonPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(
                    ProductQueryType.COMPARISON,
                    0.95,
                    topicShift
            );
        }

        if (useCasePattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.USE_CASE, 0.90, topicShift);
        }

        if (personaPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.PERSONA, 0.90, topicShift);
        }

        if (prosConsPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.PROS_CONS, 0.85, topicShift);
        }

        if (specificationsPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.SPECIFICATIONS, 0.85, topicShift);
        }

        if (similarPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.SIMILAR, 0.85, topicShift);
        }

        if (compatiblePattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.COMPATIBLE, 0.85, topicShift);
        }

        if (budgetPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.BUDGET, 0.85, topicShift);
        }

        if (upgradePattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.UPGRADE, 0.85, topicShift);
        }

        if (featurePattern.matcher(lowerQuery).find()) {
            // Confidence drops down the chain from 0.95 to 0.90, 0.85, 0.80 and then 0.75 for
            // product search, so later and broader matches report less certainty.
            return new ProductQueryClassification(ProductQueryType.FEATURE, 0.80, topicShift);
        }

        // Check for product search queries
        if (productSearchPattern.matcher(lowerQuery).find()) {
            return new ProductQueryClassification(ProductQueryType.PRODUCT_SEARCH, 0.75, topicShift);
        }
        
        // Default to a general query if nothing else matched
        return new ProductQueryClassification(ProductQueryType.GENERAL, 0.5, topicShift);
    }

    /**
     * Extract product names/models mentioned in a query
     */
    public List<String> extractProductMentions(String query) {
        // Compiled anew on every call, and applied to the query as passed in, without the trimming
        // or lowercasing that classify does.
        Pattern entityPattern = Pattern.compile(patternSources[3]);

        List<String> entities = new ArrayList<>();
        Matcher matcher = entityPattern.matcher(query);
        while (matcher.find()) {
            String entity = matcher.group().trim();
            // The length > 2 test already excludes empty strings, so any trimmed match of one or
            // two chars is dropped; duplicates are kept in the order they were found.
            if (!entity.isEmpty() && entity.length() > 2) {
                entities.add(entity);
            }
        }

        // A new list that is empty when nothing matches.
        return entities;
    }
}
