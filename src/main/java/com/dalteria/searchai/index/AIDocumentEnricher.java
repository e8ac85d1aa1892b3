package com.dalteria.searchai.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMResponse;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.prompt.FlexiblePromptManager;
import com.dalteria.searchai.prompt.JsonResponseExtractor;
import com.dalteria.searchai.prompt.ModelPromptAdapter;
import com.dalteria.searchai.utils.SearchAIManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.ConnectTimeoutException;

// <editor-fold defaultstate="collapsed" desc="Javadoc for AIDocumentEnricher">

/**
 * Component for AI-powered document enrichment.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Build prompts via {@link LLMPromptManager} or {@link FlexiblePromptManager}</li>
 *   <li>Invoke the configured LLM through {@link LLMService}</li>
 *   <li>Parse model responses into {@link Metadata}</li>
 * </ul>
 */
// </editor-fold>
public class AIDocumentEnricher {
    // <editor-fold defaultstate="collapsed" desc="LOGGER">

    private static final SBLogger logger;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private final LLMPromptManager promptManager;
    private final FlexiblePromptManager flexiblePromptManager;
    private boolean useFlexiblePrompts = true;  // Feature flag for flexible prompts
    private final boolean debug;

    private static final String[] STRINGS;

    // Decodes the encrypted string table and creates the logger
    static {
        String[] decoded = new String[56];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\f';
        int position = -1;
        int key = 43;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 34;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 3;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '!';
            position = -1;
            key = 14;
            lastBlock = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[21]);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor AIDocumentEnricher">
	/**
     * Initializes the AI Document Enricher.
     */
    // </editor-fold>
    public AIDocumentEnricher(boolean debug) {
		this.promptManager = LLMPromptManager.getInstance();
		this.flexiblePromptManager = FlexiblePromptManager.getInstance();
		this.debug = debug;
    }

    // <editor-fold defaultstate="collapsed" desc="Method setUseFlexiblePrompts">
    /**
     * Enables or disables the flexible prompt manager.
     *
     * @param useFlexiblePrompts true to use flexible prompts, false to use hardcoded
     */
    // </editor-fold>
    public void setUseFlexiblePrompts(boolean useFlexiblePrompts) {
        this.useFlexiblePrompts = useFlexiblePrompts;
    }

	// <editor-fold defaultstate="collapsed" desc="Method processUsingLLM">
	/**
     * Processes the content using the LLM and retrieves metadata. Uses default LLM configuration.
     *
     * @param content 					The document content to process.
     * @param generateTitle 			Whether the LLM should generate a title.
     * @param generateDescription 		Whether the LLM should generate a description.
     * @param generateTopics 			Whether the LLM should generate topics.
     * @return The processed metadata as a {@link Metadata} object.
	 * @throws LLMServiceException 		If the LLM call fails.
     */
	// </editor-fold>
    public Metadata processUsingLLM(String content,
                                    boolean generateTitle,
                                    boolean generateDescription,
                                    boolean generateTopics) throws LLMServiceException {
		return processUsingLLM(null, content, generateTitle, generateDescription, generateTopics);
    }

