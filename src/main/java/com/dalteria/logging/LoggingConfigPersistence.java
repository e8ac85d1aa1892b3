/*
 * Saves the runtime-adjustable logging settings held by DebugConfig, LogDestinationConfig,
 * HttpMetricsLogger and ILMScheduler to one pretty-printed JSON file, and applies them back at
 * startup. initialize resolves the file path once, loads the file if present, and only then marks
 * the class initialized; saveConfiguration does nothing before that point. Each settings section
 * has its own build method, and those same builders also feed getConfigurationAsJson. Loading
 * hands each section to a matching apply method. Property names, JSON keys and log messages are
 * read by index from a table filled in the static initializer.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;

/**
 * Manages persistence of logging configuration to a JSON file.
 * 
 * <p>This class saves and loads all runtime changeable logging settings including:
 * <ul>
 *   <li>Debug logging (enabled components, global debug flag and levels)</li>
 *   <li>Log destinations (OpenSearch, console)</li>
 *   <li>HTTP metrics configuration</li>
 *   <li>ILM schedule settings</li>
 * </ul>
 * 
 * <p>The configuration file location is resolved from system properties,
 * falling back to a default directory.
 */
public class LoggingConfigPersistence {
    
    /**
     * Shared by every build, read and write in the class; the static initializer turns on indented
     * output, so both the saved file and getConfigurationAsJson produce multi-line JSON.
     */
    private static final ObjectMapper mapper;
    
    /**
     * Holds the same table entry that resolveConfigFilePath appends as the file name in its last
     * two cases.
     */
    private static final String CONFIG_FILENAME;
    /**
     * Set only after initialize finishes without an exception; saveConfiguration checks it so
     * nothing is written before a path exists and any existing file has been loaded.
     */
    private static final AtomicBoolean initialized;
    /**
     * Lets at most one saveConfiguration call build and write at a time; a concurrent call returns
     * at once instead of waiting, so its changes reach the file only through a later save.
     */
    private static final AtomicBoolean saveInProgress;
    
    /**
     * Null until initialize resolves it; saving, loading and deleting all return early while it is
     * null.
     */
    private static Path configFilePath;
    private static SBLogger logger;
    /**
     * Filled once by the static initializer and read only by index; every index used must stay
     * below the 76 slots allocated.
     */
    private static final String[] stringTable;

    static {
        // Decode the string table
        String[] table = new String[76];
        // Next free slot in the table; each decoded chunk is stored there and the count then
        // advances by one.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; every later chunk is preceded in the data by one character
        // holding its length, which is why pos is moved past that character before each substring.
        char chunkLength = '\u0015';
        int pos = -1;
        decode:
        while (true) {
            // Key for the first source; it is reset on every restart of the outer loop, while the
            // inner loop switches to a second key.
            int key = 28;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            // -1 marks the first data source and 0 the second; the switch below uses it to decide
            // whether running out of data moves to the next source or ends decoding.
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    // The mask cycles with the character position modulo 7, and each character is
                    // XORed with the key combined with that mask, so the result depends on both
                    // the key and the position.
                    switch (i % 7) {
                        case 0:
                            mask = 86;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 78;
                            break;
                        case 3:
                            mask = 41;
                            break;
                        case 4:
                            mask = 54;
                            break;
                        case 5:
                            mask = 67;
                            break;
                        default:
                            mask = 127;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                // Interning makes equal table entries share one String instance.
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        // More data in the second source: read the next length and decode that
                        // chunk in the inner loop with the same second key.
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        // Second source exhausted, so decoding is complete.
                        break decode;
                    default:
                        table[count++] = decoded;
                        // More data in the first source: restart the outer loop, which resets the
                        // key to the first value.
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue decode;
                        }
                        // First source exhausted: switch to the second source with the first chunk
                        // length given here, then fall through to decode it with the second key.
                        data = "";
                        dataLength = "".length();
                        chunkLength = ';';
                        pos = -1;
                        break;
                }
                key = 102;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        // Every field below depends on the table, so they are assigned only after decoding
        // finishes, with the logger created last.
        stringTable = table;
        CONFIG_FILENAME = stringTable[54];
        mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        initialized = new AtomicBoolean(false);
        saveInProgress = new AtomicBoolean(false);
        configFilePath = null;
        logger = LogManager.getLogger(stringTable[39]);
    }

    
    private LoggingConfigPersistence() {
        // Private constructor for utility class
    }
    
