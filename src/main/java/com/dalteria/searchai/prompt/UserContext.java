/*
 * Collects a user's identity, search and shopping history, preferences and campaign, journey and
 * audience data through fluent setters, then turns it into a map of prompt-template variables with
 * toPromptVariables. Most list setters insert at index 0, so each list's head holds the newest
 * entries, and the subList(0, n) caps used during rendering keep the latest n. Every variable key,
 * label and connector comes from the TEXT array, which the static initializer fills once at class
 * load through decodeInto. buildPromptText picks one of three narrative branches by platform, two
 * of which share appendDetails, and formatItems renders item lists for both the map and the
 * narrative.
 */
package com.dalteria.searchai.prompt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User Context - Data class containing user preferences, history, and session info
 * Feeds into prompts to personalize LLM responses
 */

public class UserContext {
    
    // ==================== User Identity ====================
    
    private String userId;
    private String sessionId;
    private String role;
    private String department;
    
    // ==================== Search History ====================
    
    private List<String> recentSearches = new ArrayList<>();
    private List<String> clickedResults = new ArrayList<>();
    private List<String> viewedDocuments = new ArrayList<>();
    
    // ==================== Preferences ====================
    
    private Map<String, Double> topicInterests = new HashMap<>();  // topic -> interest score
    private List<EcommerceItem> purchaseHistory = new ArrayList<>();
    private List<EcommerceItem> cartItems = new ArrayList<>();
    private List<EcommerceItem> wishlistItems = new ArrayList<>();
    private List<String> viewedProducts = new ArrayList<>();
    private List<String> favoriteCategories = new ArrayList<>();
    private List<String> favoriteBrands = new ArrayList<>();

    
    // ==================== Personalization ====================
    
    private String pricePreference;
    private String preferredLanguage;
    private String responseStyle;
    private List<String> tags = new ArrayList<>();
    private Map<String, String> customPreferences = new HashMap<>();
    
    // ==================== Metadata ====================
    
    private String platform;
    private String source;  // source system identifier
    private long createdAt;

    // ==================== Behavioral / interaction metadata ====================
    // Campaign / promotion context
    private String campaignId;
    private String campaignType;

    // Journey / session behavior
    private String journeyStage;
    private int    journeyEventCount;
    private long   journeyDurationMs;
    private List<String> journeyProducts = new ArrayList<>();

    // Segmentation / audience
    private String customerSegment;
    private boolean highValue;
    private boolean atRisk;
    private List<String> audiences = new ArrayList<>();

    // Lifecycle
    private String lifecycleStage;

    // Prompt text fragments, kept encoded and decoded once when the class loads
    private static final String[] TEXT;

    static {
        // The array has 70 slots, and the two decodeInto calls fill it in sequence: the first
        // returns how many entries it wrote, and the second starts writing at that index.
        String[] decoded = new String[70];
        int count = decodeInto(decoded, 0, "", 8, 83);
        decodeInto(decoded, count, "", 15, 84);
        TEXT = decoded;
    }

    /**
     * Decodes length-prefixed segments of an encoded string into the target array,
     * returning the next free index.
     */
    private static int decodeInto(String[] target, int count, String encoded, int firstLength, int key) {
        // The first segment is read at firstLength. Each of its chars is XORed with key ^ mask,
        // where mask cycles through seven fixed values by index % 7, and the result is interned
        // into target. After each segment, the char at pos is itself the length of the next
        // segment, so the loop alternates a length char and a payload until pos reaches the end of
        // the string.
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = encoded.substring(pos, pos + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 124;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 9;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            if (pos >= encoded.length()) {
                return count;
            }
            // The length prefix is a raw char value, so one segment can be up to 65535 chars long;
            // pos++ then skips the prefix so the next substring starts at the payload.
            length = encoded.charAt(pos);
            pos++;
        }
    }
    
    // ==================== Constructor ====================
    
    public UserContext() {
        // createdAt is stamped in epoch milliseconds at construction, and the three factories
        // below all go through this constructor, so they get it too.
        this.createdAt = System.currentTimeMillis();
    }
    
