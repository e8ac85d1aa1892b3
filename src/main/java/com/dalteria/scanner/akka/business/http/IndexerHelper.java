/*
 * Static helpers the crawlers share, in three groups. The first checks urls: filter matching,
 * robots rules, session-id removal, and character and doctype tests. The second finds the format
 * and charset from a content type. The third indexes: indexFields builds a document from plain
 * fields, and indexDownload and indexStream copy fetched bytes to a temporary file, pick a parser
 * and index through AmazonS3Indexer. indexCanonicalData only updates a document that is already
 * indexed, and createTempDoc and deleteTempDoc manage named copies in the temp folder under the
 * base path.
 */
package com.dalteria.scanner.akka.business.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

import com.dalteria.api.web.ui.collection.configuration.FileServices;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.storm.ParserDetector;
import com.dalteria.scanner.storm.amazon.AmazonS3Indexer;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import crawlercommons.robots.BaseRobotRules;

/**
 * Rules the crawlers share: which urls a collection indexes (allow / disallow filters, robots rules),
 * the format and charset of a fetched document, temporary copies of fetched documents.
 */
public final class IndexerHelper {

	/** Folder under the web application's base path that holds the temporary copies of fetched documents. */
	public static final String TEMP_FOLDER = "temp";

	/**
	 * Takes the value after charset=, with or without quotes, so "text/html; charset=\"UTF-8\""
	 * gives UTF-8.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([^\\s;\"']+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Unreserved and reserved url characters plus %. Any other character, such as a space or a
	 * non-ASCII letter, fails the match.
	 */
	private static final Pattern URL_SAFE = Pattern.compile("[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]*");
	/**
	 * A session parameter runs from its ;, ? or & up to the next &, #, ; or ?, and that next
	 * character stays in the url.
	 */
	private static final Pattern SESSION_ID = Pattern.compile(
			"[;?&](jsessionid|phpsessid|aspsessionid[a-z]*|sessionid|sid)=[^&#;?]*", Pattern.CASE_INSENSITIVE);
	/**
	 * The doctype must open the text, after blank space and an optional XML declaration. A doctype
	 * that names a public identifier does not match.
	 */
	private static final Pattern HTML5_DOCTYPE = Pattern.compile("^\\s*(<\\?xml[^>]*>\\s*)?<!DOCTYPE\\s+html\\s*>",
			Pattern.CASE_INSENSITIVE);

	/** The logger, made when first needed. */
	private static SBLogger logger() {
		return LogManager.getLogger(IndexerHelper.class.getName());
	}

	private IndexerHelper() {
	}

	/** Whether the collection indexes the url: an allow filter matches it and no disallow filter does. */
	public static boolean isURLIndexable(String url, Collection collection) {
		// A null url, or a collection with no allow filters, is never indexable, and a disallow
		// match wins over an allow match.
		return url != null && matchesAny(url, collection.getAllowRootFilters())
				&& !matchesAny(url, collection.getDisallowRootFilters());
	}

	/** As {@link #isURLIndexable(String, Collection)}; with bot exclusion on, the robots rules must allow it too. */
	public static boolean isURLIndexable(String url, Collection collection, boolean botExclusion, BaseRobotRules rules) {
		// Robots rules count only with bot exclusion on and rules present. Null rules allow every
		// url the filters allow.
		return isURLIndexable(url, collection) && (!botExclusion || rules == null || rules.isAllowed(url));
	}

