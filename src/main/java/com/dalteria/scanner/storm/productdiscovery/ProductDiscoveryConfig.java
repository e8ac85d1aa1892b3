package com.dalteria.scanner.storm.productdiscovery;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads configuration for product discovery from a YAML file.
 */
public class ProductDiscoveryConfig {

    public static final String PRODUCT_DISCOVERY_CONFIG;
    private Map<String, Object> settings = null;
    private static volatile ProductDiscoveryConfig instance;
    private static final ReadWriteLock lock;
    private SBLogger logger = LogManager.getLogger(ProductDiscoveryConfig.STRINGS[17]);
    private static int[] flags;
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[182];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\f';
        setFlags(new int[1]);
        int xorBase = 88;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    case 4:
                        mask = 65;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (xorBase ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            pos = -1;
            xorBase = 81;
            lastPart = true;
        }
        STRINGS = decoded;
        PRODUCT_DISCOVERY_CONFIG = STRINGS[95];
        lock = new ReentrantReadWriteLock();
    }

    private ProductDiscoveryConfig() {
        load();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        String filePath = CollectionManager.getRealBasePath() + File.separator +
                CollectionManager.getWebInfPath() + File.separator + STRINGS[73];
        File configFile = new File(filePath);

        // Create default config file if it doesn't exist
        if (!configFile.exists()) {
            logger.info(STRINGS[54]);
            writeDefaults(configFile);
        }

        try (InputStream is = new FileInputStream(configFile)) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            lock.writeLock().lock();
            try {
                settings = yaml.load(is);
                logger.info(STRINGS[123]);
            } finally {
                lock.writeLock().unlock();
            }
        } catch (Exception e) {
            logger.error(STRINGS[104] + e.getMessage(), e);
            lock.writeLock().lock();
            try {
                settings = defaultSettings();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    private void writeDefaults(File file) {
        Map<String, Object> defaults = defaultSettings();
        try (FileWriter writer = new FileWriter(file)) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            yaml.dump(defaults, writer);
            logger.info(STRINGS[14] + file.getAbsolutePath());
        } catch (Exception e) {
            logger.error(STRINGS[168] + e.getMessage(), e);
        }
    }

    private Map<String, Object> defaultSettings() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(STRINGS[42], true);

        List<String> suggestionFields = new ArrayList<>();
        suggestionFields.add(STRINGS[39]);
        defaults.put(STRINGS[146], suggestionFields);
        defaults.put(STRINGS[49], STRINGS[67]);
        defaults.put(STRINGS[130], STRINGS[16]);
        defaults.put(STRINGS[114], new ArrayList<>());
        defaults.put(STRINGS[13], true);
        defaults.put(STRINGS[97], STRINGS[34]);
        defaults.put(STRINGS[78], "");
        defaults.put(STRINGS[103], true);

        Map<String, Object> mappings = new HashMap<>();
        mappings.put(STRINGS[5], Arrays.asList(STRINGS[180], STRINGS[156], STRINGS[43], STRINGS[29], STRINGS[132]));
        mappings.put(STRINGS[18], Arrays.asList(STRINGS[147], STRINGS[21], STRINGS[84], STRINGS[88], STRINGS[139], STRINGS[151], STRINGS[89], STRINGS[50]));
        mappings.put(STRINGS[173], Arrays.asList(STRINGS[130], STRINGS[163], STRINGS[36], STRINGS[16], STRINGS[24], STRINGS[76], STRINGS[77], STRINGS[87]));
        mappings.put(STRINGS[171], Arrays.asList(STRINGS[49], STRINGS[67], STRINGS[60], STRINGS[52], STRINGS[37]));
        mappings.put(STRINGS[140], Arrays.asList(STRINGS[119], STRINGS[105], STRINGS[79]));
        mappings.put(STRINGS[82], STRINGS[86]);
        mappings.put(STRINGS[4], Arrays.asList(STRINGS[62], STRINGS[167], STRINGS[166]));
        mappings.put(STRINGS[53], Arrays.asList(STRINGS[133], STRINGS[117], STRINGS[98], STRINGS[159], STRINGS[12]));
        mappings.put(STRINGS[164], Arrays.asList(STRINGS[120], STRINGS[40], STRINGS[8], STRINGS[136]));
        mappings.put(STRINGS[55], Arrays.asList(STRINGS[174], STRINGS[137], STRINGS[112], STRINGS[20], STRINGS[143], STRINGS[181]));
        mappings.put(STRINGS[19], Arrays.asList(STRINGS[45], STRINGS[15], STRINGS[109], STRINGS[23]));
        mappings.put(STRINGS[22], Arrays.asList(STRINGS[134], STRINGS[175], STRINGS[27], STRINGS[101], STRINGS[179]));
        mappings.put(STRINGS[110], Arrays.asList(STRINGS[111], STRINGS[51], STRINGS[3], STRINGS[157], STRINGS[26], STRINGS[165], STRINGS[172], STRINGS[107]));
        defaults.put(STRINGS[160], mappings);

        return defaults;
    }

    public boolean isEnabled() {
        lock.readLock().lock();
        try {
            return (Boolean) settings.getOrDefault(STRINGS[68], true);
        } finally {
            lock.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getSuggestionFields() {
        lock.readLock().lock();
        try {
            List<String> fields = (List<String>) settings.getOrDefault(STRINGS[150], new ArrayList<>());
            return new ArrayList<>(fields);
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getProductUrlField() {
        lock.readLock().lock();
        try {
            return (String) settings.getOrDefault(STRINGS[49], STRINGS[49]);
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getImageUrlField() {
        lock.readLock().lock();
        try {
            return (String) settings.getOrDefault(STRINGS[138], STRINGS[130]);
        } finally {
            lock.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> getConfiguredList(String key, List<String> fallback) {
        lock.readLock().lock();
        try {
            Map<String, List<String>> mappings = (Map<String, List<String>>) settings.get(STRINGS[160]);
            List<String> value = mappings != null ? mappings.get(key) : null;
            return value != null ? new ArrayList<>(value) : fallback;
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<String> getPriceFields() {
        return getConfiguredList(STRINGS[61],
                Arrays.asList(STRINGS[153], STRINGS[10], STRINGS[141], STRINGS[71], STRINGS[135]));
    }

    public List<String> getCompareAtPriceFields() {
        return getConfiguredList(STRINGS[63],
                Arrays.asList(STRINGS[93], STRINGS[48], STRINGS[70], STRINGS[30], STRINGS[11], STRINGS[177], STRINGS[144], STRINGS[91]));
    }

    public List<String> getImageUrlFields() {
        return getConfiguredList(STRINGS[169],
                Arrays.asList(STRINGS[130], STRINGS[7], STRINGS[85], STRINGS[121], STRINGS[106], STRINGS[25], STRINGS[178], STRINGS[129]));
    }

    public List<String> getProductUrlFields() {
        return getConfiguredList(STRINGS[44],
                Arrays.asList(STRINGS[108], STRINGS[56], STRINGS[96], STRINGS[113], STRINGS[122]));
    }

    public List<String> getCurrencyFields() {
        return getConfiguredList(STRINGS[152],
                Arrays.asList(STRINGS[142], STRINGS[47], STRINGS[149]));
    }

    @SuppressWarnings("unchecked")
    public String getDefaultCurrency() {
        lock.readLock().lock();
        try {
            Map<String, Object> mappings = (Map<String, Object>) settings.get(STRINGS[80]);
            return mappings != null ? (String) mappings.getOrDefault(STRINGS[35], STRINGS[90]) : STRINGS[86];
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get field names that indicate product availability/stock status
     */
    public List<String> getAvailabilityFields() {
        return getConfiguredList(STRINGS[158],
                Arrays.asList(STRINGS[145], STRINGS[155], STRINGS[72]));
    }

    /**
     * Get field names that indicate product name/title
     */
    public List<String> getProductNameFields() {
        return getConfiguredList(STRINGS[1],
                Arrays.asList(STRINGS[115], STRINGS[117], STRINGS[64], STRINGS[9], STRINGS[126]));
    }

    /**
     * Get field names that indicate brand
     */
    public List<String> getBrandFields() {
        return getConfiguredList(STRINGS[31],
                Arrays.asList(STRINGS[148], STRINGS[99], STRINGS[94], STRINGS[2]));
    }

    /**
     * Get field names that indicate category
     */
    public List<String> getCategoryFields() {
        return getConfiguredList(STRINGS[92],
                Arrays.asList(STRINGS[118], STRINGS[100], STRINGS[170], STRINGS[124], STRINGS[125], STRINGS[162]));
    }

    /**
     * Get field names that indicate description
     */
    public List<String> getDescriptionFields() {
        return getConfiguredList(STRINGS[33],
                Arrays.asList(STRINGS[66], STRINGS[58], STRINGS[32], STRINGS[116]));
    }

    /**
     * Get field names that indicate gender
     */
    public List<String> getGenderFields() {
        return getConfiguredList(STRINGS[127],
                Arrays.asList(STRINGS[75], STRINGS[69], STRINGS[74], STRINGS[128], STRINGS[81]));
    }

    /**
     * Get field names that indicate color
     */
    public List<String> getColorFields() {
        return getConfiguredList(STRINGS[6],
                Arrays.asList(STRINGS[59], STRINGS[57], STRINGS[38], STRINGS[154], STRINGS[131], STRINGS[83], STRINGS[0], STRINGS[41]));
    }

    /**
     * Get the configured page DNA fields, or an empty list if none are set.
     */
    @SuppressWarnings("unchecked")
    public List<String> getPageDNAFields() {
        lock.readLock().lock();
        try {
            List<String> configured = (List<String>) settings.get(STRINGS[65]);
            if (configured == null) {
                return Collections.emptyList();
            }
            return new ArrayList<>(configured);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Check if JSON output is enabled
     */
    public boolean isJsonEnabled() {
        lock.readLock().lock();
        try {
            return (Boolean) settings.getOrDefault(STRINGS[46], true);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get the output folder pattern for JSON files, with its placeholder
     * replaced by the given folder.
     */
    public String getJsonFolder(String csvFolder) {
        lock.readLock().lock();
        try {
            String pattern = (String) settings.getOrDefault(STRINGS[102], STRINGS[28]);

            // Replace the placeholder with the folder
            if (pattern.contains(STRINGS[34])) {
                return pattern.replace(STRINGS[34], csvFolder);
            }

            return pattern;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get the field path to array data in JSON input
     */
    public String getJsonArrayPath() {
        lock.readLock().lock();
        try {
            return (String) settings.getOrDefault(STRINGS[176], "");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Check if array fields should be converted to comma-separated strings
     */
    public boolean shouldConvertArraysToString() {
        lock.readLock().lock();
        try {
            return (Boolean) settings.getOrDefault(STRINGS[161], true);
        } finally {
            lock.readLock().unlock();
        }
    }

    public static ProductDiscoveryConfig getInstance() {

        if(instance == null) {
            synchronized (ProductDiscoveryConfig.class) {
                if (instance == null) {
                    instance = new ProductDiscoveryConfig();
                }
            }
        }
        return instance;
    }

    public static void setFlags(int[] flags) {
        ProductDiscoveryConfig.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }
}
