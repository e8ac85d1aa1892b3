/*
 * Builds the tokenizer's vocabularies, BPE models, splitters and special-token sets for callers
 * outside the package, with each method handing its arguments to a package-private class.
 * Vocabularies are RankMap instances. The BPE factories take such a vocabulary plus one of three
 * inputs: merge rules, per-token scores, or two packed long tables whose keys and values callers
 * make with pairKey and packMerge. getIdOrNegative and the decode wrapper accept any Vocabulary or
 * Tokenizer, and getIdOrNegative takes a shorter path when the vocabulary is a RankMap.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.MergeRule;
import com.dalteria.searchai.inference.tokenizer.Specials;
import com.dalteria.searchai.inference.tokenizer.Splitter;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;
import com.dalteria.searchai.inference.tokenizer.Tokenizer;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Public entry points into the package-private tokenizer implementations. */
public final class ImplAccessor {
    private ImplAccessor() {
    }

    /**
     * Vocabulary from a token-to-id map. RankMap rejects null, negative and shared ids, and ids
     * left unused become gaps that contains(int) reports as absent.
     */
    public static Vocabulary createVocabulary(Map<String, Integer> tokenIds) {
        return new RankMap(tokenIds);
    }

    /** Vocabulary from a token array (index = id) and optional token types. */
    public static Vocabulary createVocabulary(String[] tokens, int[] tokenTypes) {
        // The clone keeps later writes to the caller's array out of the vocabulary, since RankMap
        // keeps the array it is given. No extra specials are passed, so only the token types can
        // mark specials.
        return new RankMap(tokens.clone(), tokenTypes, java.util.Set.of());
    }

    /** Vocabulary of ordinary tokens plus special tokens with their own ids. */
    public static Vocabulary createVocabularyWithSpecials(Map<String, Integer> tokenIds, Map<String, Integer> specials) {
        // Specials are put after the ordinary tokens, so a string found in both maps takes its
        // special id.
        Map<String, Integer> all = new java.util.LinkedHashMap<>(tokenIds);
        all.putAll(specials);
        // The array is one longer than the largest id, so ids {0, 1, 5} give a length-6 array with
        // nulls at 2 to 4, and two empty maps give length 0. Negative ids fail on the array write
        // below, and when two tokens share an id the one put later wins.
        String[] tokens = new String[all.values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1];
        all.forEach((token, id) -> tokens[id] = token);
        return new RankMap(tokens, null, specials.keySet());
    }

    /** Byte-level BPE; with {@code ignoreMerges} a piece that is itself a token is emitted whole. */
    public static TokenizationModel createTiktokenModel(Vocabulary vocabulary, List<MergeRule> merges, boolean ignoreMerges) {
        // The merge table comes from BpeVocabularyBuilder.buildMergeTable over the rules. This
        // factory and the next pass different flags and different table builders to BpeModel.
        return new BpeModel(vocabulary, BpeVocabularyBuilder.buildMergeTable(vocabulary, merges), false, null, true, ignoreMerges);
    }

    public static TokenizationModel createSentencePieceBpeModel(Vocabulary vocabulary, List<MergeRule> merges) {
        return new BpeModel(vocabulary, BpeVocabularyBuilder.buildMergeTableFast(vocabulary, merges), true, null, false, false);
    }

    /** Sentencepiece BPE that merges the pair whose merged token has the highest score. */
    public static TokenizationModel createSentencePieceBpeModel(Vocabulary vocabulary, float[] scores) {
        // Every id below vocabulary.size() needs a score, so a shorter array is refused here. The
        // clone keeps the caller's later edits out of the model.
        if (scores.length < vocabulary.size()) {
            throw new IllegalArgumentException("Expected " + vocabulary.size() + " scores, got " + scores.length);
        }
        return new BpeModel(vocabulary, null, false, scores.clone(), false, false);
    }

    /** Sentencepiece BPE from packed tables: keys from {@link #pairKey}, values from {@link #packMerge}. */
    public static TokenizationModel createSentencePieceBpeModel(Vocabulary vocabulary, long[] pairKeys, long[] mergeData) {
        // LongLongMap is built over the two arrays as given, so key i must pair with value i.
        return new BpeModel(vocabulary, new LongLongMap(pairKeys, mergeData), true, null, false, false);
    }

    /**
     * The RankMap path needs one hash lookup, while other vocabularies need contains and then id,
     * which is two lookups. A null token returns -1 before any lookup.
     */
    public static int getIdOrNegative(Vocabulary vocabulary, String token) {
        if (token == null) {
            return -1;
        }
        if (vocabulary instanceof RankMap map) {
            return map.idOrNegative(token);
        }
        return vocabulary.contains(token) ? vocabulary.id(token) : -1;
    }

    /**
     * The left id goes in the high 32 bits, so pairKey(1, 2) is 0x0000000100000002.
     */
    public static long pairKey(int leftId, int rightId) {
        return IntPairCodec.pack(leftId, rightId);
    }

    /**
     * With the rank in the high half, packed values compare by rank first. For example,
     * packMerge(3, 10) is 12884901898 and packMerge(4, 0) is 17179869184. This ordering holds for
     * non-negative ranks.
     */
    public static long packMerge(int rank, int mergedId) {
        return RankPairCodec.pack(rank, mergedId);
    }

    /** A pre-tokenizer that reports regex matches and the text between them as pieces. */
    public static Splitter regexSplitter(Pattern pattern) {
        return RegexSplitter.create(pattern);
    }

    /** The compiled special tokens of a vocabulary. */
    public static Specials specials(Vocabulary vocabulary) {
        return SpecialTokens.compile(vocabulary, vocabulary.specialTokens());
    }

    /**
     * Wraps a sentencepiece tokenizer so that decoding turns the space marker back into spaces, dropping the
     * leading space the normaliser added when {@code stripLeadingSpace}.
     */
    public static Tokenizer sentencePieceDecodeWrapper(Tokenizer tokenizer, boolean stripLeadingSpace) {
        // Encoding and the vocabulary pass straight through; only decodeBytes rewrites the output.
        return new Tokenizer() {
            @Override
            public Vocabulary vocabulary() {
                return tokenizer.vocabulary();
            }

            @Override
            public void encodeInto(CharSequence text, int start, int end, IntSequence.Builder out) {
                tokenizer.encodeInto(text, start, end, out);
            }

            @Override
            public byte[] decodeBytes(IntSequence ids) {
                byte[] raw = tokenizer.decodeBytes(ids);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(raw.length);
                // leading is true only until the first byte or marker is handled, so at most one
                // space is dropped, and only when the output starts with it.
                boolean leading = stripLeadingSpace;
                for (int i = 0; i < raw.length; i++) {
                    byte b = raw[i];
                    // U+2581 is E2 96 81 in UTF-8.
                    if (i + 2 < raw.length && b == (byte) 0xE2 && raw[i + 1] == (byte) 0x96 && raw[i + 2] == (byte) 0x81) {
                        b = ' ';
                        // Skips the marker's two trailing bytes so the loop resumes after all
                        // three.
                        i += 2;
                    }
                    if (!(leading && b == ' ')) {
                        out.write(b);
                    }
                    leading = false;
                }
                return out.toByteArray();
            }
        };
    }
}