    /**
     * Initialize the configuration persistence system.
     * Loads existing configuration if the file exists, otherwise keeps the defaults.
     */
    public static synchronized void initialize() {
        // A call after a successful one does nothing; because the method is synchronized, two
        // concurrent first calls cannot both resolve and load.
        if (initialized.get()) {
            return;
        }
        try {
            // Determine config file path
            configFilePath = resolveConfigFilePath();
            logger.info(stringTable[49] + configFilePath);
            
            // Load existing configuration or leave defaults
            if (Files.exists(configFilePath)) {
                // Loading runs before initialized is set, so saveConfiguration still returns early
                // while these settings are being applied.
                loadConfiguration();
                logger.info(stringTable[38] + configFilePath);
            } else {
                logger.info(stringTable[52]);
            }
            
            // Skipped if anything above throws, so a failed initialize leaves the class
            // uninitialized and a later call tries again; configFilePath may already be assigned
            // by then.
            initialized.set(true);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers cannot see the failure except
            // through isInitialized.
            logger.error(stringTable[27] + e.getMessage(), e);
        }
    }
    
    /**
     * Resolve the path to the configuration file.
     */
    private static Path resolveConfigFilePath() {
        // Priority 1: system property naming the file itself
        String configFile = System.getProperty(stringTable[57]);
        // A non-empty value is used as the full file path and no directory is created; an empty
        // value falls through like an absent one.
        if (configFile != null && !configFile.isEmpty()) {
            return Paths.get(configFile);
        }
        
        // Priority 2: system property naming a base directory
        String configDir = System.getProperty(stringTable[66]);
        // This case creates its subdirectory when needed and takes the file name from a different
        // table entry than the last two cases.
        if (configDir != null && !configDir.isEmpty()) {
            Path dirPath = Paths.get(configDir, stringTable[60]);
            ensureDirectory(dirPath);
            return dirPath.resolve(stringTable[31]);
        }
        
        // Priority 3: subdirectory of the root path, if it already exists
        String configRootPath = System.getProperty(stringTable[9]);
        if (configRootPath != null && !configRootPath.isEmpty()) {
            Path rootConfigDir = Paths.get(configRootPath, stringTable[4]);
            // The root-path case is used only when its subdirectory already exists; it never
            // creates anything and otherwise falls through to the default.
            if (Files.exists(rootConfigDir)) {
                return rootConfigDir.resolve(stringTable[54]);
            }
        }
        
        // Priority 4: default directory
        Path configPath = Paths.get(stringTable[10]);
        // A failure to create the default directory is only printed by ensureDirectory, and the
        // path is returned regardless, so later reads or writes fail at that point instead.
        ensureDirectory(configPath);
        
        return configPath.resolve(stringTable[54]);
    }
    
