/*
 * Builds a small vocabulary and checks both BPE models behind TokenizationPipeline. The first
 * merges the adjacent pair whose merged token scores highest and falls back to byte tokens, then
 * <unk>. The second is driven by ranked merge tables and is wrapped with a normalizer and a decode
 * wrapper.
 */
package com.dalteria.searchai.inference.tokenizer;

import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class TokenizationPipelineTest {
    /**
     * Ids are array positions: 0 is <unk>, 7 and 8 are byte tokens, 9 is the word-start mark and
     * 10 is that mark plus "a".
     */
    private static final String[] TOKENS = {"<unk>", "a", "b", "c", "ab", "abc", "bc", "<0xC3>", "<0xA9>", "\u2581", "\u2581a"};

    private static Vocabulary vocabulary() {
        int[] types = new int[TOKENS.length];
        Arrays.fill(types, StandardTokenType.NORMAL.getId());
        types[0] = StandardTokenType.UNKNOWN.getId();
        types[7] = types[8] = StandardTokenType.BYTE.getId();
        return ImplAccessor.createVocabulary(TOKENS, types);
    }

    @Test
    void scoreBasedBpeMergesBestPairsAndFallsBackToBytes() {
        float[] scores = new float[TOKENS.length];
        scores[4] = 1f;   // ab
        scores[5] = 3f;   // abc
        scores[6] = 2f;   // bc
        Tokenizer tokenizer = new TokenizationPipeline(null, null, ImplAccessor.createSentencePieceBpeModel(vocabulary(), scores));

        // b+c (score 2) merges before a+b (score 1), then a+bc makes abc; a lone "ab" stays ab.
        assertEquals(IntSequence.of(5, 4), tokenizer.encode("abcab"));
        // é is not a token: its UTF-8 bytes C3 A9 are; ü has no byte tokens either, so it becomes <unk>.
        IntSequence ids = tokenizer.encode("ab\u00e9\u00fc");
        assertEquals(IntSequence.of(4, 7, 8, 0), ids);
        assertEquals("ab\u00e9<unk>", tokenizer.decode(ids));
    }

    @Test
    void rankedMergesWithNormalizerAndDecodeWrapper() {
        Vocabulary vocab = vocabulary();
        long[] keys = {ImplAccessor.pairKey(1, 2), ImplAccessor.pairKey(4, 3), ImplAccessor.pairKey(9, 1)};
        long[] values = {ImplAccessor.packMerge(0, 4), ImplAccessor.packMerge(1, 5), ImplAccessor.packMerge(2, 10)};
        Normalizer spaces = text -> (" " + text).replace(' ', '\u2581');
        Tokenizer tokenizer = ImplAccessor.sentencePieceDecodeWrapper(
                new TokenizationPipeline(spaces, null, ImplAccessor.createSentencePieceBpeModel(vocab, keys, values)), true);

        IntSequence ids = tokenizer.encode("abc a");
        // The normalised text is "▁abc▁a". Merges 0 and 1 make ab and then abc first, so when ▁+a
        // comes last only the second ▁ still has a lone "a" beside it, giving 9, 5, 10. decode
        // gives back "abc a" without the added leading space.
        assertEquals(IntSequence.of(9, 5, 10), ids);
        assertEquals("abc a", tokenizer.decode(ids));
    }
}
