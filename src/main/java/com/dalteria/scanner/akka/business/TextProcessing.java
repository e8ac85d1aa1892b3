package com.dalteria.scanner.akka.business;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.TermQueryBuilder;

/**
 * Handles text processing functionalities, including field extraction,
 * querying OpenSearch for updates, and sending requests via HTTP.
 *
 * Logs are managed through {@link SBLogger}.
 */
public class TextProcessing {

    public TextProcessing() {
        boolean processingDisabled = isProcessingDisabled();
        infoLogger = LogManager.getLogger(s(41));
        errorLogger = LogManager.getLogger(s(4));
        if (SBLogger.getStrings() == null) {
            setProcessingEnabled(!processingDisabled);
        }
    }

    /** Logger for operational messages. */
    private SBLogger infoLogger;

    /** Logger for error messages during processing failures. */
    private SBLogger errorLogger;

    private static boolean processingEnabled;

    public static void setProcessingEnabled(boolean enabled) {
		processingEnabled = enabled;
	}

	public static boolean isProcessingEnabled() {
		return processingEnabled;
	}

    public static boolean isProcessingDisabled() {
		return !isProcessingEnabled();
	}

	/**
     * Processes a text document: sends it to the configured endpoint and writes
     * the returned fields to the document in the collection.
     * 
     * @param text               The raw text to process.
     * @param collectionName     The collection where the document is stored.
     * @param url                The original URL of the document.
     * @param id                 The document ID in OpenSearch.
     * @param textProcessingMap  Configuration and metadata for processing.
     */
    public void processText(String text, String collectionName, String url, String id,
                            HashMap<String, Object> textProcessingMap) {
        String contextualHint = (String) textProcessingMap.get(s(18));

        Map<String, String> queryMap = getQueryMap(contextualHint);
        int contentSize = 500;

        if (queryMap.get(s(31)) != null) {
            String maxContent = queryMap.get(s(17));

            if (!maxContent.isEmpty()) {
                contentSize = Integer.parseInt(queryMap.get(s(17)));
                if (contentSize < 500) {
                    contentSize = 500;
                }
            }
        }
        text = truncateContent(text, contentSize);

        boolean appendPrefix = Boolean.parseBoolean((String) textProcessingMap.get(s(28)));

        boolean isCopied = Boolean.parseBoolean(textProcessingMap.get(s(40)).toString());

        String title = textProcessingMap.get(s(36)).toString();
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(500)).build();

        JSONObject payload = buildPayload(text, id, url, isCopied, collectionName, title);

        HttpRequest request = HttpRequest.newBuilder(URI.create(contextualHint)).timeout(Duration.ofSeconds(45))
				.header(s(39), s(35)).header(s(47), id)
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build();

        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            Integer statusCode = response.statusCode();

