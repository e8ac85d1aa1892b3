/*
 * Turns a JSON profile response into a PersonalizationSignals object. parseSignals first finds the
 * profile object with findProfileObject and collects audience memberships from it. When a config
 * is given, it then reads category and brand affinities through fillAffinities, and propensity
 * scores and a lifecycle stage through resolvePath. Every JSON key and the path separator come
 * from the jsonKeys array built once in the static initializer, so the indexes used throughout
 * must stay in step with that table. Each value actually taken from the profile also sets the
 * fromCdp flag.
 */
package com.dalteria.ecommerce.customer.cdp;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Maps Adobe RTCDP profile responses into {@link PersonalizationSignals}.
 */
final class CdpSignalMapper {

    static {
        // The array has room for thirteen entries, and the indexes used below run from 0 to 12, so
        // the two tables together must yield exactly that many entries or the writes overflow.
        String[] t = new String[13];
        int a = 0;
        String e = "";
        int b = e.length();
        // Each chunk's length is read from the character just before it; the first chunk uses this
        // initial length, and c starts at -1 so the first increment lands on index 0.
        char chunkLength = '\b';
        int c = -1;
        int f = 15;
        boolean secondPass = false;
        // Decodes two chunked, XOR-masked tables into the key array
        while (true) {
            c++;
            char[] h = e.substring(c, c + chunkLength).toCharArray();
            for (int i = 0; i < h.length; ++i) {
                // Each character's mask combines the per-pass value f with one of seven constants
                // chosen by position modulo 7, so the same position is masked differently on each
                // pass.
                h[i] = (char) (h[i] ^ (f ^ switch (i % 7) {
                    case 0 -> 94;
                    case 1 -> 108;
                    case 2 -> 2;
                    case 3 -> 82;
                    case 4 -> 102;
                    case 5 -> 39;
                    default -> 92;
                }));
            }
            // Entries from both passes are appended to one array in order, so the second table's
            // entries follow the first's.
            t[a++] = new String(h).intern();
            if ((c += chunkLength) < b) {
                chunkLength = e.charAt(c);
                continue;
            }
            // The loop runs exactly two passes: when the first table is used up, the state is
            // reset for the second with a different f, and the end of the second table breaks out.
            if (secondPass) {
                break;
            }
            e = "";
            b = e.length();
            chunkLength = '\b';
            c = -1;
            f = 79;
            secondPass = true;
        }
        jsonKeys = t;
        // Set.of throws if the two entries are equal or null, so the first two keys must differ.
        skipValues = Set.of(t[0], t[1]);
    }

    private static final Set<String> skipValues;
    private static final String[] jsonKeys;

