/*
 * Encodes one piece of text into token ids by bottom-up pair merging, and decodes ids back to
 * bytes. The constructor resolves a byte-token table and an unknown id once. encodeInto builds the
 * initial symbols, links them over array slots and repeatedly merges the best adjacent pair from a
 * priority queue; offer computes each pair's parent token and priority. Stale queue entries are
 * skipped when polled rather than removed.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

import com.dalteria.searchai.inference.tokenizer.ByteLevel;
import com.dalteria.searchai.inference.tokenizer.IntSequence;
import com.dalteria.searchai.inference.tokenizer.StandardTokenType;
import com.dalteria.searchai.inference.tokenizer.TokenizationModel;
import com.dalteria.searchai.inference.tokenizer.Vocabulary;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.PriorityQueue;

/**
 * Byte-pair-encoding model. Byte-level mode (tiktoken/GPT-2) starts from the byte-level symbol of every UTF-8
 * byte; sentencepiece mode starts from every code point, falling back to {@code <0xXX>} byte tokens, then the
 * unknown token. Adjacent symbols are merged by merge rank (lowest first) or, without a merge table, by the score
 * of the merged token (highest first); ties go to the leftmost pair.
 */
final class BpeModel implements TokenizationModel {
    private final Vocabulary vocabulary;
    private final LongLongMap merges;
    private final boolean rankFirst;
    private final float[] scores;
    private final boolean byteLevel;
    private final boolean ignoreMerges;
    /**
     * Token id for each byte value, or negative when the vocabulary lacks it; byte-level mode
     * looks up the ByteLevel symbol, other modes strings such as "<0x0A>" for byte 10.
     */
    private final int[] byteTokens = new int[256];
    private final int unknownId;

    /**
     * @param merges    pair key ({@link IntPairCodec}) to merge value, or null for score-based merging
     * @param rankFirst whether merge values are {@link RankPairCodec} (rank, parent) rather than (parent, rank)
     */
    BpeModel(Vocabulary vocabulary, LongLongMap merges, boolean rankFirst, float[] scores, boolean byteLevel,
             boolean ignoreMerges) {
        this.vocabulary = vocabulary;
        this.merges = merges;
        this.rankFirst = rankFirst;
        this.scores = scores;
        this.byteLevel = byteLevel;
        this.ignoreMerges = ignoreMerges;
        for (int b = 0; b < 256; b++) {
            String symbol = byteLevel ? String.valueOf(ByteLevel.encodeSingle((byte) b)) : String.format("<0x%02X>", b);
            byteTokens[b] = ImplAccessor.getIdOrNegative(vocabulary, symbol);
        }
        int unknown = ImplAccessor.getIdOrNegative(vocabulary, "<unk>");
        // "<unk>" is preferred; otherwise the first entry of type UNKNOWN in iteration order is
        // used, and -1 means neither exists.
        for (var entry : vocabulary) {
            if (unknown < 0 && vocabulary.tokenType(entry.getValue()) == StandardTokenType.UNKNOWN) {
                unknown = entry.getValue();
            }
        }
        this.unknownId = unknown;
    }

    @Override
    public Vocabulary vocabulary() {
        return vocabulary;
    }

    @Override
    public void encodeInto(CharSequence text, int start, int end, IntSequence.Builder out) {
        if (start >= end) {
            return;
        }
        String piece = text.subSequence(start, end).toString();
        String key = byteLevel && ignoreMerges ? byteLevelString(piece) : piece;
        // With ignoreMerges, a piece that is itself a vocabulary token (in its byte-level spelling
        // in byte-level mode) is emitted as that one id with no merging.
        if (ignoreMerges && vocabulary.contains(key)) {
            out.add(vocabulary.id(key));
            return;
        }
        int[] ids = initialSymbols(piece);
        int n = ids.length;
        int[] next = new int[n];
        int[] prev = new int[n];
        // next and prev link the live symbols by original slot; when a pair merges, the right slot
        // leaves the list and its id becomes -1.
        for (int i = 0; i < n; i++) {
            next[i] = i + 1 < n ? i + 1 : -1;
            prev[i] = i - 1;
        }
        // Candidate: {priority, position, leftId, rightId, parentId}
        PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        for (int i = 0; i + 1 < n; i++) {
            offer(queue, ids, i, i + 1);
        }
        while (!queue.isEmpty()) {
            long[] c = queue.poll();
            int left = (int) c[1];
            int right = next[left];
            // An entry is stale when its left symbol has changed, or its right neighbour is gone
            // or different. Example with rules a+b rank 0, ab+c rank 1 and b+c rank 2 over "abc":
            // (a,b) merges, then (ab,c), and the old (b,c) entry is dropped here because slot 1
            // now holds -1.
            if (ids[left] != c[2] || right < 0 || ids[right] != c[3]) {
                continue;
            }
            // The left slot takes the parent id and stays, so slot 0 is never removed and always
            // heads the list walked below.
            ids[left] = (int) c[4];
            ids[right] = -1;
            next[left] = next[right];
            if (next[right] >= 0) {
                prev[next[right]] = left;
            }
            // Only the two pairs that touch the new symbol can have changed, so only those are
            // offered.
            if (prev[left] >= 0) {
                offer(queue, ids, prev[left], left);
            }
            if (next[left] >= 0) {
                offer(queue, ids, left, next[left]);
            }
        }
        for (int i = 0; i >= 0 && i < n; i = next[i]) {
            out.add(ids[i]);
        }
    }

