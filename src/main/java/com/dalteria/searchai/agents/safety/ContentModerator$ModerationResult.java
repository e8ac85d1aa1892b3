package com.dalteria.searchai.agents.safety;

import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentModerator$ModerationResult {
    private final boolean flagged;
    private final boolean blocked;
    private final ContentModerator$ContentCategory category;
    private final ContentModerator$Severity severity;
    private final String reason;
    private final List<ContentModerator$ContentFlag> flags;
    private static final String[] strings;

    static {
        // Encoded string table, stored as two length-prefixed blocks
        String[] decoded = new String[6];
        int count = decodeStrings(decoded, 0, "", 8, 75);
        decodeStrings(decoded, count, "", 8, 24);
        strings = decoded;
    }

    public ContentModerator$ModerationResult(boolean flagged, boolean blocked, ContentModerator$ContentCategory category, ContentModerator$Severity severity, String reason, List<ContentModerator$ContentFlag> flags) {
        this.flagged = flagged;
        this.blocked = blocked;
        this.category = category;
        this.severity = severity;
        this.reason = reason;
        this.flags = flags;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public ContentModerator$ContentCategory getCategory() {
        return this.category;
    }

    public ContentModerator$Severity getSeverity() {
        return this.severity;
    }

    public String getReason() {
        return this.reason;
    }

    public List<ContentModerator$ContentFlag> getFlags() {
        return this.flags;
    }

    public static ContentModerator$ModerationResult safe() {
        return new ContentModerator$ModerationResult(false, false, ContentModerator$ContentCategory.SAFE, ContentModerator$Severity.NONE, null, Collections.emptyList());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        boolean testMode = ContentModerator.isTestMode();
        map.put(strings[3], this.flagged);
        map.put(strings[1], this.blocked);
        map.put(strings[4], this.category.name());
        map.put(strings[0], this.severity.name());
        if (testMode && this.reason != null) {
            map.put(strings[2], this.reason);
        }
        List<Map<String, Object>> flagList = new ArrayList<>();
        for (ContentModerator$ContentFlag flag : this.flags) {
            flagList.add(flag.toMap());
            if (!testMode) {
                return map;
            }
            if (!testMode) {
                SBLogger.configure(new String[2]);
                break;
            }
        }
        map.put(strings[5], flagList);
        return map;
    }

    /**
     * Decodes length-prefixed chunks of the given data into the target array and returns the next free index.
     */
    private static int decodeStrings(String[] target, int index, String data, int firstLength, int seed) {
        int position = -1;
        int length = firstLength;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (seed ^ cipherKey(k % 7)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
        }
    }

    private static int cipherKey(int slot) {
        switch (slot) {
            case 0:
                return 40;
            case 1:
                return 71;
            case 2:
                return 6;
            case 3:
                return 51;
            case 4:
                return 26;
            case 5:
                return 44;
            default:
                return 7;
        }
    }
}
