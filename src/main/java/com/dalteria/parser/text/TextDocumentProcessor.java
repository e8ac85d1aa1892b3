package com.dalteria.parser.text;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.util.CustomURLEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;

public class TextDocumentProcessor implements DocumentParser {
	private URL url;
	private boolean enabled = true;
	private Properties headers;
	private InputStream inputStream;
	private String encodedUrl;
	private String charSet;
	private SBLogger logger;

	public TextDocumentProcessor(URL url) {
		headers = new Properties();
		inputStream = null;
		encodedUrl = "";
		logger = LogManager.getLogger(STRINGS[3]);
		this.url = url;
		charSet = null;
	}

	public TextDocumentProcessor(URL url, String charSet) {
		headers = new Properties();
		inputStream = null;
		encodedUrl = "";
		logger = LogManager.getLogger(STRINGS[1]);
		this.url = url;
		this.charSet = charSet;
	}

	public TextDocumentProcessor(InputStream inputStream, String charSet) {
		headers = new Properties();
		this.inputStream = null;
		encodedUrl = "";
		logger = LogManager.getLogger(STRINGS[1]);
		this.inputStream = inputStream;
		this.charSet = charSet;
		if (SBLogger.getStrings() == null) {
			setSharedLoggers(new SBLogger[2]);
		}
	}

	public TextDocumentProcessor(URL url, String charSet, Properties headers) {
		SBLogger[] loggers = getSharedLoggers();
		this.headers = new Properties();
		inputStream = null;
		encodedUrl = "";
		logger = LogManager.getLogger(STRINGS[1]);
		this.url = url;
		this.charSet = charSet;
		this.headers = headers;
		if (loggers == null) {
			SBLogger.setStrings(new String[3]);
		}
	}

	@Override
	public String parseContent() throws IOException {
		String returnValue = "";
		StringBuilder builder = new StringBuilder();
		SBLogger[] loggers = getSharedLoggers();
		InputStream stream = openStream();
		BufferedReader bufferedReader = null;
		InputStreamReader isReader = null;
		int intBuffer = 8192;
		if (stream != null) {
			try {
				Charset charset = new AutoDetectReader(stream).getCharset();
				String encoding;
				if ((loggers != null) && (charset == null)) {
					encoding = STRINGS[4];
				} else {
					encoding = charset.name();
				}

				String data = null;
				isReader = new InputStreamReader(stream, encoding);
				bufferedReader = new BufferedReader(isReader, intBuffer);
				while ((data = bufferedReader.readLine()) != null) {
					builder.append(data).append(" ");
				}
				returnValue = builder.toString().trim();
				// nothing read from the stream: try the encoded URL directly
				if (returnValue.isEmpty() && !encodedUrl.isEmpty()) {
					returnValue = getContentFromURL(new URL(encodedUrl), encoding, returnValue);
				}
			} catch (MalformedURLException e) {
				logger.error(e.getMessage(), e);
			} catch (IOException e) {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (isReader != null) {
					isReader.close();
				}
			} catch (TikaException e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (isReader != null) {
					isReader.close();
				}
			}
		}
		return returnValue;
	}

	public String getContentFromURL(URL url, String fileCharSet, String content) {
		try (InputStream in = url.openStream()) {
			content = IOUtils.toString(in, Charsets.toCharset(fileCharSet));
		} catch (Exception e) {
			logger.error(e);
		}
		return content;
	}

	@Override
	public String parseTitle() throws IOException {
		return FilenameUtils.getName(url.toString());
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

	// without a given stream, opens the URL rebuilt with an encoded file name
	private InputStream openStream() {
		SBLogger[] loggers = getSharedLoggers();
		try {
			if ((loggers == null) || (inputStream == null)) {
				String filename = FilenameUtils.getName(url.toString());
				String urlPath = url.toString();
				int lastSlash = FilenameUtils.indexOfLastSeparator(urlPath);
				encodedUrl = urlPath.substring(0, lastSlash + 1) + filename;
				encodedUrl = CustomURLEncoder.encode(encodedUrl);
				inputStream = new URL(encodedUrl).openStream();
			}
		} catch (MalformedURLException e) {
			logger.error(STRINGS[0] + e.getMessage(), e);
		} catch (IOException e) {
			logger.error(STRINGS[2] + e.getMessage(), e);
		}
		return inputStream;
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
	private static SBLogger[] sharedLoggers;

	public static void setSharedLoggers(SBLogger[] loggers) {
		sharedLoggers = loggers;
	}

	public static SBLogger[] getSharedLoggers() {
		return sharedLoggers;
	}

	// decodes the class's string table, stored as two encoded parts with different keys
	static {
		String[] strings = new String[5];
		SBLogger[] loggers = new SBLogger[3];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		setSharedLoggers(loggers);
		char blockLength = '\u0010';
		int index = -1;
		int key = 78;
		boolean secondPart = false;
		while (true) {
			index++;
			char[] chars = encoded.substring(index, index + blockLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 123;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 43;
					break;
				case 4:
					mask = 67;
					break;
				case 5:
					mask = 20;
					break;
				default:
					mask = 121;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			if ((index += blockLength) < length) {
				blockLength = encoded.charAt(index);
			} else if (!secondPart) {
				encoded = "";
				length = encoded.length();
				blockLength = '\u0006';
				index = -1;
				key = 46;
				secondPart = true;
			} else {
				STRINGS = strings;
				break;
			}
		}
	}
}
