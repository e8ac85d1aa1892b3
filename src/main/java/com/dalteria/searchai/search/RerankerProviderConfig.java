/*
 * Loads per-provider reranker settings from a YAML file in the application's web-inf directory
 * into a static map keyed by provider name, together with the name of the active provider. Every
 * static accessor first calls loadConfigs, which parses the file once and returns early while the
 * cache is non-null; clearCache nulls both values so that the next access reads the file again.
 * Each provider entry becomes an instance with final fields, filled through readString and readInt
 * with per-field defaults. If loading fails, one fallback provider is cached and made active.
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
 * Per-provider reranker configuration loaded from a YAML file under the web-inf path.
 */
public class RerankerProviderConfig {

    /**
     * Assigned at the end of the static block, because its name comes from the string table.
     */
    private static final SBLogger logger;

    // ── Cache ──────────────────────────────────────────────────────────────
    private static volatile Map<String, RerankerProviderConfig> configCache = null;
    private static volatile String activeKey = null;

    private static final String[] strings;

    // Decodes the class's string table.
    static {
        // Sized to the total number of segments across both passes; count indexes the next free
        // slot.
        String[] decoded = new String[34];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first segment. Each later length is the char that follows a segment: with
        // length 10 the segment spans positions 0 to 9, position 10 holds the next length, and the
        // pos++ at the top of the loop steps past it.
        char segmentLength = '\n';
        int pos = -1;
        int key = 76;
        boolean secondChunk = false;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + segmentLength), key);
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            // After the first pass, a second pass runs over new data with its own starting length
            // and key, then the loop ends.
            if (secondChunk) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\b';
            pos = -1;
            key = 75;
            secondChunk = true;
        }
        strings = decoded;
        logger = new SBLogger(strings[33]);
    }

    // ── Fields ────────────────────────────────────────────────────────────
    private final String providerKey;
    private final String platform;
    private final String url;
    private final String apiKey;
    private final String model;
    private final String modelPath;
    private final int maxLength;
    private final int topN;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String region;
    private final String accessToken;
    private final String projectId;
    private final String location;

    public RerankerProviderConfig(String providerKey, Map<String, Object> map) {
        this.providerKey        = providerKey;
        // The platform default is the same table entry that loadConfigs uses as the fallback
        // provider key.
        this.platform           = readString(map, strings[32], strings[4]);
        this.url                = readString(map, strings[14], "");
        this.apiKey             = readString(map, strings[2],  "");
        this.model              = readString(map, strings[23], "");
        this.modelPath          = readString(map, strings[8],  strings[30]);
        // A missing or unparsable value gives 512 for maxLength and 10 for topN.
        this.maxLength          = readInt(map, strings[22],    512);
        this.topN               = readInt(map, strings[29],    10);
        this.accessKeyId        = readString(map, strings[10], "");
        this.secretAccessKey    = readString(map, strings[19], "");
        this.region             = readString(map, strings[11], strings[9]);
        this.accessToken        = readString(map, strings[3],  "");
        this.projectId          = readString(map, strings[0],  "");
        this.location           = readString(map, strings[1],  strings[17]);
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by index. For
     * example, index 8 gives 8 % 7 = 1, so mask 99; with key 76 that char is XORed with 76 ^ 99 =
     * 47. Interning makes equal results share one instance.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 82;
                    break;
                case 3:
                    mask = 42;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 83;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    private String readString(Map<String, Object> map, String key, String defaultValue) {
        Object val = map.get(key);
        // Any non-null value is converted with toString, so a YAML number becomes text; a missing
        // key or a null value gives the default.
        return val != null ? val.toString() : defaultValue;
    }

    /**
     * Numbers are truncated by intValue (512.9 becomes 512). Strings are parsed ("20" gives 20,
     * "abc" gives the default). Any other type gives the default.
     */
    private int readInt(Map<String, Object> map, String key, int defaultValue) {
        Object val = map.get(key);
        if (val instanceof Number) return ((Number) val).intValue();
        if (val instanceof String) {
            try { return Integer.parseInt((String) val); } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    // ── Static accessors ──────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static synchronized void loadConfigs() {
        // This guard limits parsing to one time per cache lifetime; only clearCache resets it.
        if (configCache != null) return;
        configCache = new HashMap<>();
        try {
            // SafeConstructor makes YAML build only standard maps, lists and scalars, not
            // arbitrary classes.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            // The path is the real base path, then the web-inf path, then the file name, joined by
            // the platform separator.
            String filePath = CollectionManager.getRealBasePath() + File.separator
                + CollectionManager.getWebInfPath() + File.separator
                + strings[13];
            Map<String, Object> root = yaml.load(Files.newInputStream(Paths.get(filePath)));

            // If the root has no active-provider entry, a default name is used. A non-string value
            // throws, which the catch below handles.
            activeKey = (String) root.getOrDefault(strings[25], strings[21]);

            // If there is no providers section, the cache stays empty, and getActiveConfig then
            // returns null.
            Map<String, Object> providers = (Map<String, Object>) root.get(strings[20]);
            if (providers != null) {
                for (Map.Entry<String, Object> entry : providers.entrySet()) {
                    String key = entry.getKey();
                    Map<String, Object> pm = (Map<String, Object>) entry.getValue();
                    // Null entries are skipped. A non-map entry throws partway through; the
                    // entries already added stay in the cache alongside the fallback.
                    if (pm != null) {
                        configCache.put(key, new RerankerProviderConfig(key, pm));
                    }
                }
            }
            logger.info(strings[28]
                + configCache.size()
                + strings[12]
                + activeKey);

        } catch (Exception e) {
            // Catches a missing file, a parse failure and a bad cast alike.
            logger.error(strings[24] + e.getMessage());
            // Minimal fallback provider
            Map<String, Object> fallback = new HashMap<>();
            fallback.put(strings[5], strings[4]);
            fallback.put(strings[15], strings[26]);
            fallback.put(strings[27], 512);
            // The fallback sets only three keys; every other field takes its constructor default.
            configCache.put(strings[4], new RerankerProviderConfig(strings[4], fallback));
            activeKey = strings[4];
        }
    }

    /** Returns the config for the active reranker provider. */
    public static RerankerProviderConfig getActiveConfig() {
        loadConfigs();
        // Returns null when the active key names no cached provider.
        return configCache.get(activeKey);
    }

    /** Returns the config for a specific provider key (may return null if not found). */
    public static RerankerProviderConfig getConfig(String providerKey) {
        loadConfigs();
        return configCache.get(providerKey);
    }

    public static String getActiveProviderKey() {
        loadConfigs();
        return activeKey;
    }

    /** Forces a reload on the next access. */
    public static synchronized void clearCache() {
        // Synchronized with loadConfigs, so a reset cannot interleave with a load in progress.
        configCache = null;
        activeKey   = null;
        logger.info(strings[6]);
    }

    // ── Getters ───────────────────────────────────────────────────────────

    public String getProviderKey()    { return providerKey; }
    public String getPlatform()       { return platform; }
    public String getUrl()            { return url; }
    public String getApiKey()         { return apiKey; }
    public String getModel()          { return model; }
    public String getModelPath()      { return modelPath; }
    public int    getMaxLength()      { return maxLength; }
    public int    getTopN()           { return topN; }
    public String getAccessKeyId()    { return accessKeyId; }
    public String getSecretAccessKey(){ return secretAccessKey; }
    public String getRegion()         { return region; }
    public String getAccessToken()    { return accessToken; }
    public String getProjectId()      { return projectId; }
    public String getLocation()       { return location; }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Includes only the key, platform, model and topN; the URL and the credential fields are
        // left out.
        b.append(strings[16]).append(providerKey)
          .append(strings[18]).append(platform)
          .append(strings[31]).append(model)
          .append(strings[7]) .append(topN)
          .append("");
        return b.toString();
    }
}
