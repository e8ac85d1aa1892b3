/*
 * Resolves per-user personalization signals for a collection and turns them into query boost
 * fields. resolveSignals checks the collection's stored credentials, then a shared in-memory cache
 * keyed by collection and a canonical identity string. On a miss it walks the configured identity
 * priority to fetch one remote profile, merges its mapped signals, and then merges affinities
 * derived from the stored customer record as a floor. computeBoostFields wraps resolveSignals with
 * weight selection; the single instance from getInstance owns the cache, and all lookup strings
 * come from a table built at class initialisation.
 */
package com.dalteria.ecommerce.customer.cdp;

import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Resolves {@link PersonalizationSignals} for a user identity.
 *
 * <p>
 * When Adobe RTCDP inbound is enabled, a profile is fetched from Adobe and its
 * signals are merged in. When {@code deriveFromBehavior} is enabled, signals
 * derived from the stored {@link CustomerProfile} are merged in as a floor.
 * </p>
 *
 * <p>
 * The returned {@link PersonalizationSignals} are cached per
 * {@code (collectionId, identityKey)} for {@code cacheTtlMinutes} (at least one minute).
 * </p>
 */
public class AdobeRTCDPProfileProvider {

    /**
     * Must stay the first static field: static initialisers run in textual order, so the logger
     * and the identity-key constants below read entries from this table and would see null if it
     * were declared after them.
     */
    private static final String[] lookupStrings = decode("", "");

    private static final SBLogger logger = LogManager.getLogger(lookupStrings[7]);

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partially
     * constructed instance to another thread.
     */
    private static volatile AdobeRTCDPProfileProvider instance;

    /**
     * Keys under which callers place identity values in the identities map; resolveIdentity,
     * fetchIdentityProfile and the floor lookup read values back with exactly these strings.
     */
    public static final String EMAIL = lookupStrings[1];

    public static final String ECID = lookupStrings[5];

    public static final String CRM_ID = lookupStrings[16];

    public static final String PHONE = lookupStrings[12];

    public static final String LOYALTY_ID = lookupStrings[4];

    /**
     * key → signals with expiry
     */
    private final Map<String, ExpiringSignals> cache = new ConcurrentHashMap<>();

    private AdobeRTCDPProfileProvider() {
    }

