/*
 * Splits a range of text with a regular expression into consecutive pieces and passes each gap
 * between matches, and each match, to a consumer in order. The pieces cover the range without
 * overlap, so joining them rebuilds the range.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.Splitter;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegexSplitter implements Splitter {
    private final Pattern pattern;

    private RegexSplitter(Pattern pattern) {
        this.pattern = pattern;
    }

    public static RegexSplitter create(Pattern pattern) {
        return new RegexSplitter(Objects.requireNonNull(pattern, messages[4]));
    }

    @Override
    public void splitAll(CharSequence text, int startInclusive, int endExclusive, SplitConsumer consumer) {
        Objects.requireNonNull(text, messages[0]);
        Objects.requireNonNull(consumer, messages[1]);
        // The range must satisfy 0 <= start <= end <= length; the message joins both bounds and
        // the length.
        if (startInclusive < 0 || endExclusive < startInclusive || endExclusive > text.length()) {
            throw new IndexOutOfBoundsException(messages[2] + startInclusive + messages[5] + endExclusive + messages[3] + text.length());
        }
        Matcher matcher = pattern.matcher(text);
        // The region keeps matches inside the range, and with the default anchoring bounds, ^ and
        // $ match at the region edges.
        matcher.region(startInclusive, endExclusive);
        int cursor = startInclusive;
        // For \d+ over ab12cd the consumer gets ab, 12 and cd; an empty match yields an empty
        // piece.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (start > cursor) {
                consumer.accept(text, cursor, start);
            }
            consumer.accept(text, start, end);
            cursor = end;
        }
        // Text after the last match, or the whole range when nothing matched, is passed as the
        // final piece.
        if (cursor < endExclusive) {
            consumer.accept(text, cursor, endExclusive);
        }
    }

    /**
     * Entries 0, 1 and 4 are the null-check messages, and entries 2, 5 and 3 are joined around the
     * numbers in the bounds message.
     */
    private static final java.lang.String[] messages;

    // Decodes the message table from two length-prefixed segments, each with its own key.
    static {
        String[] raw = new String[6];
        int index = 0;
        String data = "";
        int size = data.length();
        char lead = 4;
        int ident = -1;
        int keyMask = 114;
        int selector = -1;
        while (true) {
            ident++;
            String chunk = data.substring(ident, ident + lead);
            char[] copy = chunk.toCharArray();
            for (int k = 0; k < copy.length; k++) {
                char base = copy[k];
                int key = switch (k % 7) {
                    case 0 -> 111;
                    case 1 -> 98;
                    case 2 -> 86;
                    case 3 -> 1;
                    case 4 -> 91;
                    case 5 -> 56;
                    default -> 108;
                };
                copy[k] = (char) (base ^ (keyMask ^ key));
            }
            raw[index++] = new String(copy).intern();
            ident += lead;
            if (ident < size) {
                lead = data.charAt(ident);
                continue;
            }
            if (selector == 0) {
                break;
            }
            data = "";
            size = data.length();
            lead = 7;
            ident = -1;
            keyMask = 69;
            selector = 0;
        }
        messages = raw;
    }
}
