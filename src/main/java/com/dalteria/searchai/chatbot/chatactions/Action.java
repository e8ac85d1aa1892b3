package com.dalteria.searchai.chatbot.chatactions;

public class Action {

    public static final String KEYWORDS_FIELD_TYPE_STRING;
    public static final String KEYWORDS_FIELD_TYPE_URL;
    public static final String KEYWORDS_FIELD_TYPE_EMAIL;
    public static final String KEYWORDS_FIELD_TYPE_PHONE;
    public static final String KEYWORDS_FIELD_TYPE_DOWNLOAD;

    private String uid;
    private String name;
    private String actionType;
    private String buttonDisplay;
    private String status;
    private String resource;
    private String keywordsFieldType;
    private String matchType;
    private String keywordPhrase;
    private String keywordExact;
    private String keywords;
    private String keywordsUrl;
    private long startDate;
    private long expiryDate;
    private int expiryCount;
    private char priority;
    private String description;
    private String chatBots;

    private boolean useDates = true;

    private int maxKeywordLength = 2200;

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.displayCount = displayCount;
    }

    private int displayCount;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKeywordsFieldType() {
        return keywordsFieldType;
    }

    public void setKeywordsFieldType(String keywordsFieldType) {
        this.keywordsFieldType = keywordsFieldType;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        if (keywords == null) {
            this.keywords = keywords;
            return;
        }

        //If the length of the keywords field is > maxKeywordLength, truncate to take only maxKeywordLength characters
        if (keywords.length() > maxKeywordLength) {
            this.keywords = keywords.substring(0, maxKeywordLength);
        } else this.keywords = keywords;
    }

    public String getKeywordsUrl() {
        return keywordsUrl;
    }

    public void setKeywordsUrl(String keywordsUrl) {
        this.keywordsUrl = keywordsUrl;
    }

    public boolean isUseDates() {
        return useDates;
    }

    public void setUseDates(boolean useDates) {
        this.useDates = useDates;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getExpiryCount() {
        return expiryCount;
    }

    public void setExpiryCount(int expiryCount) {
        this.expiryCount = expiryCount;
    }

    public char getPriority() {
        return priority;
    }

    public void setPriority(char priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getChatBots() {
        return chatBots;
    }

    public void setChatBots(String chatBots) {
        this.chatBots = chatBots;
    }

    public String getKeywordPhrase() {
        return keywordPhrase;
    }

    public void setKeywordPhrase(String keywordPhrase) {
        this.keywordPhrase = keywordPhrase;
    }

    public String getKeywordExact() {
        return keywordExact;
    }

    public void setKeywordExact(String keywordExact) {
        this.keywordExact = keywordExact;
    }

    public String getButtonDisplay() {
        return buttonDisplay;
    }

    public void setButtonDisplay(String buttonDisplay) {
        this.buttonDisplay = buttonDisplay;
    }

    @Override
    public String toString() {
        final java.lang.String uid1 = this.uid;
        final java.lang.String name1 = this.name;
        final java.lang.String actionType1 = this.actionType;
        final java.lang.String buttonDisplay1 = this.buttonDisplay;
        final java.lang.String status1 = this.status;
        final java.lang.String resource1 = this.resource;
        final java.lang.String keywordsFieldType1 = this.keywordsFieldType;
        final java.lang.String matchType1 = this.matchType;
        final java.lang.String keywordPhrase1 = this.keywordPhrase;
        final java.lang.String keywordExact1 = this.keywordExact;
        final java.lang.String keywords1 = this.keywords;
        final java.lang.String keywordsUrl1 = this.keywordsUrl;
        final long startDate1 = this.startDate;
        final long expiryDate1 = this.expiryDate;
        final int expiryCount1 = this.expiryCount;
        final char priority1 = this.priority;
        final java.lang.String description1 = this.description;
        final java.lang.String chatBots1 = this.chatBots;
        final boolean useDates1 = this.useDates;
        final int maxKeywordLength1 = this.maxKeywordLength;
        final int displayCount1 = this.displayCount;
        final String[] labels = strings;

        return (new StringBuilder(labels[3])).append(uid1).append(labels[19]).append(name1).append(labels[14]).append(actionType1).append(labels[13]).append(buttonDisplay1).append(labels[11]).append(status1).append(labels[25]).append(resource1).append(labels[15]).append(keywordsFieldType1).append(labels[0]).append(matchType1).append(labels[1]).append(keywordPhrase1).append(labels[21]).append(keywordExact1).append(labels[12]).append(keywords1).append(labels[2]).append(keywordsUrl1).append(labels[20]).append(startDate1).append(labels[9]).append(expiryDate1).append(labels[6]).append(expiryCount1).append(labels[5]).append(priority1).append(labels[16]).append(description1).append(labels[18]).append(chatBots1).append(labels[7]).append(useDates1).append(labels[4]).append(maxKeywordLength1).append(labels[24]).append(displayCount1).toString();
    }
    private static final String[] strings;
    static {
        // Decodes the packed string table: each chunk is XORed with a seed and a repeating 7-value mask
        String[] decoded = new String[26];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0010';
        int offset = -1;
        outer:
        while (true) {
            int seed = 102;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                KEYWORDS_FIELD_TYPE_PHONE = strings[17];
                                KEYWORDS_FIELD_TYPE_STRING = strings[23];
                                KEYWORDS_FIELD_TYPE_URL = strings[10];
                                KEYWORDS_FIELD_TYPE_DOWNLOAD = strings[8];
                                KEYWORDS_FIELD_TYPE_EMAIL = strings[22];
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u000f';
                                offset = -1;
                                break;
                        }
                        seed = 10;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 126;
                            break;
                        case 1:
                            mask = 122;
                            break;
                        case 2:
                            mask = 107;
                            break;
                        case 3:
                            mask = 63;
                            break;
                        case 4:
                            mask = 7;
                            break;
                        case 5:
                            mask = 3;
                            break;
                        default:
                            mask = 30;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                }
            }
        }
    }
}
