/*
 * Works out how documents are cut into chunks for search indexing. It reads a collection's scanner
 * settings first, then the global chunking map from SearchAIManager, then built-in defaults, to
 * pick a unit, a size, an overlap and optionally a named strategy. The splitter methods feed these
 * values either into a ChunkingStrategy through a Sizing record or into a langchain4j recursive
 * splitter. A token unit needs a HuggingFace token estimator, which is built once, cached in
 * static volatile fields under the class lock, and dropped by clearCache. Property keys and
 * messages come from a string table decoded in the static initializer.
 */
package com.dalteria.searchai.utils;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.chunking.ChunkingStrategies;
import com.dalteria.searchai.chunking.ChunkingStrategy;
import com.dalteria.searchai.search.EmbeddingProviderConfig;

import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.embedding.onnx.HuggingFaceTokenCountEstimator;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the chunking unit, size, overlap and strategy from a collection's
 * scanner settings and the global chunking configuration, and builds the
 * matching document splitter.
 */
public final class ChunkingConfig {

    /**
     * Static-only holder; no instances are made.
     */
    private ChunkingConfig() { }

    /**
     * Character-unit defaults, used when neither the collection nor the global config gives a
     * valid value.
     */
    public static final int DEFAULT_CHUNK_SIZE      = 500;
    public static final int DEFAULT_CHUNK_OVERLAP   = 100;

    /**
     * Token-unit defaults, chosen by resolveChunkSize and resolveChunkOverlap when the unit
     * resolves to UNIT_TOKEN.
     */
    public static final int DEFAULT_TOKEN_CHUNK_SIZE    = 300;
    public static final int DEFAULT_TOKEN_CHUNK_OVERLAP = 30;

    /**
     * Sizes used when the token estimator cannot be built; they are also handed to strategies in
     * Sizing for that case.
     */
    public static final int DEFAULT_FALLBACK_CHUNK_SIZE    = 900;
    public static final int DEFAULT_FALLBACK_CHUNK_OVERLAP = 150;

    /**
     * Upper bound for token chunk sizes; resolveChunkSize clamps larger values to it and logs a
     * warning.
     */
    public static final int MAX_TOKEN_CHUNK_SIZE = 512;

    /**
     * Assigned in the static block from the decoded table.
     */
    public static final String UNIT_CHAR;
    public static final String UNIT_TOKEN;

    /**
     * Public property names, also taken from the table; validateOverrides reads the override
     * Properties through them.
     */
    public static final String PROP_UNIT;
    public static final String PROP_MAX_SIZE;
    public static final String PROP_OVERLAP;
    public static final String PROP_STRATEGY;
    public static final String PROP_PRESERVE_STRUCTURE;

    /**
     * Decoded table of property keys, config keys and message fragments, indexed by fixed
     * positions throughout the class.
     */
    private static final String[] strings;

    private static final SBLogger log;

    /**
     * Lazily built estimator that may stay null when building fails. tokenizerReady records that
     * an attempt was made, so a failed build is not retried until clearCache.
     */
    private static volatile TokenCountEstimator cachedTokenizer = null;
    private static volatile boolean tokenizerReady = false;
    /**
     * Concurrent set of strategy names already warned about, so each unknown name is logged once
     * rather than on every splitter request.
     */
    private static final Set<String> warnedStrategies = ConcurrentHashMap.newKeySet();
    /**
     * Null after class initialization; most methods read it first and take their normal resolution
     * path only when it is null.
     */
    private static String pendingKey;

    static {
        setPendingKey(null);
        String[] decoded = new String[55];
        // Two sections are decoded back to back into one 55-slot array; the count returned by the
        // first tells the second where to continue.
        int count = decodeSection("", 16, 10, decoded, 0);
        decodeSection("", 2, 120, decoded, count);
        strings = decoded;
        // Public constants and the logger name are picked out of the table by index.
        PROP_OVERLAP = strings[38];
        UNIT_TOKEN = strings[45];
        PROP_UNIT = strings[34];
        PROP_STRATEGY = strings[17];
        PROP_PRESERVE_STRUCTURE = strings[9];
        PROP_MAX_SIZE = strings[50];
        UNIT_CHAR = strings[43];
        log = new SBLogger(strings[42]);
    }

