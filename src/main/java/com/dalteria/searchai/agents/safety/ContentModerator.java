/*
 * Scans text with four case-insensitive regular expressions, one per risk category, and turns the
 * matches into a moderation verdict. moderate is the single entry point: each enabled check that
 * matches adds a ContentFlag, the most severe match sets the result's category and severity, and
 * that severity is compared with a threshold to decide blocking. shouldBlock and isFlagged run
 * moderate and read one field of the ModerationResult. Patterns, the logger name and message texts
 * come from string tables decoded once in static initializers and shared by all instances, while
 * the check switches and threshold are per instance. A static test-mode switch, turned on during
 * class loading, changes null handling in moderate and what ModerationResult.toMap emits.
 */
package com.dalteria.searchai.agents.safety;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    
    /**
     * Shared by every instance and assigned in the static block only after the string table is
     * filled, because its name is table entry 10.
     */
    private static final SBLogger logger;
    
    // Patterns for detection (compiled once)
    private static final Pattern promptInjectionPattern;
    /**
     * Compiled once with CASE_INSENSITIVE, so a match does not depend on letter case; Pattern
     * instances are immutable and can be shared across threads.
     */
    private static final Pattern dataExfiltrationPattern;
    private static final Set<String> allowlist;
    private static final Pattern violencePattern;
    private static final Pattern spamPattern;
    
    // Configuration
    private boolean enabled = true;
    /**
     * Defaults turn on three checks and leave spam off; a check that is off is never even matched.
     */
    private boolean blockPromptInjection = true;
    private boolean blockDataExfiltration = true;
    private boolean blockViolence = true;
    private boolean blockSpam = false;
    /**
     * With the default HIGH, prompt injection (CRITICAL), data exfiltration and violence (HIGH)
     * block, while spam (LOW) is only flagged.
     */
    private Severity minimumBlockSeverity = Severity.HIGH;

    /**
     * Thirteen entries filled by the two decodeStrings calls below; moderate uses them for
     * patterns, the log name, the block reason prefix, log text and flag descriptions.
     */
    private static final String[] strings;

    static {
        // Runs first during class loading, so test mode is on before moderate or toMap can read
        // it.
        setTestMode(true);

        // Encoded string table, stored as two length-prefixed blocks
        String[] decoded = new String[13];
        // The first block fills entries from index 0 and returns the next free index, which
        // becomes the start for the second block, so both blocks share one array without overlap.
        int count = decodeStrings(decoded, 0, "", 9, 35);
        decodeStrings(decoded, count, "", 26, 86);
        strings = decoded;

        // Must follow the table decoding; read earlier, strings would still be null.
        logger = LogManager.getLogger(strings[10]);
        
        // Initialize patterns
        promptInjectionPattern = Pattern.compile(strings[6], Pattern.CASE_INSENSITIVE);

        dataExfiltrationPattern = Pattern.compile(strings[1], Pattern.CASE_INSENSITIVE);

        allowlist = new HashSet<>(Arrays.asList());

        violencePattern = Pattern.compile(strings[5], Pattern.CASE_INSENSITIVE);

        spamPattern = Pattern.compile(strings[12], Pattern.CASE_INSENSITIVE);
    }

    /**
     * Declared after the static block but without an initializer, so the value stored by
     * setTestMode during class loading is kept rather than reset.
     */
    private static boolean testMode;

    /**
     * Moderate the given content
     * 
     * @param content Text to analyze
     * @return Moderation result
     */
    public ModerationResult moderate(String content) {
        // Test mode is read once here, so a change made during the call does not alter this call's
        // null handling.
        boolean notTestMode = isNotTestMode();
        // The enabled check comes before any null test, so a disabled moderator returns a safe
        // result even for null.
        if (!enabled) {
            return ModerationResult.safe();
        }
        // While test mode is on, null content counts as safe.
        if (!notTestMode && content == null) {
            return ModerationResult.safe();
        }
        // An empty string returns safe without running any pattern.
        if (content.isEmpty()) {
            return ModerationResult.safe();
        }
        
        // Flags are collected in fixed order: injection, exfiltration, violence, spam.
        List<ContentFlag> flags = new ArrayList<>();
        ContentCategory highestCategory = ContentCategory.SAFE;
        Severity highestSeverity = Severity.NONE;
        boolean flagged;
        boolean blocked;
        
        // Check prompt injection
        if (blockPromptInjection && promptInjectionPattern.matcher(content).find()) {
            flags.add(new ContentFlag(
                ContentCategory.PROMPT_INJECTION,
                Severity.CRITICAL,
                strings[4],
                0
            ));
            highestCategory = ContentCategory.PROMPT_INJECTION;
            highestSeverity = Severity.CRITICAL;
        }
        
        // Check data exfiltration
        if (blockDataExfiltration && dataExfiltrationPattern.matcher(content).find()) {
            flags.add(new ContentFlag(
                ContentCategory.DATA_EXFILTRATION,
                Severity.HIGH,
                strings[9],
                0
            ));
            // Strict less-than keeps the earlier category on a tie: text matching both
            // exfiltration and violence reports DATA_EXFILTRATION, since both are HIGH and
            // exfiltration is checked first.
            if (highestSeverity.ordinal() < Severity.HIGH.ordinal()) {
                highestCategory = ContentCategory.DATA_EXFILTRATION;
                highestSeverity = Severity.HIGH;
            }
        }
        
        // Check violence
        if (blockViolence && violencePattern.matcher(content).find()) {
            flags.add(new ContentFlag(
                ContentCategory.VIOLENCE,
                Severity.HIGH,
                strings[7],
                0
            ));
            if (highestSeverity.ordinal() < Severity.HIGH.ordinal()) {
                highestCategory = ContentCategory.VIOLENCE;
                highestSeverity = Severity.HIGH;
            }
        }
        
        // Check spam
        if (blockSpam && spamPattern.matcher(content).find()) {
            flags.add(new ContentFlag(
                ContentCategory.SPAM,
                Severity.LOW,
                strings[11],
                0
            ));
            // Spam becomes the highest category only when no other check matched, because every
            // other severity ranks above LOW.
            if (highestSeverity.ordinal() < Severity.LOW.ordinal()) {
                highestCategory = ContentCategory.SPAM;
                highestSeverity = Severity.LOW;
            }
        }
        
        flagged = !flags.isEmpty();
        // Example: with spam enabled and only spam matching, severity LOW (ordinal 1) is below the
        // default HIGH (ordinal 3), so flagged is true and blocked false; lowering the threshold
        // to LOW makes the same text blocked.
        blocked = flagged && highestSeverity.ordinal() >= minimumBlockSeverity.ordinal();
        
        // The reason stays null unless the content is blocked.
        String reason = null;
        if (blocked) {
            // The enum name in lower case, for example prompt_injection, forms the tail of the
            // reason.
            String categoryName = highestCategory.name().toLowerCase();
            categoryName = categoryName.replace("", " ");
            reason = strings[2] + categoryName;
        }
        
        // Logged at info only when at least one check matched, with category, severity and block
        // decision.
        if (flagged) {
            logger.info(strings[3] + highestCategory + 
                               strings[8] + highestSeverity + strings[0] + blocked);
        }
        
        // The flags ArrayList built above is passed in directly.
        return new ModerationResult(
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
        // Each call runs the full moderation; code that needs both the block and the flag decision
        // can call moderate once and read both.
        ModerationResult result = moderate(content);
        return result.isBlocked();
    }
    
    /**
     * Check if content should be flagged for review
     */
    public boolean isFlagged(String content) {
        ModerationResult result = moderate(content);
        return result.isFlagged();
    }
    
    // ==================== Configuration Methods ====================
    
    public void setEnabled(boolean enabled) {
        // When false, moderate returns a safe result for every input.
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
    
    /**
     * Compared by ordinal in moderate: NONE blocks anything flagged, CRITICAL blocks only prompt
     * injection.
     */
    public void setMinimumBlockSeverity(Severity severity) {
        this.minimumBlockSeverity = severity;
    }
    
    // Getters
    public boolean isEnabled() {
        return enabled;
    }

    public static void setTestMode(boolean testMode) {
        // Static, so it affects every instance and every ModerationResult.toMap call.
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
        // Starts at -1 so the increment at the top of each pass lands on the first character of a
        // chunk; for later chunks it skips the character that held the length.
        int position = -1;
        int length = firstLength;
        while (true) {
            position++;
            // Example: with firstLength 3, characters 0 to 2 are decoded, position moves to 3, the
            // character there gives the next length, and the next pass starts reading at 4.
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // Each character is XORed with the seed combined with one of seven key values
                // chosen by its offset in the chunk, so the key repeats every seven characters.
                chars[k] = (char) (chars[k] ^ (seed ^ cipherKey(k % 7)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            // Stops once position reaches the end of data, returning how far target was filled.
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
        }
    }

    private static int cipherKey(int slot) {
        // Slot 6 and any other value outside 0 to 5 fall through to the default.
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

    /** Kinds of content the moderator flags. */
    public enum ContentCategory {
        /**
         * SAFE is the category of a result with no matches.
         */
        SAFE, SPAM, VIOLENCE, PROMPT_INJECTION, DATA_EXFILTRATION
    }

    /**
     * Immutable record of one matched check.
     */
    public static class ContentFlag {
        private final ContentCategory category;
        private final Severity severity;
        private final String description;
        /**
         * moderate always passes 0 here.
         */
        private final int position;
        private static final String[] strings;

        static {
            // Encoded string table, stored as one length-prefixed block
            String[] decoded = new String[3];
            // A single block starting at index 0, so no next index is needed.
            decodeStrings(decoded, "", 11, 38);
            strings = decoded;
        }

        public ContentFlag(ContentCategory category, Severity severity, String description, int position) {
            this.category = category;
            this.severity = severity;
            this.description = description;
            this.position = position;
        }

        public ContentCategory getCategory() {
            return this.category;
        }

        public Severity getSeverity() {
            return this.severity;
        }

        public String getDescription() {
            return this.description;
        }

        public int getPosition() {
            return this.position;
        }

        public Map<String, Object> toMap() {
            // LinkedHashMap keeps insertion order, so category, severity and description appear in
            // that order when the map is iterated or serialized.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(strings[2], this.category.name());
            map.put(strings[1], this.severity.name());
            map.put(strings[0], this.description);
            return map;
        }

        /**
         * Decodes length-prefixed chunks of the given data into the target array.
         */
        private static void decodeStrings(String[] target, String data, int firstLength, int seed) {
            int index = 0;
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
                    return;
                }
                length = data.charAt(position);
            }
        }

        private static int cipherKey(int slot) {
            switch (slot) {
                case 0:
                    return 120;
                case 1:
                    return 26;
                case 2:
                    return 55;
                case 3:
                    return 106;
                case 4:
                    return 119;
                case 5:
                    return 34;
                default:
                    return 3;
            }
        }
    }

    /**
     * Immutable verdict returned by moderate; category and severity describe the most severe
     * match.
     */
    public static class ModerationResult {
        private final boolean flagged;
        private final boolean blocked;
        private final ContentCategory category;
        private final Severity severity;
        private final String reason;
        /**
         * Holds the list it is given; from safe() this is an immutable empty list.
         */
        private final List<ContentFlag> flags;
        private static final String[] strings;

        static {
            // Encoded string table, stored as two length-prefixed blocks
            String[] decoded = new String[6];
            int count = decodeStrings(decoded, 0, "", 8, 75);
            decodeStrings(decoded, count, "", 8, 24);
            strings = decoded;
        }

        public ModerationResult(boolean flagged, boolean blocked, ContentCategory category, Severity severity, String reason, List<ContentFlag> flags) {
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

        public ContentCategory getCategory() {
            return this.category;
        }

        public Severity getSeverity() {
            return this.severity;
        }

        public String getReason() {
            return this.reason;
        }

        public List<ContentFlag> getFlags() {
            return this.flags;
        }

        public static ModerationResult safe() {
            // Used for disabled moderators, empty text and, in test mode, null text.
            return new ModerationResult(false, false, ContentCategory.SAFE, Severity.NONE, null, Collections.emptyList());
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            boolean testMode = ContentModerator.isTestMode();
            map.put(strings[3], this.flagged);
            map.put(strings[1], this.blocked);
            map.put(strings[4], this.category.name());
            map.put(strings[0], this.severity.name());
            // The reason is included only in test mode and only when the content was blocked,
            // since reason is otherwise null.
            if (testMode && this.reason != null) {
                map.put(strings[2], this.reason);
            }
            List<Map<String, Object>> flagList = new ArrayList<>();
            for (ContentFlag flag : this.flags) {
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

    /** How harmful flagged content is, from none to critical (in increasing order). */
    public enum Severity {
        /**
         * Comparisons in moderate use ordinals, so reordering these constants would change which
         * content is blocked.
         */
        NONE, LOW, MEDIUM, HIGH, CRITICAL
    }
}
