package com.dalteria.ecommerce.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Size constraint with normalization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record QueryConstraints$SizeConstraint(@JsonProperty("gender") String gender, @JsonProperty("size") String size, @JsonProperty("sizeType") String sizeType, @JsonProperty("normalized") String normalized, @JsonProperty("sizeRange") List<String> sizeRange) {
    private static final String[] strings;

    static {
        String[] decoded = new String[25];
        int count = decode(decoded, 0, "", '\u0003', 13);
        decode(decoded, count, "", '\u0002', 116);
        strings = decoded;
    }

    /**
     * Decodes the length-prefixed entries of an encoded block into the target array,
     * starting at the given index. Returns the next free index.
     */
    private static int decode(String[] target, int index, String data, int firstLength, int key) {
        int length = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 30;
            case 1:
                return 117;
            case 2:
                return 75;
            case 3:
                return 90;
            case 4:
                return 21;
            case 5:
                return 119;
            default:
                return 64;
        }
    }

    public static QueryConstraints$SizeConstraint empty() {
        return new QueryConstraints$SizeConstraint(null, null, null, null, List.of());
    }

    public boolean hasConstraint() {
        return size != null || gender != null;
    }

    /**
     * Get all related size codes for matching.
     * Returns the size range, the normalized code, or codes derived from the size.
     */
    public List<String> getNormalizedSizeCodes() {
        if (sizeRange != null && !sizeRange.isEmpty()) {
            return sizeRange;
        }
        if (normalized != null) {
            return List.of(normalized);
        }
        if (size == null) {
            return List.of();
        }
        return normalizeSizes(size, gender);
    }

    /**
     * Expand a size into the related size codes.
     */
    private static List<String> normalizeSizes(String size, String gender) {
        String lowerSize = size.toLowerCase().trim();
        List<String> result = new ArrayList<>();

        if (lowerSize.contains(strings[3]) || lowerSize.equals("")) {
            result.addAll(List.of("", strings[9], "", ""));
            return result;
        }

        if (lowerSize.contains(strings[21]) || lowerSize.equals("")) {
            result.addAll(List.of("", strings[22], "", strings[23]));
            return result;
        }

        if (lowerSize.contains(strings[5]) || lowerSize.equals("")) {
            result.addAll(List.of("", strings[6], strings[18], strings[7]));
            return result;
        }

        if (lowerSize.contains(strings[16]) || lowerSize.contains(strings[10]) || lowerSize.equals(strings[11])) {
            result.addAll(List.of(strings[12], strings[20], strings[19], strings[24], strings[15]));
            return result;
        }

        if (lowerSize.contains(strings[4]) || lowerSize.equals(strings[13]) || lowerSize.equals(strings[14])) {
            result.addAll(List.of(strings[0], strings[8], strings[1], strings[17], strings[2]));
            return result;
        }

        // Otherwise keep the original size
        result.add(size);

        return result;
    }
}
