package com.dalteria.searchai.chunking;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.SearchAIManager;

import dev.langchain4j.data.document.DocumentSplitter;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Splits by embedding-similarity breakpoints. Requires an embedding model
 * via {@link EmbeddingModelSingleton}. The threshold comes from the chunking
 * config and defaults to 90.
 */
final class SemanticChunkingStrategy implements ChunkingStrategy {
    private static final String[] STRINGS;

    // Decodes the class's packed string constants, stored in two blocks.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0005';
        int seed = 69;
        boolean secondBlock = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 72;
                        break;
                    case 4:
                        key = 68;
                        break;
                    case 5:
                        key = 103;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\b';
            seed = 89;
            secondBlock = true;
            offset = -1;
        }
        STRINGS = decoded;
    }

    @Override
    public String name() {
        return STRINGS[2];
    }

    @Override
    public DocumentSplitter create(ChunkContext c, Sizing s) {
        double percentile = readThreshold();
        SBLogger[] loggers = ChunkContext.getLoggers();
        Supplier embeddingModelSupplier = () -> EmbeddingModelSingleton.getInstance();
        boolean tokenMode = s.tokenMode();
        boolean useFallback = tokenMode;
        if (loggers == null) {
            if (tokenMode)
                return new SemanticDocumentSplitter(s.size(), s.overlap(), s.tokenizer(), percentile, embeddingModelSupplier);
            useFallback = STRINGS[0].equals(s.unit());
        }
        if (useFallback)
            return new SemanticDocumentSplitter(s.fallbackSize(), s.fallbackOverlap(), null, percentile, embeddingModelSupplier);
        return new SemanticDocumentSplitter(s.size(), s.overlap(), null, percentile, embeddingModelSupplier);
    }

    private static double readThreshold() {
        SBLogger[] loggers = ChunkContext.getLoggers();
        try {
            Object strategy = SearchAIManager.getChunkingConfig().get(STRINGS[1]);
            if (loggers == null && !(strategy instanceof Map))
                return 90.0;
            Object threshold = ((Map<?, ?>) strategy).get(STRINGS[3]);
            if (loggers == null && !(threshold instanceof Number))
                return 90.0;
            return ((Number) threshold).doubleValue();
        } catch (Exception ignored) {
            // Missing or malformed config falls back to the default.
        }
        return 90.0;
    }
}
