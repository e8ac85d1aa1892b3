/*
 * Loads a JSON file once, splits it into a list of records, and hands them out one at a time as
 * flat string-to-string maps. The constructor reads and splits the whole file up front, so later
 * calls only walk the in-memory list. getNextRecord advances a shared cursor and flattens each
 * record. The two boolean options decide whether nested objects are flattened into the parent map
 * and whether arrays become joined text instead of JSON. reset rewinds the cursor without reading
 * the file again.
 */
package com.dalteria.scanner.storm.productdiscovery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class JsonFileProcessor {
	/**
	 * The logger name comes from the static string table, which class initialization fills before
	 * any instance field is set.
	 */
	private final SBLogger logger = LogManager.getLogger(strings[2]);
	
    private final ObjectMapper mapper = new ObjectMapper();
    private List<JsonNode> records;
    private String fileName;
    private int recordIndex = 0;
    /**
     * These three options are fixed at construction and apply to every record this instance
     * produces.
     */
    private final boolean flattenObjects;
    private final boolean convertArraysToString;
    private final String arrayPath;

    public JsonFileProcessor(File jsonFile, String arrayPath, boolean flattenObjects, boolean convertArraysToString) throws IOException {
        this.fileName = jsonFile.getName();
    	this.flattenObjects = flattenObjects;
        this.convertArraysToString = convertArraysToString;
        this.arrayPath = arrayPath;
        loadRecords(jsonFile);
    }

    /**
     * A non-empty arrayPath is used as a JSON Pointer into the root; otherwise a root array gives
     * one record per element and any other root is a single record.
     */
    private void loadRecords(File jsonFile) throws IOException {
        records = new ArrayList<>();
        JsonNode root = mapper.readTree(jsonFile);

        if (arrayPath != null && !arrayPath.isEmpty()) {
            // Jackson's at returns a missing node rather than null when the path does not resolve,
            // so a bad path yields one record whose flattened map is empty.
            JsonNode arrayNode = root.at(arrayPath);
            if (arrayNode.isArray()) {
                for (JsonNode node : arrayNode) {
                    records.add(node);
                }
            } else {
                // A pointer to a lone object or value is kept as a single record, e.g. a pointer
                // to {"id":1} gives a total of 1.
                records.add(arrayNode);
            }
        } else if (root.isArray()) {
            for (JsonNode node : root) {
                records.add(node);
            }
        } else {
            records.add(root);
        }

        logger.info(strings[3] + jsonFile.getName() + strings[4] + records.size() + strings[0]);
    }

    public boolean hasMoreRecords() {
        return recordIndex < records.size();
    }

    /**
     * Returns null once the list is exhausted; each call consumes one record, so callers should
     * check hasMoreRecords first.
     */
    public Map<String, String> getNextRecord() {
        if (!hasMoreRecords()) return null;
        JsonNode record = records.get(recordIndex++);
        return flatten(record, "");
    }

    /**
     * Objects add one entry per field, and scalar nodes are stored under the current prefix.
     * HashMap put means a later field whose key collides with an earlier one overwrites it.
     */
    private Map<String, String> flatten(JsonNode node, String prefix) {
        Map<String, String> result = new HashMap<>();

        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String fullKey = prefix.isEmpty() ? field.getKey() : prefix + "" + field.getKey();
                JsonNode value = field.getValue();

                if (value.isTextual()) {
                    result.put(fullKey, value.asText());
                } else if (value.isNumber() || value.isBoolean()) {
                    result.put(fullKey, value.toString());
                } else if (value.isNull()) {
                    result.put(fullKey, "");
                } else if (value.isObject()) {
                    // With flattening on, {"b":{"c":"x"}} adds an entry for c keyed from the
                    // prefix b; with it off, b maps to the compact JSON text of the inner object.
                    if (flattenObjects) result.putAll(flatten(value, fullKey));
                    else result.put(fullKey, toJson(value));
                } else if (value.isArray()) {
                    if (convertArraysToString) {
                        result.put(fullKey, arrayToString(value));
                    } else {
                        result.put(fullKey, toJson(value));
                    }
                }
            }
        } else if (node.isArray()) {
            // A top-level array record has no field name, so it is stored under the prefix passed
            // in by getNextRecord.
            if (convertArraysToString) {
                result.put(prefix, arrayToString(node));
            } else {
                result.put(prefix, toJson(node));
            }
        } else if (node.isTextual()) {
            result.put(prefix, node.asText());
        } else if (node.isNumber() || node.isBoolean()) {
            result.put(prefix, node.toString());
        } else if (node.isNull()) {
            result.put(prefix, "");
        }

        return result;
    }

    
    private String arrayToString(JsonNode node) {
        // Text elements contribute their raw value without quotes, and other elements contribute
        // their JSON text, e.g. ["a",1] yields a, then the delimiter, then 1.
        if (!node.isArray()) return node.toString();
        return StreamSupport.stream(node.spliterator(), false)
                .map(n -> n.isTextual() ? n.asText() : n.toString())
                .collect(Collectors.joining(strings[1]));
    }

    private String toJson(JsonNode node) {
        try {
            return mapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            logger.error(strings[5] + e.getMessage(), e);
            // A serialization failure is logged and turned into an empty value, so the record is
            // still returned.
            return "";
        }
    }

    public int getTotalRecords() {
        return records.size();
    }

    public int getCurrentIndex() {
        return recordIndex;
    }
    
    public String getFileName() {
        return fileName;
    }

    /**
     * The records stay loaded, so the same maps can be produced again in the same order.
     */
    public void reset() {
        recordIndex = 0;
    }

    private static final String[] strings;

    // Decodes the encoded string table at class load
    static {
        // Fills the six-entry table that the logger name, the record-count log message, the array
        // join delimiter and the serialization error text are read from by index.
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\b';
        int offset = -1;
        outer:
        while (true) {
            int seed = 15;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += partLength) < encodedLength) {
                                    partLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                partLength = '\b';
                                offset = -1;
                                break;
                        }
                        seed = 8;
                        offset++;
                        part = encoded.substring(offset, offset + partLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 2;
                            break;
                        case 1:
                            key = 35;
                            break;
                        case 2:
                            key = 67;
                            break;
                        case 3:
                            key = 56;
                            break;
                        case 4:
                            key = 51;
                            break;
                        case 5:
                            key = 29;
                            break;
                        default:
                            key = 14;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
}
