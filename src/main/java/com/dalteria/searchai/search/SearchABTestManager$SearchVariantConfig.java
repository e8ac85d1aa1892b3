package com.dalteria.searchai.search;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single variant in a multi-variant A/B test.
 * <p>
 * Used with the builder's withVariants() to create A/B tests with more than
 * two variants (A / B / C / ...).
 * Traffic percentages across all variants must sum to 100.
 */
public class SearchABTestManager$SearchVariantConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public SearchConfig config;
    public int trafficPercent;
    private static final String[] strings;

    static {
        String[] array = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 14;
        int pos = -1;
        while (true) {
            ++pos;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int key = 2;
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 19;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 48;
                        break;
                    case 5:
                        mask = 89;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            array[count++] = new String(chars).intern();
            if ((pos += segmentLength) >= encodedLength) break;
            segmentLength = encoded.charAt(pos);
        }
        strings = array;
    }

    public SearchABTestManager$SearchVariantConfig() {}

    public SearchABTestManager$SearchVariantConfig(String name, SearchConfig config, int trafficPercent) {
        this.name = name;
        this.config = config;
        this.trafficPercent = trafficPercent;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(strings[2], name);
        m.put(strings[1], config == null ? null : config.toMap());
        m.put(strings[0], trafficPercent);
        return m;
    }
}