    /**
     * Each factory sets a few identity fields plus a platform label taken from TEXT;
     * buildPromptText later compares platform against TEXT entries to choose its narrative branch.
     */
    public static UserContext forWebsite(String userId, String sessionId) {
        UserContext ctx = new UserContext();
        ctx.userId = userId;
        ctx.sessionId = sessionId;
        ctx.platform = TEXT[57];
        return ctx;
    }
    
    public static UserContext forWorkplace(String userId, String role, String department) {
        UserContext ctx = new UserContext();
        ctx.userId = userId;
        ctx.role = role;
        ctx.department = department;
        ctx.platform = TEXT[51];
        return ctx;
    }
    
    public static UserContext forEcommerce(String userId, String source) {
        UserContext ctx = new UserContext();
        ctx.userId = userId;
        ctx.platform = TEXT[41];
        ctx.source = source;
        return ctx;
    }


    // ==================== Convert to Variables ====================
    
    /**
     * Convert user context to variables map for prompt templates
     */
    public Map<String, String> toPromptVariables() {
        // Most keys are added only when their field is non-null or non-empty. The exceptions are
        // the identity key and the TEXT[2] summary, which are put even when empty, and the
        // audience block, whose else branch stores empty values under two other keys.
        Map<String, String> vars = new HashMap<>();
        
        // User identity
        StringBuilder identity = new StringBuilder();
        // Each identity part is a label, the value and a closing fragment; trim() at the end
        // strips outer whitespace, so a context with none of these four fields yields an empty
        // string.
        if (role != null) identity.append(TEXT[44]).append(role).append(TEXT[34]);
        if (department != null) identity.append(TEXT[38]).append(department).append(TEXT[34]);
        if (pricePreference != null) identity.append(TEXT[35]).append(pricePreference).append(TEXT[34]);
        if (responseStyle != null) identity.append(TEXT[29]).append(responseStyle).append(TEXT[24]);
        vars.put(TEXT[25], identity.toString().trim());

        // Recent searches
        if (!recentSearches.isEmpty()) {
            // subList(0, min(5, size)) keeps the five newest searches because addRecentSearch
            // inserts at the head; with three entries it takes all three.
            vars.put(TEXT[19], String.join(TEXT[36],
                recentSearches.subList(0, Math.min(5, recentSearches.size()))));
        }

        // Viewed documents
        if (!viewedDocuments.isEmpty()) {
            vars.put(TEXT[68], String.join(TEXT[36],
                viewedDocuments.subList(0, Math.min(5, viewedDocuments.size()))));
        }

        // Viewed products
        if (!viewedProducts.isEmpty()) {
            vars.put(TEXT[58], String.join(TEXT[36],
                viewedProducts.subList(0, Math.min(5, viewedProducts.size()))));
        }

        // Topic interests
        if (!topicInterests.isEmpty()) {
            // Sorting by score in descending order and then limiting to 5 picks the strongest
            // topics: scores {a:0.9, b:0.2, c:0.5} give a, c, b. Equal scores keep HashMap
            // iteration order, which is not insertion order.
            List<String> topTopics = topicInterests.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(5)
                .map(Map.Entry::getKey)
                .toList();
            vars.put(TEXT[62], String.join(TEXT[36], topTopics));
        }

        // Favorite categories and brands
        if (!favoriteCategories.isEmpty()) {
            // Categories and brands are joined in full with no cap, in insertion order; their add
            // methods already drop duplicates.
            vars.put(TEXT[17], String.join(TEXT[36], favoriteCategories));
        }

        if (!favoriteBrands.isEmpty()) {
            vars.put(TEXT[48], String.join(TEXT[36], favoriteBrands));
        }

        // Cart items
        if (!cartItems.isEmpty()) {
            // Cart items are rendered in full through formatItems, while purchase history below is
            // capped at the five most recent.
            vars.put(TEXT[52], formatItems(cartItems));
        }

        // Purchase history
        if (!purchaseHistory.isEmpty()) {
            vars.put(TEXT[22], formatItems(
                purchaseHistory.subList(0, Math.min(5, purchaseHistory.size()))));
        }

        // Combined natural-language summary
        String userBehavior = buildPromptText();
        // The summary from buildPromptText reads the same fields again in sentence form, so a
        // field can appear both under its own key and inside this text.
        vars.put(TEXT[2], userBehavior);

        if (platform != null) vars.put(TEXT[3], platform);
        if (source != null) vars.put(TEXT[56], source);
        if (preferredLanguage != null) vars.put(TEXT[55], preferredLanguage);

        if (campaignId != null) vars.put(TEXT[61], campaignId);
        if (campaignType != null) vars.put(TEXT[28], campaignType);
        if (journeyStage != null) vars.put(TEXT[30], journeyStage);
        if (journeyProducts != null && !journeyProducts.isEmpty())
            vars.put(TEXT[65], String.join(TEXT[36], journeyProducts.subList(0, Math.min(10, journeyProducts.size()))));
        // Duration is shown as whole seconds when under a minute and as whole minutes otherwise,
        // with integer division truncating: 45000 ms gives 45, and 150000 ms gives 150 s and so 2.
        // A zero or negative duration adds no key.
        if (journeyDurationMs > 0) vars.put(TEXT[53], (journeyDurationMs / 1000) < 60 ? (journeyDurationMs / 1000) + "" : (journeyDurationMs / 1000 / 60) + "");
        if (customerSegment != null) vars.put(TEXT[16], customerSegment);
        // Audiences are capped at ten here and at eight in buildPromptText. addAudience already
        // filters out null, blank and duplicate entries.
        if (audiences != null && !audiences.isEmpty()) {
            String aeds = String.join(TEXT[36], audiences.subList(0, Math.min(10, audiences.size())));
            vars.put(TEXT[14], aeds);
            // The behavioural string starts with the TEXT[1] label, then the joined audiences, and
            // adds the lifecycle stage only when it is non-blank.
            StringBuilder behavioural = new StringBuilder(TEXT[1]);
            behavioural.append(aeds);
            behavioural.append("");

            if (lifecycleStage != null && !lifecycleStage.isBlank()) {
                behavioural.append(TEXT[23]).append(lifecycleStage).append("");
            }
            vars.put(TEXT[39], behavioural.toString());
        } else {
            vars.put(TEXT[43], "");
            vars.put(TEXT[10], "");
        }
        // lifecycleStage gets its own key whenever it is non-null, even if blank, unlike the
        // behavioural text above, which requires it to be non-blank.
        if (lifecycleStage != null) vars.put(TEXT[20], lifecycleStage);



        return vars;
    }
    
