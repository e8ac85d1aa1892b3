package com.dalteria.searchai.agents.safety;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Content Moderator
 * 
 * Flags prompt injection, data exfiltration, violent content and spam, and blocks content whose
 * severity reaches the configured minimum.
 * 
 */
public class ContentModerator {
    
    private static final SBLogger logger;
    
    // Patterns for detection (compiled once)
    private static final Pattern promptInjectionPattern;
    private static final Pattern dataExfiltrationPattern;
    private static final Set<String> allowlist;
    private static final Pattern violencePattern;
    private static final Pattern spamPattern;
    
    // Configuration
    private boolean enabled = true;
    private boolean blockPromptInjection = true;
    private boolean blockDataExfiltration = true;
    private boolean blockViolence = true;
    private boolean blockSpam = false;
    private ContentModerator$Severity minimumBlockSeverity = ContentModerator$Severity.HIGH;

    private static final String[] strings;

    static {
        setTestMode(true);

        // Encoded string table, stored as two length-prefixed blocks
        String[] decoded = new String[13];
        int count = decodeStrings(decoded, 0, "", 9, 35);
        decodeStrings(decoded, count, "", 26, 86);
        strings = decoded;

        logger = LogManager.getLogger(strings[10]);
        
        // Initialize patterns
        promptInjectionPattern = Pattern.compile(strings[6], Pattern.CASE_INSENSITIVE);

        dataExfiltrationPattern = Pattern.compile(strings[1], Pattern.CASE_INSENSITIVE);

        allowlist = new HashSet<>(Arrays.asList());

        violencePattern = Pattern.compile(strings[5], Pattern.CASE_INSENSITIVE);

        spamPattern = Pattern.compile(strings[12], Pattern.CASE_INSENSITIVE);
    }

    private static boolean testMode;

    /**
     * Moderate the given content
     * 
     * @param content Text to analyze
     * @return Moderation result
     */
    public ContentModerator$ModerationResult moderate(String content) {
        boolean notTestMode = isNotTestMode();
        if (!enabled) {
            return ContentModerator$ModerationResult.safe();
        }
        if (!notTestMode && content == null) {
            return ContentModerator$ModerationResult.safe();
        }
        if (content.isEmpty()) {
            return ContentModerator$ModerationResult.safe();
        }
        
        List<ContentModerator$ContentFlag> flags = new ArrayList<>();
        ContentModerator$ContentCategory highestCategory = ContentModerator$ContentCategory.SAFE;
        ContentModerator$Severity highestSeverity = ContentModerator$Severity.NONE;
        boolean flagged;
        boolean blocked;
        
        // Check prompt injection
        if (blockPromptInjection && promptInjectionPattern.matcher(content).find()) {
            flags.add(new ContentModerator$ContentFlag(
                ContentModerator$ContentCategory.PROMPT_INJECTION,
                ContentModerator$Severity.CRITICAL,
                strings[4],
                0
            ));
            highestCategory = ContentModerator$ContentCategory.PROMPT_INJECTION;
            highestSeverity = ContentModerator$Severity.CRITICAL;
        }
        
        // Check data exfiltration
        if (blockDataExfiltration && dataExfiltrationPattern.matcher(content).find()) {
            flags.add(new ContentModerator$ContentFlag(
                ContentModerator$ContentCategory.DATA_EXFILTRATION,
                ContentModerator$Severity.HIGH,
                strings[9],
                0
            ));
            if (highestSeverity.ordinal() < ContentModerator$Severity.HIGH.ordinal()) {
                highestCategory = ContentModerator$ContentCategory.DATA_EXFILTRATION;
                highestSeverity = ContentModerator$Severity.HIGH;
            }
        }
        
        // Check violence
        if (blockViolence && violencePattern.matcher(content).find()) {
            flags.add(new ContentModerator$ContentFlag(
                ContentModerator$ContentCategory.VIOLENCE,
                ContentModerator$Severity.HIGH,
                strings[7],
                0
            ));
            if (highestSeverity.ordinal() < ContentModerator$Severity.HIGH.ordinal()) {
                highestCategory = ContentModerator$ContentCategory.VIOLENCE;
                highestSeverity = ContentModerator$Severity.HIGH;
            }
        }
        
        // Check spam
        if (blockSpam && spamPattern.matcher(content).find()) {
            flags.add(new ContentModerator$ContentFlag(
                ContentModerator$ContentCategory.SPAM,
                ContentModerator$Severity.LOW,
                strings[11],
                0
            ));
            if (highestSeverity.ordinal() < ContentModerator$Severity.LOW.ordinal()) {
                highestCategory = ContentModerator$ContentCategory.SPAM;
                highestSeverity = ContentModerator$Severity.LOW;
            }
        }
        
        flagged = !flags.isEmpty();
        blocked = flagged && highestSeverity.ordinal() >= minimumBlockSeverity.ordinal();
        
        String reason = null;
        if (blocked) {
            String categoryName = highestCategory.name().toLowerCase();
            categoryName = categoryName.replace("", " ");
            reason = strings[2] + categoryName;
        }
        
        if (flagged) {
            logger.info(strings[3] + highestCategory + 
                               strings[8] + highestSeverity + strings[0] + blocked);
        }
        
        return new ContentModerator$ModerationResult(
            flagged,
            blocked,
            highestCategory,
            highestSeverity,
            reason,
            flags
        );
    }
    
    /**
     * Check if content should be blocked based on current configuration
     */
    public boolean shouldBlock(String content) {
        ContentModerator$ModerationResult result = moderate(content);
        return result.isBlocked();
    }
    
    /**
     * Check if content should be flagged for review
     */
    public boolean isFlagged(String content) {
        ContentModerator$ModerationResult result = moderate(content);
        return result.isFlagged();
    }
    
    // ==================== Configuration Methods ====================
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setBlockPromptInjection(boolean block) {
        this.blockPromptInjection = block;
    }
    
    public void setBlockDataExfiltration(boolean block) {
        this.blockDataExfiltration = block;
    }
    
    public void setBlockViolence(boolean block) {
        this.blockViolence = block;
    }
    
    public void setBlockSpam(boolean block) {
        this.blockSpam = block;
    }
    
    public void setMinimumBlockSeverity(ContentModerator$Severity severity) {
        this.minimumBlockSeverity = severity;
    }
    
    // Getters
    public boolean isEnabled() {
        return enabled;
    }

    public static void setTestMode(boolean testMode) {
        ContentModerator.testMode = testMode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isNotTestMode() {
        return !isTestMode();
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
                return 10;
            case 1:
                return 9;
            case 2:
                return 117;
            case 3:
                return 44;
            case 4:
                return 8;
            case 5:
                return 96;
            default:
                return 32;
        }
    }
}
