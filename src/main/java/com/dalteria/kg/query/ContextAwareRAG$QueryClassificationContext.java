package com.dalteria.kg.query;

import java.util.List;

/**
 * Query context for query classification.
 */
public record ContextAwareRAG$QueryClassificationContext(
        String query,
        List<String> entityNames,
        List<String> entityTypes,
        List<String> relatedPredicates,
        boolean hasKnownEntities) {

    private static final String[] summaryTemplates;

    // Decodes the summary templates.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '"';
        int position = -1;
        outer:
        while (true) {
            int key = 57;
            position++;
            String part = encoded.substring(position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 39;
                            break;
                        case 1:
                            mask = 3;
                            break;
                        case 2:
                            mask = 8;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 82;
                            break;
                        case 5:
                            mask = 93;
                            break;
                        default:
                            mask = 89;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += partLength) < encodedLength) {
                        partLength = encoded.charAt(position);
                    } else {
                        summaryTemplates = decoded;
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += partLength) < encodedLength) {
                        partLength = encoded.charAt(position);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    partLength = '\u0007';
                    position = -1;
                }
                key = 19;
                position++;
                part = encoded.substring(position, position + partLength);
                stage = 0;
            }
        }
    }

    /**
     * Get a summary of the classification context.
     */
    public String getSummary() {
        String[] flags = DocumentQueryConstraints.getStrings();
        if (flags == null && hasKnownEntities) {
            return String.format(
                    summaryTemplates[0],
                    query,
                    String.join(summaryTemplates[2], entityNames),
                    String.join(summaryTemplates[1], entityTypes));
        }
        return summaryTemplates[3] + query + summaryTemplates[4];
    }
}
