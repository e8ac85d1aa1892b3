/*
 * Interface for converting between text and token ids, whose default methods reduce everything to
 * the ranged encodeInto and to decodeBytes. encode fills a fresh builder over the whole text, and
 * decode reads the returned bytes as UTF-8.
 */
package com.dalteria.searchai.inference.tokenizer;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Converts text to token ids and back. */
public interface Tokenizer {

    /** The token table this tokenizer encodes to. */
    Vocabulary vocabulary();

    /** Appends the ids of {@code text[start, end)} to {@code out}. */
    void encodeInto(CharSequence text, int start, int end, IntSequence.Builder out);

    /** The raw bytes the given token ids stand for. */
    byte[] decodeBytes(IntSequence ids);

    default void encodeInto(CharSequence text, IntSequence.Builder out) {
        encodeInto(text, 0, text.length(), out);
    }

    default IntSequence encode(CharSequence text) {
        // Fails with NullPointerException on null text before a builder is created.
        Objects.requireNonNull(text, "text");
        IntSequence.Builder out = IntSequence.newBuilder();
        encodeInto(text, out);
        return out.build();
    }

    /** The text of the given token ids (malformed UTF-8 is replaced). */
    default String decode(IntSequence ids) {
        return new String(decodeBytes(ids), StandardCharsets.UTF_8);
    }
}
