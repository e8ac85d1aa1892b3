/*
 * Uses the superclass's choice of parser by file format but remembers the last parser it handed
 * out, so close can release it. Each call to getDocumentParser replaces the remembered parser, so
 * a caller that asks twice must close the first parser itself.
 */
package com.dalteria.scanner.storm;

import java.io.File;
import java.util.Hashtable;

import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.storm.file.FastFileParserDetector;

/**
 * Picks the document parser of a downloaded file by its format, as {@link FastFileParserDetector} does,
 * and closes the parser it handed out.
 */
public class ParserDetector extends FastFileParserDetector {

	private DocumentParser parser;

	@SuppressWarnings("rawtypes")
	public ParserDetector(File file, Hashtable formatProperties) {
		super(file, formatProperties);
	}

	@Override
	public DocumentParser getDocumentParser() {
		parser = super.getDocumentParser();
		return parser;
	}

	/** Closes the parser handed out last. */
	public void close() {
		if (parser != null) {
			parser.close();
			// Cleared, so a second close does nothing.
			parser = null;
		}
	}
}
