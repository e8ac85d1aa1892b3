package com.dalteria.parser.rtf;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public class RTFDocumentParser implements DocumentParser {
	private URL url;
	private boolean enabled = true;
	private javax.swing.text.rtf.RTFEditorKit editorKit = new javax.swing.text.rtf.RTFEditorKit();
	private Properties headers;
	private InputStream stream;
	private String charSet;
	private SBLogger logger;

	public RTFDocumentParser(URL in) {
		headers = new Properties();
		logger = LogManager.getLogger(STRINGS[1]);
		url = in;
		charSet = null;
	}

	public RTFDocumentParser(URL url, String charSet) {
		this.url = url;
		this.charSet = charSet;
		headers = new Properties();
		logger = LogManager.getLogger(STRINGS[0]);
		if (SBLogger.getStrings() == null) {
			setCachedKeys(new int[5]);
		}
	}

	public RTFDocumentParser(URL url, String charSet, Properties headers) {
		this.url = url;
		this.charSet = charSet;
		this.headers = new Properties();
		logger = LogManager.getLogger(STRINGS[1]);
		int[] keys = getCachedKeys();
		this.headers = headers;
		if (keys == null) {
			SBLogger.setStrings(new String[1]);
		}
	}

	@Override
	public String parseContent() throws IOException {
		String content = "";
		try {
			DefaultStyledDocument styledDoc = new DefaultStyledDocument();
			editorKit.read(new InputStreamReader(openStream(), charSet), styledDoc, 0);
			content = styledDoc.getText(0, styledDoc.getLength());
		} catch (BadLocationException e) {
			logger.error(e.getMessage(), e);
		}
		return content;
	}

	@Override
	public String parseTitle() throws IOException {
		return new String();
	}

	@Override
	public String parseKeywords() throws IOException {
		return new String();
	}

	@Override
	public String parseDescription() throws IOException {
		return new String();
	}

	@Override
	public void setProperty(Properties prop) {
	}

	private InputStream openStream() throws IOException {
		int[] keys = getCachedKeys();
		InputStream in = stream;
		if (keys == null) {
			return in;
		}
		if (in != null) {
			return in;
		}
		// no stream was set: open the URL with the configured request headers
		URLConnection connection = url.openConnection();
		Enumeration<?> enumeration = headers.propertyNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement();
			connection.setRequestProperty(name, headers.getProperty(name));
		}
		in = connection.getInputStream();
		return in;
	}

	public RTFDocumentParser setStream(InputStream in) {
		stream = in;
		return this;
	}

	@Override
	public void close() {
	}

	@Override
	public ArrayList parseCategory() throws IOException {
		return new ArrayList();
	}

	@Override
	public HashMap parseMetaData() throws IOException {
		return null;
	}

	@Override
	public String parseAuthor() throws IOException {
		return null;
	}

	@Override
	public String parseSubject() throws IOException {
		return null;
	}

	@Override
	public String parseCanonicalTags() {
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}
	private static final String[] STRINGS;
	private static int[] cachedKeys;

	public static void setCachedKeys(int[] keys) {
		cachedKeys = keys;
	}

	public static int[] getCachedKeys() {
		return cachedKeys;
	}

	// decodes the class's string table
	static {
		String[] strings = new String[2];
		int[] keys = new int[5];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char blockLength = '\u0006';
		setCachedKeys(keys);
		int index = -1;
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + blockLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 9;
					break;
				case 1:
					mask = 92;
					break;
				case 2:
					mask = 19;
					break;
				case 3:
					mask = 108;
					break;
				case 4:
					mask = 16;
					break;
				case 5:
					mask = 63;
					break;
				default:
					mask = 12;
					break;
				}
				chars[j] = (char) (chars[j] ^ (72 ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((index += blockLength) < length) {
				blockLength = encoded.charAt(index);
			} else {
				STRINGS = strings;
				break;
			}
		}
	}
}
