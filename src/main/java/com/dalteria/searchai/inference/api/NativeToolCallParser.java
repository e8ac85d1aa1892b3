package com.dalteria.searchai.inference.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NativeToolCallParser {

    private static final String[] STRINGS = decodeStrings();

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final AtomicLong callCounter = new AtomicLong();

    private static final Pattern TOOL_CALL_PATTERN =
            Pattern.compile(
                    STRINGS[3],
                    Pattern.DOTALL
            );

    private NativeToolCallParser() {
    }

    // Strings are stored packed and XOR-encoded; each entry after the first is preceded by its length.
    private static String[] decodeStrings() {
        String[] strings = new String[6];
        int count = decodeInto(strings, 0, "", '\n', 78);
        decodeInto(strings, count, "", '\u0005', 27);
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
                return 15;
            case 1:
                return 15;
            case 2:
                return 33;
            case 3:
                return 88;
            case 4:
                return 14;
            case 5:
                return 125;
            default:
                return 34;
        }
    }

    public static NativeParsedOutput parse(String raw) {

        if (raw == null || raw.isEmpty()) {
            return new NativeParsedOutput(List.of(), "");
        }

        List<NativeToolCall> calls = new ArrayList<>();
        StringBuilder leftover = new StringBuilder();

        Matcher matcher = TOOL_CALL_PATTERN.matcher(raw);
        int lastEnd = 0;

        while (matcher.find()) {

            leftover.append(raw, lastEnd, matcher.start());
            lastEnd = matcher.end();

            NativeToolCall c = parseToolCallJson(matcher.group(1));

            if (c != null) {
                calls.add(c);
            }
        }

        leftover.append(raw, lastEnd, raw.length());

        if (calls.isEmpty()) {

            NativeToolCall c = parseIfJsonObject(raw);

            if (c != null) {
                return new NativeParsedOutput(List.of(c), "");
            }
        }

        return new NativeParsedOutput(
                calls,
                leftover.toString().trim()
        );
    }

    private static NativeToolCall parseIfJsonObject(String s) {

        String t = s.trim();

        if (t.length() < 2 || t.charAt(0) != '{' || t.charAt(t.length() - 1) != '}') {
            return null;
        }

        return parseToolCallJson(t);
    }

    public static NativeToolCall parseSingle(String json) {
        return parseToolCallJson(json);
    }

    private static NativeToolCall parseToolCallJson(String json) {

        try {

            JsonNode root = mapper.readTree(json);

            String name = root.path(STRINGS[1]).asText(null);

            if (name == null || name.isEmpty()) {
                return null;
            }

            JsonNode arguments = root.has(STRINGS[5]) ? root.get(STRINGS[2]) : root.get(STRINGS[0]);

            return new NativeToolCall(newCallId(), name, jsonToMap(arguments));

        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> jsonToMap(JsonNode node) {

        if (node == null || node.isNull()) {
            return new LinkedHashMap<>();
        }

        if (node.isObject()) {
            return mapper.convertValue(node, Map.class);
        }

        if (node.isTextual()) {

            String t = node.asText();

            try {
                return t.isBlank() ? new LinkedHashMap<>() : mapper.readValue(t, Map.class);
            } catch (Exception e) {
                return new LinkedHashMap<>();
            }
        }

        return new LinkedHashMap<>();
    }

    private static String newCallId() {
        return STRINGS[4] + Long.toHexString(System.nanoTime()) + Long.toHexString(callCounter.incrementAndGet());
    }
}
