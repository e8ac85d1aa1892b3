package com.dalteria.api.web.ui.merchandising;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MerchandisingDirectives {

    public static final MerchandisingDirectives EMPTY = new MerchandisingDirectives(
            Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(),
            Collections.emptyList(), Collections.emptyList());

    private final List<MerchandisingDirectives$PromoteDirective> promotes;
    private final Map<Integer, MerchandisingDirectives$PinAssignment> pins;
    private final Map<String, List<MerchandisingDirectives$HideAssignment>> hides;
    private final List<MerchandisingDirectives$AppliedRule> appliedRules;
    private final List<MerchandisingDirectives$Conflict> conflicts;

    public MerchandisingDirectives(List<MerchandisingDirectives$PromoteDirective> promotes,
                                   Map<Integer, MerchandisingDirectives$PinAssignment> pins,
                                   Map<String, List<MerchandisingDirectives$HideAssignment>> hides,
                                   List<MerchandisingDirectives$AppliedRule> appliedRules,
                                   List<MerchandisingDirectives$Conflict> conflicts) {
        this.promotes = promotes == null ? Collections.emptyList() : promotes;
        this.pins = pins == null ? Collections.emptyMap() : pins;
        this.hides = hides == null ? Collections.emptyMap() : hides;
        this.appliedRules = appliedRules == null ? Collections.emptyList() : appliedRules;
        this.conflicts = conflicts == null ? Collections.emptyList() : conflicts;
    }

    public List<MerchandisingDirectives$PromoteDirective> getPromotes() { return promotes; }
    public Map<Integer, MerchandisingDirectives$PinAssignment> getPins() { return pins; }
    public Map<String, List<MerchandisingDirectives$HideAssignment>> getHides() { return hides; }
    public List<MerchandisingDirectives$AppliedRule> getAppliedRules() { return appliedRules; }
    public List<MerchandisingDirectives$Conflict> getConflicts() { return conflicts; }

    /** Flat list of {@code field:value:factor} specs. */
    public List<String> getBoostFieldSpecs() {
        List<String> out = new ArrayList<>();
        for (MerchandisingDirectives$PromoteDirective r : promotes) {
            for (MerchandisingDirectives$BoostSpec b : r.boosts) {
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
        for (Map.Entry<Integer, MerchandisingDirectives$PinAssignment> e : pins.entrySet()) {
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
}