    /**
     * Build a natural language prompt context
     */
    private String buildPromptText() {
        // Only one of the three platform branches runs; the audience, lifecycle and response-style
        // sentences after them are added for every platform.
        StringBuilder sb = new StringBuilder();

        if (TEXT[21].equals(platform)) {
            sb.append(TEXT[13])
                    .append(role != null ? role : TEXT[54]);

            if (department != null) {
                sb.append(TEXT[45]).append(department);
            }
            sb.append(TEXT[34]);

            // Unlike toPromptVariables, this lists every topic key in HashMap order, with no
            // ranking by score and no cap.
            if (!topicInterests.isEmpty()) {
                sb.append(TEXT[26])
                        .append(String.join(TEXT[36], topicInterests.keySet()))
                        .append(TEXT[34]);
            }

            // Only the three newest searches go into the narrative, against five in the variables
            // map.
            if (!recentSearches.isEmpty()) {
                sb.append(TEXT[8])
                        .append(String.join(TEXT[36],
                                recentSearches.subList(0, Math.min(3, recentSearches.size()))))
                        .append(TEXT[34]);
            }
        } else if (TEXT[63].equals(platform)) {
            appendDetails(sb);
        } else {
            // Any non-empty favourites, purchases or cart count as a shopping context, which gets
            // the full detail block; otherwise only topic interests are mentioned, if there are
            // any. Viewed products alone do not count.
            boolean shoppingContext = !favoriteCategories.isEmpty() ||
                    !favoriteBrands.isEmpty() ||
                    !purchaseHistory.isEmpty() ||
                    !cartItems.isEmpty();
            if (shoppingContext) {
                appendDetails(sb);
            } else if (!topicInterests.isEmpty()) {
                sb.append(TEXT[6])
                        .append(String.join(TEXT[36], topicInterests.keySet()))
                        .append(TEXT[34]);
            }

            // Recent searches are added in this branch whether or not a shopping context was
            // found.
            if (!recentSearches.isEmpty()) {
                sb.append(TEXT[49])
                        .append(String.join(TEXT[36],
                                recentSearches.subList(0, Math.min(3, recentSearches.size()))))
                        .append(TEXT[34]);
            }
        }

        if (audiences != null && !audiences.isEmpty()) {
            sb.append(TEXT[31])
                    .append(String.join(TEXT[36], audiences.subList(0, Math.min(8, audiences.size()))))
                    .append(TEXT[34]);
        }

        if (lifecycleStage != null && !lifecycleStage.isBlank()) {
            sb.append(TEXT[66]).append(lifecycleStage).append(TEXT[34]);
        }

        if (responseStyle != null) {
            sb.append(TEXT[0]).append(responseStyle).append(TEXT[60]);
        }
        // trim() removes outer whitespace left by the fragments, so a context with nothing to say
        // returns an empty string.
        return sb.toString().trim();
    }

