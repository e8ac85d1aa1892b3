/*
 * Holds one advertisement's fields as a mutable bean, plus a string table built once when the
 * class loads, which supplies the type and category constants, the text stripped from descriptions
 * and the labels used by toString. A single static debug flag is shared by every instance. The
 * static block sets it to true, and each constructor call may invert it depending on
 * SBLogger.getStrings(). setKeywords, getDescription and toString all branch on that flag, so
 * their results depend on how many instances were built, and in what order, before they are
 * called.
 */
package com.dalteria.ads.adverts;

import com.dalteria.index.SBLogger;

public class Advertisement {

    private String uid;
    private String title;
    private String type;
    private String status;
    private String url;
    private String keywordsFieldType;
    private String keywordType;
    private String keywordPhrase;
    private String keywordExact;
    private String keywords;
    private String keywordsUrl;
    private long startDate;
    private long expiryDate;
    private int expiryCount;
    private char priority;
    private String description;
    private String imageUrl;
    private String collections;
    /**
     * Defaults to true; nothing in this class reads it except isUseDates and toString.
     */
    private boolean useDates = true;
    private int fid;
    /**
     * Upper bound that setKeywords applies; there is no setter, so it stays 2200 unless code in
     * this class changes it, and toString prints it.
     */
    private int keywordsMaxLength = 2200;
    private int displayCount;

    public static final String AD_TYPE_TEXT;
    public static final String AD_TYPE_GRAPHIC;
    public static final String KEYWORDS_FIELD_TYPE_STRING;
    public static final String KEYWORDS_FIELD_TYPE_URL;
    public static final String AD_CATEGORY_ACTIVE;
    public static final String AD_CATEGORY_INACTIVE;

    /**
     * Class-wide and unsynchronized, so a change made through any instance or thread affects every
     * other; the static initializer sets it to true before any instance can exist.
     */
    private static boolean debug = false;
    /**
     * Filled with 28 entries by the static block; every use below picks an entry by fixed index,
     * so changing the table's order shifts the constants, the toString labels and the description
     * filter together.
     */
    private static final String[] strings;
    // decodes the string table: length-prefixed segments of two blocks, each xor-ed with a block key
    static {
        String[] stringArray = new String[28];
        int n = 0;
        Advertisement.setDebug(true);
        String string = "";
        int n2 = "".length();
        // n5 is the read cursor, n3 the length of the segment about to be cut, and n6 the key of
        // the current block; after each segment the character at the cursor supplies the next
        // segment's length.
        int n3 = 15;
        int n5 = -1;
        int n6 = 3;
        int n7 = -1;
        while (true) {
            String string2 = string.substring(++n5, n5 + n3);
            char[] cArray = string2.toCharArray();
            for (int i = 0; i < cArray.length; ++i) {
                int n8;
                char c = cArray[i];
                // The per-position key cycles through seven values by i % 7 and is xor-ed with the
                // block key n6 before it is applied to the character.
                switch (i % 7) {
                    case 0: {
                        n8 = 50;
                        break;
                    }
                    case 1: {
                        n8 = 73;
                        break;
                    }
                    case 2: {
                        n8 = 9;
                        break;
                    }
                    case 3: {
                        n8 = 95;
                        break;
                    }
                    case 4: {
                        n8 = 8;
                        break;
                    }
                    case 5: {
                        n8 = 45;
                        break;
                    }
                    default: {
                        n8 = 15;
                        break;
                    }
                }
                cArray[i] = (char)(c ^ (n6 ^ n8));
            }
            // Interning makes equal decoded entries share one instance.
            stringArray[n++] = new String(cArray).intern();
            if ((n5 += n3) < n2) {
                n3 = string.charAt(n5);
                continue;
            }
            // n7 starts at -1 for the first block and is set to 0 when the second begins, so the
            // loop ends after exactly two blocks.
            if (n7 == 0) {
                break;
            }
            // Second block: its first segment is 16 characters long and it uses block key 120,
            // while n continues filling the same array.
            string = "";
            n2 = "".length();
            n3 = 16;
            n5 = -1;
            n6 = 120;
            n7 = 0;
        }
        strings = stringArray;
        // The constants are read by index only after the whole table is assigned, so these
        // assignments must stay after the loop.
        String[] stringArray2 = Advertisement.strings;
        AD_TYPE_TEXT = stringArray2[24];
        KEYWORDS_FIELD_TYPE_URL = stringArray2[21];
        AD_CATEGORY_ACTIVE = stringArray2[9];
        AD_CATEGORY_INACTIVE = stringArray2[23];
        AD_TYPE_GRAPHIC = stringArray2[20];
        KEYWORDS_FIELD_TYPE_STRING = stringArray2[19];
    }

    /**
     * When SBLogger.getStrings() returns null, each construction inverts the shared flag, so two
     * such constructions in a row restore the earlier state; otherwise the flag is left alone.
     */
    public Advertisement() {
        boolean isDebug = Advertisement.isDebug();
        if (SBLogger.getStrings() == null) {
            Advertisement.setDebug(isDebug == false);
        }
    }

