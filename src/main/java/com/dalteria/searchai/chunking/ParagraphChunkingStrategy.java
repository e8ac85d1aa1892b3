/*
 * Builds a langchain4j paragraph splitter from a Sizing. create() reads the shared loggers array
 * from ChunkContext, the Sizing's token-mode flag and its unit, then picks token-sized,
 * fallback-sized or plain character-sized splitting.
 */
package com.dalteria.searchai.chunking;

import com.dalteria.index.SBLogger;

import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.splitter.DocumentByParagraphSplitter;

/** Chunks by paragraphs, optionally token-sized. */
final class ParagraphChunkingStrategy implements ChunkingStrategy {
    /**
     * Filled once by the static initializer. Index 0 is returned by name(), and index 1 is
     * compared against the sizing unit.
     */
    private static final String[] STRINGS;

    // Decodes the class's packed string constants.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\t';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 41;
                        break;
                    case 4:
                        key = 20;
                        break;
                    case 5:
                        key = 105;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (46 ^ key));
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
        return STRINGS[0];
    }

    @Override
    public DocumentSplitter create(ChunkContext c, Sizing s) {
        SBLogger[] loggers = ChunkContext.getLoggers();
        boolean tokenMode = s.tokenMode();
        // Starts as the token flag, so when loggers are set, token mode selects the fallback sizes
        // without a tokenizer.
        boolean useFallback = tokenMode;
        // With no loggers, token mode returns a tokenizer-sized splitter at once. Otherwise the
        // fallback sizes apply only when the sizing unit equals the second decoded constant.
        if (loggers == null) {
            if (tokenMode)
                return new DocumentByParagraphSplitter(s.size(), s.overlap(), s.tokenizer());
            useFallback = STRINGS[1].equals(s.unit());
        }
        if (useFallback)
            return new DocumentByParagraphSplitter(s.fallbackSize(), s.fallbackOverlap());
        // Reached when no fallback was chosen, for example when loggers are null, token mode is
        // off and the unit differs. Size and overlap are then counted in characters.
        return new DocumentByParagraphSplitter(s.size(), s.overlap());
    }
}