    /**
     * Ensure the directory exists.
     */
    private static void ensureDirectory(Path path) {
        try {
            if (!Files.exists(path)) {
                // createDirectories also creates any missing parent directories.
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            // Errors go to standard error instead of the logger, and the caller is not told that
            // creation failed.
            System.err.println(stringTable[65] + path);
        }
    }
    
    /**
     * Save current configuration to JSON file.
     */
    public static void saveConfiguration() {
        // Before initialize succeeds, there is no path and stored settings may not have been
        // loaded yet, so writing now could replace them; the call is dropped silently.
        if (!initialized.get() || configFilePath == null) {
            return;
        }
        
        // Skip if another save is already running
        if (!saveInProgress.compareAndSet(false, true)) {
            // compareAndSet flips the flag from false to true atomically, so only the caller that
            // wins continues.
            return;
        }
        
        try {
            // A fresh tree is built from the live settings on every call, so the file reflects
            // their state at the moment of saving.
            ObjectNode root = mapper.createObjectNode();
            
            root.set(stringTable[18], buildDebugNode());
            root.set(stringTable[7], buildLogDestinationNode());
            root.set(stringTable[13], buildHttpMetricsNode());
            root.set(stringTable[24], buildIlmScheduleNode());
            
            // Add metadata
            ObjectNode metadata = mapper.createObjectNode();
            metadata.put(stringTable[73], stringTable[5]);
            // Instant.toString gives an ISO-8601 timestamp in UTC.
            metadata.put(stringTable[37], Instant.now().toString());
            root.set(stringTable[26], metadata);
            
            // Write to file with pretty printing
            mapper.writeValue(configFilePath.toFile(), root);
            
        } catch (Exception e) {
            // Failures are printed, not thrown.
            System.err.println(stringTable[23] + e.getMessage());
        } finally {
            // Clearing the flag in finally keeps a failed save from blocking every later one.
            saveInProgress.set(false);
        }
    }
    
    /**
     * Build JSON node for debug configuration.
     */
    private static ObjectNode buildDebugNode() {
        ObjectNode debugNode = mapper.createObjectNode();
        ArrayNode enabledComponents = mapper.createArrayNode();
        for (DebugConfig.Component component : DebugConfig.Component.values()) {
            // Only components whose logger currently has debug on are listed; disabled ones are
            // left out instead of being written as false.
            if (DebugConfig.isDebugEnabled(component.getLoggerName())) {
                enabledComponents.add(component.getLoggerName());
            }
        }
        debugNode.set(stringTable[8], enabledComponents);
        debugNode.put(stringTable[28], DebugConfig.isGlobalDebugEnabled());
        
        ObjectNode levelsNode = mapper.createObjectNode();
        // Each entry from DebugConfig.getAllLevels becomes one field of the levels object, keyed
        // by logger name.
        DebugConfig.getAllLevels().forEach(levelsNode::put);
        debugNode.set(stringTable[14], levelsNode);
        
        return debugNode;
    }
    
    /**
     * Build JSON node for log destination configuration.
     */
    private static ObjectNode buildLogDestinationNode() {
        ObjectNode destNode = mapper.createObjectNode();
        
        destNode.put(stringTable[19], LogDestinationConfig.isOpenSearchEnabled());
        destNode.put(stringTable[0], LogDestinationConfig.getOpenSearchIndexPrefix());
        destNode.put(stringTable[11], LogDestinationConfig.getOpenSearchBufferSize());
        destNode.put(stringTable[53], LogDestinationConfig.getOpenSearchBatchSize());
        destNode.put(stringTable[21], LogDestinationConfig.getOpenSearchFlushIntervalMs());
        // Enum settings are stored by name(), so applyLogDestinationConfig can turn them back with
        // valueOf.
        destNode.put(stringTable[1], LogDestinationConfig.getGlobalRetention().name());
        destNode.put(stringTable[16], LogDestinationConfig.getGlobalRotation().name());
        destNode.put(stringTable[72], LogDestinationConfig.isConsoleEnabled());
        ArrayNode destinations = mapper.createArrayNode();
        // Destinations are written as enum names, in the order getGlobalDestinations returns them.
        for (LogDestinationConfig.Destination dest : LogDestinationConfig.getGlobalDestinations()) {
            destinations.add(dest.name());
        }
        destNode.set(stringTable[51], destinations);
        
        return destNode;
    }
    
    /**
     * Build JSON node for HTTP metrics configuration.
     */
    private static ObjectNode buildHttpMetricsNode() {
        ObjectNode metricsNode = mapper.createObjectNode();
        // Only the enabled flag is saved for HTTP metrics.
        metricsNode.put(stringTable[6], HttpMetricsLogger.isEnabled());
        
        return metricsNode;
    }
    
    /**
     * Build JSON node for ILM schedule configuration.
     */
    private static ObjectNode buildIlmScheduleNode() {
        ObjectNode ilmNode = mapper.createObjectNode();
        // The schedule info holds loosely typed values, so each is cast: the time to String, the
        // interval to Number and the flag to Boolean; a value of any other type throws
        // ClassCastException to the caller.
        Map<String, Object> scheduleInfo = ILMScheduler.getScheduleInfo();
        
        String scheduledTime = (String) scheduleInfo.get(stringTable[12]);
        if (scheduledTime != null && scheduledTime.contains("")) {
            // Split the scheduled time into hour and minute
            String[] parts = scheduledTime.split("");
            ilmNode.put(stringTable[50], Integer.parseInt(parts[0]));
            ilmNode.put(stringTable[2], Integer.parseInt(parts[1]));
        }
        
        Object interval = scheduleInfo.get(stringTable[40]);
        if (interval != null) {
            // The interval is written only when present, as a long whether it arrives as an
            // Integer or a Long.
            ilmNode.put(stringTable[67], ((Number) interval).longValue());
        }
        // If the flag is missing, Jackson stores a JSON null here instead of leaving the field
        // out.
        ilmNode.put(stringTable[43], (Boolean) scheduleInfo.get(stringTable[59]));
        
        return ilmNode;
    }
    
    /**
     * Load configuration from JSON file.
     */
    public static void loadConfiguration() {
        // Returns quietly when no path has been resolved or no file exists; it can also be called
        // directly, not only from initialize.
        if (configFilePath == null || !Files.exists(configFilePath)) {
            return;
        }
        
        try {
            // Read and parse failures, and any exception from an apply method, are caught below,
            // so a section that fails stops the sections after it from being applied.
            JsonNode root = mapper.readTree(configFilePath.toFile());
            
            // Load debug config
            if (root.has(stringTable[30])) {
                applyDebugConfig(root.get(stringTable[18]));
            }
            
            // Load log destination config
            if (root.has(stringTable[44])) {
                applyLogDestinationConfig(root.get(stringTable[7]));
            }
            
            // Load HTTP metrics config
            if (root.has(stringTable[45])) {
                applyHttpMetricsConfig(root.get(stringTable[13]));
            }
            
            // Load ILM schedule config
            if (root.has(stringTable[47])) {
                applyIlmScheduleConfig(root.get(stringTable[24]));
            }
            
        } catch (Exception e) {
            logger.error(stringTable[20] + e.getMessage(), e);
        }
    }
    
    /**
     * Apply debug configuration from JSON.
     */
    private static void applyDebugConfig(JsonNode debugNode) {
        if (debugNode.has(stringTable[68])) {
            for (JsonNode node : debugNode.get(stringTable[8])) {
                String component = node.asText();
                // Each listed component is enabled only if DebugConfig recognizes it; unknown
                // names are skipped, and components already enabled but missing from the list stay
                // enabled.
                if (DebugConfig.isValidComponent(component)) {
                    DebugConfig.enableDebug(component);
                }
            }
        }
        
        if (debugNode.has(stringTable[35])) {
            // Only a true value has an effect; false leaves global debug as it currently is.
            if (debugNode.get(stringTable[28]).asBoolean()) {
                DebugConfig.enableGlobalDebug();
            }
        }
        
        // Apply saved levels
        if (debugNode.has(stringTable[36])) {
            JsonNode levelsNode = debugNode.get(stringTable[14]);
            levelsNode.fieldNames().forEachRemaining(loggerName -> {
                String levelStr = levelsNode.get(loggerName).asText();
                try {
                    // Level.valueOf throws for names Log4j does not know; only that entry is
                    // skipped, and the other levels still apply.
                    DebugConfig.setLevel(loggerName, Level.valueOf(levelStr));
                } catch (Exception e) {
                    // Invalid level, skip
                }
            });
        }
    }
    
    /**
     * Apply log destination configuration from JSON.
     */
    private static void applyLogDestinationConfig(JsonNode destNode) {
        if (destNode.has(stringTable[55])) {
            boolean openSearchEnabled = destNode.get(stringTable[55]).asBoolean();
            // OpenSearch is switched on through a system property instead of LogDestinationConfig,
            // and only when the stored value is true.
            if (openSearchEnabled) {
                System.setProperty(stringTable[61], stringTable[64]);
            }
        }
        
        if (destNode.has(stringTable[42])) {
            // asText, asInt and asLong convert instead of failing, so for example non-numeric text
            // reaches the numeric setters as 0.
            LogDestinationConfig.setOpenSearchIndexPrefix(destNode.get(stringTable[42]).asText());
        }
        if (destNode.has(stringTable[25])) {
            LogDestinationConfig.setOpenSearchBufferSize(destNode.get(stringTable[25]).asInt());
        }
        if (destNode.has(stringTable[15])) {
            LogDestinationConfig.setOpenSearchBatchSize(destNode.get(stringTable[15]).asInt());
        }
        if (destNode.has(stringTable[46])) {
            LogDestinationConfig.setOpenSearchFlushIntervalMs(destNode.get(stringTable[46]).asLong());
        }
        if (destNode.has(stringTable[58])) {
            try {
                // An unknown enum name makes valueOf throw; the empty catch keeps the current
                // policy.
                LogDestinationConfig.setGlobalRetention(
                    LogDestinationConfig.RetentionPolicy.valueOf(destNode.get(stringTable[58]).asText()));
            } catch (Exception e) {}
        }
        
        if (destNode.has(stringTable[63])) {
            try {
                LogDestinationConfig.setGlobalRotation(
                    LogDestinationConfig.RotationStrategy.valueOf(destNode.get(stringTable[63]).asText()));
            } catch (Exception e) {}
        }
        
        if (destNode.has(stringTable[17])) {
            // The EnumSet keeps only recognized destinations, so duplicates collapse and unknown
            // names are dropped.
            Set<LogDestinationConfig.Destination> destinations = EnumSet.noneOf(LogDestinationConfig.Destination.class);
            
            JsonNode destArray = destNode.get(stringTable[17]);
            for (JsonNode d : destArray) {
                try {
                    destinations.add(LogDestinationConfig.Destination.valueOf(d.asText()));
                } catch (Exception e) {
                    // Unknown destination, skip
                }
            }
            // An array with no recognized names keeps the existing destinations instead of
            // clearing them.
            if (!destinations.isEmpty()) {
                LogDestinationConfig.setGlobalDestinations(destinations);
            }
        }
        
        if (destNode.has(stringTable[29])) {
            boolean consoleEnabled = destNode.get(stringTable[29]).asBoolean();
            if (consoleEnabled) {
                // Console output is only switched on here, never off.
                LogDestinationConfig.setConsoleEnabled(true);
            }
        }
    }
    
    /**
     * Apply HTTP metrics configuration from JSON.
     */
    private static void applyHttpMetricsConfig(JsonNode metricsNode) {
        // A missing key leaves HTTP metrics unchanged, and only a true value is applied.
        if (!metricsNode.has(stringTable[41])) {
            return;
        }
        boolean enabled = metricsNode.get(stringTable[41]).asBoolean();
        if (enabled) {
            HttpMetricsLogger.setEnabled(true);
        }
    }
    
    /**
     * Apply ILM schedule configuration from JSON.
     */
    private static void applyIlmScheduleConfig(JsonNode ilmNode) {
        try {
            // Hour and minute must both be present; if one is missing, neither is applied.
            if (ilmNode.has(stringTable[33]) && ilmNode.has(stringTable[70])) {
                int hour = ilmNode.get(stringTable[33]).asInt();
                int minute = ilmNode.get(stringTable[70]).asInt();
                ILMScheduler.setScheduledTime(hour, minute);
                logger.info(stringTable[69] + String.format(stringTable[34], hour, minute));
            }

            if (ilmNode.has(stringTable[67])) {
                long hours = ilmNode.get(stringTable[67]).asLong();
                // Zero or negative intervals are ignored, including the 0 that asLong returns for
                // non-numeric text.
                if (hours > 0) {
                    ILMScheduler.setIntervalHours(hours);
                    logger.info(stringTable[32] + hours + stringTable[22]);
                }
            }
        } catch (Exception e) {
            // A scheduler failure is printed here and does not reach the logger in
            // loadConfiguration.
            System.err.println(stringTable[74] + e.getMessage());
        }
    }
    
    /**
     * Get the configuration file path.
     */
    public static Path getConfigFilePath() {
        // Null until initialize has resolved a path.
        return configFilePath;
    }
    
    /**
     * Check if the configuration persistence system has been initialized.
     */
    public static boolean isInitialized() {
        return initialized.get();
    }
    
    /**
     * Reload configuration from file.
     */
    public static void reloadConfiguration() {
        // Works the same as loadConfiguration: settings missing from the file keep their current
        // values instead of being reset.
        loadConfiguration();
    }
    
    /**
     * Delete the configuration file.
     */
    public static boolean deleteConfiguration() {
        // Returns false both when there is nothing to delete and when deletion fails; settings in
        // memory are untouched, so a later save writes the file again.
        if (configFilePath == null || !Files.exists(configFilePath)) {
            return false;
        }

        try {
            Files.delete(configFilePath);
            return true;
        } catch (IOException e) {
            System.err.println(stringTable[62] + e.getMessage());
        }
        return false;
    }
    
    /**
     * Export configuration as JSON string.
     */
    public static String getConfigurationAsJson() {
        try {
            // Uses the same builders as saveConfiguration and adds the path and initialized state
            // instead of metadata; it writes nothing to disk and does not check initialization or
            // the save flag.
            ObjectNode root = mapper.createObjectNode();
            
            root.set(stringTable[18], buildDebugNode());
            root.set(stringTable[7], buildLogDestinationNode());
            root.set(stringTable[13], buildHttpMetricsNode());
            root.set(stringTable[24], buildIlmScheduleNode());
            root.put(stringTable[48], configFilePath != null ? configFilePath.toString() : stringTable[75]);
            root.put(stringTable[3], initialized.get());
            
            return mapper.writeValueAsString(root);
        } catch (Exception e) {
            // On failure it returns a string built around the exception message instead of
            // throwing.
            return stringTable[56] + e.getMessage() + stringTable[71];
        }
    }
}