    /**
     * Appends one sentence per populated shopping, campaign, journey and segment field, in a fixed
     * order, each closed by a TEXT fragment; it writes nothing when all of them are empty.
     */
    private void appendDetails(StringBuilder sb){
        if (!favoriteCategories.isEmpty())
            sb.append(TEXT[67])
                    .append(String.join(TEXT[36], favoriteCategories))
                    .append(TEXT[33]);

        if (!favoriteBrands.isEmpty())
            sb.append(TEXT[11])
                    .append(String.join(TEXT[36], favoriteBrands))
                    .append(TEXT[34]);

        if (pricePreference != null)
            sb.append(TEXT[15])
                    .append(pricePreference)
                    .append(TEXT[34]);

        if (!purchaseHistory.isEmpty())
            sb.append(TEXT[50])
                    .append(formatItems(purchaseHistory.subList(0, Math.min(5, purchaseHistory.size()))))
                    .append(TEXT[34]);

        if (!cartItems.isEmpty())
            sb.append(TEXT[12])
                    .append(formatItems(cartItems))
                    .append(TEXT[34]);

        if (!viewedProducts.isEmpty())
            sb.append(TEXT[59])
                    .append(String.join(TEXT[36], viewedProducts.subList(0, Math.min(3, viewedProducts.size()))))
                    .append(TEXT[34]);

        if (campaignId != null) {
            // The campaign type only appears inside the campaign sentence, so a type set without
            // an id is never mentioned.
            sb.append(TEXT[37]).append(campaignId);
            if (campaignType != null) sb.append(TEXT[18]).append(campaignType).append("");
            sb.append(TEXT[34]);
        }

        if (journeyStage != null) {
            sb.append(TEXT[4]).append(journeyStage).append(TEXT[7]);
        }

        if (journeyProducts != null && !journeyProducts.isEmpty()) {
            // The narrative takes the first five journey products, whereas the variables map takes
            // up to ten.
            sb.append(TEXT[69]).append(String.join(TEXT[36], journeyProducts.subList(0, Math.min(5, journeyProducts.size())))).append(TEXT[34]);
        }



        if (customerSegment != null) {
            // Lowercasing makes the segment match ignore case. The three recognised segments
            // append fixed sentences; any other value is echoed with its original casing.
            String seg = customerSegment.toLowerCase();
            if (seg.equals(TEXT[64])) {
                sb.append(TEXT[32]);
            } else if (seg.equals(TEXT[5])) {
                sb.append(TEXT[40]);
            } else if (seg.equals(TEXT[27])) {
                sb.append(TEXT[9]);
            } else {
                sb.append(TEXT[46]).append(customerSegment).append(TEXT[34]);
            }
        }

    }