	// <editor-fold defaultstate="collapsed" desc="Method processUsingLLM">
	/**
     * Processes the content using the LLM and retrieves metadata. Uses collection-specific LLM configuration.
     *
	 * @param collection 				The collection for which metadata is being processed.
     * @param content 					The document content to process.
     * @param generateTitle 			Whether the LLM should generate a title.
     * @param generateDescription 		Whether the LLM should generate a description.
     * @param generateTopics 			Whether the LLM should generate topics.
     * @return The processed metadata as a {@link Metadata} object.
	 * @throws LLMServiceException 		If the LLM call fails.
     */
	// </editor-fold>
	public Metadata processUsingLLM(Collection collection,
                                    String content,
                                    boolean generateTitle,
                                    boolean generateDescription,
                                    boolean generateTopics) throws LLMServiceException {
		try {
			// Normalize and validate input
			String normalizedContent = normalizeContent(content);

			// Get the appropriate LLM service instance (collection-specific or task default)
			LLMService llmService = LLMService.getInstanceForCollectionOrTask(collection, STRINGS[16]);

			// Get the actual model name for prompt adaptation
			String modelName = LLMService.getModelForCollectionOrTask(collection, STRINGS[25]);
			String providerId = llmService.getProviderName();

			String prompt;
			int id=0;
			if(collection != null) {
				id = collection.getCollectionID();
			}
			if (useFlexiblePrompts) {
				// Build context-aware prompt from FlexiblePromptManager
				Map<String, Object> promptContext = new HashMap<>();
				promptContext.put(STRINGS[46], normalizedContent);

				// Build options text from enabled options
				StringBuilder options = new StringBuilder();
				if (generateTitle) {
					options.append(STRINGS[4]);
				}
				if (generateDescription) {
					options.append(STRINGS[47]);
				}
				if (generateTopics) {
					options.append(STRINGS[29]);
				}
				if (options.length()==0) {
					options.append(STRINGS[43])
							.append(STRINGS[40])
							.append(STRINGS[13]);
				}

				promptContext.put(STRINGS[30], options.toString());

				prompt = flexiblePromptManager.getPrompt(STRINGS[25], id, providerId, promptContext);
			} else {
				// Fallback to original hardcoded prompt
				prompt = promptManager.buildDocumentEnrichmentPrompt(collection, generateTitle, generateDescription, generateTopics) + normalizedContent;
			}

			String collectionName = collection!=null?collection.getName(): STRINGS[36];
			logger.info(STRINGS[27] + collectionName + STRINGS[55] + modelName);

			// Build request data
			Map<String,Object> requestData = new HashMap<>();
			requestData.put(STRINGS[49], prompt);
			requestData.put(STRINGS[53], modelName);
			requestData.put(STRINGS[1], 0.1);
			requestData.put(STRINGS[51], 768);
			requestData.put(STRINGS[37], 768);
			requestData.put(STRINGS[42], Map.of(STRINGS[38], STRINGS[45]));

			// Generate LLM response
			long startTime = System.currentTimeMillis();
			LLMResponse llmResponse = llmService.generate(requestData, this.debug);
			long elapsedTime = System.currentTimeMillis() - startTime;
			if(this.debug) {
				String elapsedTimeInSeconds = String.format(STRINGS[34], (double)elapsedTime / 1000);
				String elapsedTimeFormatted = String.format(STRINGS[5], elapsedTime / 60000, (elapsedTime % 60000) / 1000);
				logger.info(String.format(STRINGS[22], elapsedTimeInSeconds, elapsedTimeFormatted));
			}
			// Process response
			int responseCode = llmResponse.getStatusCode();
			switch (responseCode) {
				case 200:
					String content_response = llmResponse.getContent();
					if(this.debug) {
						logger.info(STRINGS[10] + content_response);
					}

					content_response = content_response.replaceAll(STRINGS[11], "");

					Metadata metadata;
					if (useFlexiblePrompts) {
						metadata = parseMetadata(content_response, providerId);
					} else {
						metadata = parseJsonMetadata(content_response);
					}

					// Only return what was requested
					if (!generateTitle) metadata.setTitle(null);
					if (!generateDescription) metadata.setDescription(null);
					if (!generateTopics) metadata.setTopics(null);

					return metadata;
				case 400:
					throw new LLMServiceException(STRINGS[33] + llmResponse.getRawResponse());
				case 404:
					throw new LLMServiceException(STRINGS[26] + modelName);
				case 500:  // Internal server error
					throw new LLMServiceException(STRINGS[23] + llmResponse.getRawResponse());
				case 503:  // Service unavailable
					throw new LLMServiceException(STRINGS[39]);
				default:
					int statusCode = llmResponse.getStatusCode();
					String rawError = llmResponse.getRawResponse();
					throw new LLMServiceException(STRINGS[19] + statusCode + STRINGS[18] + rawError);
			}
		} catch (ConnectTimeoutException e) {
			throw new LLMServiceException(STRINGS[2] + SearchAIManager.getDalteRiaLLM() + STRINGS[54]);
		} catch (ConnectException e) {
			throw new LLMServiceException(STRINGS[28]);
		} catch (Exception e) {
			if (e instanceof LLMServiceException) {
				throw (LLMServiceException) e;
			}
			logger.error(STRINGS[44] + e.getMessage());
			throw new LLMServiceException(STRINGS[35] + e.getMessage());
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Method normalizeContent">
	/**
	 * Normalizes the content to remove unnecessary whitespace and limit length.
	 *
	 * @param content 	The content to normalize.
	 * @return The normalized content.
	 */
	// </editor-fold>
	private String normalizeContent(String content) {
		List<String> lines = new ArrayList<>();
		int linecount = 0;
		int totalLength = 0;

		for (String line : content.split(STRINGS[3])) {
			String[] sublines = line.split(STRINGS[6]);
			for (String subline : sublines) {

				subline = subline.trim();
				if (subline.isEmpty()) continue;

				lines.add(subline);
				totalLength += subline.length();
				linecount++;
			}
		}

		String w = String.join(" ", lines);
		if (w.length() > 5000) {
			w = w.substring(0, 5000);
		}
		return w;
	}

    // <editor-fold defaultstate="collapsed" desc="Method parseJsonMetadata">
    /**
     * Parses the JSON response into a Metadata object.
     *
     * @param response The JSON string to parse.
     * @return A Metadata object populated with the extracted information.
     */
    // </editor-fold>
    private static Metadata parseJsonMetadata(String response) {
        try {
            response = response.replaceAll(STRINGS[0], "").trim();

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response);
            Metadata metadata = new Metadata();

            // Extract title
            if (root.has(STRINGS[8])) {
                metadata.setTitle(root.get(STRINGS[8]).asText());
            }

            // Extract description
            if (root.has(STRINGS[17])) {
                metadata.setDescription(root.get(STRINGS[17]).asText());
            }

            // Extract topics
            if (root.has(STRINGS[7])) {
                JsonNode topicsNode = root.get(STRINGS[7]);
                List<String> topicsList = new ArrayList<>();

                //Handle JSON object or array
                if (topicsNode.isObject()) {
                    topicsNode.fields().forEachRemaining(entry -> topicsList.add(entry.getKey()));
                } else if (topicsNode.isArray()) {
                    for (JsonNode topic : topicsNode) {
                        //Case 1: Plain string
                        if (topic.isTextual()) {
                            topicsList.add(topic.asText());
                        }
                        //Case 2: Object holding the topic in a field
                        else if (topic.isObject()) {
                            String key = topic.path(STRINGS[48]).asText();
                            if (!key.isEmpty()) topicsList.add(key);
                        }
                    }
                }
                metadata.setTopics(String.join("", topicsList));
            }
            return metadata;
        } catch (Exception e) {
            logger.error(STRINGS[52], e);
            return new Metadata();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Method parseMetadata">
    /**
     * Uses JsonResponseExtractor for robust parsing and checks for error strings.
     *
     * @param response The LLM response string.
     * @param providerId The LLM provider identifier for schema detection.
     * @return A Metadata object populated with the extracted information.
     */
    // </editor-fold>
    private static Metadata parseMetadata(String response, String providerId) {
        try {
            // Extract JSON using the provider-specific mode
            JsonNode root = JsonResponseExtractor.extract(response, ModelPromptAdapter.getJsonExtractionMode(providerId));

            // Handle failed extraction
            if (root == null) {
                logger.warn(STRINGS[12]);
                return parseJsonMetadata(response);
            }

            Metadata metadata = new Metadata();

            // Extract title, skipping the error marker value
            if (root.has(STRINGS[31])) {
                JsonNode titleNode = root.get(STRINGS[8]);
                String title = titleNode.asText();
                if (title != null && !title.isEmpty() && !title.equals(STRINGS[50])) {
                    metadata.setTitle(title);
                }
            }

            // Extract description, skipping the error marker value
            if (root.has(STRINGS[32])) {
                JsonNode descNode = root.get(STRINGS[17]);
                String description = descNode.asText();
                if (description != null && !description.isEmpty() && !description.equals(STRINGS[24])){
                    metadata.setDescription(description);
                }
            }

            // Extract topics
            if (root.has(STRINGS[15])) {
                JsonNode topicsNode = root.get(STRINGS[7]);
                List<String> topicsList = new ArrayList<>();

                // Handle JSON object or array
                if (topicsNode.isObject()) {
                    topicsNode.fields().forEachRemaining(entry -> {
                        String key = entry.getKey();
                        if (key != null && !key.isEmpty()) {
                            topicsList.add(key);
                        }
                    });
                } else if (topicsNode.isArray()) {
                    for (JsonNode topic : topicsNode) {
                        // Case 1: Plain string
                        if (topic.isTextual()) {
                            String topicText = topic.asText();
                            if (topicText != null && !topicText.isEmpty()) {
                                topicsList.add(topicText);
                            }
                        }
                        // Case 2: Object holding the topic in a field
                        else if (topic.isObject()) {
                            String key = topic.path(STRINGS[20]).asText();
                            if (key != null && !key.isEmpty()) {
                                topicsList.add(key);
                            } else if (topic.has(STRINGS[41])) {
                                String value = topic.get(STRINGS[14]).asText();
                                if (value != null && !value.isEmpty()) {
                                    topicsList.add(value);
                                }
                            }
                        }
                    }
                }
                if (!topicsList.isEmpty()) {
                    metadata.setTopics(String.join("", topicsList));
                }
            }
            return metadata;
        } catch (Exception e) {
            logger.error(STRINGS[9] + e.getMessage());
            // Fall back to original parser
            return parseJsonMetadata(response);
        }
    }
}
