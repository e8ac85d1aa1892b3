/*
 * Pulls one JSON string value out of text that arrives in pieces. Nothing is emitted until the key
 * pattern matches somewhere in the accumulated buffer. Decoding then runs from the saved position
 * to the first unescaped quote. An escape split across chunks stops the loop without advancing, so
 * it is decoded whole once the rest arrives. After the closing quote, later input is still
 * buffered but ignored.
 */
package com.dalteria.searchai.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StreamingValueExtractor {

    private static final Pattern keyPattern = Pattern
            .compile("");
    private final StringBuilder buffer = new StringBuilder();
    private ExtractorState state = ExtractorState.BEFORE_KEY;
    /**
     * Index of the next undecoded buffer character; it persists between feed calls so no character
     * is emitted twice.
     */
    private int position = 0;

    // Appends streamed text and returns the newly decoded part of the string value, unescaping JSON escapes.
    String feed(String chunk) {
        if (chunk != null) {
            buffer.append(chunk);
        }

        if (state == ExtractorState.DONE) {
            return "";
        }

        if (state == ExtractorState.BEFORE_KEY) {
            Matcher matcher = keyPattern.matcher(buffer);
            if (!matcher.find()) {
                return "";
            }
            // Decoding starts right after the match, and the match is searched for only once;
            // later calls go straight to decoding.
            position = matcher.end();
            state = ExtractorState.IN_VALUE;
        }

        StringBuilder result = new StringBuilder();
        while (position < buffer.length()) {
            char symbol = buffer.charAt(position);
            if (symbol == '\\') {
                if (position + 1 >= buffer.length()) {
                    break;
                }
                char escaped = buffer.charAt(position + 1);
                if (escaped == 'u') {
                    // A unicode escape needs six characters, e.g. backslash-u0041 decodes to A;
                    // with fewer buffered the loop waits for more input.
                    if (position + 6 > buffer.length()) {
                        break;
                    }
                    try {
                        result.append((char) Integer.parseInt(buffer.substring(position + 2, position + 6), 16));
                    } catch (NumberFormatException ignored) {
                        result.append('u');
                    }
                    position += 6;
                    continue;
                }
                switch (escaped) {
                    case '"' -> result.append('"');
                    case '\\' -> result.append('\\');
                    case '/' -> result.append('/');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'b' -> result.append('\b');
                    case 'f' -> result.append('\f');
                    default -> result.append(escaped);
                }
                position += 2;
                continue;
            }
            if (symbol == '"') {
                state = ExtractorState.DONE;
                position++;
                break;
            }
            result.append(symbol);
            position++;
        }
        return result.toString();
    }

    /** Where the extractor is in the streamed JSON: before the key, inside its value, or done. */
    private enum ExtractorState {
        BEFORE_KEY, IN_VALUE, DONE
    }
}
