/*
 * Supplies the prompt text used for chat answering, document enrichment, image description and
 * OCR, visual search, product discovery and search-assist tasks. Each prompt starts as a built-in
 * default taken from the static string table, and loadPrompts may overwrite it from a YAML file
 * under the web-app base path, both when the single instance is built and on reloadPrompts.
 * Per-collection getters go through resolvePrompt, which prefers a non-blank prompt stored on the
 * collection. Per-chatbot getters try chatbot configuration first, then a customized task in
 * FlexiblePromptManager, then the loaded default. Search-assist getters try ConfigFile first and
 * otherwise map a lower-cased operation name onto one of five stored prompts.
 */
package com.dalteria.searchai.chatbot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.prompt.FlexiblePromptManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * One set of prompt fields is shared through getInstance; the fields are plain and unsynchronized,
 * so reloadPrompts overwrites them in place while other threads may be reading them.
 */
public class LLMPromptManager {

    /**
     * Every default prompt, YAML key, mode name, prefix and log message in the class is read from
     * this table by index, so each index must match the order in which the static block fills it.
     */
    private static final String[] stringTable;
    // Decodes the string pool from two encoded blocks, each with its own key
    static {
        // The array has 112 slots, and idx fills them in decode order across both blocks, so more
        // than 112 segments would throw ArrayIndexOutOfBoundsException.
        String[] pools = new String[112];
        int idx = 0;
        String data = "";
        int strLen = data.length();
        // Only the first segment's length and the block key are fixed here; the length of each
        // later segment is read from the data itself.
        char blockLen = 23;
        char key = 50;
        // off starts at -1 because the loop pre-increments it, so the first segment begins at
        // index 0.
        int off = -1;
        boolean secondBlock = false;

        while (true) {
            off++;
            String block = data.substring(off, off + blockLen);
            char[] chars = block.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The mask cycles through seven constants by position and each is XORed with the
                // block key; for example, i = 8 gives m = 1, so that char is XORed with key ^ 57.
                int m = i % 7;
                char k = (char) (key ^ switch (m) {
                    case 0 -> 47;
                    case 1 -> 57;
                    case 2 -> 33;
                    case 3 -> 94;
                    case 4 -> 18;
                    case 5 -> 90;
                    default -> 42;
                });
                chars[i] ^= k;
            }
            // Interning makes equal decoded strings share one instance; lookups elsewhere still
            // compare them with equals.
            String decoded = new String(chars).intern();
            pools[idx++] = decoded;
            // After a segment, off points at the char that holds the next segment's length; the
            // pre-increment on the next pass then skips that length char.
            off += blockLen;
            if (off < strLen) {
                blockLen = data.charAt(off);
                continue;
            }
            // When the first block runs out, the loop switches once to the second block with its
            // own starting length and key and restarts at -1; running out of the second block ends
            // the loop.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            strLen = data.length();
            blockLen = 14;
            key = 12;
            off = -1;
        }

