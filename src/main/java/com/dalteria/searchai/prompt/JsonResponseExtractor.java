package com.dalteria.searchai.prompt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts and parses JSON from raw AI model responses.
 *
 * <p>This extractor tries multiple strategies to find and parse
 * valid JSON from a response.</p>
 */
public class JsonResponseExtractor {

    private static final String[] messages = decodeStrings();

    private static final SBLogger logger = LogManager.getLogger(messages[1]);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern candidatePattern = Pattern.compile(messages[18], Pattern.DOTALL);
    private static final Pattern blockPattern = Pattern.compile(messages[12]);
    private static final Pattern preferredPattern = Pattern.compile(messages[0]);
    private static final Pattern fallbackPattern = Pattern.compile(messages[11]);

    /**
     * Extract a JSON node from the raw AI response.
     *
     * @param response the raw text response from the AI model
     * @param mode     extraction mode determining which strategies to try
     * @return parsed JsonNode, or null if extraction fails
     */
    public static JsonNode extract(String response, ModelPromptAdapter.JsonExtractionMode mode) {
        FlexiblePromptManager.getLoggers();
        if (response == null || response.trim().isEmpty()) {
            return null;
        }

        String cleaned = response.trim();

        // Always try direct parse first
        JsonNode node = parseTree(cleaned);
        if (node != null) {
            return node;
        }

        // Try strategies based on mode
        return switch (mode) {
            case STRICT -> null;
            case XML_WRAPPED -> extractByPatterns(cleaned);
            case EXTRACT_FROM_TEXT -> extractBraces(cleaned);
        };
    }

    /**
     * Try to parse the string directly as JSON.
     */
    private static JsonNode parseTree(String json) {
        try {
            return mapper.readTree(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extract JSON from the first group of the preferred or fallback pattern,
     * then fall back to brace extraction.
     */
    private static JsonNode extractByPatterns(String text) {
        Matcher preferredMatcher = preferredPattern.matcher(text);
        if (preferredMatcher.find()) {
            String content = preferredMatcher.group(1).trim();
            JsonNode node = parseTree(content);
            if (node != null) return node;
        }

        Matcher fallbackMatcher = fallbackPattern.matcher(text);
        if (fallbackMatcher.find()) {
            String content = fallbackMatcher.group(1).trim();
            JsonNode node = parseTree(content);
            if (node != null) return node;
        }

        // Fall back to brace extraction
        return extractBraces(text);
    }

    /**
     * Extract JSON from the text, falling back to the span between the
     * first '{' and the last '}'.
     */
    private static JsonNode extractBraces(String text) {
        Matcher blockMatcher = blockPattern.matcher(text);
        if (blockMatcher.find()) {
            String blockContent = blockMatcher.group(1).trim();
            logger.info(messages[7] + blockContent.length() + messages[17] +
                (blockContent.length() > 200 ? blockContent.substring(0, 200) : blockContent));
            JsonNode node = parseTree(blockContent);
            if (node != null) {
                logger.info(messages[15]);
                return node;
            }
            // Even if parsing fails, continue to other strategies
            logger.warn(messages[5]);
        } else {
            logger.info(messages[4] + (text.length() > 100 ? text.substring(0, 100) : text));
        }

        // Try each candidate match in turn
        Matcher candidateMatcher = candidatePattern.matcher(text);
        while (candidateMatcher.find()) {
            String candidate = candidateMatcher.group();
            JsonNode node = parseTree(candidate);
            if (node != null) {
                return node;
            }
        }

        // Try the span from the first '{' to the last '}'
        int firstBrace = text.indexOf('{');
        int lastBrace = text.lastIndexOf('}');
        if (firstBrace >= 0 && lastBrace > firstBrace) {
            String block = text.substring(firstBrace, lastBrace + 1);
            JsonNode node = parseTree(block);
            if (node != null) {
                return node;
            }

            // Try cleaning up common issues
            String cleaned = cleanJson(block);
            node = parseTree(cleaned);
            if (node != null) {
                logger.debug(messages[14]);
                return node;
            }
        }

        logger.warn(messages[3] + (text.length() > 200 ? text.substring(0, 200) + messages[13] : text));
        return null;
    }

    /**
     * Apply a series of regex replacements to repair common JSON issues.
     */
    private static String cleanJson(String json) {
        String cleaned = json.replaceAll(messages[6], "");
        cleaned = cleaned.replaceAll(messages[16], "");
        cleaned = cleaned.replaceAll(messages[9], messages[8]);
        cleaned = cleaned.replaceAll(messages[19], messages[10]);
        return cleaned;
    }

    /**
     * Extract and parse into a specific Java type.
     *
     * @param response the raw text response
     * @param mode     extraction mode
     * @param type     the target Java class
     * @param <T>      the target type
     * @return parsed object, or null if extraction or parsing fails
     */
    public static <T> T extractAs(String response, ModelPromptAdapter.JsonExtractionMode mode, Class<T> type) {
        FlexiblePromptManager.getLoggers();
        JsonNode node = extract(response, mode);
        if (node == null) {
            return null;
        }
        try {
            return mapper.treeToValue(node, type);
        } catch (Exception e) {
            logger.error(messages[2] + type.getName(), e);
            return null;
        }
    }

    /**
     * Validate that a JsonNode contains all required field names.
     *
     * @param node           JSON node to validate
     * @param requiredFields field names that must be present
     * @return true if all required fields are present and non-null
     */
    public static boolean validateRequiredFields(JsonNode node, String... requiredFields) {
        FlexiblePromptManager.getLoggers();
        if (node == null || !node.isObject()) {
            return false;
        }
        for (String field : requiredFields) {
            if (!node.has(field) || node.get(field).isNull()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get a text value from a JSON node, with a default fallback.
     *
     * @param node         source node
     * @param field        field name
     * @param defaultValue default if missing or null
     * @return the text value
     */
    public static String getString(JsonNode node, String field, String defaultValue) {
        FlexiblePromptManager.getLoggers();
        if (node == null || !node.has(field)) {
            return defaultValue;
        }
        return node.get(field).isNull() ? defaultValue : node.get(field).asText(defaultValue);
    }

    // ── String table decoder ──────────────────────────────────

    /**
     * Decodes the length-prefixed, XOR-masked string table in two passes.
     */
    private static String[] decodeStrings() {
        String[] s = new String[20];
        int si = 0;
        String encoded = "";
        int n = encoded.length();
        int b = '%';
        int ki = -1;
        int mask = 14;
        boolean secondPart = false;
        while (true) {
            ki++;
            char[] a = encoded.substring(ki, ki + b).toCharArray();
            for (int i = 0; i < a.length; i++) {
                int k;
                switch (i % 7) {
                    case 0:
                        k = 15;
                        break;
                    case 1:
                        k = 34;
                        break;
                    case 2:
                        k = 104;
                        break;
                    case 3:
                        k = 77;
                        break;
                    case 4:
                        k = 117;
                        break;
                    case 5:
                        k = 66;
                        break;
                    default:
                        k = 4;
                        break;
                }
                a[i] = (char) (a[i] ^ (mask ^ k));
            }
            s[si++] = new String(a).intern();
            if ((ki += b) < n) {
                b = encoded.charAt(ki);
            } else if (!secondPart) {
                encoded = "";
                n = encoded.length();
                b = '\u001f';
                ki = -1;
                mask = 79;
                secondPart = true;
            } else {
                return s;
            }
        }
    }
}
