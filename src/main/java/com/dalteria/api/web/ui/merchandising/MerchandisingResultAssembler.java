/*
 * Reorders a list of scored products by applying merchandising directives in a fixed sequence:
 * promotes add score adjustments and trigger a re-sort, hides either remove products or only tag
 * them, and pins move chosen products to fixed positions. Each step records action maps per
 * product, keyed by product ID or entity ID, and the result pairs the final list with one action
 * list per position. The keys and type values in those maps come from a static string table built
 * once at class load. If the input is empty, or if any step throws, the input order is returned
 * with no actions.
 */
package com.dalteria.api.web.ui.merchandising;

import com.dalteria.ecommerce.query.EnhancedSearchResult.ScoredProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MerchandisingResultAssembler {

    /**
     * Seven masks cycled by character position within a segment; each is XORed with the per-call
     * key before being applied.
     */
    private static final int[] STRING_MASKS = {104, 63, 118, 89, 30, 74, 50};

    /**
     * Read by index throughout for map keys and action type values; indices up to 17 are used, so
     * the table needs at least 18 entries.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the length-prefixed, XOR-masked string table.
        String[] decoded = new String[18];
        int count = 0;
        count = decodeStrings("", 19, decoded, count);
        decodeStrings("", 45, decoded, count);
        STRINGS = decoded;
    }

    private MerchandisingResultAssembler() {
    }

    /**
     * Splits the blob into segments and writes each unmasked segment into target starting at
     * count, returning the next free slot so a second call continues the same array. The first
     * segment is six characters long; each later segment is preceded by one character whose code
     * gives its length. Character j of a segment is XORed with key ^ STRING_MASKS[j % 7].
     */
    private static int decodeStrings(String blob, int key, String[] target, int count) {
        int length = blob.length();
        int segmentLength = 6;
        int position = 0;
        while (true) {
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ STRING_MASKS[j % 7]));
            }
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return count;
            }
            // The length character itself is skipped by the increment below, so position lands on
            // the segment's first character.
            segmentLength = blob.charAt(position);
            position++;
        }
    }

    /**
     * Overload that removes hidden products rather than keeping and tagging them.
     */
    public static AssemblyResult apply(List<ScoredProduct> products, MerchandisingDirectives directives) {
        return apply(products, directives, false);
    }

    public static AssemblyResult apply(List<ScoredProduct> products, MerchandisingDirectives directives, boolean includeHidden) {
        // Built before the try so the catch can return it; it wraps the caller's list as given,
        // with one empty action row per product.
        AssemblyResult fallback = AssemblyResult.forProducts(products);
        // Directives are compared to EMPTY by reference.
        if (products == null || products.isEmpty() || directives == null || directives == MerchandisingDirectives.EMPTY) {
            return fallback;
        }

        try {
            // Actions accumulate here per ID across all three phases, so a product's actions
            // appear in phase order: promotes, then hides, then pins.
            LinkedHashMap<String, List<Map<String, Object>>> actionByProductId = new LinkedHashMap<>();
            Map<String, Double> scoreAdjustmentByProductId = new LinkedHashMap<>();

            for (MerchandisingDirectives.PromoteDirective promote : directives.getPromotes()) {
                for (ScoredProduct product : products) {
                    if (product == null) {
                        continue;
                    }
                    List<Map<String, Object>> matchedBoosts = collectBoosts(product, promote.boosts);
                    boolean directThemeMatch = promote.targetProductIds.contains(product.productId())
                            || promote.targetProductIds.contains(product.entityId());
                    // A product qualifies either by being listed by ID in the rule or by matching
                    // at least one boost. The delta sums the numeric weights of matched boosts
                    // plus 1.0 for a direct listing. Example: boosts weighing 0.5 and 0.25 plus a
                    // direct listing give 1.75.
                    if (directThemeMatch || !matchedBoosts.isEmpty()) {
                        double delta = 0.0d;
                        for (Map<String, Object> applied : matchedBoosts) {
                            // Absent or non-numeric values contribute nothing to the delta.
                            Object weight = applied.get(STRINGS[17]);
                            if (weight instanceof Number) {
                                delta += ((Number) weight).doubleValue();
                            }
                        }
                        if (directThemeMatch) {
                            delta += 1.0d;
                        }
                        // Several promote rules hitting the same product add up through the merge
                        // in addScore.
                        addScore(scoreAdjustmentByProductId, product, delta);

                        Map<String, Object> actionRecord = new LinkedHashMap<>();
                        actionRecord.put(STRINGS[7], promote.ruleId);
                        actionRecord.put(STRINGS[15], STRINGS[4]);
                        if (!matchedBoosts.isEmpty()) {
                            actionRecord.put(STRINGS[13], matchedBoosts);
                        }
                        addAction(actionByProductId, product, actionRecord);
                    }
                }
            }

            // Sorting a copy leaves the caller's list untouched, so the fallback still reflects
            // the original order.
            List<ScoredProduct> working = new ArrayList<>(products);
            if (!scoreAdjustmentByProductId.isEmpty()) {
                // Sorts in descending order of base match score plus adjustment, with null entries
                // counting as 0. List.sort is stable, so ties keep their input order. Example: 2.0
                // + 1.75 = 3.75 ranks above an unpromoted 3.0.
                working.sort((left, right) -> {
                    double leftScore = (left == null ? 0.0d : left.matchScore()) + scoreOf(scoreAdjustmentByProductId, left);
                    double rightScore = (right == null ? 0.0d : right.matchScore()) + scoreOf(scoreAdjustmentByProductId, right);
                    return Double.compare(rightScore, leftScore);
                });
            }

            Map<String, List<MerchandisingDirectives.HideAssignment>> hideAssignments = directives.getHides();
            if (!hideAssignments.isEmpty()) {
                // With includeHidden, products stay in the list and gain one hide action per
                // matching rule. Otherwise they are removed before pinning, so a hidden product
                // cannot be pinned.
                if (includeHidden) {
                    for (ScoredProduct product : working) {
                        if (product == null) {
                            continue;
                        }
                        for (MerchandisingDirectives.HideAssignment assignment : hideAssignmentsFor(product, hideAssignments)) {
                            Map<String, Object> actionRecord = new LinkedHashMap<>();
                            actionRecord.put(STRINGS[2], assignment.ruleId);
                            actionRecord.put(STRINGS[0], STRINGS[10]);
                            addAction(actionByProductId, product, actionRecord);
                        }
                    }
                } else {
                    // Null entries are kept, since they carry no IDs to look up.
                    working.removeIf(product -> product != null && !hideAssignmentsFor(product, hideAssignments).isEmpty());
                }
            }

            Map<Integer, MerchandisingDirectives.PinAssignment> pins = directives.getPins();
            if (!pins.isEmpty()) {
                // Pins are walked in ascending position order; a TreeMap is used as is, and any
                // other map is copied into one.
                Map<Integer, MerchandisingDirectives.PinAssignment> orderedPins = pins instanceof TreeMap ? pins : new TreeMap<>(pins);
                Set<String> pinnedProductIds = new LinkedHashSet<>();
                for (Map.Entry<Integer, MerchandisingDirectives.PinAssignment> entry : orderedPins.entrySet()) {
                    // Positions are 1-based. Example: position 1 gives index 0, position 0 or a
                    // negative position clamps to 0, and position 10 in a 4-item list clamps to 4.
                    int targetIndex = clampIndex(entry.getKey() - 1, working.size());
                    MerchandisingDirectives.PinAssignment pin = entry.getValue();
                    // The first pin seen for a product, meaning its lowest position, wins; later
                    // pins for the same ID are skipped. Pins whose product is absent or was
                    // removed as hidden are also skipped.
                    if (pin == null || pin.productId == null || pinnedProductIds.contains(pin.productId)) {
                        continue;
                    }

                    int currentIndex = indexOfProduct(working, pin.productId);
                    if (currentIndex < 0) {
                        continue;
                    }

                    ScoredProduct product = working.remove(currentIndex);
                    // After the removal the list is one shorter, so the min keeps an end-clamped
                    // index valid. In the example above the product lands at index 3, the last
                    // slot.
                    working.add(Math.min(targetIndex, working.size()), product);
                    pinnedProductIds.add(pin.productId);

                    Map<String, Object> actionRecord = new LinkedHashMap<>();
                    actionRecord.put(STRINGS[2], pin.ruleId);
                    actionRecord.put(STRINGS[0], STRINGS[16]);
                    // Records the requested position, not the clamped index.
                    actionRecord.put(STRINGS[3], entry.getKey());
                    addAction(actionByProductId, product, actionRecord);
                }
            }

            // Builds one action row per final position, so actionsAt(i) describes products.get(i).
            List<List<Map<String, Object>>> finalActions = new ArrayList<>(working.size());
            for (ScoredProduct product : working) {
                finalActions.add(actionsFor(actionByProductId, product));
            }
            return new AssemblyResult(working, finalActions);
        } catch (Exception e) {
            // Any failure while applying directives keeps the original ordering without actions.
            return fallback;
        }
    }

    /**
     * Returns one record per boost that matches the product, copying the boost's field, value,
     * weight and factor; an empty result means no boost applied.
     */
    private static List<Map<String, Object>> collectBoosts(ScoredProduct product, List<MerchandisingDirectives.BoostSpec> boosts) {
        if (boosts == null || boosts.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> applied = new ArrayList<>();
        for (MerchandisingDirectives.BoostSpec boost : boosts) {
            if (matchesBoost(product, boost)) {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put(STRINGS[14], boost.field);
                record.put(STRINGS[1], boost.value);
                record.put(STRINGS[5], boost.weight);
                record.put(STRINGS[11], boost.factor);
                applied.add(record);
            }
        }
        return applied;
    }

    private static boolean matchesBoost(ScoredProduct product, MerchandisingDirectives.BoostSpec boost) {
        if (product == null || boost == null || boost.value == null) {
            return false;
        }
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale; a null
        // field becomes empty and matches no kind.
        String field = (boost.field == null ? "" : boost.field).toLowerCase(Locale.ROOT);
        String value = boost.value;
        // Field names are matched by hash first, then by the decoded name.
        int fieldKind = -1;
        // Each hash case is confirmed with equals against a table entry, so a hash collision alone
        // cannot select a kind.
        switch (field.hashCode()) {
            case 93997959:
                if (field.equals(STRINGS[8])) {
                    fieldKind = 0;
                }
                break;
            case 50511102:
                if (field.equals(STRINGS[9])) {
                    fieldKind = 1;
                }
                break;
            case -290659267:
                if (field.equals(STRINGS[6])) {
                    fieldKind = 2;
                }
                break;
            case -309489156:
                if (field.equals(STRINGS[12])) {
                    fieldKind = 3;
                }
                break;
            default:
                break;
        }
        // Kinds 0 and 1 compare a single attribute, while kinds 2 and 3 search a list for the
        // value; unknown fields never match.
        switch (fieldKind) {
            case 0:
                return matchesText(product.brand(), value);
            case 1:
                return matchesText(product.category(), value);
            case 2:
                return containsIgnoreCase(product.features(), value);
            case 3:
                return containsIgnoreCase(product.useCases(), value);
            default:
                return false;
        }
    }

    /**
     * Ignores case and surrounding whitespace on both sides.
     */
    private static boolean matchesText(String actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        return actual.trim().equalsIgnoreCase(expected.trim());
    }

    /**
     * True if any non-null element equals the expected value after trimming, ignoring case; null
     * elements are skipped.
     */
    private static boolean containsIgnoreCase(List<String> values, String expected) {
        if (values == null || expected == null) {
            return false;
        }
        for (String value : values) {
            if (value != null && value.trim().equalsIgnoreCase(expected.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The product ID takes precedence; the entity ID is tried only when the product ID has no list
     * or an empty one.
     */
    private static List<MerchandisingDirectives.HideAssignment> hideAssignmentsFor(
            ScoredProduct product, Map<String, List<MerchandisingDirectives.HideAssignment>> hideAssignments) {
        List<MerchandisingDirectives.HideAssignment> byProduct = hideAssignments.get(product.productId());
        if (byProduct == null || byProduct.isEmpty()) {
            byProduct = hideAssignments.get(product.entityId());
        }
        return byProduct == null ? Collections.emptyList() : byProduct;
    }

    /**
     * Matches either ID and returns the first position found, skipping null entries. productId
     * must be non-null, which the pin loop checks before calling.
     */
    private static int indexOfProduct(List<ScoredProduct> products, String productId) {
        for (int i = 0; i < products.size(); i++) {
            ScoredProduct product = products.get(i);
            if (product == null) {
                continue;
            }
            if (productId.equals(product.productId())) {
                return i;
            }
            if (productId.equals(product.entityId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The upper bound is inclusive: an index equal to maxExclusive is returned unchanged, so a pin
     * can target the slot just past the end.
     */
    private static int clampIndex(int index, int maxExclusive) {
        if (index < 0) {
            return 0;
        }
        if (index > maxExclusive) {
            return maxExclusive;
        }
        return index;
    }

    /**
     * Writes the delta under both IDs when they differ, so scoreOf finds it through either one;
     * equal IDs are merged only once, which avoids doubling the delta.
     */
    private static void addScore(Map<String, Double> adjustments, ScoredProduct product, double delta) {
        if (product.productId() != null) {
            adjustments.merge(product.productId(), delta, Double::sum);
        }
        if (product.entityId() != null && !product.entityId().equals(product.productId())) {
            adjustments.merge(product.entityId(), delta, Double::sum);
        }
    }

    /**
     * The product ID wins; the entity ID is consulted only when no entry exists for the product
     * ID.
     */
    private static double scoreOf(Map<String, Double> adjustments, ScoredProduct product) {
        Double score = product == null ? null : adjustments.get(product.productId());
        if (score == null) {
            score = product == null ? null : adjustments.get(product.entityId());
        }
        return score == null ? 0.0d : score;
    }

    /**
     * Unlike addScore, stores the record under one key only: the product ID when present, else the
     * entity ID. A product with neither ID loses the record.
     */
    private static void addAction(Map<String, List<Map<String, Object>>> actionByProductId,
                                  ScoredProduct product, Map<String, Object> actionRecord) {
        if (product.productId() != null) {
            actionByProductId.computeIfAbsent(product.productId(), key -> new ArrayList<>()).add(actionRecord);
            return;
        }
        if (product.entityId() != null) {
            actionByProductId.computeIfAbsent(product.entityId(), key -> new ArrayList<>()).add(actionRecord);
        }
    }

    /**
     * Uses the same key order as addAction, product ID first and then entity ID. Returns the
     * stored list itself, or an empty list when nothing was recorded.
     */
    private static List<Map<String, Object>> actionsFor(Map<String, List<Map<String, Object>>> actionsByProductId,
                                                        ScoredProduct product) {
        List<Map<String, Object>> actions = product == null ? null : actionsByProductId.get(product.productId());
        if (actions == null) {
            actions = product == null ? null : actionsByProductId.get(product.entityId());
        }
        return actions == null ? Collections.emptyList() : actions;
    }

    /**
     * Pairs the products with a parallel list of action rows; null arguments become empty lists.
     */
    public static final class AssemblyResult {
        public final List<ScoredProduct> products;
        public final List<List<Map<String, Object>>> actions;

        public AssemblyResult(List<ScoredProduct> products, List<List<Map<String, Object>>> actions) {
            this.products = products == null ? Collections.emptyList() : products;
            this.actions = actions == null ? Collections.emptyList() : actions;
        }

        /**
         * Out-of-range indices and null rows both yield an empty list instead of throwing.
         */
        public List<Map<String, Object>> actionsAt(int index) {
            if (index < 0 || index >= actions.size()) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> row = actions.get(index);
            return row == null ? Collections.emptyList() : row;
        }

        /**
         * Produces one empty row per product, so row indices line up with product indices.
         */
        static AssemblyResult forProducts(List<ScoredProduct> products) {
            if (products == null || products.isEmpty()) {
                return new AssemblyResult(Collections.emptyList(), Collections.emptyList());
            }
            List<List<Map<String, Object>>> emptyRows = new ArrayList<>(products.size());
            for (int i = 0; i < products.size(); i++) {
                emptyRows.add(Collections.emptyList());
            }
            return new AssemblyResult(products, emptyRows);
        }
    }
}
