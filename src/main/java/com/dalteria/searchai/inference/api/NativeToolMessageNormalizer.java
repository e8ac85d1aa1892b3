package com.dalteria.searchai.inference.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeToolMessageNormalizer {

    private static final String[] STRINGS = decodeStrings();

    private static final ObjectMapper mapper = new ObjectMapper();

    private NativeToolMessageNormalizer() {
    }

    // Strings are stored packed and XOR-encoded; each entry after the first is preceded by its length.
    private static String[] decodeStrings() {
        String[] strings = new String[23];
        int count = decodeInto(strings, 0, "", '\u0004', 10);
        decodeInto(strings, count, "", '\u0002', 76);
        return strings;
    }

    private static int decodeInto(String[] target, int start, String packed, int firstLength, int key) {
        int count = start;
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ keyMask(k)));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int keyMask(int position) {
        switch (position % 7) {
            case 0:
                return 100;
            case 1:
                return 53;
            case 2:
                return 123;
            case 3:
                return 119;
            case 4:
                return 89;
            case 5:
                return 85;
            default:
                return 37;
        }
    }

    public static List<Map<String, Object>> normalize(List<?> messages) {

        List<Map<String, Object>> out = new ArrayList<>();

        if (messages == null) {
            return out;
        }

        for (Object o : messages) {

            if (!(o instanceof Map<?, ?> raw)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> msg = (Map<String, Object>) raw;

            Object role1 = msg.get(STRINGS[20]);

            String role = (role1 == null) ? "" : msg.get(STRINGS[20]).toString();

            if (STRINGS[10].equals(role)) {

                Object tc = msg.get(STRINGS[5]);

                if (tc instanceof List<?> tcl && !tcl.isEmpty()) {
                    out.add(mergeToolCalls(msg, tcl));
                    continue;
                }
            }

            if (STRINGS[0].equals(role)) {
                out.add(toToolResult(msg));
            } else {
                out.add(msg);
            }
        }

        return out;
    }

    private static Map<String, Object> mergeToolCalls(
            Map<String, Object> msg,
            List<?> tcl
    ) {

        StringBuilder content = new StringBuilder();

        Object c = msg.get(STRINGS[15]);

        if (c instanceof String s && !s.isBlank()) {
            content.append(s).append('\n');
        }

        for (Object tcObj : tcl) {

            if (!(tcObj instanceof Map<?, ?> tcMap)) {
                continue;
            }

            Object fn1 = tcMap.get(STRINGS[22]);

            if (!(fn1 instanceof Map<?, ?> fn)) {
                continue;
            }

            content.append(STRINGS[8])
                    .append(toJsonString(fn.get(STRINGS[7])))
                    .append(STRINGS[19])
                    .append(toJsonText(fn.get(STRINGS[4])))
                    .append(STRINGS[13]);
        }

        Map<String, Object> merged = new LinkedHashMap<>();

        merged.put(STRINGS[2], STRINGS[17]);
        merged.put(STRINGS[1], content.toString().trim());

        return merged;
    }

    private static Map<String, Object> toToolResult(Map<String, Object> msg) {

        Map<String, Object> r = new LinkedHashMap<>();

        r.put(STRINGS[20], STRINGS[12]);

        r.put(
                STRINGS[1],
                STRINGS[16] + extractText(msg.get(STRINGS[1])) + STRINGS[11]
        );

        return r;
    }

    private static String toJsonText(Object args) {

        if (args == null) {
            return STRINGS[21];
        }

        if (!(args instanceof String s)) {

            try {
                return mapper.writeValueAsString(args);
            } catch (Exception e2) {
                return STRINGS[6];
            }
        }

        String t = s.trim();

        if (t.isEmpty()) {
            return STRINGS[6];
        }

        try {
            JsonNode parsed = mapper.readTree(t);
            return mapper.writeValueAsString(parsed);
        } catch (Exception e) {
            return toJsonString(s);
        }
    }

    private static String toJsonString(Object s) {

        try {
            return mapper.writeValueAsString(s == null ? "" : s.toString());
        } catch (Exception e) {
            return STRINGS[9];
        }
    }

    private static String extractText(Object content) {

        if (content == null) {
            return "";
        }

        if (content instanceof String s) {
            return s;
        }

        if (!(content instanceof List<?> l)) {

            try {
                return mapper.writeValueAsString(content);
            } catch (Exception e) {
                return content.toString();
            }
        }

        StringBuilder b = new StringBuilder();

        for (Object item : l) {
            if (item instanceof Map<?, ?> m) {
                if (STRINGS[18].equals(m.get(STRINGS[3])) && m.get(STRINGS[14]) != null) {
                    b.append(m.get(STRINGS[14]));
                }
            }
        }

        return b.toString();
    }
}
