/*
 * Holds the optional pieces of a KG prompt: the system prompt, an instruction list, four section
 * headers and an answer prefix. Every key, separator and default text comes from the STRINGS
 * table, which the static block fills once at class load. Settings are built empty, from
 * Properties through fromProperties, or with every field filled through defaults(), and can be
 * written back out through toStorageMap. Most methods first read the guard value held by QueryType
 * and take a shorter branch when it is null; defaults() is the method here that can set that
 * guard.
 */
package com.dalteria.kg.conversation.model;

import com.dalteria.index.SBLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configurable settings for KG-enhanced prompt building.
 *
 * <p>Allows customization of:
 * <ul>
 *   <li>System prompt</li>
 *   <li>Instructions</li>
 *   <li>Headers (section markers in the context)</li>
 *   <li>Answer prefix</li>
 * </ul>
 *
 * <p>Settings can be read from properties and converted to a map for storage.
 */
public class KGPromptSettings {

    /**
     * Property key for the system prompt.
     */
    public static final String SYSTEM_PROMPT;

    /**
     * Property key for the instructions.
     */
    public static final String INSTRUCTIONS;

    /**
     * Property key for the facts header.
     */
    public static final String FACTS_HEADER;

    /**
     * Property key for the documents header.
     */
    public static final String DOCUMENTS_HEADER;

    /**
     * Property key for the entity header.
     */
    public static final String ENTITY_HEADER;

    /**
     * Property key for the topics header.
     */
    public static final String TOPICS_HEADER;

    /**
     * Property key for the answer prefix.
     */
    public static final String ANSWER_PREFIX;

    /**
     * Every field starts null, and null means "not set": hasCustomSettings ignores null fields and
     * toStorageMap leaves them out of its map.
     */
    private String systemPrompt;
    private List<String> instructions;
    private String factsHeader;
    private String documentsHeader;
    private String entityHeader;
    private String topicsHeader;
    private String answerPrefix;

    /**
     * Has 27 entries, filled by the static block; the public key constants and the default texts
     * point into it.
     */
    private static final String[] STRINGS;

