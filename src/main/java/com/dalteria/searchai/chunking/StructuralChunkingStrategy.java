/*
 * Supplies the structural chunking strategy, which hands out a StructuralDocumentSplitter sized
 * according to the context and the Sizing it is given. The name comes from a string table that is
 * filled once when the class loads. create() first checks whether ChunkContext provides loggers.
 * Only when loggers are absent and token mode is on does it pass the tokenizer with the primary
 * size and overlap. Every other path builds a splitter without a tokenizer, using either the
 * fallback size and overlap or the primary ones.
 */
package com.dalteria.searchai.chunking;

import com.dalteria.index.SBLogger;

import dev.langchain4j.data.document.DocumentSplitter;

/** Chunking strategy backed by {@link StructuralDocumentSplitter}. */
final class StructuralChunkingStrategy implements ChunkingStrategy {
/**
 * Filled once by the static block below; name() reads entry 0 and create() compares the sizing
 * unit against entry 1.
 */
private static final String[] constants;

	static {
		// Decodes the string table.
		String[] decoded = new String[2];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char partLength = '\n';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 79;
						break;
					case 2:
						mask = 121;
						break;
					case 3:
						mask = 30;
						break;
					case 4:
						mask = 106;
						break;
					case 5:
						mask = 67;
						break;
					default:
						mask = 83;
						break;
				}
				// Each character is XORed with 32 combined with a mask picked by its position
				// modulo 7, so the mask pattern repeats every seven characters.
				chars[index] = (char) (chars[index] ^ (32 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// The length of the next part is stored as the single char right after the current
			// part, and the loop ends once the position passes the source length.
			if ((pos += partLength) < sourceLength) {
				partLength = source.charAt(pos);
				continue;
			}
			break;
		}
		constants = decoded;
	}

	@Override public String name() { return constants[0]; }

	@Override
	public DocumentSplitter create(ChunkContext ctx, Sizing s) {
		// A null loggers array opens the tokenizer path below, while a non-null one skips straight
		// to the tokenizer-free choices.
		SBLogger[] lg = ChunkContext.getLoggers();
		boolean useTokens = s.tokenMode();
		if (lg == null) {
			if (useTokens) return new StructuralDocumentSplitter(s.size(), s.overlap(), s.tokenizer());
			// With no loggers and token mode off, a unit equal to table entry 1 still selects the
			// fallback size and overlap on the next line.
			useTokens = constants[1].equals(s.unit());
		}
		if (useTokens) return new StructuralDocumentSplitter(s.fallbackSize(), s.fallbackOverlap(), null);
		return new StructuralDocumentSplitter(s.size(), s.overlap(), null);
	}
}
