/*
 * Extracts plain text from a WordPerfect document at a URL with Tika's WordPerfectParser. The
 * constructor opens the URL stream, parseContent reads it into a BodyContentHandler, closes it and
 * returns the collected text. The other DocumentParser methods return an empty string, an empty
 * list or null. A static guardValue, shared by every instance, decides whether openStream reuses a
 * stream, whether header copying stops, and whether parseContent resets SBLogger's guard values.
 */
package com.dalteria.parser.wordprefect;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.wordperfect.WordPerfectParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

public class WordPerfectDocumentParser implements DocumentParser {
	private SBLogger logger;
	private Properties requestHeaders;
	private String prefix = "";
	private URL sourceUrl;
	/**
	 * Opened once by the constructor and then read and closed by parseContent.
	 */
	InputStream inputStream = null;

	/**
	 * Static, so setting it from any instance changes the paths taken by all instances afterwards.
	 */
	private static String guardValue ;
	public WordPerfectDocumentParser(URL sourceUrl) {
		logger = LogManager.getLogger(loggerName);
		requestHeaders = new Properties();

		// Failures are logged, not thrown, so construction still succeeds with inputStream left
		// null.
		try {
			this.sourceUrl = sourceUrl;
			inputStream = openStream();
		} catch (Exception fe) {
			logger.errorWithClassInfo(prefix, fe, false, ApertureAutoParser.class);
		}
		// This tests SBLogger's guard value, but it sets this class's static guardValue.
		if (SBLogger.getGuardValue() == null) {
			setGuardValue("");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseAuthor()
	 */
	@Override
	public String parseAuthor() throws IOException {
		// Only parseContent reads the document; the author, description, category, title, subject
		// and keyword methods return fixed empty values.
		String author = "";
		return author;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseContent()
	 */
	@Override
	public String parseContent() throws IOException {
		String content = "";
		WordPerfectParser wordPerfectParser = new WordPerfectParser();
		// The no-argument BodyContentHandler keeps Tika's default limit of 100,000 characters.
		// Longer text ends in a SAXException, which is caught below, and the text up to the limit
		// is kept.
		BodyContentHandler handler = new BodyContentHandler();
		Metadata metadata = new Metadata();
		try {
			ParseContext parseContext = new ParseContext();
			// SAX, Tika and IO failures are each logged with the flag true and swallowed, so the
			// method still returns a string.
			wordPerfectParser.parse(inputStream, handler, metadata, parseContext);
		} catch (SAXException e) {
			logger.errorWithClassInfo(prefix, e, true, WordPerfectParser.class);
		} catch (TikaException e) {
			logger.errorWithClassInfo(prefix, e, true, WordPerfectParser.class);
		} catch (IOException e) {
			logger.errorWithClassInfo(prefix, e, true, WordPerfectParser.class);
		} finally {
			try {
				// Closing in finally releases the connection stream whether or not parsing
				// succeeded.
				if (guardValue!=null||inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				logger.errorWithClassInfo(prefix, e, false, WordPerfectParser.class);
			}

		}
		// whatever text was collected is returned, even after a parse error
		content = handler.toString();
		if (guardValue != null) {
			// Whenever guardValue is set, SBLogger's guard values become a fresh array of four
			// nulls.
			SBLogger.setGuardValues(new String[4]);
		}
		return content;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseDescription()
	 */
	@Override
	public String parseDescription() throws IOException {
		String description = "";
		return description;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseCategory()
	 */
	@Override
	public ArrayList parseCategory() throws IOException {
		ArrayList categories = new ArrayList();
		return categories;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseTitle()
	 */
	@Override
	public String parseTitle() throws IOException {
		String title = "";
		return title;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseSubject()
	 */
	@Override
	public String parseSubject() throws IOException {
		String subject = "";
		return subject;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseKeywords()
	 */
	@Override
	public String parseKeywords() throws IOException {
		String keywords = "";
		return keywords;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#setProperty(java.util.Properties)
	 */
	@Override
	public void setProperty(Properties prop) {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalteria.parser.DocumentParser#parseMetaData()
	 */
	@Override
	public HashMap parseMetaData() throws IOException {
		// Returns null rather than an empty map, so callers must check for null.
		return null;
	}

	// Returns the already opened stream if there is one, otherwise opens a
	// new stream from the URL.
	private InputStream openStream() throws IOException {
		// Reuse needs guardValue to be null and a stream to be open already. The constructor calls
		// this while inputStream is still null, so the first call always opens a connection.
		if (guardValue == null && inputStream != null) {
			return inputStream;
		} else {
			URLConnection urlConnection = sourceUrl.openConnection();
			// set the request header.
			Enumeration propKeys = requestHeaders.propertyNames();
			while (propKeys.hasMoreElements()) {
				String key = (String) propKeys.nextElement();
				// With guardValue set, the loop stops before copying the first header.
				if (guardValue != null) {
					break;
				}
				urlConnection.setRequestProperty(key, requestHeaders.getProperty(key));
			}
			return urlConnection.getInputStream();
		}
	}

	@Override
	public void close() {
	}

	@Override
	public String parseCanonicalTags() {
		// Canonical tags and robot meta tags are not extracted; both methods return null.
		return null;
	}

	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}




	public static void setGuardValue(String guardValue2) {
		guardValue = guardValue2;

	}

	public static String getGuardValue() {
		return guardValue;

	}

	/**
	 * Computed once at class load and passed to LogManager by each constructor.
	 */
	private static final String loggerName;
	static {
		if(getGuardValue()!=null)
		{
			setGuardValue("");
		}

		String logger = "".intern();
		char []chars = logger.concat("").toCharArray();
		for (int i = 0; i<chars.length; i++){
			// Each char is XORed with 8 combined with one of seven constants chosen by i%7. For
			// example, position 0 uses 8^6 = 14, position 1 uses 8^59 = 51, and the pattern
			// repeats every seven chars.
			chars[i] ^= (
					8
					^
					(((i%7)==0)?6:
					(((i%7)==1)?59:
					(((i%7)==2)?16:
					(((i%7)==3)?90:
					(((i%7)==4)?79:
					(((i%7)==5)?25:113))))))
					);
		}
		loggerName = new String(chars).intern();
	}
}