            if (statusCode == 200) {
                Collection collection = CollectionManager.getInstance().getCollection(collectionName);

                if (collection != null) {
                    String requestBody = response.body();
                    JsonObject jsonResponse = new JsonParser().parse(requestBody).getAsJsonObject();
                    String documentId = jsonResponse.get(s(7)).getAsString();

                    XContentBuilder docBuilder = XContentFactory.jsonBuilder().startObject();

                    if (appendPrefix) {
                        Thread.sleep(5000);

                        TermQueryBuilder matchQuery = QueryBuilders.termQuery(s(0), id);
                        SearchResponse sr = SearchClientFactory.getClient().search(matchQuery, collection.getFileName());

                        // Only an already indexed document is updated after the wait
                        if (sr.getHits().getTotalHits().value > 0) {
                            jsonToMap(jsonResponse);

                            for (String key : jsonResponse.keySet()) {
                                if (key.equalsIgnoreCase(s(42)) || key.equalsIgnoreCase(s(15))
                                        || key.equalsIgnoreCase(s(20)) || key.equalsIgnoreCase(s(33))) {
                                    if (key.equalsIgnoreCase(s(14))) {
                                        JsonArray customObjectNestedFields = jsonResponse.getAsJsonArray(key);
                                        for (int i = 0; i < customObjectNestedFields.size(); i++) {
                                            JsonObject nestedField = customObjectNestedFields.get(i).getAsJsonObject();
                                            String nestedFieldName = nestedField.get(s(2)).getAsString();

                                            docBuilder = appendField(s(8) + nestedFieldName, nestedField.get(s(27)),
                                                    docBuilder);
                                        }
                                    }
                                } else {
                                	String OldValue = findSourceValue(sr, key);
                                    if (OldValue != null && !OldValue.trim().isEmpty()) {
                                        docBuilder.field(s(43) + key, OldValue);
                                    }

                                    JsonElement element = jsonResponse.get(key);
                                    if (key.equalsIgnoreCase(s(9)) || key.equalsIgnoreCase(s(23))) {
                                        docBuilder = appendField(key, element, docBuilder);
                                    } else {
                                        docBuilder = appendField(s(3) + key, element, docBuilder);
                                    }
                                }
                            }

                            docBuilder.endObject();
                            SearchClientFactory.getClient().updateDocument(collection.getFileName(), documentId, docBuilder);
                        }
                    } else {
                        Map<String, Object> payloadMap = jsonToMap(jsonResponse);

                        for (String key : payloadMap.keySet()) {
                            if (key.equalsIgnoreCase(s(46)) || key.equalsIgnoreCase(s(22))
                                    || key.equalsIgnoreCase(s(20)) || key.equalsIgnoreCase(s(14))) {
                                if (key.equalsIgnoreCase(s(14))) {
                                    JsonArray customObjectNestedFields = jsonResponse.getAsJsonArray(key);

                                    for (int i = 0; i < customObjectNestedFields.size(); i++) {
                                        JsonObject nestedField = customObjectNestedFields.get(i).getAsJsonObject();
                                        String nestedFieldName = nestedField.get(s(38)).getAsString();

                                        docBuilder = appendField(s(13) + nestedFieldName,
                                                nestedField.get(s(32)), docBuilder);
                                    }
                                }
                            } else {
                                JsonElement element = jsonResponse.get(key);

                                docBuilder = appendField(s(30) + key, element, docBuilder);
                            }
                        }

                        docBuilder.endObject();
                        SearchClientFactory.getClient().updateDocument(collection.getFileName(), documentId, docBuilder);
                    }
                }

                if (contextualHint.contains(s(12))) {
                    infoLogger.info(url + s(24) + statusCode + s(10) + response.body());
                } else {
                    infoLogger.info(url + s(25) + statusCode);
                }
            } else if (statusCode == 429) {
                String retryAfter = response.headers().firstValue(s(16)).orElse(null);

                if (retryAfter != null && !retryAfter.isEmpty()) {
                    XContentBuilder errorBuilder = XContentFactory.jsonBuilder().startObject();
                    errorBuilder.field(s(26), s(6));
                    errorBuilder.endObject();
                    SearchClientFactory.getClient().updateDocument(collectionName, retryAfter, errorBuilder);
                }
            } else {
                if (contextualHint.contains(s(11))) {
                    infoLogger.info(url + s(25) + statusCode + s(19) + response.body());
                } else {
                    infoLogger.info(url + s(25) + statusCode);
                }
            }
        } catch (InterruptedException e) {
            errorLogger.error(s(37), e);
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            errorLogger.error(s(44), e);
        }
    }

    /**
     * Builds the request payload for sending to the contextual hint endpoint.
     *
     * @param text         The text content to include in the payload.
     * @param id           The document ID.
     * @param url          The URL of the document.
     * @param isCopied     Flag read from the processing configuration.
     * @param collection   The name of the collection.
     * @param title        Value read from the processing configuration.
     * @return             A JSON object representing the payload.
     */
    private JSONObject buildPayload(String text, String id, String url, boolean isCopied, String collection, String title) {
        JSONObject payload = new JSONObject();
        payload.put(s(45), text.replaceAll(s(21), " "));
        payload.put(s(20), id);
        
        payload.put(s(34), url);
        payload.put(s(1), isCopied);
        payload.put(s(46), collection);
        payload.put(s(48), title);
        return payload;
    }

    /**
     * Truncates a string to a maximum size.
     *
     * @param text           The string to truncate.
     * @param maxContentSize The maximum size for the string.
     * @return               The truncated string.
     */
    private String truncateContent(String text, int maxContentSize) {
        return text.length() <= 500 ? text.substring(0, text.length())
                : text.substring(0, Math.min(maxContentSize, text.length()));
    }

    /**
     * Converts a query string into a map of key-value pairs.
     *
     * @param query The query string.
     * @return      A map of query parameters.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("");

        Map<String, String> map = new HashMap<>();

        for (String param : params) {
        	int equalIndex = param.indexOf('=');
            if (equalIndex > 0) {
                map.put(param.substring(0, equalIndex), param.substring(equalIndex + 1));
            }
        }
        return map;
    }

    /**
     * Converts a JSON object into a map of key-value pairs.
     *
     * @param obj JSON object.
     * @return    A map of JSON fields.
     */
    private Map<String, Object> jsonToMap(JsonObject obj) {
    	   Map<String, Object> map = new HashMap<>();

           for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
               map.put(entry.getKey(), obj.get(entry.getKey()));
           }

           return map;
    }

    /**
     * Finds the value of a field in an OpenSearch response.
     *
     * @param searchResponse The search response from OpenSearch.
     * @param key            The field name to search for.
     * @return               The value of the field, or an empty string if not found.
     */
    private String findSourceValue(SearchResponse searchResponse, String key) {
    	String OldValue = "";

        Map<String, Object> sr = searchResponse.getHits().getHits()[0].getSourceAsMap();

        for (String element : sr.keySet()) {
            if (key.equalsIgnoreCase(element)) {
            	OldValue = (String) sr.get(element);
            }
        }
        
        return OldValue;
    }

    /**
     * Appends a field to an OpenSearch document builder based on various data types.
     * 
     * Supports primitive values, arrays of primitives, and nested JSON objects.
     * 
     * @param key         The field name (key) to be added.
     * @param value       The field value, which can be a primitive, array, or object.
     * @param docBuilder  The OpenSearch document builder to which the field will be appended.
     * @return            The updated document builder containing the new field.
     */
    private XContentBuilder appendField(String key, JsonElement value, XContentBuilder docBuilder) {
        try {
        	boolean isPrimitive = value.isJsonPrimitive();

            if (isPrimitive) {
                value.getAsJsonPrimitive();

                docBuilder.field(key, value.getAsString());
                return docBuilder;
            }

            boolean isArray = value.isJsonArray();

            if (isArray) {
                JsonArray jsonArray = value.getAsJsonArray();
                docBuilder = docBuilder.startArray(key);

                for (int i = 0; i < jsonArray.size(); i++) {
                    docBuilder = docBuilder.value(jsonArray.get(i).getAsString());
                }

                docBuilder = docBuilder.endArray();

                return docBuilder;
            }

            boolean isObject = value.isJsonObject();
            if (isObject) {
                JsonObject jsonObject = value.getAsJsonObject();

                for (String objKey : jsonObject.keySet()) {
                    JsonElement objValue = jsonObject.get(objKey);
                    appendField(key + "" + objKey, objValue, docBuilder);
                }
            }
        } catch (Exception e) {
            errorLogger.error(s(29), e);
            infoLogger.error(s(5), e);
        }

        return docBuilder;
    }

    private static final String[] stringTable;

    static {
        String[] table = new String[49];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0003';
        setProcessingEnabled(true);
        int seed = 32;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] cs = encoded.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 5;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 61;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                cs[i] = (char) (cs[i] ^ (seed ^ mask));
            }
            table[count++] = new String(cs).intern();
            if ((pos += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // switch to the second encoded block
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0015';
            seed = 55;
            lastBlock = true;
            pos = -1;
        }
        stringTable = table;
    }

    private static String s(int ix) {
        return stringTable[ix];
    }

}
