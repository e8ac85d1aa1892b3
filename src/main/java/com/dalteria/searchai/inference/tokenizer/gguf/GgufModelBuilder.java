/*
 * Builds tokenizer models from the metadata of a GGUF file. Each entry point first compares one
 * metadata string with a fixed key to decide whether the U+2581 marker becomes a plain space. It
 * then builds the vocabulary from the token list and any token types, and adds merges:
 * priority-ordered rules for the tiktoken model, or packed pair tables for SentencePiece, which
 * falls back to per-token scores. Every metadata lookup and error message comes from the key table
 * decoded once when the class loads.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;
import com.dalteria.searchai.inference.tokenizer.ByteLevel;
import com.dalteria.searchai.inference.tokenizer.MergeRule;
import com.dalteria.searchai.inference.tokenizer.StandardTokenType;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;
import com.dalteria.searchai.inference.tokenizer.Toknroll;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;
import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no per-instance state; all members are static, and the two package-level builders are the
 * only entry points.
 */
final class GgufModelBuilder {

    /**
     * When the marker flag is set, normalizeToken turns this character into an ASCII space before
     * any vocabulary lookup.
     */
    private static final char SPACE_MARKER = '\u2581'; // U+2581

    /**
     * Its twelve entries are addressed by position: some are GGUF keys to read, some are compared
     * with metadata values, and some serve as exception messages.
     */
    private static final String[] METADATA_KEYS;

    // Decodes the packed metadata key names: two blocks of length-prefixed chunks, each XOR-masked.
    static {
        // The array has room for exactly twelve entries; if the two blocks held more chunks, the
        // store at the count index would throw during class initialization.
        String[] keys = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0015';
        // Starting at -1 lets the increment at the top of the loop land on the first chunk. On
        // later passes the same increment steps past the one-character length prefix read at the
        // end of the previous pass.
        int offset = -1;
        int seed = 2;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every seven characters within a chunk and is XORed with the
                // block seed; with seed 2, position 8 uses mask 80, giving 2 ^ 80 = 82.
                switch (k % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            keys[count++] = new String(chars).intern();
            // Moves past the chunk just decoded; if characters remain, the next one holds the
            // following chunk's length.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // When the first block runs out, the same loop starts the second block with its own
            // seed and first chunk length; running out of the second block ends decoding.
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u0014';
            offset = -1;
            seed = 107;
            secondBlock = true;
        }
        METADATA_KEYS = keys;
    }


    static TokenizationModel buildTiktokenModel(GGUF gguf) {
        // String.equals returns false for a null argument, so missing metadata leaves the marker
        // untouched.
        boolean supportsSystem = METADATA_KEYS[4].equals(
                GGUFStrings.getOptionalString(gguf, METADATA_KEYS[10]));
        Vocabulary vocab = buildVocabulary(gguf, supportsSystem, true);
        List<MergeRule> merges = buildMergeRules(gguf, vocab, supportsSystem, true);

        return Toknroll.tiktokenModel(vocab, merges);
    }


    static TokenizationModel buildSentencePieceModel(GGUF gguf) {
        boolean supportsSystem = METADATA_KEYS[6].equals(
                GGUFStrings.getOptionalString(gguf, METADATA_KEYS[2]));
        Vocabulary vocab = buildVocabulary(gguf, supportsSystem, false);

        long[][] packedMerges = buildPairTables(gguf, vocab, supportsSystem);

        // The pair tables take precedence; scores are read only when no merge line gives a usable
        // triple.
        if (packedMerges != null) {
            return ImplAccessor.createSentencePieceBpeModel(vocab, packedMerges[0], packedMerges[1]);
        }
        float[] scores = gguf.getValueOrDefault(float[].class, METADATA_KEYS[5], null);
        // An absent or empty score array leaves no way to merge, so construction fails.
        if (scores == null || scores.length <= 0) {
            throw new IllegalArgumentException(METADATA_KEYS[1]);
        }
        return Toknroll.sentencePieceBpeModel(vocab, scores);
    }

    private static Vocabulary buildVocabulary(GGUF gguf, boolean supportsSystem, boolean normalizeSpaces) {
        String[] originalTokens = gguf.getValue(String[].class, METADATA_KEYS[0]);
        // An empty token list is rejected rather than producing an empty vocabulary.
        if (originalTokens == null || originalTokens.length == 0) {
            throw new IllegalArgumentException(METADATA_KEYS[3]);
        }

        String[] tokens = new String[originalTokens.length];
        for (int i = 0; i < originalTokens.length; i++) {
            tokens[i] = normalizeToken(originalTokens[i], supportsSystem, normalizeSpaces);
        }

        int[] types = gguf.getValueOrDefault(int[].class, METADATA_KEYS[11], null);
        int[] tokenTypes = new int[originalTokens.length];
        Arrays.fill(tokenTypes, StandardTokenType.NORMAL.getId());
        // Token types fill only a prefix: with 5 tokens and 3 types, tokens 3 and 4 stay NORMAL,
        // and extra types beyond the token count are ignored.
        if (types != null) {
            for (int i = 0; i < Math.min(types.length, tokenTypes.length); i++) {
                tokenTypes[i] = types[i];
            }
        }
        return ImplAccessor.createVocabulary(tokens, tokenTypes);
    }