    /**
     * Parses the main profile body into {@link PersonalizationSignals}.
     * Reads audience memberships, then configured affinity, propensity and lifecycle paths.
     */
    static PersonalizationSignals parseSignals(JSONObject profileResponse, AdobeRTCDPCredentials config) {
        PersonalizationSignals signals = new PersonalizationSignals();
        // A null response, or one with no recognizable profile object, yields empty signals
        // without touching fromCdp.
        JSONObject profile = profileResponse == null ? null : findProfileObject(profileResponse);
        if (profile == null) {
            return signals;
        }
        JSONObject audiences = profile.optJSONObject(jsonKeys[8]);
        if (audiences != null) {
            // Audiences form a two-level map; only the inner keys are recorded as audience names,
            // and non-object outer values are skipped.
            for (Iterator<String> it = audiences.keys(); it.hasNext(); ) {
                String audienceName = it.next();
                JSONObject audienceBlock = audiences.optJSONObject(audienceName);
                if (audienceBlock == null) {
                    continue;
                }
                for (Iterator<String> nested = audienceBlock.keys(); nested.hasNext(); ) {
                    String key = nested.next();
                    JSONObject entry = audienceBlock.optJSONObject(key);
                    // A non-object inner value is treated like an entry with no status, so it is
                    // recorded as well.
                    String value = entry == null ? "" : entry.optString(jsonKeys[12], "");
                    // An entry without a status, or with a status from the set, counts as a membership
                    if (value.isEmpty()) {
                        signals.getAudiences().add(key);
                        signals.setFromCdp(true);
                    } else if (skipValues.contains(value.toLowerCase())) {
                        signals.getAudiences().add(key);
                        signals.setFromCdp(true);
                    }
                }
            }
        }
        // Without a config, only audience memberships are returned.
        if (config == null) {
            return signals;
        }
        String catPath = config.getAffinityXdmPaths().get(jsonKeys[11]);
        if (catPath != null) {
            fillAffinities(profile, catPath, signals.getCategoryAffinities(), signals);
        }
        String brandPath = config.getAffinityXdmPaths().get(jsonKeys[3]);
        if (brandPath != null) {
            fillAffinities(profile, brandPath, signals.getBrandAffinities(), signals);
        }
        for (Map.Entry<String, String> e : config.getPropensityXdmPaths().entrySet()) {
            Object node = resolvePath(profile, e.getValue());
            // Only JSON numbers count, so a numeric string at the path leaves no score.
            if (node instanceof Number n) {
                signals.getPropensityScores().put(e.getKey(), n.doubleValue());
                signals.setFromCdp(true);
            }
        }
        if (config.getLifecycleXdmPath() != null) {
            Object lc = resolvePath(profile, config.getLifecycleXdmPath());
            if (lc != null) {
                // Any non-null value is stored as text, so a number or nested object becomes its
                // string form, and an explicit JSON null becomes the text null.
                signals.setLifecycleStage(String.valueOf(lc));
                signals.setFromCdp(true);
            }
        }
        return signals;
    }

    /** Collects numeric affinity entries from the object at {@code path}. */
    private static void fillAffinities(JSONObject root, String path, Map<String, Double> target, PersonalizationSignals signals) {
        Object obj = resolvePath(root, path);
        if (!(obj instanceof JSONObject jo)) {
            return;
        }
        for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = jo.opt(key);
            // For example, an object holding one number and one string adds a single entry and
            // still sets fromCdp.
            if (v instanceof Number n) {
                target.put(key, n.doubleValue());
                signals.setFromCdp(true);
            }
        }
    }

    /**
     * Finds the object that holds the profile data, either at the top level,
     * under a nested key, or inside one of the top-level child objects.
     */
    private static JSONObject findProfileObject(JSONObject root) {
        // The checks run in this order: the root's nested object, then each child in key-iteration
        // order, then the root itself. The first match wins, so with several matching children the
        // result depends on JSONObject key order.
        if (root.has(jsonKeys[2]) && root.opt(jsonKeys[4]) instanceof JSONObject) {
            return root.optJSONObject(jsonKeys[4]);
        }
        for (Iterator<String> it = root.keys(); it.hasNext(); ) {
            Object child = root.opt(it.next());
            if (!(child instanceof JSONObject)) {
                continue;
            }
            JSONObject candidate = (JSONObject) child;
            if (candidate.has(jsonKeys[4]) && candidate.opt(jsonKeys[4]) instanceof JSONObject) {
                return candidate.optJSONObject(jsonKeys[4]);
            }
            if (candidate.has(jsonKeys[9])) {
                return candidate;
            }
            if (candidate.has(jsonKeys[7])) {
                return candidate;
            }
            if (candidate.has(jsonKeys[10])) {
                return candidate;
            }
        }
        if (root.has(jsonKeys[9]) || root.has(jsonKeys[6])) {
            return root;
        }
        return null;
    }

    /** Resolves a separator-delimited path against arbitrary {@link JSONObject} trees. */
    private static Object resolvePath(JSONObject root, String path) {
        if (root == null || path == null || path.isBlank()) {
            return null;
        }
        // String.split treats the separator as a regular expression and drops trailing empty
        // segments; a three-segment path walks three levels.
        String[] parts = path.split(jsonKeys[5]);
        Object current = root;
        for (String p : parts) {
            if (!(current instanceof JSONObject co)) {
                return null;
            }
            // Checking has first means a missing key returns null, while a present JSON null is
            // carried on as JSONObject.NULL.
            if (!co.has(p)) {
                return null;
            }
            current = co.opt(p);
        }
        return current;
    }
}
