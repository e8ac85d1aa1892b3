package com.dalteria.searchai.chunking;

import com.dalteria.index.SBLogger;

import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentSplitters;

/**
 * Recursively splits using a hierarchy of separators (paragraph breaks,
 * newlines, sentences, whitespace, characters). Token-sized in token mode;
 * otherwise character-sized.
 */
final class RecursiveChunkingStrategy implements ChunkingStrategy {
    private static final String[] STRINGS;

    // Decodes the class's packed string constants.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0005';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 97;
                        break;
                    case 4:
                        key = 40;
                        break;
                    case 5:
                        key = 73;
                        break;
                    default:
                        key = 76;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (99 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        STRINGS = decoded;
    }

    @Override
    public String name() {
        return STRINGS[1];
    }

    @Override
    public DocumentSplitter create(ChunkContext c, Sizing s) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        boolean tokenMode = s.tokenMode();
        if (loggers == null) {
            if (tokenMode)
                return DocumentSplitters.recursive(s.size(), s.overlap(), s.tokenizer());
            if (STRINGS[0].equals(s.unit()))
                return DocumentSplitters.recursive(s.fallbackSize(), s.fallbackOverlap());
            return DocumentSplitters.recursive(s.size(), s.overlap());
        }
        // With loggers set, the size is taken from the token-mode flag.
        return DocumentSplitters.recursive(tokenMode ? 1 : 0, s.overlap());
    }
}
