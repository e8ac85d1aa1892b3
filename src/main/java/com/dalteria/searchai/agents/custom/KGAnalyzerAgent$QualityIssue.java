package com.dalteria.searchai.agents.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quality issue found during analysis.
 */
public class KGAnalyzerAgent$QualityIssue {
    private static final String[] keys;
    private String type;
    private String description;
    private KGAnalyzerAgent.Severity severity;
    private List<String> affectedEntities;
    private String recommendation;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        outer:
        while (true) {
            int key = 25;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 26;
                            break;
                        case 3:
                            mask = 24;
                            break;
                        case 4:
                            mask = 123;
                            break;
                        case 5:
                            mask = 55;
                            break;
                        default:
                            mask = 94;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                if (mode == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                    } else {
                        keys = decoded;
                        break outer;
                    }
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0010';
                    position = -1;
                }
                key = 66;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    public KGAnalyzerAgent$QualityIssue(String type, String description, KGAnalyzerAgent.Severity severity) {
        this.type = type;
        this.description = description;
        this.severity = severity;
    }

    public String getType() { return type; }
    public String getDescription() { return description; }
    public KGAnalyzerAgent.Severity getSeverity() { return severity; }
    public List<String> getAffectedEntities() { return affectedEntities; }
    public String getRecommendation() { return recommendation; }

    public void setAffectedEntities(List<String> entities) { this.affectedEntities = entities; }
    public void setRecommendation(String recommendation) { this.recommendation = recommendation; }

    public Map<String, Object> toMap() {
        int[] guardValue = KGAnalyzerAgent.getGuard();
        Map<String, Object> map = new HashMap<>();
        map.put(keys[1], type);
        map.put(keys[2], description);
        map.put(keys[4], severity.name());
        // With a guard set, the optional entries are skipped.
        if (guardValue == null) {
            if (affectedEntities != null) map.put(keys[3], affectedEntities);
            if (recommendation != null) map.put(keys[0], recommendation);
        }
        return map;
    }
}
