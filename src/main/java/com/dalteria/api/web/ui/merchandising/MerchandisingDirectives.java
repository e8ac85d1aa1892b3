package com.dalteria.api.web.ui.merchandising;

import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MerchandisingDirectives {

    /** Number of products shown by a preview when the request gives none. */
    public static final int DEFAULT_PREVIEW_SIZE = 24;

    /** String table shared by the merchandising classes; null while none is set. */
    private static String[] stringTable;

    public static String[] getStringTable() {
        return stringTable;
    }

    public static final MerchandisingDirectives EMPTY = new MerchandisingDirectives(
            Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(),
            Collections.emptyList(), Collections.emptyList());

    private final List<PromoteDirective> promotes;
    private final Map<Integer, PinAssignment> pins;
    private final Map<String, List<HideAssignment>> hides;
    private final List<AppliedRule> appliedRules;
    private final List<Conflict> conflicts;

    public MerchandisingDirectives(List<PromoteDirective> promotes,
                                   Map<Integer, PinAssignment> pins,
                                   Map<String, List<HideAssignment>> hides,
                                   List<AppliedRule> appliedRules,
                                   List<Conflict> conflicts) {
        this.promotes = promotes == null ? Collections.emptyList() : promotes;
        this.pins = pins == null ? Collections.emptyMap() : pins;
        this.hides = hides == null ? Collections.emptyMap() : hides;
        this.appliedRules = appliedRules == null ? Collections.emptyList() : appliedRules;
        this.conflicts = conflicts == null ? Collections.emptyList() : conflicts;
    }

    public List<PromoteDirective> getPromotes() { return promotes; }
    public Map<Integer, PinAssignment> getPins() { return pins; }
    public Map<String, List<HideAssignment>> getHides() { return hides; }
    public List<AppliedRule> getAppliedRules() { return appliedRules; }
    public List<Conflict> getConflicts() { return conflicts; }

    /** Flat list of {@code field:value:factor} specs. */
    public List<String> getBoostFieldSpecs() {
        List<String> out = new ArrayList<>();
        for (PromoteDirective r : promotes) {
            for (BoostSpec b : r.boosts) {
                out.add(b.field + ":" + b.value + ":" + b.factor);
            }
        }
        return out;
    }

    /** Product IDs to exclude from results. Empty when nothing to hide. */
    public Set<String> getHiddenProductIds() {
        return Collections.unmodifiableSet(hides.keySet());
    }

    /**
     * Active pins as {@code position → productId} (LinkedHashMap, preserves insertion order).
     */
    public Map<Integer, String> getPinnedPositions() {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (Map.Entry<Integer, PinAssignment> e : pins.entrySet()) {
            m.put(e.getKey(), e.getValue().productId);
        }
        return m;
    }

    /** True when at least one promote, pin or hide directive is present. */
    public boolean hasDirectives() {
        return !(promotes.isEmpty() && pins.isEmpty() && hides.isEmpty());
    }

    /** True when nothing matched — no boosts, pins, or hides, and no applied rules. */
    public boolean isEmpty() {
        return hasDirectives() == false && appliedRules.isEmpty();
    }

    public static class AppliedRule {
        public final String ruleId;
        public final String name;
        public final String ruleType;

        /** How the rule matched; null when not given. */
        public final String matchedBy;
        /** The term that caused the match; null when not given. */
        public final String matchedTerm;

        public AppliedRule(String ruleId, String name, String ruleType,
                String matchedBy, String matchedTerm) {
            this.ruleId = ruleId;
            this.name = name;
            this.ruleType = ruleType;
            this.matchedBy = matchedBy;
            this.matchedTerm = matchedTerm;
        }

        // Constructor without match details.
        public AppliedRule(String ruleId, String name, String ruleType) {
            this(ruleId, name, ruleType, null, null);
        }

        public String getRuleId()      { return ruleId; }
        public String getName()        { return name; }
        public String getRuleType()    { return ruleType; }
        public String getMatchedBy()   { return matchedBy; }
        public String getMatchedTerm() { return matchedTerm; }
    }

    public static class BoostSpec {
        public final String field;
        public final String value;
        public final int weight;
        public final double factor;

        public BoostSpec(String field, String value, int weight, double factor) {
            this.field = field;
            this.value = value;
            this.weight = weight;
            this.factor = factor;
        }
    }

    public static class Builder {
        private static final String[] STRINGS;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u000b';
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 26;
                            break;
                        case 1:
                            key = 108;
                            break;
                        case 2:
                            key = 100;
                            break;
                        case 3:
                            key = 56;
                            break;
                        case 4:
                            key = 15;
                            break;
                        case 5:
                            key = 106;
                            break;
                        default:
                            key = 70;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (100 ^ key));
                }
                decoded[count++] = new String(chars).intern();
                if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    continue;
                }
                break;
            }
            STRINGS = decoded;
        }

        private final List<PromoteDirective> promotes = new ArrayList<>();
        private final Map<Integer, PinAssignment> pins = new LinkedHashMap<>();
        private final Map<String, List<HideAssignment>> hides = new LinkedHashMap<>();
        private final List<AppliedRule> appliedRules = new ArrayList<>();
        private final List<Conflict> conflicts = new ArrayList<>();

        public Builder addPromote(PromoteDirective r) {
            if (r != null) promotes.add(r);
            return this;
        }

        public Builder pinIfFree(int position, PinAssignment pin) {
            if (pin == null || pin.productId == null || pin.productId.isBlank()) return this;
            if (position < 1) return this;
            PinAssignment existing = pins.get(position);
            if (existing == null) {
                pins.put(position, pin);
            } else if (!existing.ruleId.equals(pin.ruleId)) {
                List<String> rids = new ArrayList<>();
                rids.add(existing.ruleId);
                rids.add(pin.ruleId);
                conflicts.add(new Conflict(STRINGS[1], position, null, rids));
            }
            return this;
        }

        public Builder hide(String productId, HideAssignment h) {
            if (productId == null || productId.isBlank() || h == null) return this;
            hides.computeIfAbsent(productId, k -> new ArrayList<>()).add(h);
            return this;
        }

        public Builder addApplied(AppliedRule ar) {
            if (ar != null) appliedRules.add(ar);
            return this;
        }

        public Builder detectPinVsHideConflicts() {
            Set<String> reported = new LinkedHashSet<>();
            for (PinAssignment pin : pins.values()) {
                List<HideAssignment> h = hides.get(pin.productId);
                if (h == null || h.isEmpty()) continue;
                if (!reported.add(pin.productId)) continue;
                List<String> rids = new ArrayList<>();
                rids.add(pin.ruleId);
                for (HideAssignment ha : h) rids.add(ha.ruleId);
                conflicts.add(new Conflict(STRINGS[0], null, pin.productId, rids));
            }
            return this;
        }

        public MerchandisingDirectives build() {
            return new MerchandisingDirectives(
                    Collections.unmodifiableList(promotes),
                    Collections.unmodifiableMap(pins),
                    Collections.unmodifiableMap(hides),
                    Collections.unmodifiableList(appliedRules),
                    Collections.unmodifiableList(conflicts));
        }
    }

    public static class Conflict {
        public static final String PIN_VS_HIDE;
        public static final String PIN_COLLISION;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u000b';
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 125;
                            break;
                        case 1:
                            key = 98;
                            break;
                        case 2:
                            key = 5;
                            break;
                        case 3:
                            key = 103;
                            break;
                        case 4:
                            key = 88;
                            break;
                        case 5:
                            key = 50;
                            break;
                        default:
                            key = 103;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (23 ^ key));
                }
                decoded[count++] = new String(chars).intern();
                if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    continue;
                }
                break;
            }
            PIN_VS_HIDE = decoded[0];
            PIN_COLLISION = decoded[1];
        }

        public final String type;              // PIN_VS_HIDE | PIN_COLLISION
        public final Integer position;         // set when type = PIN_COLLISION
        public final String productId;         // set when type = PIN_VS_HIDE
        public final List<String> ruleIds;     // rules involved

        public Conflict(String type, Integer position, String productId, List<String> ruleIds) {
            this.type = type;
            this.position = position;
            this.productId = productId;
            this.ruleIds = ruleIds == null ? Collections.emptyList() : ruleIds;
        }
    }

    public static class HideAssignment {
        public final String ruleId;

        public HideAssignment(String ruleId) {
            this.ruleId = ruleId;
        }
    }

    public static class PinAssignment {
        public final String ruleId;
        public final String productId;
        public final int position;

        public PinAssignment(String ruleId, String productId, int position) {
            this.ruleId = ruleId;
            this.productId = productId;
            this.position = position;
        }
    }

    public static class PromoteDirective {
        public final String ruleId;
        public final String name;
        public final List<BoostSpec> boosts;
        public final List<String> targetProductIds;

        public PromoteDirective(String ruleId, String name, List<BoostSpec> boosts,
                 List<String> targetProductIds) {
            this.ruleId = ruleId;
            this.name = name;
            this.boosts = boosts == null ? Collections.emptyList() : boosts;
            this.targetProductIds = targetProductIds == null ? Collections.emptyList() : targetProductIds;
        }
    }
}
