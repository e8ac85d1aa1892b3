/*
 * Registers the built-in tokenizer parts with a GGUFTokenizerLoader.Builder under string names:
 * two model factories, four pre-tokenizers and two normalisers, plus the name pairs given to
 * addRemoteFile and addLocalFile. Each factory receives the GGUF, and defaultSplitter and
 * sentencePieceNormalizer read its metadata. The regexes are compiled once and shared by every
 * splitter built from them.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.Normalizer;
import com.dalteria.searchai.inference.tokenizer.Splitter;
import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;

import java.util.regex.Pattern;

/**
 * The tokenizer families built in: byte-level BPE ({@code gpt2}) and sentencepiece BPE ({@code llama}) models,
 * the GPT-2, Llama-3 and Qwen2 pre-tokenizer regexes, and the identity and sentencepiece normalisers.
 */
final class BuiltinTokenizers {
    static final String GPT2 = "gpt2";
    static final String LLAMA = "llama";
    static final String DEFAULT = "default";
    static final String IDENTITY = "identity";
    static final String SENTENCEPIECE = "sentencepiece";

    /**
     * Pieces are contractions, an optional space joined to a run of letters, digits or symbols,
     * then whitespace; \s+(?!\S) leaves the last space for the next word, so "hi  there" gives
     * "hi", " ", " there".
     */
    private static final Pattern GPT2_PATTERN = Pattern.compile(
            "'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+");
    /**
     * Unlike GPT-2, contractions ignore case, a letter run may take one leading char that is not a
     * letter, digit or newline, and digits come in runs of at most three, so "12345" gives "123"
     * then "45".
     */
    private static final Pattern LLAMA3_PATTERN = Pattern.compile(
            "(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\\r\\n\\p{L}\\p{N}]?\\p{L}+|\\p{N}{1,3}| ?[^\\s\\p{L}\\p{N}]+[\\r\\n]*|\\s*[\\r\\n]+|\\s+(?!\\S)|\\s+");
    /**
     * Same as the Llama-3 pattern except that each digit is its own piece: "123" gives "1", "2",
     * "3".
     */
    private static final Pattern QWEN2_PATTERN = Pattern.compile(
            "(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\\r\\n\\p{L}\\p{N}]?\\p{L}+|\\p{N}| ?[^\\s\\p{L}\\p{N}]+[\\r\\n]*|\\s*[\\r\\n]+|\\s+(?!\\S)|\\s+");
    private static final String MODEL_KEY = "tokenizer.ggml.model";
    private static final String ADD_SPACE_PREFIX_KEY = "tokenizer.ggml.add_space_prefix";

    private BuiltinTokenizers() {
    }

    static void registerBuiltins(GGUFTokenizerLoader.Builder builder) {
        builder.registerModelFactory(GPT2, GgufModelBuilder::buildTiktokenModel)
                .registerModelFactory(LLAMA, GgufModelBuilder::buildSentencePieceModel)
                .registerPreTokenizer(DEFAULT, BuiltinTokenizers::defaultSplitter)
                .registerPreTokenizer(GPT2, gguf -> ImplAccessor.regexSplitter(GPT2_PATTERN))
                .registerPreTokenizer("llama-bpe", gguf -> ImplAccessor.regexSplitter(LLAMA3_PATTERN))
                .registerPreTokenizer("qwen2", gguf -> ImplAccessor.regexSplitter(QWEN2_PATTERN))
                .registerNormalizer(IDENTITY, gguf -> text -> text)
                .registerNormalizer(SENTENCEPIECE, BuiltinTokenizers::sentencePieceNormalizer)
                .addRemoteFile(GPT2, DEFAULT)
                .addRemoteFile(LLAMA, DEFAULT)
                .addLocalFile(GPT2, IDENTITY)
                .addLocalFile(LLAMA, SENTENCEPIECE);
    }

    /** Sentencepiece models take the text whole; byte-level ones use the GPT-2 split. */
    private static Splitter defaultSplitter(GGUF gguf) {
        // A missing model key counts as gpt2, so only an explicit llama value skips the regex.
        if (LLAMA.equals(gguf.getValueOrDefault(String.class, MODEL_KEY, GPT2))) {
            return (text, start, end, consumer) -> {
                // An empty range reports no piece.
                if (start < end) {
                    consumer.accept(text, start, end);
                }
            };
        }
        return ImplAccessor.regexSplitter(GPT2_PATTERN);
    }

    /** Replaces spaces with the U+2581 marker, after a leading space unless the file disables it. */
    private static Normalizer sentencePieceNormalizer(GGUF gguf) {
        boolean addPrefix = gguf.getValueOrDefault(Boolean.class, ADD_SPACE_PREFIX_KEY, Boolean.TRUE);
        return text -> {
            String s = text.toString();
            // With the prefix on, "Hello world" becomes "▁Hello▁world"; empty text stays empty.
            return ((addPrefix && !s.isEmpty() ? " " : "") + s).replace(' ', '\u2581');
        };
    }
}
