/*
 * Turns a parser's output for one file into a DalteRiaDocument and adds it to the collection's
 * bulk. The uid is the MD5 of the lowercased, trimmed url. The title falls back to the last path
 * segment of the url, and the description to the start of the content. The modification date and
 * the sort date both come from the file's lastModified. A missing parser gives false, as does an
 * IO or collection error, which is also logged. Indexing only uses the parser; close is what
 * releases it, so callers call close after index.
 */
package com.dalteria.scanner.storm.amazon;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.DalteRiaDocument;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

/**
 * Indexes one downloaded file (an S3 object, a SharePoint file) of a storm collection: the parsed title, metadata and
 * content make one document whose uid is the hash of its url.
 */
public class AmazonS3Indexer {

	/**
	 * Number of content characters used as the fallback description.
	 */
	static final int DESCRIPTION_LENGTH = 256;

	private final DocumentParser parser;
	private final File file;
	private final Collection collection;
	private final String url;
	private final SBLogger logger = LogManager.getLogger(AmazonS3Indexer.class.getName());

	public AmazonS3Indexer(DocumentParser parser, File file, Collection collection, String url) {
		this.parser = parser;
		this.file = file;
		this.collection = collection;
		this.url = url;
	}

	/**
	 * Parses and indexes the file.
	 * @param source name of the source the document came from
	 * @return whether the document was indexed
	 */
	public boolean index(String source) {
		if (parser == null) {
			return false;
		}
		try {
			String uid = DigestUtils.md5Hex(url.toLowerCase(Locale.ROOT).trim());
			// Parsed once and reused for the description, the content field and the hash passed to
			// the bulk.
			String content = nonNull(parser.parseContent());
			DalteRiaDocument document = new DalteRiaDocument();
			document.setUid(uid);
			document.setUrl(url);
			document.setTitle(title(nonNull(parser.parseTitle()), url));
			document.setKeywords(nonNull(parser.parseKeywords()));
			document.setDescription(description(nonNull(parser.parseDescription()), content));
			document.setContent(content);
			document.setContentType(Helper.getFormat(file));
			document.setSource(source);
			document.setCol(collection.getCollectionID());
			document.setColname(collection.getName());
			document.setLanguage(collection.getLanguageCode());
			// File.lastModified gives 0 for a missing file. The same string feeds both date
			// fields, so they always agree.
			String modified = DateTimeUtils.formatIso(file.lastModified());
			document.setLastModified(modified);
			document.setSortDate(modified);
			document.setIndexDate(DateTimeUtils.nowUtcString());
			// The result of the bulk add is the result of index; the content hash goes along with
			// the uid.
			return collection.addDocumentsToBulk(document.getBuilder(collection), uid, DigestUtils.md5Hex(content));
		} catch (IOException | CollectionException e) {
			logger.errorWithClassInfo("", e, false, AmazonS3Indexer.class);
			return false;
		}
	}

	/** The parsed title, else the file name the url ends with. */
	static String title(String parsed, String url) {
		// Never null here, because the caller applies nonNull first.
		if (!parsed.isBlank()) {
			return parsed.trim();
		}
		String path = url;
		try {
			path = URI.create(url.replace(" ", "%20")).getPath();
		} catch (IllegalArgumentException e) {
			// not a uri: use the url as it is
		}
		// An opaque uri such as "mailto:x" has a null path, so the whole url is used instead.
		path = path == null ? url : path;
		// With no slash, lastIndexOf gives -1, so the whole string is kept. A path ending in a
		// slash gives an empty title.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The parsed description, else the start of the content. */
	static String description(String parsed, String content) {
		if (!parsed.isBlank()) {
			return parsed.trim();
		}
		// Example: 300 characters of content give the first 256 followed by "...", 259 characters
		// in all. Content of 256 characters or fewer is returned whole.
		return content.length() > DESCRIPTION_LENGTH ? content.substring(0, DESCRIPTION_LENGTH) + "..." : content;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/** Closes the parser. */
	public void close() {
		// Closes the parser the indexer was given, even though the indexer did not create it.
		if (parser != null) {
			parser.close();
		}
	}
}
