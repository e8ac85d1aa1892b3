/*
 * Loads embedding provider settings from a YAML file under the web app's WEB-INF directory into a
 * static, lazily built map from provider key to immutable EmbeddingProviderConfig, together with
 * the key of the active provider. Every static getter calls the synchronized load(), which reads
 * the file only while the cache is null. clearCache() nulls both static fields so the next getter
 * reloads. Each instance copies its fields out of one provider's raw YAML map in the constructor,
 * with str and integer filling in defaults for missing or unusable values.
 */
package com.dalteria.searchai.search;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads embedding provider configuration from a YAML file under WEB-INF.
 *
 * <p>One provider is marked active. Each provider entry holds platform, url,
 * api key, model, etc.
 */
public class EmbeddingProviderConfig {

    private static final SBLogger logger;
    /**
     * Null means not yet loaded; load() replaces it with a map and only clearCache() sets it back
     * to null.
     */
    private static volatile Map<String, EmbeddingProviderConfig> configCache = null;
    /**
     * Taken from the YAML root and not checked against the provider map, so it may name a key with
     * no entry.
     */
    private static volatile String activeKey = null;

    private final String providerKey;
    private final String platform;
    private final String url;
    private final String apiKey;
    private final String model;
    private final String modelPath;
    private final String poolingMode;
    private final String inputType;
    private final String deployment;
    private final String region;
    // Vector dimension
    private final int    dimension;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String accessToken;
    private final String projectId;
    private final String location;

    @SuppressWarnings("unchecked")
    public EmbeddingProviderConfig(String providerKey, Map<String, Object> config) {
        this.providerKey     = providerKey;
        this.platform        = str(config, strings[1],  strings[5]);
        this.url             = str(config, strings[36], "");
        this.apiKey          = str(config, strings[10], "");
        this.model           = str(config, strings[23], "");
        this.modelPath       = str(config, strings[38], strings[30]);
        this.poolingMode     = str(config, strings[2],  strings[39]);
        this.inputType       = str(config, strings[17], strings[6]);
        this.deployment      = str(config, strings[18], "");
        this.region          = str(config, strings[25], strings[8]);
        this.dimension       = integer(config, strings[3], 768);
        this.accessKeyId     = str(config, strings[19], "");
        this.secretAccessKey = str(config, strings[34], "");
        this.accessToken     = str(config, strings[32],  "");
        this.projectId       = str(config, strings[37], "");
        this.location        = str(config, strings[13], strings[22]);
    }

    private String str(Map<String, Object> d, String k, String def) {
        Object v = d.get(k);
        // Any non-null value is turned into text, so a YAML number 5 becomes "5"; a missing key or
        // an explicit null gives def.
        return v != null ? v.toString() : def;
    }