	/** True when one of the filters (regular expressions; blank ones are skipped) is found in the text. */
	static boolean matchesAny(String text, List<String> filters) {
		if (filters == null) {
			return false;
		}
		for (String filter : filters) {
			if (filter == null || filter.isBlank()) {
				continue;
			}
			try {
				if (Pattern.compile(filter.trim()).matcher(text).find()) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				// A filter that is not a valid expression is taken as plain text, so "[draft"
				// matches urls that contain that text.
				if (text.contains(filter.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/** True when the robots rules disallow the url. */
	public static boolean isExcluded(String url, BaseRobotRules rules) {
		// Null rules never exclude.
		return rules != null && !rules.isAllowed(url);
	}

	/** True when the url holds only characters a url may hold unencoded. */
	public static boolean isAlphaNumeric(String url) {
		// The whole url must match, and an empty url passes.
		return URL_SAFE.matcher(url).matches();
	}

	/** True when the page declares the HTML5 doctype. */
	public static boolean isHTML5(String content) {
		return content != null && HTML5_DOCTYPE.matcher(content).find();
	}

	/** Charset named by a Content-Type header, empty when it names none. */
	public static String getCharset(String contentType) {
		Matcher matcher = CHARSET.matcher(contentType == null ? "" : contentType);
		// Only the first charset parameter is taken.
		return matcher.find() ? matcher.group(1) : "";
	}

	/** Format of a document of the mime type (the format of its usual file extension), empty when unknown. */
	public static String getFormat(String contentType) {
		if (contentType == null || contentType.isBlank()) {
			return "";
		}
		// Parameters and case are dropped first, so "Text/HTML; charset=utf-8" is looked up as
		// text/html.
		String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
		try {
			// The extension comes with its dot, such as ".pdf" for application/pdf, and is turned
			// into a format through the name "document.pdf". An empty extension gives an empty
			// format.
			String extension = MimeTypes.getDefaultMimeTypes().forName(type).getExtension();
			return extension.isEmpty() ? "" : getFormatFromFileExtenstion("document" + extension);
		} catch (MimeTypeException e) {
			return "";
		}
	}

	/** Format of a document by the extension of its file name. */
	public static String getFormatFromFileExtenstion(String fileName) {
		return Helper.getFormatByFileName(fileName);
	}

	/** OCR setting of the collection. */
	public static String getOCR(Collection collection) {
		// Empty when the collection's scanner settings hold no OCR key.
		return collection.getScannerSettings().getProperty(FileServices.getOcrKey(), "");
	}

	/** Removes session ids (jsessionid, PHPSESSID, ...) from the url. */
	public static URL removeSessionID(URL url) {
		try {
			// When the result is not a valid url, the input is returned unchanged.
			return new URL(removeSessionID(url.toString()));
		} catch (MalformedURLException e) {
			return url;
		}
	}

	static String removeSessionID(String url) {
		// Removing a parameter that opened the query can leave the rest starting with &, so the
		// first & becomes ?. "/a?sid=1&b=2" becomes "/a&b=2" and then "/a?b=2".
		String cleaned = SESSION_ID.matcher(url).replaceAll("");
		if (!cleaned.contains("?") && cleaned.contains("&")) {
			cleaned = cleaned.replaceFirst("&", "?");
		}
		return cleaned;
	}

	/** Copies the stream into a new file of the temporary folder; its name, or null when it could not be written. */
	public static String createTempDoc(InputStream in) {
		// A random UUID name keeps copies from clashing. Only the name is returned, so callers
		// resolve it against the same temp folder.
		String name = UUID.randomUUID() + ".tmp";
		try {
			File folder = tempFolder();
			// Creates the folder on first use and leaves an existing folder as it is.
			Files.createDirectories(folder.toPath());
			Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return name;
		} catch (IOException e) {
			logger().errorWithClassInfo("", e, false, IndexerHelper.class);
			return null;
		}
	}

	public static void deleteTempDoc(String name) {
		if (name != null) {
			// The result of delete is not checked, so a file that is already gone raises no error.
			new File(tempFolder(), name).delete();
		}
	}

	private static File tempFolder() {
		return new File(CollectionManager.getRealBasePath(), TEMP_FOLDER);
	}

	/**
	 * A page whose canonical url names another, already indexed page is not indexed itself: the canonical document
	 * stays in the index (its index date is renewed), takes the later modification date and, when it has none, the title.
	 */
	@SuppressWarnings("rawtypes")
	public static void indexCanonicalData(String canonicalUrl, DocumentParser parser, Map indexFlags, long lastModified,
			Collection collection) {
		// A uid stored in indexFlags is preferred. Without one, the id is derived as in
		// indexFields, as the hash of the lower-cased, trimmed canonical url.
		Object uid = indexFlags.get(FieldsEnum.UID.toString());
		String id = uid != null ? uid.toString() : DigestUtils.md5Hex(canonicalUrl.toLowerCase(Locale.ROOT).trim());
		try {
			XContentBuilder update = XContentFactory.jsonBuilder().startObject();
			// The index date is set in every update, even when no other field changes.
			update.field(FieldsEnum.INDEXDATE.toString(), DateTimeUtils.nowUtcString());
			Object stored = indexFlags.get(FieldsEnum.LASTMODIFIED.toString());
			// The new date is written only when it is positive and later than the stored one. A
			// stored date that fails to parse counts as Long.MIN_VALUE, so any positive date
			// replaces it.
			if (lastModified > 0 && (stored == null || lastModified > parseMillis(stored.toString()))) {
				update.field(FieldsEnum.LASTMODIFIED.toString(), DateTimeUtils.formatIso(lastModified));
			}
			Object title = indexFlags.get(FieldsEnum.TITLE.toString());
			// The parser is asked only when the stored title is missing or blank. A blank parsed
			// title leaves the stored one as it is.
			if ((title == null || title.toString().isBlank()) && parser != null) {
				String parsed = parser.parseTitle();
				if (parsed != null && !parsed.isBlank()) {
					update.field(FieldsEnum.TITLE.toString(), parsed.trim());
				}
			}
			// Sent as an update by id against the collection's index name.
			SearchClientFactory.getClient().updateDocument(collection.getFileName(), id, update.endObject());
		} catch (IOException e) {
			logger().errorWithClassInfo("", e, false, IndexerHelper.class);
		}
	}

	/**
	 * A date that is null or does not parse gives Long.MIN_VALUE, which every real date exceeds.
	 */
	private static long parseMillis(String date) {
		try {
			return DateTimeUtils.parseIso(date).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Indexes one item of a connector from its fields (url, title, description, keywords and the item's own fields;
	 * their values make up the content): the uid is the hash of the lower-case url, the content hash detects duplicates.
	 * @return whether the document was indexed
	 */
	public static boolean indexFields(Collection collection, String url, Map<String, String> fields, String contentType,
			String source) {
		// Without a url there is no uid, so nothing is indexed.
		if (url == null || url.isBlank()) {
			return false;
		}
		Map<String, String> values = new java.util.LinkedHashMap<>();
		// Null keys and null values are dropped, and insertion order is kept.
		fields.forEach((key, value) -> {
			if (key != null && value != null) {
				values.put(key, value);
			}
		});
		// The url is put last, so a url key in fields is overwritten by the url argument.
		values.put(FieldsEnum.URL.toString(), url);
		String uid = DigestUtils.md5Hex(url.toLowerCase(Locale.ROOT).trim());
		com.dalteria.index.DalteRiaDocument document = com.dalteria.util.IndexUtils.getIndexDocument(values, uid,
				contentType, collection, source);
		try {
			// The result is whatever addDocumentsToBulk reports, and its exception is logged and
			// returned as false.
			return collection.addDocumentsToBulk(document.getBuilder(collection), uid, DigestUtils.md5Hex(document.getContent()));
		} catch (com.dalteria.index.CollectionException e) {
			logger().errorWithClassInfo("", e, false, IndexerHelper.class);
			return false;
		}
	}

	/**
	 * Downloads the file the request fetches, parses it by its format and indexes it under the url.
	 * @return whether it was indexed
	 */
	public static boolean indexDownload(Collection collection, CloseableHttpClient client, HttpGet request, String url,
			String source) {
		try {
			Boolean indexed = client.execute(request, response -> {
				// A non-200 answer, or one without a body, is logged at info level and counts as
				// not indexed. The handler's result is what execute returns.
				if (response.getCode() != 200 || response.getEntity() == null) {
					logger().info(collection.getName() + ": " + url + " could not be downloaded (HTTP " + response.getCode() + ")");
					return false;
				}
				try (InputStream in = response.getEntity().getContent()) {
					// The file name is the last url segment, which may carry a query string.
					// indexStream replaces such characters with underscores.
					return indexStream(collection, in, url.substring(url.lastIndexOf('/') + 1), url, source);
				}
			});
			// A null result counts as false.
			return Boolean.TRUE.equals(indexed);
		} catch (IOException e) {
			logger().errorWithClassInfo("", e, false, IndexerHelper.class);
			return false;
		}
	}

	/**
	 * Copies the content into a temporary file named after the file name (whose extension gives the format), parses
	 * it and indexes it under the url.
	 * @return whether it was indexed
	 */
	public static boolean indexStream(Collection collection, InputStream in, String fileName, String url, String source) {
		File file = null;
		try {
			// The cleaned name becomes the suffix, so the extension survives: "report 2.pdf" gives
			// a temp file ending in -report_2.pdf.
			file = File.createTempFile("doc-", "-" + fileName.replaceAll("[^\\w.-]", "_"));
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ParserDetector detector = new ParserDetector(file, collection.getFormatProperties());
			DocumentParser parser = detector.getDocumentParser();
			try {
				return new AmazonS3Indexer(parser, file, collection, url).index(source);
			} finally {
				// The detector is closed after indexing, whether indexing returns or throws.
				detector.close();
			}
		} catch (IOException | RuntimeException e) {
			logger().errorWithClassInfo("", e, false, IndexerHelper.class);
			return false;
		} finally {
			// The temporary file is removed on every path, failures after its creation included.
			if (file != null) {
				file.delete();
			}
		}
	}
}
