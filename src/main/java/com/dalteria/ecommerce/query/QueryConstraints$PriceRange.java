package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Price range constraint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints$PriceRange(@JsonProperty("min") Double min, @JsonProperty("max") Double max, @JsonProperty("currency") String currency, @JsonProperty("budgetLevel") QueryConstraints$PriceRange$BudgetLevel budgetLevel) {
    private static final String defaultCurrency = decode("", 117);

    /**
     * Decodes an encoded string with the given key.
     */
    private static String decode(String data, int key) {
        char[] chars = data.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
        }
        return new String(chars).intern();
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 98;
            case 1:
                return 108;
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 42;
            case 5:
                return 48;
            default:
                return 112;
        }
    }

    public static QueryConstraints$PriceRange empty() {
        return new QueryConstraints$PriceRange(null, null, defaultCurrency, null);
    }

    public boolean hasConstraint() {
        return min != null || max != null;
    }
}
