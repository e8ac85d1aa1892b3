/*
 * Loads a PDF from a URL or a supplied stream into a PDFBox document as soon as the parser is
 * built, then answers the DocumentParser queries from that one loaded document. Body text comes
 * from PDFTextStripper, and title, author, subject and keywords come from the document information
 * dictionary. parseMetaData adds page count, dates and custom entries. Every parse method reads
 * the document or documentInfo fields set during construction, and close releases them. When the
 * info title is empty, parseTitle reopens the source for getTitle and then for getHTMLFromPDF.
 */
package com.dalteria.parser.pdf;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.CustomURLEncoder;
import com.dalteria.util.SecureXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.ExpandedTitleContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PDFDocumentParser implements DocumentParser {

	/**
	 * Filled once by the static initializer; log names, prefixes, suffixes, metadata keys and
	 * transformer properties below are all looked up here by index.
	 */
	private static final String[] decodedStrings;

	// Decrypts the string table: each part is a sequence of length-prefixed chunks
	static {
		String[] strings = new String[34];
		int count = 0;
		String[] data = { "", "" };
		// Part 0 starts with a 3-character chunk and part 1 with a 24-character chunk; later chunk
		// lengths are read from the data itself.
		int[] firstLengths = { 3, 24 };
		int[] keys = { 63, 107 };
		int[] masks = { 98, 124, 120, 125, 24, 25, 54 };
		for (int part = 0; part < data.length; part++) {
			String encoded = data[part];
			int length = encoded.length();
			int chunkLength = firstLengths[part];
			int pos = 0;
			while (true) {
				char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					// The mask index cycles every seven characters; for example, character 8 of a
					// part-0 chunk uses masks[1] = 124, so it is XORed with 63 ^ 124 = 67.
					chars[k] = (char) (chars[k] ^ (keys[part] ^ masks[k % 7]));
				}
				strings[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				// The character after a chunk is taken by its code value as the next chunk's
				// length and is then skipped.
				chunkLength = encoded.charAt(pos);
				pos++;
			}
		}
		decodedStrings = strings;
	}

	/**
	 * Stays null when the parser is built from an InputStream.
	 */
	private URL url;
	private final String charSet;
	private final boolean enabled = true;
	private PDDocument document = null;
	/**
	 * Set by loadDocument; the parse accessors return "" when this or the field they read is null.
	 */
	private PDDocumentInformation documentInfo = null;


	/**
	 * Copied onto each connection that openStream opens; stays empty unless the four-argument
	 * constructor supplies it.
	 */
	private Properties headers = new Properties();
	/**
	 * When set, openStream returns this stream instead of opening the URL.
	 */
	private InputStream inputStream = null;

	private final SBLogger logger;

	/**
	 * Each constructor stores its source and loads the PDF at once, so construction throws if the
	 * document cannot be read or parsed.
	 */
	public PDFDocumentParser(URL in) throws Exception {

		logger = LogManager.getLogger(decodedStrings[11]);
		url = in;
		charSet = null;
		loadDocument();
	}

	public PDFDocumentParser(URL in, String charSet) throws Exception {

		logger = LogManager.getLogger(decodedStrings[11]);
		url = in;
		this.charSet = charSet;
		loadDocument();
	}

	public PDFDocumentParser(InputStream inputStream,String charSet) throws Exception {

		// Unlike the URL-based constructors, this one takes its logger name from table entry 21.
		logger = LogManager.getLogger(decodedStrings[21]);
		this.inputStream = inputStream;
		this.charSet = charSet;
		loadDocument();
	}

	public PDFDocumentParser(URL in, String charSet, Properties headers) throws Exception {

		logger = LogManager.getLogger(decodedStrings[11]);
		url = in;
		this.charSet = charSet;
		this.headers = headers;
		loadDocument();
	}

	/**
	 * Makes sure a cache directory exists under the collection base path; mkdir creates only the
	 * last level. It then reads the whole source into memory and parses it with PDFBox.
	 */
	private void loadDocument() throws Exception {

		File cacheDir = new File(CollectionManager.getRealBasePath() + File.separator + decodedStrings[28]);
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}//end if
		try {
			InputStream in = openStream();
			// openStream returns null after logging an IOException, so this call then throws a
			// NullPointerException, which the catch wraps.
			byte[] bytes = in.readAllBytes();
			in.close();
			document = Loader.loadPDF(bytes);
			documentInfo = document.getDocumentInformation();
		} catch (Exception e) {
			// Closes only when a document was already loaded before the failure, for example when
			// getDocumentInformation throws.
			if (document != null)
				(this).close();
			throw new Exception(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProperty(Properties prop) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseContent() {

		// Text is written through a writer using the platform default charset and decoded
		// afterwards; if stripping fails partway, whatever reached bout is still decoded.
		String content = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			OutputStreamWriter writer = new OutputStreamWriter(bout);
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.writeText(document, writer);
			writer.close();
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
		}

		try {
			String urlString = url.toString();
			// URLs with this prefix are decoded with the platform default charset, the same one
			// the writer used; all other URLs are decoded as UTF-8.
			if (urlString.startsWith(decodedStrings[25])) {
				content = bout.toString().trim();
			} else {
				content = bout.toString(StandardCharsets.UTF_8).trim();
			}
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
			return "";
		}
		return content;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseTitle() throws IOException {

		// Each title source is tried only while the result is still empty: the info dictionary
		// title first, then getTitle's largest-font line, then text from the Tika HTML.
		String title = "";

		if (this.documentInfo != null && this.documentInfo.getTitle() != null) {
			title = this.documentInfo.getTitle();
		}//end if
		if (title.isEmpty())
		{
			title = getTitle(openStream());

			if (title.isEmpty())
			{
				// Fall back to the first long enough element of the Tika HTML output
				String t = getHTMLFromPDF(openStream());
				if (t != null) {
					try {
						Document doc = Jsoup.parse(t);
						Elements content = doc.select(decodedStrings[16]);
						for (Element element : content) {
							// Takes the first selected element with at least 30 characters of
							// text.
							if (!element.text().isEmpty() && element.text().length() >= 30) {
								title = element.text();
								// Cuts at the first space at or after index 50; a 70-character
								// text whose first space from 50 is at 53 becomes 53 characters
								// plus entry 2. With no such space, substring throws, the empty
								// catch swallows it, and the title stays the full element text.
								if (title.length() > 50) {
									int end = 50;
									int idx = title.indexOf(" ", end);
									title = title.substring(0, idx);
									title += decodedStrings[2];
								}//end if
								break;
							}//end if
						}//end for
					} catch (Exception e) {
					}
				}//end if
			}//end if
		}//end if

		// This limit applies to titles from every source, so a title already shortened above can
		// be cut again here.
		if (title.length() > 64)
		{
			// Truncate titles longer than 64 characters
			title = title.substring(0, 64) + decodedStrings[27];
		}

		return title;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseAuthor() throws IOException {

		String author = "";
		if (this.documentInfo != null && documentInfo.getAuthor() != null)
			author = documentInfo.getAuthor();

		return author;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseSubject() throws IOException {

		String subject = "";
		if (this.documentInfo != null && this.documentInfo.getSubject() != null) {
			subject = this.documentInfo.getSubject();
		}//end if

		return subject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseKeywords() throws IOException {

		String keyWords = "";
		if (this.documentInfo != null && this.documentInfo.getKeywords() != null) {
			keyWords = this.documentInfo.getKeywords();
		}//end if

		return keyWords;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseDescription() throws IOException {

		String description = "";
		// Reads the subject entry, so parseDescription and parseSubject return the same string.
		if (this.documentInfo != null && this.documentInfo.getSubject() != null) {
			description = this.documentInfo.getSubject();
		}//end if

		return description;
	}

	/**
	 * Rebuilds the URL from its base path and file name. When IndexerHelper.isAlphaNumeric accepts
	 * the name, it is URL-decoded and re-encoded with encodeSpecialCharAlone; otherwise it is used
	 * unchanged. Logs and returns null on an IOException.
	 */
	private InputStream openStream() {

		if (inputStream != null) {
			return inputStream;
		}
		try {
			String fileName = FilenameUtils.getName(url.toString());
			int separatorIndex = FilenameUtils.indexOfLastSeparator(url.toString());
			String basePath = url.toString().substring(0, separatorIndex + 1);
			String location = basePath + fileName;
			if (IndexerHelper.isAlphaNumeric(fileName)) {
				try {
					// If decoding fails, the name is re-encoded undecoded.
					fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8);
				} catch (Exception e) {
					logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
				}
				location = basePath + CustomURLEncoder.encodeSpecialCharAlone(fileName);
			}
			URLConnection connection = new URL(location).openConnection();
			// Every header property becomes a request property on the connection before it is
			// opened.
			Enumeration names = headers.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				connection.setRequestProperty(name, headers.getProperty(name));
			}
			return connection.getInputStream();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {

		try {
			// Cleared first, so the info-based accessors return "" after close.
			this.documentInfo = null;
			document.close();
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, PDFDocumentParser.class);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList parseCategory() throws IOException {

		return new ArrayList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HashMap parseMetaData() throws IOException {

		// Page count is always put; creator, producer, subject and author are put only when
		// non-empty, after HTMLDocumentParser2.clean. Dates are formatted with pattern entry 32.
		// Every non-standard info key with a non-empty value is then copied under its own name.
		HashMap meta = new HashMap();

		SimpleDateFormat format = new SimpleDateFormat(decodedStrings[32]);
		PDDocumentInformation info = document.getDocumentInformation();
		document.getDocumentCatalog().getMetadata();

		Set metaKey = info.getMetadataKeys();

		// Keys in this list are left out of the custom copy below.
		List standardKeys = List.of(decodedStrings[3], decodedStrings[33], decodedStrings[18], decodedStrings[29], decodedStrings[30], decodedStrings[22], decodedStrings[17], decodedStrings[24]);

		Set custom = new HashSet();

		boolean ignore = false;

		Iterator iterator = metaKey.iterator();

		// Collect the keys that are not standard document information entries
		while (iterator.hasNext()) {
			String next = (String) iterator.next();
			ignore = standardKeys.contains(next);
			if (!ignore)
				custom.add(next);
		}
		meta.put(decodedStrings[4], Integer.toString(document.getNumberOfPages()));
		if (info.getCreator() != null && !info.getCreator().isEmpty())
			meta.put(decodedStrings[12],HTMLDocumentParser2.clean(info.getCreator()));
		if (info.getProducer() != null && !info.getProducer().isEmpty())
			meta.put(decodedStrings[14], HTMLDocumentParser2.clean(info.getProducer()));
		if (info.getCreationDate() != null)
			meta.put(decodedStrings[7], format.format(info.getCreationDate().getTime()));
		if (info.getModificationDate() != null)
			meta.put(decodedStrings[1], format.format(info.getModificationDate().getTime()));

		if (info.getSubject() != null && !info.getSubject().isEmpty())
			meta.put(decodedStrings[19], HTMLDocumentParser2.clean(info.getSubject()));
		if (info.getAuthor() != null && !info.getAuthor().isEmpty())
			meta.put(decodedStrings[5], HTMLDocumentParser2.clean(info.getAuthor()));

		// Custom keys go in after the fixed entries, so a custom key whose name equals a fixed
		// entry's key overwrites that entry.
		iterator = custom.iterator();
		while (iterator.hasNext()) {
			String next = (String) iterator.next();
			if (info.getCustomMetadataValue(next) != null && !info.getCustomMetadataValue(next).isEmpty())
				meta.put(next, HTMLDocumentParser2.clean(info.getCustomMetadataValue(next)));
		}
		return meta;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String parseCanonicalTags() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<String> parseRobotMetaTags() {
		return null;
	}

	/**
	 * Parses its own copy of the PDF with SBPDFTextStripper, sorted by position, and rebuilds
	 * lines as font description plus content. The size is the second field of the description
	 * split on entry 9, and a line is bold when the lowercased description contains entry 20.
	 * Returns "" on failure or when no line qualifies.
	 */
	public String getTitle(InputStream input) {
		String title = "";
		PDDocument pdf = null;
		COSDocument cos = null;
		try {
			pdf = Loader.loadPDF(input.readAllBytes());
			SBPDFTextStripper stripper = new SBPDFTextStripper();
			stripper.setSortByPosition(true);
			String text = stripper.getText(pdf);
			List<PDFLine> lines = new ArrayList<>();
			int start = text.indexOf(""), end = text.indexOf("");
			// Each line is written as a font description followed by its content, both delimited by markers
			while (start >= 0 && end >= 0) {
				PDFLine line = new PDFLine();
				String content = "";
				// next is the following start marker, and content runs from after the end marker
				// up to it; the last line has no following marker, so its content stays empty.
				int next = text.indexOf("", (start + 1));
				String font = text.substring((start + 1), end);
				if (next >= 0) {
					content = text.substring((end + 1), next);
				}
				start = next;
				// start and end each advance by one marker per pass, and the loop stops once
				// either one runs out.
				end = text.indexOf("", (end + 1));
				String[] fontStr = font.split(decodedStrings[9]);
				line.setContent(content.trim());
				if (fontStr.length > 1)
					line.setFontSize(Float.parseFloat(fontStr[1]));
				line.setFontLine(font);
				boolean isBold = font.toLowerCase().contains(decodedStrings[20]);
				if (isBold)
					line.setBold(true);
				lines.add(line);
			}
			float maxSize = 0;
			int j = 0;
			// Only the first ten lines are considered
			for (PDFLine line : lines) {
				// Needs more than 30 characters, unlike the at-least-30 rule in parseTitle, and a
				// strictly larger size; with sizes 12, 18, 18, the first 18-point line wins.
				if (line.getFontSize() > maxSize && line.getContent().length() > 30) {
					title = line.getContent();
					maxSize = line.getFontSize();
				}
				++j;
				if (j == 10)
					break;
			}
		} catch (Exception e) {
			logger.error(decodedStrings[23] + e.getMessage(), e);
			try {
				if (cos != null)
					cos.close();
				if (pdf != null)
					pdf.close();
			} catch (Exception e1) {
				logger.error(decodedStrings[15] + e1.getMessage(), e1);
			}
		}
		return title;
	}

	/**
	 * Runs Tika's AutoDetectParser over the stream and streams the resulting SAX events through a
	 * hardened transformer into bytes, with three output properties taken from the table. Logs and
	 * returns null on failure, which parseTitle checks for.
	 */
	public String getHTMLFromPDF(InputStream input) {
		String htmlText = null;

		try {
			AutoDetectParser parserTika = new AutoDetectParser();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler handler = SecureXml.harden(factory).newTransformerHandler();

			handler.getTransformer().setOutputProperty(decodedStrings[8], decodedStrings[26]);
			handler.getTransformer().setOutputProperty(decodedStrings[10], decodedStrings[0]);
			handler.getTransformer().setOutputProperty(decodedStrings[13], decodedStrings[6]);
			handler.setResult(new StreamResult(bos));
			ExpandedTitleContentHandler handle1 = new ExpandedTitleContentHandler(handler);
			Metadata metadata = new Metadata();
			parserTika.parse(input, handle1, metadata);
			// The collected bytes are decoded as UTF-8.
			String xhtml = new String(bos.toByteArray(),StandardCharsets.UTF_8);
			htmlText = xhtml;

		} catch (Exception e) {
			logger.error(decodedStrings[31] + e.getMessage(), e);
		}
		return htmlText;
	}
}
