package com.dalteria.searchai.prompt;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

public class ModelPromptAdapter {

    // Text table filled by the static initializer
    private static final String[] TEXTS;

    // SBLogger instance
    final private static SBLogger logger;

    static {
        String[] table = new String[63];
        int count = 0;
        // Two packed blocks: each chunk is length-prefixed, except the first one of a block
        String[] packed = { "", "" };
        char[] firstChunkLength = { '\'', ',' };
        int[] keys = { 79, 97 };
        int[] mask = { 35, 53, 70, 29, 111, 73, 57 };
        for (int block = 0; block < packed.length; block++) {
            String data = packed[block];
            int chunkLength = firstChunkLength[block];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    chars[j] = (char) (chars[j] ^ (keys[block] ^ mask[j % 7]));
                }
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= data.length()) {
                    break;
                }
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        TEXTS = table;
        logger = LogManager.getLogger(TEXTS[44]);
    }

    public static String adaptForPlatform(String prompt, String platform, boolean requiresJson) {
        // EMPTY CHECK: If prompt is empty, return as-is
        if (prompt == null || prompt.isEmpty()) {
            logger.debug(TEXTS[51] + platform + TEXTS[0]);
            return prompt;
        }
        
        // NULL CHECK: Handle empty platform parameter
        String modelType = platform != null ? platform.toLowerCase() : TEXTS[9];
        
        // Without a JSON requirement the prompt is returned unchanged
        if (!requiresJson) {
            logger.debug(TEXTS[11] + modelType + TEXTS[61]);
            return prompt;
        }
        
        int originalLength = prompt.length();
        String adapted;
        String adaptation;
        
        if (modelType.equals(TEXTS[60]) || modelType.equals(TEXTS[39])
                || modelType.equals(TEXTS[50]) || modelType.equals(TEXTS[49])) {
            adapted = adaptForOnnx(prompt);
            adaptation = TEXTS[6];
        } else if (modelType.equals(TEXTS[35]) || modelType.equals(TEXTS[40])
                || modelType.equals(TEXTS[5]) || modelType.equals(TEXTS[13])
                || modelType.equals(TEXTS[1]) || modelType.equals(TEXTS[20])
                || modelType.equals(TEXTS[41])) {
            adapted = adaptForLocalModels(prompt);
            adaptation = TEXTS[37];
        } else if (modelType.equals(TEXTS[46]) || modelType.equals(TEXTS[45])
                || modelType.equals(TEXTS[33])) {
            adapted = adaptForOpenAI(prompt);
            adaptation = TEXTS[26];
        } else if (modelType.equals(TEXTS[30]) || modelType.equals(TEXTS[55])) {
            adapted = adaptForAnthropic(prompt);
            adaptation = TEXTS[43];
        } else if (modelType.equals(TEXTS[32]) || modelType.equals(TEXTS[4])) {
            adapted = adaptForGemini(prompt);
            adaptation = TEXTS[58];
        } else if (modelType.equals(TEXTS[47]) || modelType.equals(TEXTS[8])) {
            adapted = adaptForBedrock(prompt);
            adaptation = TEXTS[10];
        } else {
            // Unknown platform - local adaptation
            adapted = adaptForLocalModels(prompt);
            adaptation = TEXTS[56];
        }
        
        // Log adaptation summary
        int adaptedLength = adapted.length();
        logger.debug(TEXTS[11] + modelType + TEXTS[24] + adaptation + TEXTS[38] + originalLength
                + TEXTS[23] + (adaptedLength - originalLength) + TEXTS[2] + adaptedLength);
        
        return adapted;
    }
    
    /**
     * ONNX models
     */
    public static String adaptForOnnx(String prompt) {
        return prompt + TEXTS[7];
    }
    
    /**
     * Local models
     */
    public static String adaptForLocalModels(String prompt) {
        return prompt + TEXTS[21];
    }
    
    /**
     * OpenAI models
     */
    public static String adaptForOpenAI(String prompt) {
        return prompt + TEXTS[57];
    }
    
    /**
     * Anthropic Claude models
     */
    public static String adaptForAnthropic(String prompt) {
        return prompt + TEXTS[31];
    }

    /**
     * Google Gemini models
     */
    public static String adaptForGemini(String prompt) {
        return prompt + TEXTS[14];
    }

    /**
     * AWS Bedrock models
     */
    public static String adaptForBedrock(String prompt) {
        // Apply Anthropic-style adaptation
        return adaptForAnthropic(prompt);
    }
    
    /**
     * Append JSON example to prompt
     */
    public static String addJsonExample(String prompt, String platform, String exampleJson) {
        // NULL CHECK: Handle empty exampleJson parameter
        if (exampleJson == null || exampleJson.isEmpty()) {
            return prompt;
        }
        
        // NULL CHECK: Handle empty platform parameter
        String modelType = platform != null ? platform.toLowerCase() : TEXTS[60];
        
        if (needsExamples(modelType)) {
            return prompt + TEXTS[59] + exampleJson;
        }
        
        return prompt;
    }
    
    /**
     * Check if model benefits from JSON examples.
     */
    public static boolean needsExamples(String platform) {
        // Normalize model type to lowercase for case-insensitive comparison
        String normalizedModelType = platform != null ? platform.toLowerCase() : "";
        
        return normalizedModelType.startsWith(TEXTS[60]) ||
               normalizedModelType.equals(TEXTS[22])     ||
               normalizedModelType.equals(TEXTS[27])     ||
               normalizedModelType.equals(TEXTS[19])     ||
               normalizedModelType.equals(TEXTS[34])     ||
               normalizedModelType.equals(TEXTS[53])     ||
               normalizedModelType.equals(TEXTS[29])     ||
               normalizedModelType.equals(TEXTS[62]);
    }
    
    /**
     * Get the JSON extraction mode for this platform
     * @param platform - Model type
     * @return JsonExtractionMode enum value
     */
    public static JsonExtractionMode getJsonExtractionMode(String platform) {
        // NULL CHECK: Handle empty platform parameter
        String modelType = platform != null ? platform.toLowerCase() : TEXTS[60];
        
        if (modelType.equals(TEXTS[3]) || modelType.equals(TEXTS[54])
                || modelType.equals(TEXTS[48])) {
            return JsonExtractionMode.STRICT;
        }
        
        if (modelType.equals(TEXTS[16]) || modelType.equals(TEXTS[17])
                || modelType.equals(TEXTS[25]) || modelType.equals(TEXTS[28])) {
            return JsonExtractionMode.XML_WRAPPED;
        }
        
        if (modelType.equals(TEXTS[42]) || modelType.equals(TEXTS[15])) {
            return JsonExtractionMode.STRICT;
        }
        
        // Unknown models
        return JsonExtractionMode.EXTRACT_FROM_TEXT;
    }

    /** How the JSON of a model's answer is found: the whole answer, inside XML-like tags, or anywhere in the text. */
    public enum JsonExtractionMode {
        STRICT, XML_WRAPPED, EXTRACT_FROM_TEXT
    }
}