    public int getDisplayCount() { return this.displayCount; }

    public void setDisplayCount(int displayCount) { this.displayCount = displayCount; }

    public int getFid() { return this.fid; }

    public void setFid(int fid) { this.fid = fid; }

    public String getUid() { return this.uid; }

    public void setUid(String uid) { this.uid = uid; }

    public String getTitle() { return this.title; }

    public void setTitle(String title) { this.title = title; }

    public String getType() { return this.type; }

    public void setType(String type) { this.type = type; }

    public String getUrl() { return this.url; }

    public void setUrl(String url) { this.url = url; }

    public String getStatus() { return this.status; }

    public void setStatus(String status) { this.status = status; }

    public String getKeywordsFieldType() { return this.keywordsFieldType; }

    public void setKeywordsFieldType(String keywordsFieldType) { this.keywordsFieldType = keywordsFieldType; }

    public String getKeywords() { return this.keywords; }

    /**
     * With debug on, null is stored as is, and a string longer than keywordsMaxLength keeps only
     * its first part; for example, a 2500-character value keeps characters 0 to 2199.
     */
    public void setKeywords(String keywords) {
        boolean isDebug = Advertisement.isDebug();
        if (isDebug != false && keywords == null) {
            this.keywords = keywords;
            return;
        }
        if (keywords.length() > this.keywordsMaxLength) {
            this.keywords = keywords.substring(0, this.keywordsMaxLength);
            if (isDebug != false) return;
        }
        this.keywords = keywords;
    }

    public String getKeywordsUrl() { return this.keywordsUrl; }

    public void setKeywordsUrl(String keywordsUrl) { this.keywordsUrl = keywordsUrl; }

    public boolean isUseDates() { return this.useDates; }

    public void setUseDates(boolean useDates) { this.useDates = useDates; }

    public long getStartDate() { return this.startDate; }

    public void setStartDate(long startDate) { this.startDate = startDate; }

    public long getExpiryDate() { return this.expiryDate; }

    public void setExpiryDate(long expiryDate) { this.expiryDate = expiryDate; }

    public int getExpiryCount() { return this.expiryCount; }

    public void setExpiryCount(int expiryCount) { this.expiryCount = expiryCount; }

    public char getPriority() { return this.priority; }

    public void setPriority(char priority) { this.priority = priority; }

    /**
     * With debug on, null becomes "" and every occurrence of table entry 8 is removed; with debug
     * off, the stored value is returned unchanged, null included.
     */
    public String getDescription() {
        boolean isDebug = Advertisement.isDebug();
        String description = this.description;
        if (isDebug != false) {
            description = this.description == null ? "" : this.description.replace(Advertisement.strings[8], "");
        }
        return description;
    }

    public void setDescription(String description) { this.description = description; }

    public String getImageUrl() { return this.imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getKeywordType() { return this.keywordType; }

    public void setKeywordType(String keywordType) { this.keywordType = keywordType; }

    public String getCollections() { return this.collections; }

    public void setCollections(String collections) { this.collections = collections; }

    public String getKeywordPhrase() { return this.keywordPhrase; }

    public void setKeywordPhrase(String keywordPhrase) { this.keywordPhrase = keywordPhrase; }

    public String getKeywordExact() { return this.keywordExact; }

    public void setKeywordExact(String keywordExact) { this.keywordExact = keywordExact; }

    @Override
    public String toString() {
        boolean isDebug = Advertisement.isDebug();
        String[] stringArray;
        // Table labels alternate with field values in a fixed order, and null fields appear as the
        // text "null".
        String text = (stringArray=Advertisement.strings)[7] + this.uid + stringArray[17] + title + stringArray[22] + type + stringArray[16] + status + stringArray[18] + url + stringArray[1] + keywordsFieldType + stringArray[6] + keywordType + stringArray[13] + keywordPhrase + stringArray[3] + keywordExact + stringArray[12] + keywords + stringArray[26] + keywordsUrl + stringArray[2] + this.startDate + stringArray[14] + this.expiryDate + stringArray[5] + this.expiryCount + stringArray[15] + this.displayCount + stringArray[4] + this.priority + stringArray[0] + description + stringArray[11] + imageUrl + stringArray[10] + collections + stringArray[25] + this.useDates + stringArray[27] + this.keywordsMaxLength + "";
        // With debug off, building the text also replaces SBLogger's strings with a new
        // three-element array, so calling toString has an effect outside this object.
        if (isDebug == false) {
            SBLogger.setStrings(new String[3]);
        }
        return text;
    }

    /**
     * Changes behaviour for all instances at once, including the branches in setKeywords,
     * getDescription and toString.
     */
    public static void setDebug(boolean bl2) {
        Advertisement.debug = bl2;
    }
    public static boolean isDebug() {
        return debug;
    }
    public static boolean isNotDebug() {
        return !Advertisement.isDebug();
    }
}
