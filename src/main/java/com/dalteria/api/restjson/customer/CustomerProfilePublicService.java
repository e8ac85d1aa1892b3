/*
 * Records anonymous shopper events and links an anonymous pcode to an email or phone through two
 * public JSON POST endpoints scoped by a collection id. Both read loosely typed body maps through
 * stringValue, validate required fields, call the anonymous-profile, customer-profile and
 * clickstream singletons, and reply with an ordered map or with a 400 or 500 map from the two
 * response helpers. When the SB-PKEY header passes ConfigFile.checkPrivateKey, identify also
 * attaches a stored profile map and a journey summary built by the private mapping helpers. Every
 * response key, message and log text is read by index from the STRINGS table, which the static
 * initializer fills before anything else runs.
 */
package com.dalteria.api.restjson.customer;

import com.dalteria.analytics.ClickstreamService;
import com.dalteria.analytics.CustomerJourneyService;
import com.dalteria.analytics.CustomerJourneyService.JourneyEvent;
import com.dalteria.ecommerce.customer.AnonymousProfileService;
import com.dalteria.ecommerce.customer.AnonymousProfileService.AnonymousProfile;
import com.dalteria.ecommerce.customer.CustomerProfile;
import com.dalteria.ecommerce.customer.CustomerProfile.Address;
import com.dalteria.ecommerce.customer.CustomerProfile.PurchasedProduct;
import com.dalteria.ecommerce.customer.CustomerProfileService;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Public API endpoint for Customer Profiles.
 * No admin authentication required.
 * A valid SB-PKEY private key on identify adds the stored profile and journey summary to the response.
 * Base URI: /v2/api/customer-profiles
 */
@Path("/v2/api/customer-profiles")
@PermitAll
public class CustomerProfilePublicService {

