package com.dalteria.searchai.agents.safety;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result wrapper for safety checks.
 */
public class SafetyGuardrailService$SafetyCheckResult {
    private final boolean safe;
    private final boolean blocked;
    private final String processedContent;
    private final PiiFilter$FilterResult piiResult;
    private final ContentModerator$ModerationResult moderationResult;
    private final List<String> warnings;

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[6];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char segmentLength = '\u0007';
        int pos = -1;
        int key = 64;
        boolean secondBlob = false;
        while (true) {
            pos++;
            decoded[count++] = decode(blob.substring(pos, pos + segmentLength), key);
            if ((pos += segmentLength) < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            segmentLength = '\u000b';
            pos = -1;
            key = 95;
            secondBlob = true;
        }
        STRINGS = decoded;
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 84;
                    break;
                case 5:
                    mask = 63;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    public SafetyGuardrailService$SafetyCheckResult(boolean safe, boolean blocked, String processedContent,
                             PiiFilter$FilterResult piiResult, ContentModerator$ModerationResult moderationResult,
                             List<String> warnings) {
        this.safe = safe;
        this.blocked = blocked;
        this.processedContent = processedContent;
        this.piiResult = piiResult;
        this.moderationResult = moderationResult;
        this.warnings = warnings;
    }

    // Getters
    public boolean isSafe() { return safe; }
    public boolean isBlocked() { return blocked; }
    public String getProcessedContent() { return processedContent; }
    public PiiFilter$FilterResult getPiiResult() { return piiResult; }
    public ContentModerator$ModerationResult getModerationResult() { return moderationResult; }
    public List<String> getWarnings() { return warnings; }
    public boolean hasWarnings() { return !warnings.isEmpty(); }

    public static SafetyGuardrailService$SafetyCheckResult safe(String content) {
        return new SafetyGuardrailService$SafetyCheckResult(true, false, content, null, null, Collections.emptyList());
    }

    public static SafetyGuardrailService$SafetyCheckResult blocked(String reason) {
        return new SafetyGuardrailService$SafetyCheckResult(false, true, null, null, null, Collections.singletonList(reason));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(STRINGS[3], safe);
        map.put(STRINGS[0], blocked);
        map.put(STRINGS[4], !warnings.isEmpty());

        if (piiResult != null) {
            map.put(STRINGS[2], piiResult.toMap());
        }
        if (moderationResult != null) {
            map.put(STRINGS[1], moderationResult.toMap());
        }
        if (!warnings.isEmpty()) {
            map.put(STRINGS[5], warnings);
        }

        return map;
    }
}