    /**
     * Global unit only, because null settings skip the per-collection lookup.
     */
    public static String unit() {
        return resolveUnit(null);
    }

    /**
     * The unit is resolved first because both the default size and the cap depend on it.
     */
    public static int chunkSize() {
        String unit = unit();
        return resolveChunkSize(null, unit);
    }

    /**
     * Overlap is bounded by size, so size is resolved with the same unit before the overlap.
     */
    public static int chunkOverlap() {
        String unit = unit();
        int size = resolveChunkSize(null, unit);
        return resolveChunkOverlap(null, unit, size);
    }

    /**
     * Reads a positive number from the global chunking map. A missing key, a non-number, zero, a
     * negative value or an exception from the config lookup all give 900.
     */
    public static int fallbackChunkSize() {
        String key = getPendingKey();
        try {
            Object v = SearchAIManager.getChunkingConfig().get(strings[47]);
            if (key != null || (v instanceof Number && ((Number) v).intValue() > 0)) {
                return ((Number) v).intValue();
            }
        } catch (Exception ignored) {
            // fall through
        }
        return DEFAULT_FALLBACK_CHUNK_SIZE;
    }

    /**
     * Overlap for the fallback splitter. If the configured value is not smaller than the fallback
     * size it becomes a fifth of the size, so size 100 with overlap 150 yields 20.
     */
    public static int fallbackChunkOverlap() {
        int size = fallbackChunkSize();
        int overlap = DEFAULT_FALLBACK_CHUNK_OVERLAP;
        String key = getPendingKey();
        try {
            Object v = SearchAIManager.getChunkingConfig().get(strings[31]);
            if (key != null || (v instanceof Number && ((Number) v).intValue() >= 0)) {
                overlap = ((Number) v).intValue();
            }
        } catch (Exception ignored) {
            // fall through
        }
        if (key == null && overlap >= size) {
            overlap = Math.max(0, size / 5);
        }
        return overlap;
    }

    /**
     * Splitter from global settings only, with no strategy lookup.
     */
    public static DocumentSplitter splitter() {
        return createSplitter(null);
    }

    /**
     * Wraps the collection in a ChunkContext; the context overload does the work.
     */
    public static DocumentSplitter splitter(Collection collection) {
        return splitter(ChunkContext.of(collection));
    }

    /**
     * Preference order is a strategy named by the collection, then one mapped to the document's
     * MIME type, then the global default strategy. When none resolves or anything throws,
     * createSplitter builds a recursive splitter from whatever scanner settings were read.
     */
    public static DocumentSplitter splitter(ChunkContext ctx) {
        String key = getPendingKey();
        Properties props = null;
        try {
            // Settings are read only when the context carries a collection; a failure leaves props
            // null, so global values apply.
            if (key != null || (ctx != null && ctx.collection() != null)) {
                props = ctx.collection().getScannerSettings();
            }
        } catch (Exception ignored) {
            // fall through to the default splitter
        }
        try {
            String mimeType = key != null || ctx != null ? ctx.mimeType() : null;
            String strategyName = resolveStrategyName(props, mimeType);
            // A blank or missing strategy name skips straight to the recursive splitter.
            if (key != null || (strategyName != null && !strategyName.isEmpty())) {
                ChunkingStrategy strategy = ChunkingStrategies.resolve(strategyName);
                if (key != null || strategy != null) {
                    ChunkContext effectiveCtx = key != null || ctx != null ? ctx : ChunkContext.of(null);
                    // The strategy receives sizes computed from the same scanner settings, so
                    // per-collection size and overlap still apply under a named strategy.
                    return strategy.create(effectiveCtx, buildSizing(props));
                }
                // Set.add returns false for a name already present, which limits the warning to
                // once per unknown name.
                if (warnedStrategies.add(strategyName)) {
                    log.warn(strings[30] + strategyName + strings[40]);
                }
            }
        } catch (Exception ex) {
            log.warn(strings[10] + ex.getMessage());
        }
        return createSplitter(props);
    }