    private int integer(Map<String, Object> d, String k, int def) {
        Object v = d.get(k);
        // Numbers are narrowed with intValue, so 768.9 becomes 768.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            // A string such as "1024" parses to 1024, while "1k" falls back to def; booleans,
            // lists and maps also give def.
            try { return Integer.parseInt((String) v); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    // -----------------------------------------------------------------------
    // Static loading
    // -----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static synchronized void load() {
        // The cache is assigned before the file is read, so a failed load is not retried until
        // clearCache() runs.
        if (configCache != null) return;
        configCache = new HashMap<>();
        try {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            // SafeConstructor builds only plain maps, lists and scalars, which is the shape the
            // unchecked casts below expect.
            Map<String, Object> root = yaml.load(Files.newInputStream(Paths.get(
                    CollectionManager.getRealBasePath() + File.separator
                  + CollectionManager.getWebInfPath()   + File.separator
                  + strings[24])));
            // A non-string value here throws ClassCastException, which like any other failure in
            // this block falls into the catch and the fallback entry is used.
            activeKey = (String) root.getOrDefault(strings[0], strings[20]);
            Map<String, Map<String, Object>> providers =
                    (Map<String, Map<String, Object>>) root.get(strings[27]);
            if (providers != null) {
                for (Map.Entry<String, Map<String, Object>> entry : providers.entrySet()) {
                    // Provider entries with an empty body are skipped rather than stored with all
                    // defaults.
                    if (entry.getValue() != null) {
                        configCache.put(entry.getKey(),
                                new EmbeddingProviderConfig(entry.getKey(), entry.getValue()));
                    }
                }
            }
            logger.info(strings[26] + configCache.size() + strings[12] + activeKey);
        } catch (Exception e) {
            logger.error(strings[31] + e.getMessage());
            // Fallback after any failure: one entry built from fixed defaults with dimension 768
            // is stored under the key that is then made active, so getActiveConfig returns
            // non-null; entries added before the failure stay in the map.
            Map<String, Object> defaults = new HashMap<>();
            defaults.put(strings[7],  strings[5]);
            defaults.put(strings[14],  strings[33]);
            defaults.put(strings[29],  strings[9]);
            defaults.put(strings[21], 768);
            configCache.put(strings[5], new EmbeddingProviderConfig(strings[5], defaults));
            activeKey = strings[5];
        }
    }

    public static EmbeddingProviderConfig getActiveConfig() {
        load();
        // Returns null when the active key has no entry, for example when the file names an active
        // provider that is not listed among the providers.
        return configCache.get(activeKey);
    }

    public static EmbeddingProviderConfig getConfig(String providerKey) {
        load();
        return configCache.get(providerKey);
    }

    public static String getActiveProviderKey() { load(); return activeKey; }

    /**
     * Only drops the cached state; nothing is read again until the next getter calls load().
     */
    public static synchronized void clearCache() {
        configCache = null;
        activeKey   = null;
        logger.info(strings[35]);
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public String getProviderKey()     { return providerKey; }
    public String getPlatform()        { return platform; }
    public String getUrl()             { return url; }
    public String getApiKey()          { return apiKey; }
    public String getModel()           { return model; }
    public String getModelPath()       { return modelPath; }
    public String getPoolingMode()     { return poolingMode; }
    public String getInputType()       { return inputType; }
    public String getDeployment()      { return deployment; }
    public String getRegion()          { return region; }
    public int    getDimension()       { return dimension; }
    public String getAccessKeyId()     { return accessKeyId; }
    public String getSecretAccessKey() { return secretAccessKey; }
    public String getAccessToken()     { return accessToken; }
    public String getProjectId()       { return projectId; }
    public String getLocation()        { return location; }

    @Override
    public String toString() {
        // Prints only key, platform, model and dimension, leaving out credential fields such as
        // apiKey, secretAccessKey and accessToken.
        return strings[28] + providerKey + strings[16] + platform + strings[4] + model + strings[15] + dimension;
    }

    /**
     * Filled by the static block below; the constructor, load(), clearCache() and toString() take
     * their YAML keys, defaults and log text from it by index.
     */
    private static final String[] strings;
    static {
        String[] decoded = new String[40];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0019';
        int offset = -1;
        // XOR base for the first part of the table; it becomes 16 for the second part.
        int base = 8;
        // The table is stored in two parts, each with its own base key
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 87;
                        break;
                    case 4:
                        key = 44;
                        break;
                    case 5:
                        key = 121;
                        break;
                    default:
                        key = 43;
                        break;
                }
                // Each char is XORed with base XOR a key picked by its position modulo 7.
                chars[j] = (char) (chars[j] ^ (base ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            // The loop covers exactly two parts: after the first ends, data, offset, chunk length
            // and base are reset and the loop runs once more, then stops here.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            offset = -1;
            base = 16;
            secondPart = true;
        }
        strings = decoded;
        // Created only after the table is built, because its name is one of the table entries and
        // load() and clearCache() log through it.
        logger = new SBLogger(strings[11]);
        configCache = null;
        activeKey = null;
    }
}
