/*
 * Tokenizer that chains an optional Normalizer, an optional Splitter and a required
 * TokenizationModel. encodeInto checks the range, then either calls the inner TextEncoder directly
 * or, when the vocabulary has special tokens, passes the range and the TextEncoder to Specials,
 * which calls back into it for the text between specials. Every stage appends to the one shared
 * builder. Decoding bypasses all stages and goes straight to the model.
 */
package com.dalteria.searchai.inference.tokenizer;

import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;

import java.util.Objects;

/**
 * Full tokenizer: special tokens are matched verbatim first; the text between them is normalised, split by the
 * pre-tokenizer and encoded piece by piece by the model.
 */
public final class TokenizationPipeline implements Tokenizer {
    private final Normalizer normalizer;
    private final Splitter splitter;
    private final TokenizationModel model;
    private final Specials specials;
    private final Tokenizer textEncoder = new TextEncoder();

    public TokenizationPipeline(Normalizer normalizer, Splitter splitter, TokenizationModel model) {
        this.normalizer = normalizer;
        this.splitter = splitter;
        this.model = Objects.requireNonNull(model, "model");
        // Specials is built only when the vocabulary has special tokens; null here later selects
        // the direct path in encodeInto.
        this.specials = model.vocabulary().specialTokens().isEmpty() ? null : ImplAccessor.specials(model.vocabulary());
    }

    @Override
    public Vocabulary vocabulary() {
        return model.vocabulary();
    }

    @Override
    public void encodeInto(CharSequence text, int start, int end, IntSequence.Builder out) {
        // Throws IndexOutOfBoundsException unless 0 <= start <= end <= text.length().
        Objects.checkFromToIndex(start, end, text.length());
        if (specials == null) {
            textEncoder.encodeInto(text, start, end, out);
        } else {
            // The range is cut out first, so any offsets Specials passes on are relative to this
            // subsequence, not to the caller's text.
            specials.encodeInto(textEncoder, text.subSequence(start, end), out);
        }
    }

    @Override
    public byte[] decodeBytes(IntSequence ids) {
        return model.decodeBytes(ids);
    }

    /** Normalises, splits and encodes text that holds no special token. */
    private final class TextEncoder implements Tokenizer {
        @Override
        public Vocabulary vocabulary() {
            return model.vocabulary();
        }

        @Override
        public void encodeInto(CharSequence text, int start, int end, IntSequence.Builder out) {
            CharSequence piece = text;
            if (normalizer != null) {
                // Only the range is normalised, and its output may differ in length, so start and
                // end are reset to cover all of it; without a normaliser the original text and
                // range pass on unchanged.
                piece = normalizer.normalize(text.subSequence(start, end));
                start = 0;
                end = piece.length();
            }
            if (splitter == null) {
                // With no splitter the whole piece is a single model call; otherwise the model
                // runs once for each reported piece, in order.
                model.encodeInto(piece, start, end, out);
            } else {
                splitter.splitAll(piece, start, end, (t, s, e) -> model.encodeInto(t, s, e, out));
            }
        }

        @Override
        public byte[] decodeBytes(IntSequence ids) {
            return model.decodeBytes(ids);
        }
    }
}
