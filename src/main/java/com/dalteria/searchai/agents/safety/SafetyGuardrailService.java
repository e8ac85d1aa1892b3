package com.dalteria.searchai.agents.safety;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * Main safety guardrail service that coordinates all safety checks.
 * Singleton pattern for global safety enforcement.
 */
public class SafetyGuardrailService {

    private static final SBLogger logger;

    private static volatile SafetyGuardrailService instance;

    private final PiiFilter piiFilter;
    private final ContentModerator contentModerator;

    // Configuration
    private boolean enabled = true;
    private boolean filterInputs = true;
    private boolean filterOutputs = true;
    private boolean blockUnsafeInputs = true;
    private boolean maskPiiInOutputs = true;

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[22];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char segmentLength = '\u001f';
        int pos = -1;
        int key = 118;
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
            segmentLength = '\u001c';
            pos = -1;
            key = 112;
            secondBlob = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[17]);
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 35;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 44;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    private SafetyGuardrailService() {
        this.piiFilter = new PiiFilter();
        this.contentModerator = new ContentModerator();
    }

    /**
     * Gets the singleton instance.
     */
    public static SafetyGuardrailService getInstance() {
        if (instance == null) {
            synchronized (SafetyGuardrailService.class) {
                if (instance == null) {
                    instance = new SafetyGuardrailService();
                }
            }
        }
        return instance;
    }

    /**
     * Validates user input.
     *
     * @param input The user input to validate
     * @return SafetyCheckResult with validation results
     */
    public SafetyGuardrailService.SafetyCheckResult validateInput(String input) {
        if (!enabled || !filterInputs) {
            return SafetyGuardrailService.SafetyCheckResult.safe(input);
        }

        if (input == null) {
            return SafetyGuardrailService.SafetyCheckResult.safe(input);
        }

        List<String> warnings = new ArrayList<>();

        // Run input through content moderator
        ContentModerator.ModerationResult moderationResult = contentModerator.moderate(input);

        if (moderationResult.isBlocked()) {
            logger.info(STRINGS[20] + moderationResult.getReason());
            if (blockUnsafeInputs) {
                return new SafetyGuardrailService.SafetyCheckResult(
                        false,
                        true,
                        null,
                        null,
                        moderationResult,
                        Collections.singletonList(STRINGS[2] + moderationResult.getReason())
                );
            } else {
                warnings.add(STRINGS[1] + moderationResult.getReason());
            }
        }

        // Detect PII (warn but don't block)
        PiiFilter.FilterResult piiResult = piiFilter.filter(input);
        if (piiResult.containsPii()) {
            warnings.add(STRINGS[8] + piiResult.getPiiCount() + STRINGS[18]);
        }

        boolean isSafe = !moderationResult.isBlocked() || !blockUnsafeInputs;

        return new SafetyGuardrailService.SafetyCheckResult(
                isSafe,
                !isSafe,
                input,
                piiResult,
                moderationResult,
                warnings
        );
    }

    /**
     * Filters output before returning to user.
     * Does NOT block - masks PII for safe display and adds moderation warnings.
     *
     * @param output The output to filter
     * @return SafetyCheckResult with filtered content
     */
    public SafetyGuardrailService.SafetyCheckResult filterOutput(String output) {
        if (!enabled || !filterOutputs) {
            return SafetyGuardrailService.SafetyCheckResult.safe(output);
        }

        if (output == null) {
            return SafetyGuardrailService.SafetyCheckResult.safe(output);
        }

        List<String> warnings = new ArrayList<>();
        String processedContent = output;
        PiiFilter.FilterResult piiResult = null;

        // Mask any PII found in output (for privacy protection)
        if (maskPiiInOutputs) {
            piiResult = piiFilter.filter(output);
            processedContent = piiResult.getMaskedText();
            if (piiResult.containsPii()) {
                logger.info(STRINGS[0] + piiResult.getPiiCount());
                warnings.add(STRINGS[4] + piiResult.getPiiCount() + STRINGS[13]);
            }
        }

        ContentModerator.ModerationResult moderationResult = contentModerator.moderate(processedContent);
        if (moderationResult.isFlagged()) {
            warnings.add(STRINGS[10] + moderationResult.getCategory());
        }

        return new SafetyGuardrailService.SafetyCheckResult(
                true,  // Output is never blocked
                false, // Never blocked
                processedContent,
                piiResult,
                moderationResult,
                warnings
        );
    }

    /**
     * Comprehensive check with both PII filtering and moderation.
     *
     * @param content The content to check
     * @param isInput True if input, false if output
     * @return SafetyCheckResult
     */
    public SafetyGuardrailService.SafetyCheckResult fullCheck(String content, boolean isInput) {
        if (isInput) {
            return validateInput(content);
        } else {
            return filterOutput(content);
        }
    }

    /**
     * Quick check for harmful content.
     *
     * @param input The text to check
     * @return true if content is safe
     */
    public boolean isInputSafe(String input) {
        return validateInput(input).isSafe();
    }

    /**
     * Checks if content contains PII.
     */
    public boolean containsPii(String content) {
        return piiFilter.containsPii(content);
    }

    /**
     * Checks if content should be blocked.
     */
    public boolean shouldBlock(String content) {
        return contentModerator.shouldBlock(content);
    }

    /**
     * Masks PII in content.
     */
    public String maskPii(String content) {
        return piiFilter.filter(content).getMaskedText();
    }

    /**
     * Gets the PII filter for detailed PII operations.
     */
    public PiiFilter getPiiFilter() {
        return piiFilter;
    }

    /**
     * Gets the content moderator for detailed moderation operations.
     */
    public ContentModerator getContentModerator() {
        return contentModerator;
    }

    // Configuration methods

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFilterInputs(boolean filterInputs) {
        this.filterInputs = filterInputs;
    }

    public void setFilterOutputs(boolean filterOutputs) {
        this.filterOutputs = filterOutputs;
    }

    public void setBlockUnsafeInputs(boolean blockUnsafeInputs) {
        this.blockUnsafeInputs = blockUnsafeInputs;
    }

    public void setMaskPiiInOutputs(boolean maskPiiInOutputs) {
        this.maskPiiInOutputs = maskPiiInOutputs;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies configuration from a map.
     */
    @SuppressWarnings("unchecked")
    public void configure(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            return;
        }

        Boolean enabledVal = readBooleanConfig(config, STRINGS[6]);
        if (enabledVal != null) {
            this.setEnabled(enabledVal);
        }

        Boolean filterInputsVal = readBooleanConfig(config, STRINGS[15]);
        if (filterInputsVal != null) {
            this.setFilterInputs(filterInputsVal);
        }

        Boolean filterOutputsVal = readBooleanConfig(config, STRINGS[3]);
        if (filterOutputsVal != null) {
            this.setFilterOutputs(filterOutputsVal);
        }

        Boolean blockUnsafeVal = readBooleanConfig(config, STRINGS[16]);
        if (blockUnsafeVal != null) {
            this.setBlockUnsafeInputs(blockUnsafeVal);
        }

        Boolean maskPiiVal = readBooleanConfig(config, STRINGS[5]);
        if (maskPiiVal != null) {
            this.setMaskPiiInOutputs(maskPiiVal);
        }

        // Configure PII filter if specified
        Object piiConfig = config.get(STRINGS[12]);
        if (piiConfig instanceof Map) {
            Map<String, Object> piiMap = (Map<String, Object>) piiConfig;
            Boolean maskEmailsVal = readBooleanConfig(piiMap, STRINGS[9]);
            if (maskEmailsVal != null) {
                piiFilter.setMaskEmails(maskEmailsVal);
            }
            Boolean maskPhonesVal = readBooleanConfig(piiMap, STRINGS[19]);
            if (maskPhonesVal != null) {
                piiFilter.setMaskPhones(maskPhonesVal);
            }
            Boolean maskSsnVal = readBooleanConfig(piiMap, STRINGS[14]);
            if (maskSsnVal != null) {
                piiFilter.setMaskSsn(maskSsnVal);
            }
        }

        logger.info(STRINGS[7] + enabled);
    }

    private Boolean readBooleanConfig(final Map<String, Object> config, final String key) {
        if (config == null || !config.containsKey(key)) {
            return null;
        }
        Object value = config.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String normalized = value.toString().trim().toLowerCase();
        if (normalized.isEmpty()) {
            return null;
        }
        return STRINGS[21].equals(normalized) || STRINGS[11].equals(normalized) || "".equals(normalized);
    }

    /**
     * Result wrapper for safety checks.
     */
    public static class SafetyCheckResult {
        private final boolean safe;
        private final boolean blocked;
        private final String processedContent;
        private final PiiFilter.FilterResult piiResult;
        private final ContentModerator.ModerationResult moderationResult;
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

        public SafetyCheckResult(boolean safe, boolean blocked, String processedContent,
                                 PiiFilter.FilterResult piiResult, ContentModerator.ModerationResult moderationResult,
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
        public PiiFilter.FilterResult getPiiResult() { return piiResult; }
        public ContentModerator.ModerationResult getModerationResult() { return moderationResult; }
        public List<String> getWarnings() { return warnings; }
        public boolean hasWarnings() { return !warnings.isEmpty(); }

        public static SafetyCheckResult safe(String content) {
            return new SafetyCheckResult(true, false, content, null, null, Collections.emptyList());
        }

        public static SafetyCheckResult blocked(String reason) {
            return new SafetyCheckResult(false, true, null, null, null, Collections.singletonList(reason));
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
}