    /**
     * Each item becomes its name, followed by TEXT[47] and the category when one is set, and the
     * items are joined with TEXT[42]. For items A with category X and B without one, the result is
     * A + TEXT[47] + X + TEXT[42] + B. A null name is concatenated as the text "null".
     */
    private String formatItems(List<EcommerceItem> items) {
        if (items == null || items.isEmpty()) return "";
        return items.stream()
                .map(item -> item.name +
                        (item.category != null ? TEXT[47] +  item.category  + "" : ""))
                .reduce((first, second) -> first + TEXT[42] + second)
                .orElse("");
    }
    
    // ==================== Builder Methods ====================
    
    public UserContext withUserId(String userId) {
        this.userId = userId;
        return this;
    }
    
    public UserContext withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }
    
    public UserContext withRole(String role) {
        this.role = role;
        return this;
    }
    
    public UserContext withDepartment(String department) {
        this.department = department;
        return this;
    }
    
    /**
     * The newest search goes to index 0. When an eleventh arrives, the list is copied down to ten,
     * dropping the oldest. The copy replaces the field, so a list obtained earlier from
     * getRecentSearches no longer reflects later additions.
     */
    public UserContext addRecentSearch(String search) {
        recentSearches.add(0, search);
        if (recentSearches.size() > 10) {
            recentSearches = new ArrayList<>(recentSearches.subList(0, 10));
        }
        return this;
    }
    
    public UserContext addClickedResult(String title) {
        // Clicked results, viewed documents, purchases and viewed products are prepended with no
        // cap here; only rendering truncates them, by taking their heads.
        clickedResults.add(0, title);
        return this;
    }
    
    public UserContext addViewedDocument(String docId) {
        viewedDocuments.add(0, docId);
        return this;
    }
    
    public UserContext addTopicInterest(String topic, double score) {
        // put replaces any earlier score for the same topic, so the last call wins.
        topicInterests.put(topic, score);
        return this;
    }
    
    public UserContext addPurchase(EcommerceItem item) {
        purchaseHistory.add(0, item);
        return this;
    }
    
    public UserContext addCartItem(EcommerceItem item) {
        // Cart and wishlist items are appended at the end, so their order is insertion order
        // rather than newest first.
        cartItems.add(item);
        return this;
    }
    
    public UserContext addWishlistItem(EcommerceItem item) {
        wishlistItems.add(item);
        return this;
    }
    
    public UserContext addViewedProduct(String productId) {
        viewedProducts.add(0, productId);
        return this;
    }
    
    public UserContext addFavoriteCategory(String category) {
        // contains is a linear equality check. A repeated category is ignored and keeps its first
        // position; a null category can be added once.
        if (!favoriteCategories.contains(category)) {
            favoriteCategories.add(category);
        }
        return this;
    }
    
    public UserContext addFavoriteBrand(String brand) {
        if (!favoriteBrands.contains(brand)) {
            favoriteBrands.add(brand);
        }
        return this;
    }

    
    public UserContext withPricePreference(String preference) {
        this.pricePreference = preference;
        return this;
    }
    
    public UserContext withLanguage(String language) {
        this.preferredLanguage = language;
        return this;
    }
    
    public UserContext withResponseStyle(String style) {
        this.responseStyle = style;
        return this;
    }
    
    public UserContext addCustomPreference(String key, String value) {
        customPreferences.put(key, value);
        return this;
    }

    // ==================== Fluent setters for behavioral fields ====================
    public UserContext withCampaignId(String id) { this.campaignId = id; return this; }
    public UserContext withCampaignType(String t) { this.campaignType = t; return this; }
    public UserContext withJourneyStage(String js) { this.journeyStage = js; return this; }
    public UserContext withJourneyEventCount(int c) { this.journeyEventCount = c; return this; }
    public UserContext withJourneyDurationMs(long ms) { this.journeyDurationMs = ms; return this; }
    public UserContext addJourneyProduct(String p) {
        // Null and duplicate products are ignored, and new ones are appended, so the rendering
        // caps keep the earliest-added products, unlike searches.
        if (p != null && !journeyProducts.contains(p)) journeyProducts.add(p);
        return this;
    }
    public UserContext withCustomerSegment(String s) { this.customerSegment = s; return this; }
    public UserContext withHighValue(boolean v) { this.highValue = v; return this; }
    public UserContext withAtRisk(boolean v) { this.atRisk = v; return this; }
    public UserContext addAudience(String audience) {
        // Blank and null audiences are dropped before the duplicate check, so the list only ever
        // holds distinct non-blank names.
        if (audience == null || audience.isBlank()) return this;
        if (!audiences.contains(audience)) audiences.add(audience);
        return this;
    }
    public UserContext withAudiences(Collection<String> list) {
        // A null collection is ignored, and each element passes through addAudience, so the same
        // filtering applies.
        if (list == null) return this;
        for (String audience : list) addAudience(audience);
        return this;
    }
    public UserContext withLifecycleStage(String s) { this.lifecycleStage = s; return this; }

    
    // ==================== Getters ====================
    
    public String getUserId() { return userId; }
    public String getSessionId() { return sessionId; }
    public String getUserRole() { return role; }
    public String getDepartment() { return department; }
    public List<String> getRecentSearches() { return recentSearches; }
    public List<String> getClickedResults() { return clickedResults; }
    public List<String> getViewedDocuments() { return viewedDocuments; }
    public Map<String, Double> getTopicInterests() { return topicInterests; }
    public List<EcommerceItem> getPurchaseHistory() { return purchaseHistory; }
    public List<EcommerceItem> getCartItems() { return cartItems; }
    public List<EcommerceItem> getWishlistItems() { return wishlistItems; }
    public List<String> getViewedProducts() { return viewedProducts; }
    public List<String> getFavoriteCategories() { return favoriteCategories; }
    public List<String> getFavoriteBrands() { return favoriteBrands; }
    public String getPricePreference() { return pricePreference; }
    public String getPreferredLanguage() { return preferredLanguage; }
    public String getResponseStyle() { return responseStyle; }
    public String getPlatform() { return platform; }
    public String getSource() { return source; }
    public Map<String, String> getCustomPreferences() { return customPreferences; }

    // Getters for behavioral fields
    public String getCampaignId() { return campaignId; }
    public String getCampaignType() { return campaignType; }
    public String getJourneyStage() { return journeyStage; }
    public int getJourneyEventCount() { return journeyEventCount; }
    public long getJourneyDurationMs() { return journeyDurationMs; }
    public List<String> getJourneyProducts() { return journeyProducts; }
    public String getCustomerSegment() { return customerSegment; }
    public boolean isHighValue() { return highValue; }
    public boolean isAtRisk() { return atRisk; }
    public List<String> getAudiences() { return audiences; }
    public String getLifecycleStage() { return lifecycleStage; }

    
    // ==================== Inner Class ====================
    
    public static class EcommerceItem {
        public String id;
        public String name;
        public String category;
        public String brand;
        public double price;
        public Map<String, String> attributes = new HashMap<>();
        public long timestamp;
        
        public EcommerceItem() {
            // The timestamp is set at construction, and both other constructors chain through
            // this(), so every item gets one.
            this.timestamp = System.currentTimeMillis();
        }
        
        public EcommerceItem(String id, String name, String category) {
            this();
            this.id = id;
            this.name = name;
            this.category = category;
        }
        
        public EcommerceItem(String id, String name, String category, String brand, double price) {
            // Chains to the three-argument constructor, which in turn chains to the no-argument
            // one, then adds brand and price.
            this(id, name, category);
            this.brand = brand;
            this.price = price;
        }
        
        public EcommerceItem withAttribute(String key, String value) {
            // Attributes are stored per item, and a repeated key overwrites its earlier value.
            attributes.put(key, value);
            return this;
        }
    }

}