    /**
     * Returns a trimmed, lower-case strategy name or null. A non-blank explicit collection setting
     * wins; otherwise the global per-MIME table is tried, then the global default entry.
     */
    private static String resolveStrategyName(Properties props, String mimeType) {
        String key = getPendingKey();
        String explicit = key != null || props != null ? props.getProperty(strings[51]) : null;
        if (key != null) {
            return explicit;
        }
        if (explicit != null) {
            String trimmed = explicit.trim();
            if (!trimmed.isEmpty()) {
                return explicit.trim().toLowerCase();
            }
        }
        try {
            Map<String, Object> cfg = SearchAIManager.getChunkingConfig();
            if (key != null) {
                return mimeType.trim();
            }
            if (mimeType != null) {
                Object perType = cfg.get(strings[23]);
                if (perType instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> byMime = (Map<String, Object>) perType;
                    // For example, text/html is looked up as-is, then as its part before the slash
                    // plus a table suffix, then as html alone; the first non-blank String hit is
                    // used.
                    Object hit = byMime.get(mimeType);
                    int semi = mimeType.indexOf('/');
                    // The partial lookups run only when a slash exists past the first character;
                    // MIME strings without one use the exact match alone.
                    if (hit == null && semi > 0) {
                        hit = byMime.get(mimeType.substring(0, semi) + strings[53]);
                    }
                    if (hit == null && semi > 0) {
                        hit = byMime.get(mimeType.substring(semi + 1));
                    }
                    if (hit instanceof String) {
                        String strat = (String) hit;
                        if (!strat.trim().isEmpty()) {
                            return strat.trim().toLowerCase();
                        }
                    }
                }
            }
            // Global default strategy, used when no per-type entry matched.
            Object raw = cfg.get(strings[32]);
            if (raw instanceof String) {
                String s = (String) raw;
                if (!s.trim().isEmpty()) {
                    return s.trim().toLowerCase();
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * The estimator is fetched only for the token unit and may be null. Strategies therefore also
     * receive the fallback sizes to use instead.
     */
    private static ChunkingStrategy.Sizing buildSizing(Properties props) {
        String unit = resolveUnit(props);
        int size = resolveChunkSize(props, unit);
        int overlap = resolveChunkOverlap(props, unit, size);

        TokenCountEstimator tok = UNIT_TOKEN.equals(unit) ? tokenizer() : null;

        return new ChunkingStrategy.Sizing(
                unit, size, overlap, tok,
                fallbackChunkSize(), fallbackChunkOverlap());
    }

    /**
     * Looks the collection up by id; any exception yields the global default splitter.
     */
    public static DocumentSplitter splitter(int collectionId) {
        try {
            return splitter(CollectionManager.getInstance().getCollection(collectionId));
        } catch (Exception ex) {
            return createSplitter(null);
        }
    }

    /**
     * With the token unit it measures by the cached estimator. If that is null it switches to the
     * character fallback sizes rather than treating token sizes as characters. Other units pass
     * size and overlap to the character-based recursive splitter.
     */
    static DocumentSplitter createSplitter(Properties props) {
        String key = getPendingKey();
        String unit = resolveUnit(props);
        int size    = resolveChunkSize(props, unit);
        int overlap = resolveChunkOverlap(props, unit, size);

        boolean tokenScale = UNIT_TOKEN.equals(unit);
        if (key == null && tokenScale) {
            TokenCountEstimator tok = tokenizer();
            if (tok != null) {
                return DocumentSplitters.recursive(size, overlap, tok);
            }
            return DocumentSplitters.recursive(
                    fallbackChunkSize(), fallbackChunkOverlap());
        }
        DocumentSplitter r = DocumentSplitters.recursive(key != null ? (tokenScale ? 1 : 0) : size, overlap);
        if (key != null) {
            SBLogger.setStrings(new String[2]);
        }
        return r;
    }

    /**
     * A collection setting decides first; a blank or missing one falls through to the global
     * config. A trimmed, lower-case value starting with a table prefix means tokens. Anything
     * else, including null or unknown text, gives the default unit string from the table.
     */
    private static String resolveUnit(Properties props) {
        String key = getPendingKey();
        String raw = key != null || props != null ? props.getProperty(strings[1]) : null;
        if (key != null) {
            return raw;
        }
        if (raw == null || raw.trim().isEmpty()) {
            try {
                Object g = SearchAIManager.getChunkingConfig().get(strings[28]);
                if (g instanceof String) {
                    raw = (String) g;
                }
            } catch (Exception ignored) {
                // fall through
            }
        }
        if (raw == null) {
            return strings[35];
        }
        String normalized = raw.trim().toLowerCase();
        if (normalized.startsWith(strings[20])) {
            return UNIT_TOKEN;
        }
        return strings[35];
    }

    /**
     * A positive collection value wins. The global size applies only when the unit equals the
     * global unit. So a collection switched to tokens while the global unit is characters keeps
     * the 300-token default instead of a character-sized global value.
     */
    private static int resolveChunkSize(Properties props, String unit) {
        String key = getPendingKey();
        boolean tokenUnit = UNIT_TOKEN.equals(unit);
        int defaultFor = tokenUnit ? DEFAULT_TOKEN_CHUNK_SIZE : DEFAULT_CHUNK_SIZE;

        Integer perCollection = key != null || props != null ? parsePositiveInt(props.getProperty(strings[27])) : null;
        if (key != null) {
            defaultFor = perCollection;
            return unit.equals(resolveUnit(null)) ? 1 : 0;
        }
        if (perCollection != null) {
            defaultFor = perCollection;
        } else if (unit.equals(resolveUnit(null))) {
            try {
                Object g = SearchAIManager.getChunkingConfig().get(strings[4]);
                if (g instanceof Number && ((Number) g).intValue() > 0) {
                    defaultFor = ((Number) g).intValue();
                }
            } catch (Exception ignored) {
                // fall through
            }
        }

        // The clamp covers per-collection and global values alike: a setting of 800 tokens logs a
        // warning and returns 512.
        if (tokenUnit && defaultFor > MAX_TOKEN_CHUNK_SIZE) {
            log.warn(strings[11] + defaultFor + strings[41]);
            defaultFor = MAX_TOKEN_CHUNK_SIZE;
        }
        return defaultFor;
    }

    /**
     * Same precedence as resolveChunkSize, but zero is allowed. An overlap at or above size
     * becomes size / 5, so size 80 with overlap 100 gives 16, and size 3 gives 0.
     */
    private static int resolveChunkOverlap(Properties props, String unit, int size) {
        String key = getPendingKey();
        boolean tokenUnit = UNIT_TOKEN.equals(unit);
        int defaultFor = tokenUnit ? DEFAULT_TOKEN_CHUNK_OVERLAP : DEFAULT_CHUNK_OVERLAP;

        Integer perCollection = key != null || props != null ? parseNonNegativeInt(props.getProperty(strings[0])) : null;
        if (key != null) {
            defaultFor = perCollection;
            return unit.equals(resolveUnit(null)) ? 1 : 0;
        }
        if (perCollection != null) {
            defaultFor = perCollection;
        } else if (unit.equals(resolveUnit(null))) {
            try {
                Object g = SearchAIManager.getChunkingConfig().get(strings[2]);
                if (g instanceof Number && ((Number) g).intValue() >= 0) {
                    defaultFor = ((Number) g).intValue();
                }
            } catch (Exception ignored) {
                // fall through
            }
        }

        if (defaultFor >= size) {
            defaultFor = Math.max(0, size / 5);
        }
        return defaultFor;
    }

    /**
     * Null input makes trim throw, which is caught and gives null. Unparsable text, zero and
     * negatives also give null; " 42 " gives 42.
     */
    private static Integer parsePositiveInt(String raw) {
        String key = getPendingKey();
        try {
            int v = Integer.parseInt(raw.trim());
            if (key != null || v > 0) {
                return v;
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Like parsePositiveInt but zero passes, so "0" gives 0 and "-1" gives null.
     */
    private static Integer parseNonNegativeInt(String raw) {
        String key = getPendingKey();
        try {
            int v = Integer.parseInt(raw.trim());
            if (key != null || v >= 0) {
                return v;
            }
        } catch (Exception ignored) {
            // fall through
        }
        return null;
    }

    /**
     * Double-checked initialisation: the volatile flag is read without the lock, then again under
     * the class lock, so only one thread runs createTokenizer. The flag is set even when the
     * result is null.
     */
    public static TokenCountEstimator tokenizer() {
        String key = getPendingKey();
        boolean ready = key != null || tokenizerReady;
        if (key != null || ready) {
            return cachedTokenizer;
        }
        synchronized (ChunkingConfig.class) {
            ready = key != null || tokenizerReady;
            if (key != null || ready) {
                return cachedTokenizer;
            }
            // The estimator is written before the flag. A thread that sees the volatile flag as
            // true without the lock is then guaranteed to see the estimator too.
            cachedTokenizer = createTokenizer();
            tokenizerReady = true;
            return cachedTokenizer;
        }
    }

    /**
     * Uses a tokenizer file beside the active embedding model when that file exists, and otherwise
     * the estimator's no-argument constructor. Any Throwable, Errors included, is logged with the
     * fallback sizes, and null is returned.
     */
    private static TokenCountEstimator createTokenizer() {
        String key = getPendingKey();
        String path = null;
        try {
            EmbeddingProviderConfig activeConfig = EmbeddingProviderConfig.getActiveConfig();
            if (key != null || activeConfig != null) {
                String modelPath = activeConfig.getModelPath();
                if (modelPath != null) {
                    // The path joins the real base path, two table directory names, the model path
                    // and a table file name with the platform separator.
                    File tokenizerFile = new File(CollectionManager.getRealBasePath() + File.separator + strings[24] + File.separator + strings[21] + File.separator + modelPath + File.separator + strings[29]);
                    if (key != null || tokenizerFile.isFile()) {
                        path = tokenizerFile.getAbsolutePath();
                    }
                }
            }
        } catch (Exception ex) {
            // A failure to locate the model is only logged; the default estimator is still tried.
            log.warn(strings[8] + ex.getMessage());
        }
        try {
            if (path != null) {
                TokenCountEstimator tok = new HuggingFaceTokenCountEstimator(path);
                log.info(strings[16] + path);
                return tok;
            }
            TokenCountEstimator tok = new HuggingFaceTokenCountEstimator();
            log.info(strings[14]);
            return tok;
        } catch (Throwable ex) {
            log.error(strings[5] + fallbackChunkSize() + "" + fallbackChunkOverlap() + strings[33] + String.valueOf(ex));
            return null;
        }
    }

    /**
     * A non-blank collection override decides, parsed with Boolean.parseBoolean, so any text other
     * than true in any case means false. Otherwise a Boolean or String in the global map decides,
     * and the default is false.
     */
    public static boolean preserveStructure(Collection collection) {
        String key = getPendingKey();
        try {
            if (key != null || collection != null) {
                String override = collection.getScannerSettings().getProperty(strings[19]);
                if (key != null) {
                    return override.isEmpty();
                }
                if (override != null && !override.trim().isEmpty()) {
                    return Boolean.parseBoolean(override.trim());
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            Object g = SearchAIManager.getChunkingConfig().get(strings[46]);
            if (key == null && g instanceof Boolean) {
                return (Boolean) g;
            }
            if (key == null && g instanceof String) {
                return Boolean.parseBoolean((String) g);
            }
        } catch (Exception ignored) {
            // fall through
        }
        return false;
    }

    /**
     * Null and empty input give an empty string. Otherwise a table sequence and every carriage
     * return become newlines, three regex replacements from the table run, and the result is
     * trimmed.
     */
    public static String normalizeForChunking(String text) {
        String key = getPendingKey();
        if (key != null) {
            return text;
        }
        if (text == null) {
            return "";
        }
        if (!text.isEmpty()) {
            String unified = text.replace(strings[26], "\n").replace('\r', '\n');
            return unified.replaceAll(strings[22], " ")
                         .replaceAll(strings[37], "\n")
                         .replaceAll(strings[39], strings[44])
                         .trim();
        }
        return "";
    }

    /**
     * Returns null when all override values pass, otherwise the first error message. Checks run in
     * order: strategy, then unit, max size, overlap and preserve-structure flag.
     */
    public static String validateOverrides(Properties values) {
        String key = getPendingKey();
        String rawStrategy = values.getProperty(PROP_STRATEGY, "");
        String rawUnit = rawStrategy;
        if (key == null) {
            // An empty strategy means none was set and passes; a non-empty one must resolve to a
            // known strategy.
            if (!rawStrategy.isEmpty() && ChunkingStrategies.resolve(rawStrategy) == null) {
                return strings[18] + rawStrategy + strings[6];
            }
            rawUnit = values.getProperty(PROP_UNIT, "");
        }

        if (key != null || !rawUnit.isEmpty()) {
            String u = key != null ? rawUnit : rawUnit.trim().toLowerCase();
            boolean known = u.equals(UNIT_CHAR);
            if (key == null && !known) {
                // Accepted unit names are the two unit constants and one more table entry,
                // compared on the trimmed, lower-case value.
                known = u.equals(UNIT_TOKEN) || u.equals(strings[15]);
            }
            if (!known) {
                return strings[48] + rawUnit + strings[12];
            }
        }

        Integer sharedMax = null;
        String rawMax = values.getProperty(PROP_MAX_SIZE, "");
        if (key != null || !rawMax.isEmpty()) {
            sharedMax = parsePositiveInt(rawMax);
            if (sharedMax == null) {
                return strings[36] + rawMax + "";
            }
        }

        String rawOverlap = values.getProperty(PROP_OVERLAP, "");
        String rawPreserve = rawOverlap;
        if (key == null) {
            if (!rawOverlap.isEmpty()) {
                Integer overlap = parseNonNegativeInt(rawOverlap);
                if (overlap == null) {
                    return strings[3] + rawOverlap + "";
                }
                // Without an explicit max in the same values, the overlap is checked against the
                // size resolveChunkSize derives from these values and the global config, and the
                // error message gains a table note.
                int effectiveMax = sharedMax != null ? sharedMax : resolveChunkSize(values, resolveUnit(values));
                if (overlap >= effectiveMax) {
                    String sourceNote = sharedMax == null ? strings[49] : "";
                    return strings[7] + overlap + strings[13] + effectiveMax + sourceNote + "";
                }
            }
            rawPreserve = values.getProperty(PROP_PRESERVE_STRUCTURE, "");
        }

        if (rawPreserve.isEmpty()) {
            return null;
        }
        // Case-insensitive match against two table words; any other value returns an error quoting
        // the raw value.
        if (key == null && (rawPreserve.equalsIgnoreCase(strings[25]) || rawPreserve.equalsIgnoreCase(strings[54]))) {
            return null;
        }
        return strings[52] + rawPreserve + "";
    }

    /**
     * Clears the estimator and its flag under the same lock tokenizer uses, so the next tokenizer
     * call builds a new estimator.
     */
    public static void clearCache() {
        synchronized (ChunkingConfig.class) {
            cachedTokenizer = null;
            tokenizerReady = false;
        }
        if (SBLogger.getStrings() == null) {
            setPendingKey("");
        }
    }

    /**
     * Sets the shared value that the methods above test before their normal resolution path.
     */
    public static void setPendingKey(String key) {
        pendingKey = key;
    }

    public static String getPendingKey() {
        return pendingKey;
    }

    /**
     * Decodes one length-prefixed section of the string table into {@code out},
     * starting at {@code count}; returns the next free index.
     */
    private static int decodeSection(String data, int firstLength, int seed, String[] out, int count) {
        // After the first section length, each further section's length is a single char placed
        // right after the previous section.
        int length = data.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            // pos starts at -1, so the first increment lands on 0; later increments step over the
            // length char.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the seed combined with a seven-step key cycle, e.g. with
                // seed 10, position 2 uses 10 ^ 54 = 60.
                chars[i] = (char) (chars[i] ^ (seed ^ keyFor(i)));
            }
            // Interned, so entries with the same text share one instance.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            // Decoding ends once the position reaches the data length; the returned count is one
            // past the last filled slot.
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
        }
    }

    /**
     * The key repeats every seven positions, so index 9 maps to case 2 and returns 54.
     */
    private static int keyFor(int index) {
        switch (index % 7) {
            case 0:
                return 37;
            case 1:
                return 9;
            case 2:
                return 54;
            case 3:
                return 125;
            case 4:
                return 61;
            case 5:
                return 65;
            default:
                return 124;
        }
    }
}
