package com.dalteria.searchai.inference.api;

import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds OpenAI-compatible error responses for the native inference API.
 */
public final class NativeOpenAIErrorMapper {

    private static final String[] STRINGS;

    // Decodes the obfuscated string table from two packed segments.
    static {
        String[] table = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 5;
        int position = -1;
        int key = 90;
        boolean secondSegment = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 118;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondSegment) {
                break;
            }
            secondSegment = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 7;
            position = -1;
            key = 87;
        }
        STRINGS = table;
    }

    private NativeOpenAIErrorMapper() {}

    // --- Factory methods for standard error responses ---

    /**
     * Build an error response for an invalid request (HTTP 400).
     *
     * @param message descriptive error message
     * @return error response entity
     */
    public static Response badRequest(String message) {
        return error(400, STRINGS[26], STRINGS[8], message);
    }

    /**
     * Build an error response for an unknown model (HTTP 404).
     *
     * @param model the requested model name
     * @return error response entity
     */
    public static Response modelNotFound(String model) {
        return error(404, STRINGS[9], STRINGS[6],
            STRINGS[24] + model + STRINGS[2]);
    }

    /**
     * Build an error response for authentication failure (HTTP 401).
     *
     * @return error response entity
     */
    public static Response unauthorized() {
        return error(401, STRINGS[11], STRINGS[18],
            STRINGS[17]);
    }

    /**
     * Build an error response for backend unavailability (HTTP 503).
     *
     * @param message diagnostic detail
     * @return error response entity
     */
    public static Response backendUnavailable(String message) {
        return error(503, STRINGS[16], STRINGS[10],
            STRINGS[12] + message);
    }

    /**
     * Build an error response for model unavailability (HTTP 503).
     *
     * @param message diagnostic detail
     * @return error response entity
     */
    public static Response modelUnavailable(String message) {
        return error(503, STRINGS[14], STRINGS[5],
            STRINGS[7] + message);
    }

    /**
     * Build an error response for an overloaded engine (HTTP 429).
     *
     * @return error response entity
     */
    public static Response overloaded() {
        return error(429, STRINGS[20], STRINGS[19],
            STRINGS[4]);
    }

    /**
     * Build an error response for generation failure (HTTP 500).
     *
     * @param message diagnostic detail
     * @return error response entity
     */
    public static Response generationFailed(String message) {
        return error(500, STRINGS[23], STRINGS[13],
            STRINGS[22] + message);
    }

    // --- Core error envelope builder ---

    public static Response error(int status, String type, String code, String message) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put(STRINGS[25], message);
        inner.put(STRINGS[21], type);
        inner.put(STRINGS[0], null);
        inner.put(STRINGS[3], code);

        Map<String, Object> envelope = Map.of(STRINGS[15], inner);

        return Response.status(status).entity(envelope).type(STRINGS[1]).build();
    }
}