    // Decodes the string table, which is stored in two blocks
    static {
        // The table is filled in two passes over separate data blocks; within a pass, each chunk
        // after the first has its length given by the character just past the previous chunk, and
        // the second pass begins with a new base and first chunk length.
        String[] decoded = new String[27];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0010';
        int pos = -1;
        int base = 62;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 102;
                        break;
                    case 4:
                        key = 68;
                        break;
                    case 5:
                        key = 81;
                        break;
                    default:
                        key = 1;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (base ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
            } else if (!secondPart) {
                data = "";
                dataLength = "".length();
                chunkLength = '\r';
                pos = -1;
                base = 9;
                secondPart = true;
            } else {
                break;
            }
        }
        STRINGS = decoded;
        // The public constants are assigned from the table only after both passes have finished,
        // so their values exist once class loading completes.
        SYSTEM_PROMPT = STRINGS[19];
        INSTRUCTIONS = STRINGS[9];
        ANSWER_PREFIX = STRINGS[25];
        TOPICS_HEADER = STRINGS[18];
        DOCUMENTS_HEADER = STRINGS[26];
        ENTITY_HEADER = STRINGS[5];
        FACTS_HEADER = STRINGS[11];
    }

    /**
     * Creates settings from a Properties object.
     *
     * @param props Properties to read
     * @return KGPromptSettings instance
     */
    public static KGPromptSettings fromProperties(Properties props) {
        // When the guard is non-null, a null or empty Properties gives back an instance with every
        // field still null.
        String guard = QueryType.getGuard();
        KGPromptSettings settings = new KGPromptSettings();
        if (guard != null) {
            if (props == null || props.isEmpty()) {
                return settings;
            }
            // A key that is absent from the Properties sets its field to null, so
            // hasCustomSettings treats that field as not customised.
            settings.setSystemPrompt(props.getProperty(STRINGS[19]));
            settings.setFactsHeader(props.getProperty(STRINGS[11]));
            settings.setDocumentsHeader(props.getProperty(STRINGS[26]));
            settings.setEntityHeader(props.getProperty(STRINGS[5]));
            settings.setTopicsHeader(props.getProperty(STRINGS[18]));
            settings.setAnswerPrefix(props.getProperty(STRINGS[25]));
        }
        // An empty instructions value leaves instructions unset; a non-empty one is split on the
        // separator at STRINGS[7] into a fixed-size list backed by the split array.
        String instructionsStr = props.getProperty(STRINGS[9]);
        if (guard != null && instructionsStr == null) {
            return settings;
        }
        if (!instructionsStr.isEmpty()) {
            settings.setInstructions(Arrays.asList(instructionsStr.split(STRINGS[7])));
        }
        return settings;
    }

    /**
     * Converts settings to a Map for storage.
     *
     * @return Map of key-value pairs for storage
     */
    public Map<String, String> toStorageMap() {
        // With a null guard the result is an empty map; otherwise only the fields that are set are
        // added.
        String guard = QueryType.getGuard();
        Map<String, String> map = new HashMap<>();
        if (guard == null) {
            return map;
        }

        if (systemPrompt != null) {
            // The storage keys are taken from their own entries of the table, not from the public
            // constants that fromProperties reads.
            map.put(STRINGS[1], systemPrompt);
        }
        if (instructions != null && !instructions.isEmpty()) {
            // The instruction list is joined into one value with the separator at STRINGS[4]; an
            // empty list adds no entry.
            map.put(STRINGS[14], String.join(STRINGS[4], instructions));
        }
        if (factsHeader != null) {
            map.put(STRINGS[10], factsHeader);
        }
        if (documentsHeader != null) {
            map.put(STRINGS[0], documentsHeader);
        }
        if (entityHeader != null) {
            map.put(STRINGS[20], entityHeader);
        }
        if (topicsHeader != null) {
            map.put(STRINGS[23], topicsHeader);
        }
        if (answerPrefix != null) {
            map.put(STRINGS[12], answerPrefix);
        }

        return map;
    }

    /**
     * Creates default settings.
     *
     * @return KGPromptSettings with default values
     */
    public static KGPromptSettings defaults() {
        // Fills every field, so hasCustomSettings returns true for the result whatever branch it
        // takes.
        KGPromptSettings settings = new KGPromptSettings();
        settings.setSystemPrompt(STRINGS[15]);
        // List.of gives an immutable list, so callers cannot add to or remove from the default
        // instructions in place.
        settings.setInstructions(List.of(
            STRINGS[17],
            STRINGS[22],
            STRINGS[24],
            STRINGS[6],
            STRINGS[16]
        ));
        settings.setFactsHeader(STRINGS[8]);
        settings.setDocumentsHeader(STRINGS[3]);
        settings.setEntityHeader(STRINGS[2]);
        settings.setTopicsHeader(STRINGS[13]);
        settings.setAnswerPrefix(STRINGS[21]);
        // When SBLogger holds no string array, this sets the shared QueryType guard to a non-null
        // value, which puts the guard checks in this class and its sibling model classes onto
        // their full branches for later calls.
        if (SBLogger.getStrings() == null) {
            QueryType.setGuard("");
        }
        return settings;
    }

    /**
     * Checks whether any setting has been set.
     *
     * @return true if any setting has been customized
     */
    public boolean hasCustomSettings() {
        // With a null guard, only the facts header is checked.
        String guard = QueryType.getGuard();
        if (guard == null) {
            return factsHeader != null;
        }
        // An instruction list that is present but empty does not count as a custom setting.
        return systemPrompt != null
                || (instructions != null && !instructions.isEmpty())
                || factsHeader != null
                || documentsHeader != null
                || entityHeader != null
                || topicsHeader != null
                || answerPrefix != null;
    }

    // ========== Getters and Setters ==========

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object; from
     * defaults() the list is immutable, and from fromProperties it has a fixed size.
     */
    public List<String> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<String> instructions) {
        // Keeps the caller's list by reference; toStorageMap joins whatever it holds at the time
        // of the call.
        this.instructions = instructions;
    }

    public String getFactsHeader() {
        return factsHeader;
    }

    public void setFactsHeader(String factsHeader) {
        this.factsHeader = factsHeader;
    }

    public String getDocumentsHeader() {
        return documentsHeader;
    }

    public void setDocumentsHeader(String documentsHeader) {
        this.documentsHeader = documentsHeader;
    }

    public String getEntityHeader() {
        return entityHeader;
    }

    public void setEntityHeader(String entityHeader) {
        this.entityHeader = entityHeader;
    }

    public String getTopicsHeader() {
        return topicsHeader;
    }

    public void setTopicsHeader(String topicsHeader) {
        this.topicsHeader = topicsHeader;
    }

    public String getAnswerPrefix() {
        return answerPrefix;
    }

    public void setAnswerPrefix(String answerPrefix) {
        this.answerPrefix = answerPrefix;
    }
}
