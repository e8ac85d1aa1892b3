package com.dalteria.searchai.inference.tokenizer;

import com.dalteria.searchai.inference.tokenizer.impl.ImplAccessor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class Toknroll {

    private Toknroll(){}

    public static Vocabulary vocabulary(String... tokens){
        return ImplAccessor.createVocabulary(indexTokens(tokens));
    }

    public static Vocabulary vocabulary(Map<String, Integer> specialTokens, String... tokens){
        Map<String, Integer> tokenMap = indexTokens(tokens);
        return ImplAccessor.createVocabularyWithSpecials(tokenMap, checkSpecialTokens(specialTokens, tokenMap));
    }

    private static Map<String, Integer> indexTokens(String[] tokens) {
        Objects.requireNonNull(tokens, decodedStrings[10]);
        Map<String, Integer> tokenMap = new LinkedHashMap<>(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            String token = Objects.requireNonNull(tokens[i], decodedStrings[7] + i + "");
            Integer idx = tokenMap.putIfAbsent(token, i);
            if (idx != null) {
                throw new IllegalArgumentException(decodedStrings[3] + token + decodedStrings[8] + idx + decodedStrings[1] + i);
            }
        }
        return tokenMap;
    }

    private static Map<String, Integer> checkSpecialTokens(Map<String, Integer> specialTokens, Map<String, Integer> tokenMap){
        Objects.requireNonNull(specialTokens, decodedStrings[2]);
        if(specialTokens.isEmpty())
            return specialTokens;
        Set<Integer> ordinalView = new HashSet<>();
        for(Map.Entry<String, Integer> specialToken : specialTokens.entrySet()){
            String token = Objects.requireNonNull(specialToken.getKey(), decodedStrings[12]);
            int ordinal = Objects.requireNonNull(specialToken.getValue(), decodedStrings[4] + token + "");
            if(ordinal < 0)
                throw new IllegalArgumentException(decodedStrings[11] + token + decodedStrings[0] + specialToken.getValue() + "");
            if(tokenMap.containsKey(token))
                throw new IllegalArgumentException(decodedStrings[5] + token + "");
            if(tokenMap.containsValue(ordinal))
                throw new IllegalArgumentException(decodedStrings[9] + ordinal);
            if(!ordinalView.add(ordinal))
                throw new IllegalArgumentException(decodedStrings[6] + ordinal);
        }
        return specialTokens;
    }

    public static TokenizationModel tiktokenModel(Vocabulary vocabulary, List<MergeRule> merges){
        return ImplAccessor.createTiktokenModel(vocabulary, merges, false);
    }

    public static TokenizationModel sentencePieceBpeModel(Vocabulary vocabulary, List<MergeRule> merges){
        return ImplAccessor.createSentencePieceBpeModel(vocabulary, merges);
    }

    public static TokenizationModel sentencePieceBpeModel(Vocabulary vocabulary, float[] scores){
        return ImplAccessor.createSentencePieceBpeModel(vocabulary, scores);
    }

    public static TokenizationPipeline pipeline(Splitter splitter, TokenizationModel model){
        return new TokenizationPipeline(null,
                splitter,
                model);
    }

    public static TokenizationPipeline pipeline(Normalizer normalizer, TokenizationModel model){
        return new TokenizationPipeline(normalizer,
                null,
                model);
    }

    public static TokenizationPipeline pipeline(Normalizer normalizer, Splitter splitter, TokenizationModel model){
        return new TokenizationPipeline(normalizer,
                splitter,
                model);
    }

    // XOR masks applied by character position (cycling every 7 characters)
    private static final int[] KEY_MASKS = {4, 126, 60, 39, 96, 49, 19};

    private static final String[] decodedStrings;

    static {
        String[] strings = new String[13];
        int count = unpack(strings, 0, "", '\u0003', 31);
        unpack(strings, count, "", '1', 82);
        decodedStrings = strings;
    }

    // Each block is a sequence of chunks; after each chunk, the next char holds the next chunk's length
    private static int unpack(String[] target, int count, String packed, char firstLength, int key) {
        int length = packed.length();
        int chunkLength = firstLength;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ KEY_MASKS[j % 7]));
            }
            target[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= length)
                return count;
            chunkLength = packed.charAt(offset);
        }
    }
}