    private static List<MergeRule> buildMergeRules(
            GGUF gguf,
            Vocabulary vocab,
            boolean supportsSystem,
            boolean normalizeSpaces) {
        String[] lines = gguf.getValueOrDefault(String[].class, METADATA_KEYS[7], null);
        // A missing merge list is an error, while an empty one yields a model with no merge rules.
        if (lines == null) {
            throw new IllegalArgumentException(METADATA_KEYS[8]);
        }

        List<MergeRule> rules = new ArrayList<>(lines.length);
        int priority = 0;
        for (String line : lines) {
            if (line == null) {
                continue;
            }

            // Splitting at the first space means "a b c" gives left "a" and right "b c".
            int separatorIndex = line.indexOf(' ');
            if (separatorIndex < 0) {
                continue;
            }

            // Both halves are normalized the same way as the vocabulary tokens, so the id lookups
            // can match.
            String leftToken = normalizeToken(line.substring(0, separatorIndex), supportsSystem, true);
            String rightToken = normalizeToken(line.substring(separatorIndex + 1), supportsSystem, true);
            int leftId = ImplAccessor.getIdOrNegative(vocab, leftToken);
            int rightId = ImplAccessor.getIdOrNegative(vocab, rightToken);
            ImplAccessor.getIdOrNegative(vocab, leftToken + rightToken);

            if (leftId >= 0 && rightId >= 0) {
                // Priority advances only for kept rules, so priorities run 0, 1, 2… in the file
                // order of the lines that survive.
                rules.add(MergeRule.of(leftId, rightId, priority++));
            }
        }

        return rules;
    }

    /**
     * Returns two parallel arrays, pair keys and packed priority/merged id, or null when the list
     * is absent, empty or yields no usable entry.
     */
    private static long[][] buildPairTables(GGUF gguf, Vocabulary vocab, boolean supportsSystem) {
        String[] lines = gguf.getValueOrDefault(String[].class, METADATA_KEYS[9], null);
        if (lines == null || lines.length == 0) {
            return null;
        }

        long[] pairKeys = new long[lines.length];
        long[] mergeData = new long[lines.length];
        int entryCount = 0;
        int priority = 0;

        for (String line : lines) {
            if (line == null) {
                continue;
            }

            int separatorIndex = line.indexOf(' ');
            if (separatorIndex < 0) {
                continue;
            }

            String leftToken = normalizeToken(line.substring(0, separatorIndex), supportsSystem, false);
            String rightToken = normalizeToken(line.substring(separatorIndex + 1), supportsSystem, false);
            int leftId = ImplAccessor.getIdOrNegative(vocab, leftToken);
            int rightId = ImplAccessor.getIdOrNegative(vocab, rightToken);
            if (leftId < 0 || rightId < 0) {
                continue;
            }

            int mergedId = ImplAccessor.getIdOrNegative(vocab, leftToken + rightToken);
            // A pair counts only when its concatenation is itself a vocabulary token, since that
            // id is packed as the merge result.
            if (mergedId >= 0) {
                pairKeys[entryCount] = ImplAccessor.pairKey(leftId, rightId);
                mergeData[entryCount] = ImplAccessor.packMerge(priority, mergedId);
                entryCount++;
                priority++;
            }
        }

        if (entryCount == 0) {
            return null;
        }

        // Trims both arrays so their length equals the number of accepted pairs.
        if (entryCount < lines.length) {
            pairKeys = Arrays.copyOf(pairKeys, entryCount);
            mergeData = Arrays.copyOf(mergeData, entryCount);
        }

        return new long[][] { pairKeys, mergeData };
    }

    private static String normalizeToken(
            String token,
            boolean supportsSystem,
            boolean normalizeSpaces) {
        if (token == null) {
            return null;
        }

        String normalized = supportsSystem ? token.replace(SPACE_MARKER, ' ') : token;
        // Byte-level re-encoding applies only when requested and the text is not already a valid
        // byte-level encoding; otherwise the string's UTF-8 bytes are encoded.
        if (!normalizeSpaces || ByteLevel.isValidEncoding(normalized)) {
            return normalized;
        }

        return ByteLevel.encode(normalized.getBytes(StandardCharsets.UTF_8));
    }

}
