package com.dalteria.searchai.chunking;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Embedding-boundary topic splitter.
 *
 * Splits text into sentences, embeds each sentence, and places chunk breakpoints wherever
 * the cosine distance between adjacent sentence embeddings reaches a percentile threshold.
 *
 * Requires an EmbeddingModel supplier. Falls back to recursive splitting if the document
 * is too short, no embedder is configured, or semantic splitting fails.
 */
public final class SemanticDocumentSplitter implements DocumentSplitter {

    private static final SBLogger logger;

    private static final Pattern SPLIT_PATTERN;

    private static final int MIN_SENTENCES_FOR_SEMANTIC    = 6;
    private static final int MAX_SENTENCES_FOR_SEMANTIC;

    private static final String[] STRINGS;

    static {
        // Decodes the class's string table: two encoded blocks of length-prefixed chunks,
        // each XOR-masked with a per-block key and a 7-step position mask.
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '8';
        int key = 122;
        boolean secondBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = ')';
            key = 65;
            pos = -1;
            secondBlock = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[1]);
        SPLIT_PATTERN = Pattern.compile(STRINGS[2]);
        MAX_SENTENCES_FOR_SEMANTIC = Math.max(MIN_SENTENCES_FOR_SEMANTIC, Integer.getInteger(STRINGS[6], 5000));
    }

    private int                      maxSize;
    private TokenCountEstimator      tokenizer;
    private double                   breakpointPercentile;
    private Supplier<EmbeddingModel> embedderSupplier;
    private final DocumentSplitter   fallbackSplitter;

    public SemanticDocumentSplitter(int maxSize, int overlap,
                                    TokenCountEstimator tokenizer,
                                    double breakpointPercentile,
                                    Supplier<EmbeddingModel> embedderSupplier) {
        this.maxSize             = maxSize;
        this.tokenizer           = tokenizer;
        this.breakpointPercentile = Math.min(99.0, Math.max(50.0, breakpointPercentile));
        this.embedderSupplier    = embedderSupplier;
        // The fallback splitter is used when semantic splitting is not possible (document too short,
        // too many sentences, no embedding model available, or an error during semantic splitting).
        this.fallbackSplitter = tokenizer != null
                ? DocumentSplitters.recursive(maxSize, overlap, tokenizer)
                : DocumentSplitters.recursive(maxSize, overlap);
    }

    @Override
    public List<TextSegment> split(Document document) {
        String text = document.text();
        if (text == null || text.isBlank()) return List.of();

        // Any failure during semantic splitting falls back to the recursive splitter.
        try {
            List<String> sentences = splitSentences(text);
            if (sentences.size() < MIN_SENTENCES_FOR_SEMANTIC || sentences.size() > MAX_SENTENCES_FOR_SEMANTIC) {
                if (sentences.size() > MAX_SENTENCES_FOR_SEMANTIC) {
                    logger.warn(STRINGS[4] + sentences.size() + STRINGS[3]
                            + MAX_SENTENCES_FOR_SEMANTIC + STRINGS[0]);
                }
                return fallbackSplitter.split(document);
            }

            EmbeddingModel embedder = embedderSupplier.get();
            if (embedder == null) return fallbackSplitter.split(document);

            // Embed every sentence in a single batched call.
            // A breakpoint is placed wherever the cosine distance between adjacent sentences reaches
            // the 'breakpointPercentile' percentile of all inter-sentence distances.
            List<TextSegment> sentSegments = new ArrayList<>(sentences.size());
            for (String s : sentences) sentSegments.add(TextSegment.from(s));
            List<Embedding> embeddings = embedder.embedAll(sentSegments).content();

            if (embeddings == null || embeddings.size() != sentences.size()) {
                return fallbackSplitter.split(document);
            }

            double[] distances = new double[sentences.size() - 1];
            for (int i = 0; i < distances.length; i++) {
                distances[i] = 1.0 - cosineSimilarity(
                        embeddings.get(i).vector(),
                        embeddings.get(i + 1).vector());
            }

            double threshold = percentile(distances, breakpointPercentile);

            // Start a new group whenever the cosine distance to the next sentence reaches the threshold
            // or the group would grow beyond maxSize. Groups that are still too large are split
            // recursively below rather than emitted as oversized chunks.
            List<String> groups = new ArrayList<>();
            StringBuilder current = new StringBuilder(sentences.get(0));

            for (int i = 1; i < sentences.size(); i++) {
                boolean breakHere = distances[i - 1] >= threshold;
                String candidate = current + " " + sentences.get(i);
                if (breakHere || countTokens(candidate) > maxSize) {
                    groups.add(current.toString());
                    current = new StringBuilder(sentences.get(i));
                } else {
                    current = new StringBuilder(candidate);
                }
            }
            groups.add(current.toString());

            List<TextSegment> result = new ArrayList<>(groups.size());
            int chunkIndex = 0;
            for (String group : groups) {
                if (countTokens(group) <= maxSize) {
                    result.add(createSegment(group, document, chunkIndex++));
                } else {
                    for (TextSegment sub : fallbackSplitter.split(Document.from(group))) {
                        result.add(createSegment(sub.text(), document, chunkIndex++));
                    }
                }
            }
            return result;
        } catch (Exception | LinkageError e) {
            return fallbackSplitter.split(document);
        }
    }

    private TextSegment createSegment(String text, Document parent, int chunkIndex) {
        return TextSegment.from(text,
                new Metadata(parent.metadata().toMap())
                        .put(STRINGS[5], String.valueOf(chunkIndex)));
    }

    /**
     * Splits text into blocks, then each block into stripped pieces, dropping empty ones.
     */
    private static List<String> splitSentences(String text) {
        List<String> sentences = new ArrayList<>();
        for (String paragraph : text.split(STRINGS[7])) {
            for (String part : SPLIT_PATTERN.split(paragraph)) {
                String trimmed = part.strip();
                if (!trimmed.isEmpty()) sentences.add(trimmed);
            }
        }
        return sentences;
    }

    private static double cosineSimilarity(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        int len = Math.min(a.length, b.length);
        for (int i = 0; i < len; i++) {
            dot   += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        double denom = Math.sqrt(normA) * Math.sqrt(normB);
        return (denom == 0) ? 0 : dot / denom;
    }

    private static double percentile(double[] values, double pct) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int index = (int) Math.ceil((pct / 100.0) * sorted.length) - 1;
        return sorted[Math.min(sorted.length - 1, Math.max(0, index))];
    }

    private int countTokens(String text) {
        return tokenizer != null ? tokenizer.estimateTokenCountInText(text) : text.length();
    }
}
