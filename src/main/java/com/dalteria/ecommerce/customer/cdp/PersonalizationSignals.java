package com.dalteria.ecommerce.customer.cdp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The personalization signals extracted per visitor.
 *
 * <p>Signal categories:
 * <ul>
 *   <li>{@link #audiences} — audience / segment names this profile qualifies for.</li>
 *   <li>{@link #categoryAffinities} — product categories with interest scores.</li>
 *   <li>{@link #brandAffinities} — same shape, but for brands.</li>
 *   <li>{@link #propensityScores} — behavior predictions per area of interest.</li>
 *   <li>{@link #lifecycleStage} — the profile's lifecycle stage.</li>
 *   <li>{@link #resolvedEmail} / {@link #resolvedEcid} — the resolved identity.</li>
 *   <li>{@link #resolvedVia} — which identity resolved the profile.</li>
 * </ul>
 *
 * <p>This class is mutable and not thread-safe.
 */
public class PersonalizationSignals {

    private final Set<String> audiences = new LinkedHashSet<>();
    private final Map<String, Double> categoryAffinities = new LinkedHashMap<>();
    private final Map<String, Double> brandAffinities = new LinkedHashMap<>();
    private final Map<String, Double> propensityScores = new LinkedHashMap<>();
    private String lifecycleStage;
    private String resolvedEmail;
    private String resolvedEcid;
    private String resolvedVia;
    private boolean fromCdp;

    /** True iff no audience, affinity or propensity signal is present. */
    public boolean isEmpty() {
        return audiences.isEmpty() && categoryAffinities.isEmpty()
             && brandAffinities.isEmpty() && propensityScores.isEmpty();
    }

    /**
     * Merge another set of signals into this one as a "floor": audiences are united,
     * map entries and non-null values already in {@code this} win, and missing ones
     * are filled from {@code other}.
     */
    public void mergeFloor(PersonalizationSignals other) {
        if (other == null) return;
        audiences.addAll(other.audiences);
        other.categoryAffinities.forEach(categoryAffinities::putIfAbsent);
        other.brandAffinities.forEach(brandAffinities::putIfAbsent);
        other.propensityScores.forEach(propensityScores::putIfAbsent);
        if (lifecycleStage == null) lifecycleStage = other.lifecycleStage;
        if (resolvedEmail  == null) resolvedEmail  = other.resolvedEmail;
        if (resolvedEcid  == null) resolvedEcid  = other.resolvedEcid;
    }

    /**
     * Translate these signals into a list of boost clauses.
     *
     * <p>Brand affinities are weighted 1.5x and category affinities 1.0x, each scaled by the
     * affinity clamped to [0, 1]. When {@code creds} allows deriving from audiences, the boost
     * rules mapped to each audience are added, scaled by their own weight.
     *
     * @param creds source of the audience-boost rules and derive-from-audiences flag; may be null
     * @param weight base boost weight; nothing is produced if it is not positive
     * @return ordered list of boost clauses, possibly empty
     */
    public List<String> toBoostFields(AdobeRTCDPCredentials creds, double weight) {
        List<String> out = new ArrayList<>();
        if (weight <= 0) return out;

        // Brand affinities, weighted harder than categories.
        for (Map.Entry<String, Double> e : brandAffinities.entrySet()) {
            double a = clamp01(e.getValue());
            double boost = weight * 1.5 * a;
            addBoost(out, strings[7], e.getKey(), boost);
        }

        // Category affinities.
        for (Map.Entry<String, Double> e : categoryAffinities.entrySet()) {
            double a = clamp01(e.getValue());
            double boost = weight * 1.0 * a;
            addBoost(out, strings[2], e.getKey(), boost);
        }

        // Audiences, mapped to boost rules via the credentials' configuration.
        if (creds != null && creds.isDeriveFromAudiences()) {
            for (String audience : audiences) {
                List<AdobeRTCDPCredentials.BoostRule> rules = creds.getAudienceBoosts().get(audience);
                if (rules == null) continue;
                for (AdobeRTCDPCredentials.BoostRule r : rules) {
                    addBoost(out, r.getField(), r.getValue(), weight * r.getWeight());
                }
            }
        }

        return out;
    }

    private static void addBoost(List<String> out, String field, String value, double weight) {
        if (field == null || value == null) return;
        if (field.contains("") || value.contains("")) return;
        if (weight <= 0) return;
        out.add(field + "" + value + ""
                + String.format(Locale.ROOT, strings[1], weight));
    }

    private static double clamp01(Double d) {
        if (d == null) return 0.0;
        if (d < 0) return 0.0;
        return Math.min(d, 1.0);
    }

    /**
     * Serialize to a Map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(strings[4], new ArrayList<>(audiences));
        m.put(strings[8], categoryAffinities);
        m.put(strings[9], brandAffinities);
        m.put(strings[6], propensityScores);
        m.put(strings[5], lifecycleStage);
        m.put(strings[0], resolvedVia);
        m.put(strings[3], fromCdp);
        return m;
    }

    // ── Accessors ──────────────────────────────────────────────────────────────

    public Set<String> getAudiences()                  { return audiences; }
    public Map<String, Double> getCategoryAffinities() { return categoryAffinities; }
    public Map<String, Double> getBrandAffinities()    { return brandAffinities; }
    public Map<String, Double> getPropensityScores()   { return propensityScores; }
    public String getLifecycleStage()                  { return lifecycleStage; }
    public void setLifecycleStage(String s)            { this.lifecycleStage = s; }
    public String getResolvedEmail()                   { return resolvedEmail; }
    public void setResolvedEmail(String email)         { this.resolvedEmail = email; }
    public String getResolvedEcid()                   { return resolvedEcid; }
    public void setResolvedEcid(String id)            { this.resolvedEcid = id; }
    public String getResolvedVia()                     { return resolvedVia; }
    public void setResolvedVia(String v)               { this.resolvedVia = v; }
    public boolean isFromCdp()                          { return fromCdp; }
    public void setFromCdp(boolean b)                   { this.fromCdp = b; }

    private static final String[] strings;
    // Decodes the class's string table.
    static {
        String[] array = new String[10];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int index = -1;

        l0: while (true) {
            int key = 76;
            index++;
            String t = packed.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                char[] k = t.toCharArray();
                for (int pos = 0; pos < k.length; pos++) {
                    final int slot = pos % 7;
                    final int mask = key ^ ((slot == 0) ? 15 : (slot == 1) ? 3 : (slot == 2) ? 53 : (slot == 3) ? 50 : (slot == 4) ? 87 : (slot == 5) ? 92 : 72);
                    k[pos] ^= mask;
                }
                array[count++] = new String(k).intern();
                if (stage == 0) {
                    if ((index += chunkLength) >= packedLength) {
                        strings = array;
                        break l0;
                    }
                    chunkLength = packed.charAt(index);
                } else {
                    if ((index += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(index);
                        continue l0;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0012';
                    index = -1;
                }
                key = 37;
                index++;
                t = packed.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }



}
