/*
 * Collects the text inside HTML title elements into the given StringWriter while a Swing HTML
 * parser calls back. A start tag for the title sets inTitle, and handleText writes text only while
 * that flag is set. Outside legacy mode, collecting must also still be true. In standard mode, the
 * title's end tag clears both flags, so later titles are ignored. A static initializer fills
 * stringTable, which supplies the logger name and two static settings.
 */
package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class TitleTextWriter extends HTMLEditorKit.ParserCallback {
	
	private StringWriter writer;
	private boolean inTitle = false;
	private SBLogger logger = LogManager.getLogger(stringTable[3]);
	/**
	 * Once cleared, nothing sets this back to true.
	 */
	private boolean collecting = true;
	private static final String defaultEncoding;
	private static String sysProperty;

	public TitleTextWriter(StringWriter writer) {
		this.writer = writer;
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
		if (tag.equals(HTML.Tag.TITLE))
			this.inTitle = true;
	}

	@Override
	public void handleEndTag(HTML.Tag tag, int pos) {
		try {
			// In standard mode, only the title's end tag reaches flush. Outside it, every end tag
			// flushes and the flags stay unchanged.
			if (HTMLDocumentParser2.isStandardMode()) {
				if (tag.equals(HTML.Tag.TITLE)) {
					this.inTitle = false;
					this.collecting = false;
				}else {
					return;
				}
			}
			flush();
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, HTMLDocumentParser.class);
		}
	}

	@Override
	public void handleText(char[] text, int pos) {
		try {
			// Legacy mode skips the collecting check, so text of a later title is still written.
			boolean inTitle = this.inTitle;
			if(!HTMLDocumentParser2.isLegacyMode()) {
				inTitle=inTitle && collecting;
			}
			if (inTitle) {
				writer.write(text);
			}else {
				return;
			}
			writer.flush();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, TitleTextWriter.class);
		}
	}

	/**
	 * Set up in the static block, which runs before any instance field such as logger reads it.
	 */
	private static final String[] stringTable;

	static {
		String[] table = new String[4];
		int index = unpackStrings("", 14, 102, table, 0);
		// Continues at the slot index returned by the first call.
		unpackStrings("", 2, 88, table, index);
		stringTable = table;
		defaultEncoding = stringTable[1];
		sysProperty = System.getProperty(stringTable[0], stringTable[2]);
	}

	/**
	 * Decodes length-prefixed, XOR-masked chunks from the packed string into the table,
	 * starting at the given index, and returns the next free index.
	 */
	private static int unpackStrings(String packed, int firstLength, int key, String[] table, int index) {
		int chunkLength = firstLength;
		int offset = 0;
		while (true) {
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The key is combined with a per-position mask that repeats every seven
				// characters.
				chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
			}
			table[index++] = new String(chars).intern();
			offset += chunkLength;
			if (offset >= packed.length()) {
				return index;
			}
			// Each chunk after the first is preceded by one character giving its length.
			chunkLength = packed.charAt(offset);
			offset++;
		}
	}

	private static int mask(int position) {
		switch (position) {
			case 0:
				return 98;
			case 1:
				return 28;
			case 2:
				return 124;
			case 3:
				return 10;
			case 4:
				return 115;
			case 5:
				return 68;
			default:
				return 7;
		}
	}
}
