package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.ByteLevel;
import com.dalteria.searchai.inference.tokenizer.MergeRule;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Derives the id assignment and the integer merge table from a BPE {@code
 * mergeable ranks} map (token string -> rank).
 *
 * <p>A token's id is its rank; special tokens whose id is negative or already
 * taken by another token get the next free id after the highest rank.
 *
 * <p>When the concatenation of a merge rule's two token strings is not itself
 * in the vocabulary, the parent is looked up by the concatenation of the
 * children's bytes as decoded by {@link ByteLevel#decode(String)}.
 */
final class BpeVocabularyBuilder {

    private static final String[] STRINGS;

    // Strings are stored masked in length-prefixed blocks and unmasked on class load.
    static {
        String[] decoded = new String[19];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = '\u0017';
        int pos = -1;
        int key = 110;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 81;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = '\u0018';
            pos = -1;
            key = 117;
            secondBlock = true;
        }
        STRINGS = decoded;
    }

    /**
     * Builds a vocabulary from mergeable ranks plus special tokens.
     *
     * @param mergeableRanks token to rank
     * @param specialTokens  special token to assigned id
     */
    public static Vocabulary vocabulary(Map<String, Integer> mergeableRanks,
                                        Map<String, Integer> specialTokens) {
        Objects.requireNonNull(mergeableRanks, STRINGS[7]);
        Objects.requireNonNull(specialTokens, STRINGS[11]);

        Map<String, Integer> tokens = new LinkedHashMap<>(mergeableRanks);
        Set<Integer> usedIds = new HashSet<>(mergeableRanks.values());
        int nextId = maxValue(mergeableRanks.values()) + 1;
        for (Map.Entry<String, Integer> special : specialTokens.entrySet()) {
            String token = special.getKey();
            Integer assignedId = special.getValue();
            if (token == null || assignedId == null) {
                continue;
            }
            int id = assignedId;
            if (id < 0 || usedIds.contains(id) && !token.equals(tokenForRank(tokens, id))) {
                while (usedIds.contains(nextId)) {
                    nextId++;
                }
                id = nextId++;
            }
            tokens.put(token, id);
            usedIds.add(id);
        }
        return new RankMap(tokens);
    }

    /**
     * Builds the ordered integer merge rules from mergeable ranks.
     *
     * @param mergeableRanks token to rank
     */
    public static List<MergeRule> mergeRules(Map<String, Integer> mergeableRanks) {
        Objects.requireNonNull(mergeableRanks, STRINGS[16]);
        List<Map.Entry<String, Integer>> ordered = new ArrayList<>(mergeableRanks.entrySet());
        ordered.sort(Comparator.comparingInt(Map.Entry::getValue));

        List<MergeRule> rules = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ordered) {
            String token = entry.getKey();
            int rank = entry.getValue();
            if (token.length() <= 1) {
                continue;
            }
            List<String> parts = splitByMerges(mergeableRanks, token, rank);
            if (parts.size() != 2) {
                continue;
            }
            Integer leftId = mergeableRanks.get(parts.get(0));
            Integer rightId = mergeableRanks.get(parts.get(1));
            if (leftId == null || rightId == null) {
                continue;
            }
            rules.add(MergeRule.of(leftId, rightId, rules.size()));
        }
        return rules;
    }

    /**
     * Builds the merge table from {@code merges}. A parent whose token string
     * is not in the vocabulary is resolved through the decoded bytes of its
     * children.
     *
     * @param vocabulary token table
     * @param merges     merge rules; ranks must be unique and contiguous from 0
     */
    static LongLongMap buildMergeTable(Vocabulary vocabulary,
                                       List<MergeRule> merges) {
        return buildMergeTableWith(vocabulary, merges, false);
    }

    /**
     * Like {@link #buildMergeTable(Vocabulary, List)} but without the byte
     * fallback: a merge whose concatenated token string is not in the
     * vocabulary is rejected, and each value packs the rank before the
     * parent id.
     */
    static LongLongMap buildMergeTableFast(Vocabulary vocabulary,
                                           List<MergeRule> merges) {
        return buildMergeTableWith(vocabulary, merges, true);
    }

    private static LongLongMap buildMergeTableWith(Vocabulary vocabulary,
                                                   List<MergeRule> merges,
                                                   boolean rawTokens) {
        Objects.requireNonNull(vocabulary, STRINGS[1]);
        Objects.requireNonNull(merges, STRINGS[18]);
        if (merges.isEmpty()) {
            throw new IllegalArgumentException(STRINGS[17]);
        }
        long[] keys = new long[merges.size()];
        long[] values = new long[merges.size()];
        int n = 0;

        Map<ByteArrayKey, Integer> byteToId = rawTokens ? Map.of() : indexByBytes(vocabulary);

        Set<Long> seenPairs = new HashSet<>(merges.size() * 2);
        Set<Integer> seenRanks = new HashSet<>(merges.size() * 2);
        int maxRank = -1;
        for (int k = 0; k < merges.size(); k++) {
            MergeRule rule = Objects.requireNonNull(merges.get(k), STRINGS[5] + k + "");
            int leftId = rule.leftId();
            int rightId = rule.rightId();
            int rank = rule.rank();
            if (rank < 0) {
                throw new IllegalArgumentException(STRINGS[12] + rank);
            }
            if (!vocabulary.contains(leftId)) {
                throw new IllegalArgumentException(STRINGS[13] + leftId);
            }
            if (!vocabulary.contains(rightId)) {
                throw new IllegalArgumentException(STRINGS[10] + rightId);
            }
            long pairKey = IntPairCodec.pack(leftId, rightId);
            if (!seenPairs.add(pairKey)) {
                throw new IllegalArgumentException(STRINGS[0] + leftId + STRINGS[15] + rightId + "");
            }
            if (!seenRanks.add(rank)) {
                throw new IllegalArgumentException(STRINGS[2] + rank);
            }

            String leftToken = vocabulary.token(leftId);
            String rightToken = vocabulary.token(rightId);
            String parentToken = leftToken + rightToken;
            int parentId;
            if (vocabulary.contains(parentToken)) {
                parentId = vocabulary.id(parentToken);
            } else if (rawTokens) {
                throw new IllegalArgumentException(STRINGS[8] + leftId + STRINGS[4] + rightId
                        + STRINGS[14] + parentToken + "");
            } else {
                // Fall back to matching the concatenated bytes of both children.
                parentId = findPairRank(byteToId, leftToken, rightToken);
            }
            if (parentId < 0) {
                throw new IllegalArgumentException(STRINGS[3] + leftId + STRINGS[4] + rightId
                        + STRINGS[6] + parentToken + "");
            }
            keys[n] = pairKey;
            values[n] = rawTokens ? RankPairCodec.pack(rank, parentId)
                    : IntPairCodec.pack(parentId, rank);
            ++n;
            if (rank > maxRank) {
                maxRank = rank;
            }
        }
        for (int r = 0; r <= maxRank; r++) {
            if (!seenRanks.contains(r)) {
                throw new IllegalArgumentException(STRINGS[9] + r);
            }
        }
        if (n < keys.length) {
            keys = java.util.Arrays.copyOf(keys, n);
            values = java.util.Arrays.copyOf(values, n);
        }
        return new LongLongMap(keys, values);
    }

    /**
     * Indexes the vocabulary by the decoded bytes of each token. When two
     * entries decode to the same bytes, the lowest id is kept.
     */
    private static Map<ByteArrayKey, Integer> indexByBytes(Vocabulary vocabulary) {
        Map<ByteArrayKey, Integer> index = new HashMap<>();
        for (Map.Entry<String, Integer> entry : vocabulary) {
            ByteArrayKey key = new ByteArrayKey(toBytes(entry.getKey()));
            Integer existing = index.get(key);
            if (existing == null || entry.getValue() < existing) {
                index.put(key, entry.getValue());
            }
        }
        return index;
    }

    /**
     * Finds the vocabulary id whose key is the concatenation of the two
     * children's symbol bytes, or {@code -1} when absent.
     */
    private static int findPairRank(Map<ByteArrayKey, Integer> byteToId, String leftToken,
                                    String rightToken) {
        byte[] leftBytes = toBytes(leftToken);
        byte[] rightBytes = toBytes(rightToken);
        byte[] pair = new byte[leftBytes.length + rightBytes.length];
        System.arraycopy(leftBytes, 0, pair, 0, leftBytes.length);
        System.arraycopy(rightBytes, 0, pair, leftBytes.length, rightBytes.length);
        Integer id = byteToId.get(new ByteArrayKey(pair));
        return id == null ? -1 : id;
    }

    /**
     * Decodes a vocabulary key to the raw bytes it represents: byte-level keys
     * via {@link ByteLevel#decode(String)}, otherwise the literal UTF-8 string.
     */
    private static byte[] toBytes(String token) {
        try {
            return ByteLevel.decode(token);
        } catch (IllegalArgumentException notByteLevel) {
            return token.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static String tokenForRank(Map<String, Integer> tokens, int rank) {
        for (Map.Entry<String, Integer> e : tokens.entrySet()) {
            if (e.getValue() == rank) {
                return e.getKey();
            }
        }
        return null;
    }

    private static int maxValue(Iterable<Integer> values) {
        int max = -1;
        for (Integer v : values) {
            if (v != null && v > max) {
                max = v;
            }
        }
        return max;
    }

    /**
     * Re-simulates the BPE merge process for one token, using only merges
     * ranked below {@code limitRank}, yielding the token's decomposition.
     */
    private static List<String> splitByMerges(Map<String, Integer> mergeableRanks,
                                              String token, Integer limitRank) {
        byte[] bytes = ByteLevel.decode(token);
        List<String> parts = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            parts.add(ByteLevel.encode(new byte[]{b}));
        }

        while (true) {
            int bestIndex = -1;
            Integer bestRank = null;
            String bestPair = null;
            for (int i = 0; i + 1 < parts.size(); i++) {
                String pair = parts.get(i) + parts.get(i + 1);
                Integer rank = mergeableRanks.get(pair);
                if (rank == null) {
                    continue;
                }
                if (bestRank == null || rank < bestRank) {
                    bestRank = rank;
                    bestIndex = i;
                    bestPair = pair;
                }
            }
            if (bestRank == null) {
                return parts;
            }
            if (limitRank != null && bestRank >= limitRank) {
                return parts;
            }
            List<String> next = new ArrayList<>(parts.size() - 1);
            next.addAll(parts.subList(0, bestIndex));
            next.add(bestPair);
            next.addAll(parts.subList(bestIndex + 2, parts.size()));
            parts = next;
        }
    }
}
