package com.dalteria.searchai.smartfaq;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates Smart FAQ pairs from document content using LLM.
 */
public class SmartFAQGenerator {

    private static volatile SmartFAQGenerator instance;
    private static SBLogger logger;
    private final LLMPromptManager promptManager = LLMPromptManager.getInstance();
    private static final String[] STRINGS;

    static {
        // Decodes the packed string table: two packed blocks, each holding length-prefixed segments
        String[] table = new String[33];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u000f';
        int key = 6;
        boolean secondBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (!secondBlock) {
                secondBlock = true;
                packed = "";
                packedLength = packed.length();
                segmentLength = '>';
                key = 19;
                pos = -1;
                continue;
            }
            break;
        }
        STRINGS = table;
        logger = LogManager.getLogger(STRINGS[28]);
    }

    private SmartFAQGenerator() {
    }

    /**
     * Retrieves the singleton instance of SmartFAQGenerator.
     * 
     * @return SmartFAQGenerator instance
     */
    public static SmartFAQGenerator getInstance() {
        if (instance == null) {
            synchronized (SmartFAQGenerator.class) {
                if (instance == null) {
                    instance = new SmartFAQGenerator();
                }
            }
        }
        return instance;
    }

    /**
     * Generate Smart FAQ pairs from document content using LLM (without collection context).
     * 
     * @param documentUrl     URL of the document
     * @param documentContent Content of the document
     * @param collection      Collection name
     * @param debug           Debug mode flag
     * @return List of SmartFaqDto objects
     * @throws LLMServiceException if LLM call fails
     */
    public List<SmartFaqDto> generateSmartFAQs(String documentUrl, String documentContent, String collection,
            boolean debug) throws LLMServiceException {
        return generateSmartFAQs(null, documentUrl, documentContent, collection, debug);
    }

    /**
     * Generate Smart FAQ pairs from document content using LLM.
     * 
     * @param collectionObj Collection object (can be null)
     * @param documentUrl   URL of the document
     * @param documentContent Content of the document
     * @param collection    Collection name
     * @param debug         Debug mode flag
     * @return List of SmartFaqDto objects
     * @throws LLMServiceException if LLM call fails
     */
    public List<SmartFaqDto> generateSmartFAQs(Collection collectionObj, String documentUrl, String documentContent,
            String collection, boolean debug)
            throws LLMServiceException {
        try {
            // Step 1: Get appropriate LLM service for the collection or task
            LLMService llmService = LLMService.getInstanceForCollectionOrTask(collectionObj, STRINGS[26]);

            // Step 2: Build messages
            List<Map<String, String>> messages = new ArrayList<>();
            Map<String, String> promptMessage = new HashMap<>();
            promptMessage.put(STRINGS[14], STRINGS[11]);
            promptMessage.put(STRINGS[27], promptManager.getSmartFAQPrompt(collectionObj));
            messages.add(promptMessage);

            Map<String, String> documentMessage = new HashMap<>();
            documentMessage.put(STRINGS[7], STRINGS[25]);
            documentMessage.put(STRINGS[10], truncateContent(documentContent));
            messages.add(documentMessage);

            // Step 3: Build request payload
            Map<String, Object> payload = new HashMap<>();
            payload.put(STRINGS[5], messages);

            String model = LLMService.getModelForCollectionOrTask(collectionObj, STRINGS[4]);
            payload.put(STRINGS[13], model);
            payload.put(STRINGS[15], 0.2);
            payload.put(STRINGS[0], false);
            payload.put(STRINGS[22], 1024);
            payload.put(STRINGS[12], 1024);

            if (debug) {
                logger.info(STRINGS[21]);
                logger.info(STRINGS[6] + documentUrl);
                String collectionName = (collectionObj != null) ? collectionObj.getName() : STRINGS[18];
                logger.info(STRINGS[1] + collectionName);
                logger.info(STRINGS[20] + model + STRINGS[29]);
            }

            // Step 4: Call LLM
            String response = llmService.chat(payload, debug);

            if (debug) {
                logger.info(STRINGS[2] + response);
            }

            // Step 5: Parse response
            List<SmartFaqDto> faqList = parseFaqs(response, documentUrl, collection);

            return faqList;

        } catch (Exception e) {
            logger.error(STRINGS[8] + e.getMessage(), e);
            throw new LLMServiceException(STRINGS[3] + e.getMessage());
        }
    }

    /**
     * Parse the LLM response and convert the extracted question/answer pairs to
     * SmartFaqDto objects.
     * 
     * @param response      LLM response text
     * @param documentUrl   Document URL
     * @param collection    Collection name
     * @return List of SmartFaqDto objects
     */
    private List<SmartFaqDto> parseFaqs(String response, String documentUrl, String collection) {
        List<SmartFaqDto> faqList = new ArrayList<>();

        if (response == null || response.isBlank()) {
            logger.warn(STRINGS[30] + documentUrl + STRINGS[16]);
            return faqList;
        }

        // Clean up response
        String cleanedResponse = response.replaceAll(STRINGS[23], "").trim();

        Pattern faqPattern = Pattern.compile(STRINGS[9], Pattern.DOTALL);

        Matcher matcher = faqPattern.matcher(cleanedResponse);

        while (matcher.find()) {
            String question = matcher.group(1).trim();
            String answer = matcher.group(2).trim();

            if (!question.isEmpty() && !answer.isEmpty()) {
                SmartFaqDto faqDto = new SmartFaqDto();
                faqDto.setQuestion(question);
                faqDto.setAnswer(answer);
                faqDto.setUrl(documentUrl);
                faqDto.setCollection(collection);
                faqDto.setCollections(collection);
                faqDto.setStatus(STRINGS[19]);
                faqDto.setPriority(5);
                faqDto.setUpvote(0);
                faqDto.setDownvote(0);
                faqDto.setClicks(0);
                faqDto.setOpen(0);
                faqDto.setShow(1);
                faqDto.setQuestionType(STRINGS[32]);
                faqList.add(faqDto);
            }
        }

        if (faqList.isEmpty()) {
            logger.warn(STRINGS[17] + documentUrl
                    + STRINGS[31] + cleanedResponse.substring(0, Math.min(160, cleanedResponse.length()))
                    .replaceAll(STRINGS[24], " "));
        }

        return faqList;
    }

    /**
     * Truncate document content to at most 4000 characters.
     * 
     * @param content Document content
     * @return Truncated content
     */
    private String truncateContent(String content) {
        if (content == null) {
            return "";
        }

        int maxLength = 4000;
        if (content.length() > maxLength) {
            return content.substring(0, maxLength);
        }
        return content;
    }
}