    private static final SBLogger logger;
    private static final Pattern emailPattern;
    /**
     * Holds 145 entries filled once in the static initializer. Every key and message below is read
     * from it by fixed index, so the indices depend on the exact order in which the two decode
     * calls fill the array.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[145];
        // The second call starts at the count returned by the first, so both decodes fill one
        // contiguous run of the same array with different XOR keys.
        int count = decodeSegments("", 53, decoded, 0);
        decodeSegments("", 22, decoded, count);
        STRINGS = decoded;
        // Logger and pattern are created only after STRINGS is assigned, because their name and
        // regex are table entries; reordering these lines would read a null array.
        logger = LogManager.getLogger(STRINGS[142]);
        emailPattern = Pattern.compile(STRINGS[91]);
    }

    /**
     * Decodes length-prefixed segments of the packed text into {@code out}, starting at {@code count}.
     * Returns the number of entries filled so far.
     */
    private static int decodeSegments(String packed, int key, String[] out, int count) {
        // Splits the packed text into segments, each preceded by a one-char length except the
        // first, XOR-decodes each char and stores the interned results in consecutive slots of
        // out.
        int length = packed.length();
        // The first segment length is fixed at 9, the code of the tab character; every later
        // length is read from the char that follows the previous segment.
        int segmentLength = '\t';
        // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first segment and
        // step over the length char for each later one.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven values by position inside the segment and restarts
                // at each segment; for example j = 8 gives 8 % 7 = 1 and so mask 42, combined as
                // key ^ 42.
                switch (j % 7) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            // Moves pos past the segment; if text remains, the char at pos is the next segment's
            // length, otherwise the running count is returned to the caller.
            if ((pos += segmentLength) < length) {
                segmentLength = packed.charAt(pos);
            } else {
                return count;
            }
        }
    }
    
    /**
     * Validates pcode and type, maps type to one of five event kinds, and records the event in the
     * anonymous profile and the clickstream log before echoing type and pcode with a success flag.
     */
    @POST
    @Path("/{collectionId}/events")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @PermitAll
    public Response recordEvent(@PathParam("collectionId") int collectionId, Map<String, Object> body) {
        try {
            // A missing body returns 400 before any field is read.
            if (body == null) {
                return this.badRequestResponse(STRINGS[55]);
            }
            String pcode = this.stringValue(body.get(STRINGS[74]));
            String type = this.stringValue(body.get(STRINGS[19]));
            if (pcode == null || pcode.isBlank()) {
                return this.badRequestResponse(STRINGS[97]);
            }
            if (type == null || type.isBlank()) {
                return this.badRequestResponse(STRINGS[30]);
            }
            String collId = String.valueOf(collectionId);
            String productId = this.stringValue(body.get(STRINGS[115]));
            String searchQuery = this.stringValue(body.get(STRINGS[52]));
            String clickUrl = this.stringValue(body.get(STRINGS[38]));
            Object rawRank = body.get(STRINGS[31]);
            // Non-numeric or absent values fall back to defaults: rank 0 and quantity 1. A JSON
            // number 3.9 becomes 3 through intValue, while a string "2" is not a Number and yields
            // quantity 1.
            int resultRank = rawRank instanceof Number ? ((Number)rawRank).intValue() : 0;
            Object rawQty = body.get(STRINGS[125]);
            int quantity = rawQty instanceof Number ? ((Number)rawQty).intValue() : 1;
            String pageUrl = this.stringValue(body.get(STRINGS[28]));
            String referrerUrl = this.stringValue(body.get(STRINGS[133]));
            AnonymousProfileService anonSvc = AnonymousProfileService.getInstance();
            // Resolve the event type; a matching hash still needs an equal name
            int eventKind = -1;
            // Switching on the hash first and then confirming with equals keeps two different
            // types that share a hash from being treated alike; an unmatched type leaves eventKind
            // at -1.
            switch (type.hashCode()) {
                case 1014621173: {
                    if (type.equals(STRINGS[123])) {
                        eventKind = 0;
                    }
                    break;
                }
                case -906336856: {
                    if (type.equals(STRINGS[78])) {
                        eventKind = 1;
                    }
                    break;
                }
                case 94750088: {
                    if (type.equals(STRINGS[27])) {
                        eventKind = 2;
                    }
                    break;
                }
                case 164161734: {
                    if (type.equals(STRINGS[138])) {
                        eventKind = 3;
                    }
                    break;
                }
                case 883937877: {
                    if (type.equals(STRINGS[126])) {
                        eventKind = 4;
                    }
                    break;
                }
                default:
                    break;
            }
            // Kinds 0 to 3 record only when their own field is present (product id, search query
            // or click URL); when it is missing nothing is stored, yet the request still returns
            // success.
            switch (eventKind) {
                case 0: {
                    if (productId != null) {
                        anonSvc.recordProductView(pcode, productId);
                        ClickstreamService.logProductView(pcode, productId, collId, referrerUrl);
                    }
                    break;
                }
                case 1: {
                    if (searchQuery != null) {
                        anonSvc.recordSearch(pcode, searchQuery);
                        // The search is logged with a result count of 0, because the body carries
                        // no count.
                        ClickstreamService.logSearch(pcode, searchQuery, 0, collId, referrerUrl);
                    }
                    break;
                }
                case 2: {
                    if (clickUrl != null) {
                        anonSvc.recordClick(pcode, clickUrl);
                        ClickstreamService.logClick(pcode, clickUrl, searchQuery, resultRank, collId, referrerUrl);
                    }
                    break;
                }
                case 3: {
                    if (productId != null) {
                        anonSvc.recordAddToCart(pcode, productId);
                        ClickstreamService.logAddToCart(pcode, productId, quantity, collId, referrerUrl);
                    }
                    break;
                }
                case 4: {
                    // Page views go only to the clickstream, not to the anonymous profile, and are
                    // logged even when clickUrl or pageUrl is null.
                    ClickstreamService.logPageView(pcode, clickUrl, pageUrl, collId, referrerUrl);
                    break;
                }
                default: {
                    // Unknown types become a 400 whose message embeds the supplied type between
                    // two fixed fragments.
                    return this.badRequestResponse(STRINGS[25] + type + STRINGS[60]);
                }
            }
            LinkedHashMap<Object, Object> resp = new LinkedHashMap<Object, Object>();
            resp.put(STRINGS[73], true);
            resp.put(STRINGS[1], type);
            resp.put(STRINGS[16], pcode);
            return Response.ok(resp).build();
        }
        catch (Exception e) {
            // Any exception during recording is logged with its stack trace and converted into a
            // 500 through errorResponse.
            logger.error(STRINGS[89] + e.getMessage() + "", e);
            return this.errorResponse(e);
        }
    }
    
    /**
     * Links a pcode to an email and/or phone, merges the anonymous profile into the customer
     * profile when an email is known, and creates that profile if it does not exist yet. With a
     * valid private key it also returns the stored profile and journey summary.
     */
    @POST
    @Path("/{collectionId}/identify")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @PermitAll
    public Response identify(@HeaderParam("SB-PKEY") String privateKey, @PathParam("collectionId") int collectionId, Map<String, Object> body) {
        try {
            if (body == null) {
                return this.badRequestResponse(STRINGS[64]);
            }
            // A key is checked only when non-empty; an invalid key does not reject the request, it
            // only keeps the private fields out of the response.
            boolean usedPrivateKey = privateKey != null && !privateKey.isEmpty() && ConfigFile.checkPrivateKey(privateKey);
            String pcode = this.stringValue(body.get(STRINGS[16]));
            String email = this.stringValue(body.get(STRINGS[40]));
            String phone = this.stringValue(body.get(STRINGS[53]));
            String referrerUrl = this.stringValue(body.get(STRINGS[133]));
            if (pcode == null || pcode.isBlank()) {
                return this.badRequestResponse(STRINGS[120]);
            }
            // At least one of email or phone is required; an email, when given, must also match
            // the compiled pattern.
            if ((email == null || email.isBlank()) && (phone == null || phone.isBlank())) {
                return this.badRequestResponse(STRINGS[43]);
            }
            if (email != null && !email.isBlank() && !emailPattern.matcher(email).matches()) {
                return this.badRequestResponse(STRINGS[51]);
            }
            // Captured before the phone lookup, so later code can tell an email the caller sent
            // from one found through the phone.
            boolean emailProvided = email != null && !email.isBlank();
            CustomerProfileService profileService = CustomerProfileService.getInstance();
            // Without an email, try to find it through a profile known by phone
            if ((email == null || email.isBlank()) && phone != null && !phone.isBlank()) {
                CustomerProfile phoneProfile = profileService.getCustomerByPhone(phone, collectionId);
                if (phoneProfile != null && phoneProfile.getEmail() != null) {
                    email = phoneProfile.getEmail();
                }
            }
            if (email != null && !email.isBlank()) {
                // Merging needs an email, so a phone-only request with no email found skips it,
                // while the identity record below is still written.
                profileService.mergeAnonymousProfile(pcode, email, collectionId);
            }
            profileService.recordPcodeIdentity(pcode, email, phone, collectionId);
            // The clickstream identity key prefers the email and falls back to the phone.
            String identifiedKey = email == null || email.isBlank() ? phone : email;
            ClickstreamService.logIdentify(pcode, identifiedKey, String.valueOf(collectionId), referrerUrl);
            LinkedHashMap<Object, Object> resp = new LinkedHashMap<Object, Object>();
            resp.put(STRINGS[73], true);
            resp.put(STRINGS[16], pcode);
            // Example: a phone-only request without a valid key whose phone lookup finds an email
            // uses that email for merging and profile creation but omits it from the response;
            // with a valid key it is included.
            if (email != null && !email.isBlank() && (emailProvided || usedPrivateKey)) {
                resp.put(STRINGS[40], email);
            }
            if (phone != null && !phone.isBlank()) {
                resp.put(STRINGS[53], phone);
            }
            resp.put(STRINGS[49], STRINGS[13]);
            CustomerProfile profile = null;
            if (email != null && !email.isBlank()) {
                profile = profileService.getCustomerByEmail(email, collectionId);
                // Only a newly created profile is seeded from the anonymous profile and saved
                if (profile == null) {
                    profile = new CustomerProfile();
                    profile.setCollectionId(collectionId);
                    profile.setEmail(email);
                    if (phone != null && !phone.isBlank()) {
                        profile.setPhone(phone);
                    }
                    AnonymousProfile anon = AnonymousProfileService.getInstance().getProfile(pcode);
                    if (anon != null) {
                        // Only viewed products, searches and cart items are copied from the
                        // anonymous profile into the new customer profile.
                        profile.getViewedProductIds().addAll(anon.getViewedProductIds());
                        profile.getSearchQueries().addAll(anon.getSearchQueries());
                        profile.getCartProductIds().addAll(anon.getCartProductIds());
                    }
                    profileService.saveProfile(profile);
                    logger.info(STRINGS[137] + email + STRINGS[129] + pcode + STRINGS[95] + collectionId + STRINGS[61] + (anon != null));
                }
            }
            // The profile stays null when no email was resolved, so a phone-only identify never
            // returns profile data even with a valid key.
            if (usedPrivateKey) {
                if (profile != null) {
                    resp.put(STRINGS[104], profile.getCustomerId());
                    resp.put(STRINGS[93], this.profileToMap(profile));
                    String profileEmail = profile.getEmail();
                    if (profileEmail != null && !profileEmail.isEmpty()) {
                        // The referrer URL is passed as the source and becomes a campaign filter
                        // inside buildJourneySummary.
                        Map<String, Object> journeySummary = this.buildJourneySummary(profileEmail, collectionId, referrerUrl);
                        resp.put(STRINGS[36], journeySummary);
                    }
                }
            }
            logger.info(STRINGS[140] + pcode + STRINGS[54] + (email != null ? email : STRINGS[114]) + STRINGS[46] + (phone != null ? phone : STRINGS[112]) + STRINGS[66] + collectionId + STRINGS[101] + (profile != null));
            return Response.ok(resp).build();
        }
        catch (Exception e) {
            logger.error(STRINGS[136] + e.getMessage() + "", e);
            return this.errorResponse(e);
        }
    }
    
    /**
     * Builds a journey summary from events fetched by email: optional campaign filter, a cap of 50
     * events, per-stage and per-campaign counts, and a timeline with offsets between events.
     */
    private Map<String, Object> buildJourneySummary(String email, int collectionId, String source) {
        List<JourneyEvent> events = CustomerJourneyService.getJourneyByEmail(email, collectionId, 10);
        if (source != null && !source.isBlank()) {
            // Keeps only events whose campaignId equals the source; events with a null campaignId
            // are dropped when a source is set.
            events = events.stream().filter(e -> source.equals(e.campaignId)).collect(Collectors.toList());
        }
        int limit = 50;
        if (events.size() > limit) {
            events = events.subList(0, limit);
        }
        // Seeding seven stages with zero keeps them in the response in a fixed order even when
        // unused; any other stage an event carries is appended after them.
        LinkedHashMap<String, Integer> stageCounts = new LinkedHashMap<String, Integer>();
        stageCounts.put(STRINGS[106], 0);
        stageCounts.put(STRINGS[107], 0);
        stageCounts.put(STRINGS[128], 0);
        stageCounts.put(STRINGS[103], 0);
        stageCounts.put(STRINGS[6], 0);
        stageCounts.put(STRINGS[22], 0);
        stageCounts.put(STRINGS[94], 0);
        for (JourneyEvent event : events) {
            stageCounts.merge(event.stage, 1, Integer::sum);
        }
        LinkedHashMap<String, LinkedHashMap<String, Object>> campaignMap = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        for (JourneyEvent event : events) {
            // Events without a campaign still count toward stages and the timeline but get no
            // campaign entry.
            if (event.campaignId == null) continue;
            LinkedHashMap<String, Object> campData = campaignMap.computeIfAbsent(event.campaignId, cid -> {
                LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
                m.put(STRINGS[79], cid);
                m.put(STRINGS[83], 0);
                m.put(STRINGS[44], new LinkedHashMap());
                m.put(STRINGS[21], null);
                m.put(STRINGS[122], null);
                return m;
            });
            campData.put(STRINGS[82], (Integer)campData.get(STRINGS[82]) + 1);
            @SuppressWarnings("unchecked")
            Map<String, Integer> campStages = (Map<String, Integer>)campData.get(STRINGS[7]);
            campStages.merge(event.stage, 1, Integer::sum);
            // The first-seen time is set once and the last-seen time overwritten on every event,
            // so both depend on the order of the events in the list.
            if (campData.get(STRINGS[3]) == null) {
                campData.put(STRINGS[3], Instant.ofEpochMilli(event.timestamp).toString());
            }
            campData.put(STRINGS[67], Instant.ofEpochMilli(event.timestamp).toString());
        }
        // First and last timestamps come from list order, not from a min/max scan; an empty list
        // gives 0 for both and a total duration of 0.
        long firstTs = events.isEmpty() ? 0L : events.get(0).timestamp;
        long lastTs = events.isEmpty() ? 0L : events.get(events.size() - 1).timestamp;
        long totalDurationMs = lastTs - firstTs;
        List<Map<String, Object>> timeline = new ArrayList<>();
        long prevTs = firstTs;
        // Example: timestamps 1000, 1500, 4000 give offsets from start 0, 500, 3000 and gaps 0,
        // 500, 2500; total duration is 3000.
        for (JourneyEvent event : events) {
            Map<String, Object> item = event.toMap();
            item.put(STRINGS[62], event.timestamp - firstTs);
            item.put(STRINGS[45], event.timestamp - prevTs);
            item.put(STRINGS[41], Instant.ofEpochMilli(event.timestamp).toString());
            timeline.add(item);
            prevTs = event.timestamp;
        }
        LinkedHashMap<String, Object> summary = new LinkedHashMap<String, Object>();
        summary.put(STRINGS[85], timeline.size());
        summary.put(STRINGS[124], totalDurationMs);
        // A 0 timestamp, as for an empty list, yields null instead of the epoch instant.
        summary.put(STRINGS[3], firstTs > 0L ? Instant.ofEpochMilli(firstTs).toString() : null);
        summary.put(STRINGS[67], lastTs > 0L ? Instant.ofEpochMilli(lastTs).toString() : null);
        if (source != null && !source.isBlank()) {
            summary.put(STRINGS[135], source);
        }
        if (!campaignMap.isEmpty()) {
            summary.put(STRINGS[58], new ArrayList(campaignMap.values()));
        }
        summary.put(STRINGS[87], stageCounts);
        summary.put(STRINGS[70], timeline);
        return summary;
    }
    
    /**
     * Flattens a customer profile into an ordered map, copying each collection into a new
     * ArrayList so the response lists are separate objects from the profile's own.
     */
    private Map<String, Object> profileToMap(CustomerProfile p) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(STRINGS[8], p.getCustomerId());
        m.put(STRINGS[110], p.getExternalId());
        m.put(STRINGS[108], p.getPlatform());
        m.put(STRINGS[96], p.getCollectionId());
        m.put(STRINGS[14], p.getEmail());
        m.put(STRINGS[81], p.getFirstName());
        m.put(STRINGS[92], p.getLastName());
        m.put(STRINGS[35], p.getFullName());
        m.put(STRINGS[75], p.getDisplayName());
        m.put(STRINGS[47], p.getPhone());
        m.put(STRINGS[116], p.isAcceptsMarketing());
        m.put(STRINGS[12], p.getMarketingOptInLevel());
        m.put(STRINGS[111], p.getCustomerState());
        m.put(STRINGS[144], p.isVerified());
        m.put(STRINGS[98], p.getSegment());
        m.put(STRINGS[69], p.getLifetimeValue());
        m.put(STRINGS[132], p.getTotalOrders());
        m.put(STRINGS[76], p.getTotalSpent());
        m.put(STRINGS[56], p.getAverageOrderValue());
        m.put(STRINGS[127], p.getCurrency());
        m.put(STRINGS[2], p.getPricePreference());
        m.put(STRINGS[4], p.getDaysSinceLastOrder());
        m.put(STRINGS[105], p.isHighValue());
        m.put(STRINGS[119], p.isAtRisk());
        m.put(STRINGS[77], p.isNew());
        m.put(STRINGS[117], new ArrayList<>(p.getTags()));
        m.put(STRINGS[48], new ArrayList<>(p.getPurchasedCategories()));
        m.put(STRINGS[121], new ArrayList<>(p.getPurchasedBrands()));
        m.put(STRINGS[9], new ArrayList<>(p.getPreferredCategories()));
        m.put(STRINGS[130], new ArrayList<>(p.getPreferredBrands()));
        m.put(STRINGS[134], p.getNote());
        m.put(STRINGS[20], new ArrayList<>(p.getViewedProductIds()));
        m.put(STRINGS[72], new ArrayList<>(p.getViewedCategories()));
        m.put(STRINGS[42], new ArrayList<>(p.getSearchQueries()));
        m.put(STRINGS[17], new ArrayList<>(p.getWishlistProductIds()));
        m.put(STRINGS[113], new ArrayList<>(p.getCartProductIds()));
        // Custom attributes, addresses and recent purchases are added only when non-empty, so
        // their keys are absent instead of empty.
        if (p.getCustomAttributes() != null && !p.getCustomAttributes().isEmpty()) {
            m.put(STRINGS[24], p.getCustomAttributes());
        }
        if (p.getDefaultAddress() != null) {
            m.put(STRINGS[59], this.addressToMap(p.getDefaultAddress()));
        }
        if (p.getAddresses() != null && !p.getAddresses().isEmpty()) {
            ArrayList<Object> addrs = new ArrayList<Object>();
            for (Address a : p.getAddresses()) {
                addrs.add(this.addressToMap(a));
            }
            m.put(STRINGS[18], addrs);
        }
        if (p.getRecentPurchases() != null && !p.getRecentPurchases().isEmpty()) {
            ArrayList<Object> purchases = new ArrayList<Object>();
            // At most the first 10 recent purchases are emitted, in the profile's list order.
            int limit = Math.min(p.getRecentPurchases().size(), 10);
            for (int i = 0; i < limit; ++i) {
                purchases.add(this.purchasedProductToMap((PurchasedProduct)p.getRecentPurchases().get(i)));
            }
            m.put(STRINGS[109], purchases);
        }
        // Dates are emitted with toString and only when set, so unset dates leave no key.
        if (p.getFirstOrderDate() != null) {
            m.put(STRINGS[88], p.getFirstOrderDate().toString());
        }
        if (p.getLastOrderDate() != null) {
            m.put(STRINGS[100], p.getLastOrderDate().toString());
        }
        if (p.getCreatedAt() != null) {
            m.put(STRINGS[32], p.getCreatedAt().toString());
        }
        if (p.getUpdatedAt() != null) {
            m.put(STRINGS[63], p.getUpdatedAt().toString());
        }
        if (p.getLastSyncedAt() != null) {
            m.put(STRINGS[29], p.getLastSyncedAt().toString());
        }
        return m;
    }
    
    /**
     * Maps one address field by field in a fixed order; the phone uses the same STRINGS index as
     * the phone key in identify.
     */
    private Map<String, Object> addressToMap(Address a) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(STRINGS[90], a.getId());
        m.put(STRINGS[0], a.getFirstName());
        m.put(STRINGS[80], a.getLastName());
        m.put(STRINGS[33], a.getCompany());
        m.put(STRINGS[57], a.getAddress1());
        m.put(STRINGS[39], a.getAddress2());
        m.put(STRINGS[102], a.getCity());
        m.put(STRINGS[37], a.getProvince());
        m.put(STRINGS[68], a.getProvinceCode());
        m.put(STRINGS[5], a.getCountry());
        m.put(STRINGS[11], a.getCountryCode());
        m.put(STRINGS[65], a.getZip());
        m.put(STRINGS[53], a.getPhone());
        m.put(STRINGS[143], a.isDefault());
        m.put(STRINGS[84], a.getFullAddress());
        return m;
    }
    
    private Map<String, Object> purchasedProductToMap(PurchasedProduct pp) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(STRINGS[131], pp.getProductId());
        m.put(STRINGS[34], pp.getProductName());
        m.put(STRINGS[86], pp.getSku());
        m.put(STRINGS[99], pp.getCategory());
        m.put(STRINGS[50], pp.getBrand());
        m.put(STRINGS[10], pp.getPrice());
        m.put(STRINGS[71], pp.getQuantity());
        m.put(STRINGS[26], pp.getOrderId());
        // The purchase date is emitted only when present.
        if (pp.getPurchaseDate() != null) {
            m.put(STRINGS[141], pp.getPurchaseDate().toString());
        }
        return m;
    }
    
    private Response errorResponse(Exception e) {
        // Map.of rejects null values, so a null exception message is replaced with a fixed
        // fallback text.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Map.of(STRINGS[73], false, STRINGS[118], e.getMessage() != null ? e.getMessage() : STRINGS[15])).build();
    }
    
    private Response badRequestResponse(String msg) {
        return Response.status(Response.Status.BAD_REQUEST).entity(Map.of(STRINGS[139], false, STRINGS[23], msg)).build();
    }
    
    /**
     * Strings pass through unchanged, null stays null, and anything else uses toString; for
     * example Integer 42 becomes "42".
     */
    private static String stringValue(Object value) {
        return value instanceof String ? (String)value : (value == null ? null : value.toString());
    }
}