    private void offer(PriorityQueue<long[]> queue, int[] ids, int left, int right) {
        int l = ids[left];
        int r = ids[right];
        long priority;
        int parent;
        if (merges != null) {
            long value = merges.get(IntPairCodec.pack(l, r));
            // A negative value means the pair has no merge rule, so it is never queued.
            if (value < 0) {
                return;
            }
            priority = rankFirst ? IntPairCodec.high(value) : IntPairCodec.low(value);
            parent = rankFirst ? IntPairCodec.low(value) : IntPairCodec.high(value);
        } else {
            // Score mode merges only pairs whose concatenated strings are themselves a vocabulary
            // token.
            parent = ImplAccessor.getIdOrNegative(vocabulary, vocabulary.token(l) + vocabulary.token(r));
            if (parent < 0) {
                return;
            }
            // A parent id beyond the scores array counts as negative infinity, so that pair merges
            // last.
            float score = parent < scores.length ? scores[parent] : Float.NEGATIVE_INFINITY;
            // Higher score first: order by the negated score's sortable bits.
            int bits = Float.floatToIntBits(-score);
            // Flipping the low 31 bits of a negative int reverses its order, so int order follows
            // float order: score 2.0 gives -2.0, bits 0xC0000000 and then 0xBFFFFFFF, which sorts
            // before 0xC07FFFFF for score 1.0.
            priority = bits >= 0 ? bits : bits ^ 0x7FFFFFFF;
        }
        queue.add(new long[]{priority, left, l, r, parent});
    }

    private int[] initialSymbols(String piece) {
        IntSequence.Builder symbols = IntSequence.newBuilder();
        if (byteLevel) {
            for (byte b : piece.getBytes(StandardCharsets.UTF_8)) {
                int id = byteTokens[b & 0xFF];
                if (id < 0) {
                    throw new IllegalStateException("Vocabulary has no token for byte " + (b & 0xFF));
                }
                symbols.add(id);
            }
        } else {
            // Steps by code point, so a surrogate pair advances i by two and is looked up as one
            // character.
            for (int i = 0; i < piece.length(); ) {
                int cp = piece.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                i += ch.length();
                int id = ImplAccessor.getIdOrNegative(vocabulary, ch);
                if (id >= 0) {
                    symbols.add(id);
                    continue;
                }
                byte[] bytes = ch.getBytes(StandardCharsets.UTF_8);
                boolean fallback = true;
                // Byte fallback is all or nothing: "é" (bytes C3 A9) needs both <0xC3> and <0xA9>,
                // or else the whole character becomes the unknown id.
                for (byte b : bytes) {
                    fallback &= byteTokens[b & 0xFF] >= 0;
                }
                if (fallback) {
                    for (byte b : bytes) {
                        symbols.add(byteTokens[b & 0xFF]);
                    }
                } else if (unknownId >= 0) {
                    symbols.add(unknownId);
                } else {
                    throw new IllegalArgumentException("Character U+" + Integer.toHexString(cp) + " cannot be encoded");
                }
            }
        }
        return symbols.build().toArray();
    }

    @Override
    public byte[] decodeBytes(IntSequence ids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.intAt(i);
            String token = vocabulary.token(id);
            // Special tokens, and strings that are not valid byte-level spellings, are written as
            // their UTF-8 text.
            if (byteLevel && !vocabulary.specialTokens().contains(token) && ByteLevel.isValidEncoding(token)) {
                out.writeBytes(ByteLevel.decode(token));
            } else if (!byteLevel && byteOf(token) >= 0 && byteTokens[byteOf(token)] == id) {
                out.write(byteOf(token));
            } else {
                out.writeBytes(token.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** The byte-level symbols of the UTF-8 bytes of {@code piece}. */
    private static String byteLevelString(String piece) {
        StringBuilder sb = new StringBuilder();
        for (byte b : piece.getBytes(StandardCharsets.UTF_8)) {
            sb.append(ByteLevel.encodeSingle(b));
        }
        return sb.toString();
    }

    /** The byte a {@code <0xXX>} token stands for, or -1. */
    private static int byteOf(String token) {
        // Accepts exactly "<0x", two hex digits and ">": "<0x41>" gives 65, while "<0x4>" gives
        // -1.
        if (token.length() == 6 && token.startsWith("<0x") && token.endsWith(">")
                && HexFormat.isHexDigit(token.charAt(3)) && HexFormat.isHexDigit(token.charAt(4))) {
            return HexFormat.fromHexDigits(token, 3, 5);
        }
        return -1;
    }
}