    public static AdobeRTCDPProfileProvider getInstance() {
        // The unsynchronised check keeps the common path lock-free; the second check inside the
        // lock stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (AdobeRTCDPProfileProvider.class) {
                if (instance == null)
                    instance = new AdobeRTCDPProfileProvider();
            }
        }
        return instance;
    }

    /**
     * Resolve signals.
     * <ol>
     *   <li>If Adobe RTCDP inbound is enabled, merges the Adobe profile signals.</li>
     *   <li>If behavioural derivation is enabled, merges customer profile signals as a floor.</li>
     * </ol>
     */
    public PersonalizationSignals resolveSignals(int collectionId, Map<String, String> identities) {
        PersonalizationSignals result = new PersonalizationSignals();

        // Empty input gives an empty signals object rather than null, so computeBoostFields can
        // always call toBoostFields on the result.
        if (identities == null || identities.isEmpty()) {
            return result;
        }
        AdobeRTCDPCredentials config = AdobeRTCDPConfigStore.getInstance().getConfig(collectionId);
        if (config == null || !config.isConfigured()) {
            return result;
        }

        // The collection id is prefixed directly to the identity map's string form, e.g.
        // collection 12 with one identity gives "12{key=value}"; an empty identity key gives
        // "12{}".
        String cacheKey = collectionId + "" + identityKey(identities);
        ExpiringSignals cached = cache.get(cacheKey);
        // Expired entries are not removed here; they stay in the map until a later successful
        // resolution overwrites them or invalidateCache clears everything.
        if (cached != null && !cached.isExpired()) {
            return cached.signals;
        }

        // Built separately from result so that a failure part-way through returns the untouched
        // empty result and nothing half-merged is cached.
        PersonalizationSignals freshSignals = new PersonalizationSignals();
        try {
            // ── Adobe RTCDP inbound (optional, only when enabled) ───────────────
            if (config.isInboundEnabled()) {
                JSONObject profile = fetchIdentityProfile(config, identities, freshSignals);
                if (profile != null) {
                    // Merge Adobe signals on top — Adobe values win for overlapping keys
                    PersonalizationSignals adobeSignals = CdpSignalMapper.parseSignals(profile, config);
                    mergeSignals(adobeSignals, freshSignals);
                }
            }

            // ── Behavioural learning floor (if enabled) ────────────────────────
            if (config.isDeriveFromBehavior()) {
                // The email recorded by a successful remote fetch is preferred, falling back to
                // the caller's email identity when inbound is disabled or no profile was found.
                String email = freshSignals.getResolvedEmail() != null
                        ? freshSignals.getResolvedEmail()
                        : identities.get(EMAIL);
                if (email != null && !email.isBlank()) {
                    PersonalizationSignals floor = buildCustomerSignals(email, collectionId);
                    freshSignals.mergeFloor(floor);
                }
            }
        } catch (Exception e) {
            // Failures are not cached, so the next call for the same key retries the remote fetch.
            logger.warn(lookupStrings[13] + collectionId + lookupStrings[11] + e.getMessage());
            return result;
        }

        // A configured TTL of zero or below is raised to one minute, e.g. 0 or -5 both become 1.
        int ttl = Math.max(1, config.getCacheTtlMinutes());
        cache.put(cacheKey, new ExpiringSignals(freshSignals, ttl));
        return freshSignals;
    }

    /**
     * Compute personalization boost fields for a query.
     *
     * @param collectionId user collection
     * @param identities   identity namespace map
     * @param weight       explicit weight from query (0 or less = use config default)
     * @return list of boost field specs
     */
    public List<String> computeBoostFields(int collectionId,
                                           Map<String, String> identities,
                                           double weight) {
        AdobeRTCDPCredentials config = AdobeRTCDPConfigStore.getInstance().getConfig(collectionId);
        // An explicit weight above zero wins; otherwise the collection default is used, or 0.0
        // when the collection has no config, e.g. weight 0 with a default of 1.5 gives 1.5.
        double effectiveWeight = weight > 0 ? weight
                : (config != null ? config.getDefaultPersonalizationWeight() : 0.0);
        PersonalizationSignals signals = resolveSignals(collectionId, identities);
        return signals.toBoostFields(config, effectiveWeight);
    }

    /**
     * Tries namespaces in the configured priority order and stops at the first one whose identity
     * value is non-blank and whose remote fetch returns a profile, recording that namespace and
     * the caller's email and ECID on signals; returns null when every namespace fails.
     */
    private JSONObject fetchIdentityProfile(AdobeRTCDPCredentials config,
                                            Map<String, String> identities,
                                            PersonalizationSignals signals) {
        AdobeRTCDPClient client = AdobeRTCDPClient.getInstance();
        List<String> priority = config.getIdentityPriority();

        for (String namespace : priority) {
            String identityValue = resolveIdentity(config, namespace, identities);
            if (identityValue == null || identityValue.isBlank())
                continue;

            JSONObject profile = client.fetchProfile(config, namespace, identityValue);
            if (profile != null) {
                signals.setResolvedVia(namespace);
                if (identities.get(EMAIL) != null)
                    signals.setResolvedEmail(identities.get(EMAIL));
                if (identities.get(ECID) != null)
                    signals.setResolvedEcid(identities.get(ECID));
                logger.debug(lookupStrings[9] + namespace);
                return profile;
            }
        }
        return null;
    }

    /**
     * Maps a namespace to a value from the identities map by checking, in order, the email
     * matches, the ECID matches and the phone match, all case-insensitive; a null namespace yields
     * null.
     */
    private String resolveIdentity(AdobeRTCDPCredentials config, String namespace,
                                   Map<String, String> identities) {
        if(namespace == null) return null;
        if (namespace.equalsIgnoreCase(config.getEmailNamespace())
                || namespace.equalsIgnoreCase(lookupStrings[6])) {
            return identities.get(EMAIL);
        }
        if (namespace.equalsIgnoreCase(config.getEcidNamespace())) {
            return identities.get(ECID);
        }
        if (namespace.equalsIgnoreCase(lookupStrings[3])) {
            return identities.get(ECID);
        }
        if (namespace.equalsIgnoreCase(lookupStrings[10])) {
            return identities.get(PHONE);
        }
        // This lookup is case-sensitive, unlike the checks above, so the namespace must match the
        // map key exactly.
        if (identities.containsKey(namespace))
            return identities.get(namespace);
        // Any namespace not matched above still resolves to the CRM id when present, otherwise to
        // the loyalty id, which may be null and is then skipped by the caller.
        if (identities.get(CRM_ID) != null)
            return identities.get(CRM_ID);
        return identities.get(LOYALTY_ID);
    }

    // ── Behavioural signals ───────────────────────────────────────────────────────────
    private PersonalizationSignals buildCustomerSignals(String email, int collectionId) {
        // Builds affinities from the stored customer record: brands and categories get fixed
        // scores, and a missing record yields empty signals without a resolved email.
        PersonalizationSignals out = new PersonalizationSignals();
        try {
            CustomerProfile p = CustomerProfileService.getInstance().getCustomerByEmail(email, collectionId);
            if (p == null)
                return out;

            // putIfAbsent keeps the first score written, so a brand that is both preferred and
            // purchased stays at 0.6, and a category both preferred and viewed stays at 0.6.
            if (p.getPreferredBrands() != null) {
                for (String b : p.getPreferredBrands()) {
                    out.getBrandAffinities().putIfAbsent(b, 0.6);
                }
            }
            if (p.getPurchasedBrands() != null) {
                for (String b : p.getPurchasedBrands()) {
                    out.getBrandAffinities().putIfAbsent(b, 0.8);
                }
            }

            if (p.getPreferredCategories() != null) {
                for (String c : p.getPreferredCategories()) {
                    out.getCategoryAffinities().putIfAbsent(c, 0.6);
                }
            }
            if (p.getViewedCategories() != null) {
                for (String c : p.getViewedCategories()) {
                    out.getCategoryAffinities().putIfAbsent(c, 0.4);
                }
            }

            out.setResolvedEmail(email);
        } catch (Exception e) {
            // Errors are only logged, and whatever affinities were added before the failure are
            // still returned, without the resolved email set.
            logger.debug(lookupStrings[17] + e.getMessage());
        }
        return out;
    }

    /**
     * Merge {@code from} into {@code target} — values from {@code from} replace
     * those in {@code target} on the same key. Audiences are unioned.
     */
    private void mergeSignals(PersonalizationSignals from, PersonalizationSignals target) {
        target.getAudiences().addAll(from.getAudiences()); // union — Adobe segments add to existing ones
        target.getCategoryAffinities().putAll(from.getCategoryAffinities()); // Adobe wins on same key
        target.getBrandAffinities().putAll(from.getBrandAffinities());
        // A null lifecycle stage in from leaves the target's stage in place, and the CDP flag
        // below can only be switched on, never cleared.
        target.getPropensityScores().putAll(from.getPropensityScores());
        if (from.getLifecycleStage() != null)
            target.setLifecycleStage(from.getLifecycleStage()); // Adobe lifecycle overrides
        if (from.isFromCdp())
            target.setFromCdp(true);
    }

    private String identityKey(Map<String, String> identities) {
        // Insertion order follows the fixed key list below, so the same identity values give the
        // same string regardless of the caller's map order; keys outside that list do not affect
        // the cache key.
        Map<String, String> sorted = new LinkedHashMap<>();
        for (String k : List.of(lookupStrings[15], lookupStrings[8], lookupStrings[14], lookupStrings[0],
                                lookupStrings[2])) {
            Object v = identities.get(k);
            if (v != null)
                sorted.put(k, identities.get(k));
        }
        return sorted.toString();
    }

    /**
     * Drops cached signals for every collection at once, forcing the next resolveSignals call for
     * each key to fetch again.
     */
    public void invalidateCache() {
        cache.clear();
    }

    private static String[] decode(String first, String second) {
        String[] result = new String[18];
        // The second input continues filling the same array from the index where the first
        // stopped, using its own key.
        int count = decodeChunks(first, 74, result, 0);
        decodeChunks(second, 62, result, count);
        return result;
    }

    /**
     * Decodes a 5-char first chunk followed by length-prefixed chunks into {@code out},
     * starting at {@code index}; returns the next free index.
     */
    private static int decodeChunks(String encoded, int key, String[] out, int index) {
        // Reads a first chunk of five characters, then repeatedly reads one character as the next
        // chunk's length followed by that many characters, e.g. a first chunk occupies positions 0
        // to 4, position 5 holds the next length n, and that chunk spans positions 6 to 5+n.
        int length = encoded.length();
        int chunkLength = 5;
        int pos = 0;
        while (true) {
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                // Each character is XORed with the key combined with a mask chosen by its position
                // within the chunk, cycling through seven masks.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            // The length prefix is read as a raw character code, and stepping past it here moves
            // pos to the start of the next chunk.
            chunkLength = encoded.charAt(pos);
            pos++;
        }
    }
}