        stringTable = pools;
    }

    /**
     * Assigned once by getInstance under the class lock and never reset.
     */
    private static LLMPromptManager instance;
    private final ObjectMapper objectMapper;
    /**
     * The logger name also comes from the string table, so it is available only after the static
     * block has run.
     */
    private static final SBLogger logger = LogManager.getLogger(stringTable[21]);

    /**
     * Public prompt-type keys that the per-collection getters pass to Collection.getPrompt, so
     * callers can store collection overrides under the same keys.
     */
    public static final String PROMPT_TYPE_DOCUMENT_TITLE = stringTable[81];
    public static final String PROMPT_TYPE_DOCUMENT_DESCRIPTION = stringTable[94];
    public static final String PROMPT_TYPE_DOCUMENT_TOPICS = stringTable[75];
    public static final String PROMPT_TYPE_SMART_FAQ = stringTable[1];
    public static final String PROMPT_TYPE_IMAGE_DESCRIPTION = stringTable[92];
    public static final String PROMPT_TYPE_IMAGE_OCR = stringTable[20];
    public static final String PROMPT_TYPE_PRODUCT_DISCOVERY = stringTable[109];
    
    public static final String PROMPT_TYPE_VISUAL_SEARCH_SIMILAR = stringTable[5];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_EXACT = stringTable[76];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_COMPLEMENTARY = stringTable[27];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_DECONSTRUCT = stringTable[98];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_SUGGEST = stringTable[48];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_DEFAULT = stringTable[63];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_ACCESSORIZE = stringTable[18];
    public static final String PROMPT_TYPE_VISUAL_SEARCH_STYLE = stringTable[66];
    public static final String PROMPT_TYPE_QUESTION_CLASSIFIER = stringTable[12];

    /**
     * Mutable defaults that loadPrompts may replace with YAML values; the no-argument getters
     * return whatever value is current.
     */
    private String standaloneQuestionPrompt = stringTable[2];
    private String structuredDataPrompt = stringTable[43];
    private String unstructuredDataPrompt = stringTable[82];
    private String mixedDataPrompt = stringTable[28];
    private String productDiscoveryPrompt = stringTable[90];

    /**
     * Final fields, so neither the YAML file nor reloadPrompts can change them.
     */
    private final String documentSummaryPrompt = stringTable[67];
    private final String defaultChatPrompt = stringTable[59];

    private String documentEnrichmentTitlePrompt = stringTable[42];
    private String documentEnrichmentDescriptionPrompt = stringTable[54];
    private String documentEnrichmentTopicsPrompt = stringTable[71];
    private String smartFAQPrompt = stringTable[104];

    private String searchAIAssistPrimaryPrompt = stringTable[88];
    private String searchAIAssistSecondaryPrompt = stringTable[62];
    private String searchAIAssistTertiaryPrompt = stringTable[83];
    private String searchAIAssistQuaternaryPrompt = stringTable[49];
    private String searchAIAssistQuinaryPrompt = stringTable[22];

    private String imageDescriptionPrompt = stringTable[13];
    private String imageOcrPrompt = stringTable[65];

    private String visualSearchSimilarPrompt = stringTable[101];
    private String visualSearchExactPrompt = stringTable[38];
    private String visualSearchComplementaryPrompt = stringTable[99];
    private String visualSearchDeconstructPrompt = stringTable[108];
    private String visualSearchSuggestPrompt = stringTable[3];
    private String visualSearchDefaultPrompt = stringTable[29];
    private String visualSearchAccessorizePrompt = stringTable[32];
    private String visualSearchStylePrompt = stringTable[8];
    /**
     * loadPrompts assigns no YAML value to productAttributeExtractionPrompt, so it always keeps
     * its table default; questionClassifierPrompt can be overridden.
     */
    private String productAttributeExtractionPrompt = stringTable[111];
    private String questionClassifierPrompt = stringTable[60];

    /**
     * The private constructor reads the YAML file straight away, so the first getInstance call
     * pays for the file read.
     */
    private LLMPromptManager() {
        this.objectMapper = new ObjectMapper();
        loadPrompts();
    }

    /**
     * Double-checked locking means only the first creation takes the class lock; later calls
     * return the existing instance without synchronizing.
     */
    public static LLMPromptManager getInstance() {
        if (instance == null) {
            synchronized (LLMPromptManager.class) {
                if (instance == null) {
                    instance = new LLMPromptManager();
                }
            }
        }
        return instance;
    }

    private void loadPrompts() {
        try {
            // The path joins the real base path, the WEB-INF path and a fixed file name using the
            // platform separator.
            String promptsPath = CollectionManager.getRealBasePath() + File.separator
                    + CollectionManager.getWebInfPath() + File.separator + stringTable[35];

            // SafeConstructor limits parsing to standard YAML types, so tags cannot build
            // arbitrary Java objects.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map<String, Object> config = yaml.load(Files.newInputStream(Paths.get(promptsPath)));

            // The cast is unchecked, so a non-string value only fails with ClassCastException when
            // it is assigned below; that is caught by the catch block, and any fields set before
            // it keep their new values.
            @SuppressWarnings("unchecked")
            Map<String, String> prompts = (Map<String, String>) config.get(stringTable[106]);

            // With no prompt section, every field keeps its current value; an empty file gives a
            // null config, and the resulting NullPointerException is logged instead.
            if (prompts == null) {
                return;
            }

            // Each getOrDefault falls back to the field's current value, so a key missing from the
            // YAML leaves that prompt unchanged.
            this.standaloneQuestionPrompt = prompts.getOrDefault(stringTable[55], this.standaloneQuestionPrompt);
            this.structuredDataPrompt = prompts.getOrDefault(stringTable[105], this.structuredDataPrompt);
            this.unstructuredDataPrompt = prompts.getOrDefault(stringTable[15], this.unstructuredDataPrompt);
            this.mixedDataPrompt = prompts.getOrDefault(stringTable[37], this.mixedDataPrompt);
            this.productDiscoveryPrompt = prompts.getOrDefault(stringTable[93], this.productDiscoveryPrompt);

            this.documentEnrichmentTitlePrompt = prompts.getOrDefault(stringTable[23], this.documentEnrichmentTitlePrompt);
            this.documentEnrichmentDescriptionPrompt = prompts.getOrDefault(stringTable[52], this.documentEnrichmentDescriptionPrompt);
            this.documentEnrichmentTopicsPrompt = prompts.getOrDefault(stringTable[77], this.documentEnrichmentTopicsPrompt);
            this.smartFAQPrompt = prompts.getOrDefault(stringTable[45], this.smartFAQPrompt);

            this.searchAIAssistPrimaryPrompt = prompts.getOrDefault(stringTable[14], this.searchAIAssistPrimaryPrompt);
            this.searchAIAssistSecondaryPrompt = prompts.getOrDefault(stringTable[0], this.searchAIAssistSecondaryPrompt);
            this.searchAIAssistTertiaryPrompt = prompts.getOrDefault(stringTable[89], this.searchAIAssistTertiaryPrompt);
            this.searchAIAssistQuaternaryPrompt = prompts.getOrDefault(stringTable[26], this.searchAIAssistQuaternaryPrompt);
            this.searchAIAssistQuinaryPrompt = prompts.getOrDefault(stringTable[80], this.searchAIAssistQuinaryPrompt);

            this.imageDescriptionPrompt = prompts.getOrDefault(stringTable[31], this.imageDescriptionPrompt);
            // The YAML key for the OCR prompt is the same table entry as PROMPT_TYPE_IMAGE_OCR.
            this.imageOcrPrompt = prompts.getOrDefault(stringTable[20], this.imageOcrPrompt);

            this.visualSearchSimilarPrompt = prompts.getOrDefault(stringTable[51], this.visualSearchSimilarPrompt);
            this.visualSearchExactPrompt = prompts.getOrDefault(stringTable[40], this.visualSearchExactPrompt);
            this.visualSearchComplementaryPrompt = prompts.getOrDefault(stringTable[74], this.visualSearchComplementaryPrompt);
            this.visualSearchDeconstructPrompt = prompts.getOrDefault(stringTable[103], this.visualSearchDeconstructPrompt);
            this.visualSearchSuggestPrompt = prompts.getOrDefault(stringTable[78], this.visualSearchSuggestPrompt);
            this.visualSearchDefaultPrompt = prompts.getOrDefault(stringTable[7], this.visualSearchDefaultPrompt);
            this.visualSearchAccessorizePrompt = prompts.getOrDefault(stringTable[56], this.visualSearchAccessorizePrompt);
            this.visualSearchStylePrompt = prompts.getOrDefault(stringTable[4], this.visualSearchStylePrompt);

            this.questionClassifierPrompt = prompts.getOrDefault(stringTable[86], this.questionClassifierPrompt);

        } catch (Exception e) {
            // Any failure, such as a missing file or a bad structure, is logged and swallowed, so
            // construction and reload never throw for a bad prompt file.
            logger.error(stringTable[85], e);
        }
    }

    /**
     * A null collection, a null prompt or a whitespace-only prompt all return the fallback; for
     * example, a collection prompt of three spaces trims to empty and yields the default.
     */
    private String resolvePrompt(Collection collection, String promptKey, String fallback) {
        if (collection == null) {
            return fallback;
        }
        String collectionPrompt = collection.getPrompt(promptKey);
        return (collectionPrompt != null && !collectionPrompt.trim().isEmpty())
                ? collectionPrompt : fallback;
    }

    /**
     * Builds the enrichment text from a header line, then the prompt for each requested field on
     * its own line, then two closing pieces; with all three flags false, the result is the header,
     * a newline and the closing pieces.
     */
    public String buildDocumentEnrichmentPrompt(Collection collection,
            boolean generateTitle, boolean generateDescription, boolean generateTopics) {
        StringBuilder jsonSchema = new StringBuilder();
        jsonSchema.append(stringTable[16]).append("\n");

        if (generateTitle) {
            jsonSchema.append(resolvePrompt(collection, stringTable[110], documentEnrichmentTitlePrompt)).append("\n");
        }
        if (generateDescription) {
            jsonSchema.append(resolvePrompt(collection, stringTable[70], documentEnrichmentDescriptionPrompt)).append("\n");
        }
        if (generateTopics) {
            jsonSchema.append(resolvePrompt(collection, stringTable[50], documentEnrichmentTopicsPrompt)).append("\n");
        }

        // The two closing pieces are joined with no newline between them.
        jsonSchema.append(stringTable[61]).append(stringTable[96]);
        return jsonSchema.toString();
    }

    /**
     * The collection override is looked up under the public SMART_FAQ type; without one, the
     * current loaded default is returned.
     */
    public String getSmartFAQPrompt(Collection collection) {
        return resolvePrompt(collection, PROMPT_TYPE_SMART_FAQ, smartFAQPrompt);
    }

    public String getImageDescriptionPrompt(Collection collection) {
        return resolvePrompt(collection, PROMPT_TYPE_IMAGE_DESCRIPTION, imageDescriptionPrompt);
    }

    public String getImageOcrPrompt(Collection collection) {
        return resolvePrompt(collection, stringTable[19], imageOcrPrompt);
    }

    public String getProductDiscoveryPrompt(Collection collection) {
        return resolvePrompt(collection, PROMPT_TYPE_PRODUCT_DISCOVERY, productDiscoveryPrompt);
    }

    /**
     * The no-argument getters skip collection and chatbot overrides and return the current YAML or
     * table value.
     */
    public String getStandaloneQuestionPrompt() {
        return standaloneQuestionPrompt;
    }

    public String getStructuredDataPrompt() {
        return structuredDataPrompt;
    }

    public String getUnstructuredDataPrompt() {
        return unstructuredDataPrompt;
    }

    public String getMixedDataPrompt() {
        return mixedDataPrompt;
    }

    /**
     * The chatbot-aware overloads give a named chatbot's own configuration priority over the
     * shared defaults.
     */
    public String getStandaloneQuestionPrompt(String chatBotName) {
        return resolveChatBotPrompt(chatBotName, stringTable[47], standaloneQuestionPrompt);
    }

    public String getStructuredDataPrompt(String chatBotName) {
        return resolveChatBotTypedPrompt(chatBotName, stringTable[72], structuredDataPrompt);
    }

    public String getUnstructuredDataPrompt(String chatBotName) {
        return resolveChatBotTypedPrompt(chatBotName, stringTable[107], unstructuredDataPrompt);
    }

    public String getMixedDataPrompt(String chatBotName) {
        return resolveChatBotTypedPrompt(chatBotName, stringTable[39], mixedDataPrompt);
    }

    /**
     * For a blank or null chatbot name, only the flexible task is tried. Otherwise the order is a
     * non-blank ConfigFile prompt for the chatbot, then the flexible task, then the fallback. The
     * flexible task name is a fixed prefix plus the prompt type.
     */
    private String resolveChatBotPrompt(String chatBotName, String promptType, String fallback) {
        if (chatBotName == null || chatBotName.trim().isEmpty()) {
            String flexibleKey = stringTable[64] + promptType;
            String flexiblePrompt = loadFlexiblePrompt(flexibleKey);
            return flexiblePrompt != null ? flexiblePrompt : fallback;
        }

        String prompt = ConfigFile.getChatBotPrompt(chatBotName, promptType);
        if (prompt != null && !prompt.trim().isEmpty()) {
            return prompt;
        }

        String flexibleKey = stringTable[64] + promptType;
        String flexiblePrompt = loadFlexiblePrompt(flexibleKey);
        return flexiblePrompt != null ? flexiblePrompt : fallback;
    }

    /**
     * Returns a prompt only when FlexiblePromptManager reports the task as customized. It passes
     * an empty variable map, and any exception becomes null, so callers fall back to their
     * defaults.
     */
    private String loadFlexiblePrompt(String taskName) {
        try {
            FlexiblePromptManager fpm = FlexiblePromptManager.getInstance();
            if (fpm.isTaskCustomized(taskName, 0)) {
                return fpm.getPrompt(taskName, 0, fpm.getPlatformForTask(stringTable[17]), java.util.Map.of());
            }
        } catch (Exception e) {
            // Fall through to default prompt loading
        }
        return null;
    }

    /**
     * Blank chatbot names behave as in resolveChatBotPrompt but use a different prefix. For a
     * named chatbot, all three typed getters look up one shared chatbot key, so a single
     * configured prompt overrides structured, unstructured and mixed alike.
     */
    private String resolveChatBotTypedPrompt(String chatBotName, String promptType, String fallback) {
        if (chatBotName == null || chatBotName.trim().isEmpty()) {
            String flexibleKey = stringTable[6] + promptType;
            String flexiblePrompt = loadFlexiblePrompt(flexibleKey);
            return flexiblePrompt != null ? flexiblePrompt : fallback;
        }

        String chatBotSpecific = ConfigFile.getChatBotPrompt(chatBotName, stringTable[41]);
        if (chatBotSpecific != null && !chatBotSpecific.trim().isEmpty()) {
            return chatBotSpecific;
        }

        // The chatbot's primary type, not the requested type, picks the flexible key and the
        // fallback. For example, getUnstructuredDataPrompt for a chatbot whose primary type equals
        // the structured type string returns the structured flexible prompt or
        // structuredDataPrompt.
        String primaryType = ConfigFile.getChatBotPrimaryType(chatBotName);

        String flexibleKey;
        String fallbackPrompt;
        if (primaryType.equals(stringTable[72])) {
            flexibleKey = stringTable[6] + stringTable[72];
            fallbackPrompt = structuredDataPrompt;
        } else if (primaryType.equals(stringTable[107])) {
            flexibleKey = stringTable[6] + stringTable[107];
            fallbackPrompt = unstructuredDataPrompt;
        } else if (primaryType.equals(stringTable[39])) {
            flexibleKey = stringTable[6] + stringTable[39];
            fallbackPrompt = mixedDataPrompt;
        } else {
            // Only a primary type that matches none of the three falls back to the type and
            // default the caller asked for.
            flexibleKey = stringTable[6] + promptType;
            fallbackPrompt = fallback;
        }

        String flexiblePrompt = loadFlexiblePrompt(flexibleKey);
        return flexiblePrompt != null ? flexiblePrompt : fallbackPrompt;
    }

    public String getSmartFAQPrompt() {
        return smartFAQPrompt;
    }

    public String getQuestionClassifierPrompt(String chatBotName) {
        // The classifier is looked up under the same table entry as
        // PROMPT_TYPE_QUESTION_CLASSIFIER.
        return resolveChatBotPrompt(chatBotName, stringTable[12], questionClassifierPrompt);
    }

    public String getImageDescriptionPrompt() {
        return imageDescriptionPrompt;
    }

    /** Visual search mode that selects the similar products prompt. */
    public static String getVisualSearchSimilarMode() {
        // This is the first entry getVisualSearchPrompt compares against, so passing this value
        // selects the similar-products branch.
        return stringTable[91];
    }

    /** Visual search mode that selects the deconstruct prompt. */
    public static String getVisualSearchDeconstructMode() {
        return stringTable[25];
    }

    /**
     * The mode is compared with case-sensitive equals, and the first match wins; any unmatched
     * mode gets the default visual-search prompt. The mode must be non-null because equals is
     * called on it.
     */
    public String getVisualSearchPrompt(String mode, Collection collection) {
        if (mode.equals(stringTable[91])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_SIMILAR, visualSearchSimilarPrompt);
        } else if (mode.equals(stringTable[36])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_EXACT, visualSearchExactPrompt);
        } else if (mode.equals(stringTable[87])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_COMPLEMENTARY, visualSearchComplementaryPrompt);
        } else if (mode.equals(stringTable[25])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_DECONSTRUCT, visualSearchDeconstructPrompt);
        } else if (mode.equals(stringTable[11])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_SUGGEST, visualSearchSuggestPrompt);
        } else if (mode.equals(stringTable[79])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_ACCESSORIZE, visualSearchAccessorizePrompt);
        } else if (mode.equals(stringTable[100])) {
            return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_STYLE, visualSearchStylePrompt);
        }
        return resolvePrompt(collection, PROMPT_TYPE_VISUAL_SEARCH_DEFAULT, visualSearchDefaultPrompt);
    }

    /**
     * Passing a null collection makes resolvePrompt return the loaded prompt for the mode with no
     * collection override.
     */
    public String getVisualSearchPrompt(String mode) {
        return getVisualSearchPrompt(mode, null);
    }

    public String getProductDiscoveryPrompt() {
        return productDiscoveryPrompt;
    }

    /**
     * Returns the built-in table entry directly, so neither the YAML file nor reloadPrompts
     * affects it.
     */
    public String getDefaultProductDiscoveryPrompt() {
        return stringTable[46];
    }

    /**
     * A non-blank ConfigFile prompt wins. Otherwise the lower-cased operation is matched against
     * five names, so an upper-case operation reaches the same branch as its lower-case form. An
     * unknown operation is logged and returns an empty string, and a null operation throws.
     */
    public String getSearchAIAssistPrompt(String operation) {
        String configPrompt = lookupSearchAIAssistPrompt(operation);
        if (configPrompt != null && !configPrompt.trim().isEmpty()) {
            return configPrompt;
        }

        String operationLower = operation.toLowerCase();
        if (operationLower.equals(stringTable[84])) {
            return searchAIAssistPrimaryPrompt;
        } else if (operationLower.equals(stringTable[24])) {
            return searchAIAssistSecondaryPrompt;
        } else if (operationLower.equals(stringTable[9])) {
            return searchAIAssistTertiaryPrompt;
        } else if (operationLower.equals(stringTable[73])) {
            return searchAIAssistQuaternaryPrompt;
        } else if (operationLower.equals(stringTable[102])) {
            return searchAIAssistQuinaryPrompt;
        }
        logger.error(stringTable[68] + operation);
        return "";
    }

    /**
     * The config key is a fixed prefix plus the lower-cased operation. Any exception is logged and
     * turned into null so that the caller falls back to the stored prompts.
     */
    private String lookupSearchAIAssistPrompt(String operation) {
        try {
            String operationLower = operation.toLowerCase();
            String promptKey = stringTable[30] + operationLower;
            return ConfigFile.getSearchAIAssistPrompt(promptKey);
        } catch (Exception e) {
            logger.error(stringTable[53] + operation, e);
            return null;
        }
    }

    /**
     * Follows the same flow as getSearchAIAssistPrompt but compares against its own set of table
     * entries and logs its own message for unknown operations.
     */
    public String getSearchAIAssistPromptWithDefaults(String operation) {
        String configPrompt = lookupSearchAIAssistPrompt(operation);
        if (configPrompt != null && !configPrompt.trim().isEmpty()) {
            return configPrompt;
        }

        String operationLower = operation.toLowerCase();
        if (operationLower.equals(stringTable[33])) {
            return searchAIAssistPrimaryPrompt;
        } else if (operationLower.equals(stringTable[57])) {
            return searchAIAssistSecondaryPrompt;
        } else if (operationLower.equals(stringTable[58])) {
            return searchAIAssistTertiaryPrompt;
        } else if (operationLower.equals(stringTable[97])) {
            return searchAIAssistQuaternaryPrompt;
        } else if (operationLower.equals(stringTable[10])) {
            return searchAIAssistQuinaryPrompt;
        }
        logger.error(stringTable[34] + operation);
        return "";
    }

    /**
     * The result starts with a header. Each passage's content follows a per-passage prefix and
     * ends with a newline, so an empty list returns only the header and a null list throws.
     */
    public String formatPassages(List<Passage> passages) {
        StringBuilder sb = new StringBuilder(stringTable[69]);

        for (Passage passage : passages) {
            sb.append(stringTable[95]).append(passage.getContent()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Re-reading applies YAML values over the current fields, so a key removed from the file keeps
     * its last loaded value instead of returning to the table default.
     */
    public void reloadPrompts() {
        loadPrompts();
    }

    public String getDocumentEnrichmentTitlePrompt() {
        return documentEnrichmentTitlePrompt;
    }

    public String getDocumentEnrichmentDescriptionPrompt() {
        return documentEnrichmentDescriptionPrompt;
    }

    public String getDocumentEnrichmentTopicsPrompt() {
        return documentEnrichmentTopicsPrompt;
    }

    /**
     * Always the table default, because loadPrompts never assigns this field.
     */
    public String getProductAttributeExtractionPrompt() {
        return productAttributeExtractionPrompt;
    }

    /**
     * The collection override is looked up under a table key that has no public constant, and the
     * table default is the fallback.
     */
    public String getProductAttributeExtractionPrompt(Collection collection) {
        return resolvePrompt(collection, stringTable[44], productAttributeExtractionPrompt);
    }
}
