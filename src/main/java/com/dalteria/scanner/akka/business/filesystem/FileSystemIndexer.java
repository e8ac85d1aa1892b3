/*
 * Decides, for each crawled file, whether to parse and index it, and maps files to urls and
 * field-safe names. index walks the paths of a FileToIndex. isChanged removes each file's uid from
 * the shared currentIndex table and compares the stored date with the file's modification time.
 * Only changed files that also pass the collection's url and format checks reach
 * FastFileParserDetector and FastFileIndexer. Entries still in currentIndex after the crawl are
 * files that were never seen.
 */
package com.dalteria.scanner.akka.business.filesystem;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.AclEntryFlag;
import java.time.ZonedDateTime;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.scanner.storm.file.FastFileIndexer;
import com.dalteria.scanner.storm.file.FastFileParserDetector;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

/**
 * Indexes the files the file system crawl finds: files the collection's filters and formats allow and that changed
 * since they were last indexed are parsed and indexed; each file seen is taken out of the current index, so that
 * what remains there afterwards is stale.
 */
public class FileSystemIndexer {

	/** The logger, made when first needed. */
	private static SBLogger logger() {
		return LogManager.getLogger(FileSystemIndexer.class.getName());
	}

	private final Collection collection;
	@SuppressWarnings("rawtypes")
	private final Hashtable currentIndex;

	@SuppressWarnings("rawtypes")
	public FileSystemIndexer(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndex = currentIndex;
	}

	public void index(FileToIndex fileToIndex) {
		for (String path : fileToIndex.getFilesToParse()) {
			File file = new File(path);
			try {
				// isChanged stands first in the && chain, so it runs for every path, and every
				// file leaves currentIndex even when the filters then reject it.
				if (isChanged(file) && IndexerHelper.isURLIndexable(file, collection)
						&& IndexerHelper.isAllowedFormat(Helper.getFormat(file), collection)) {
					DocumentParser parser = new FastFileParserDetector(file, collection.getFormatProperties())
							.getDocumentParser();
					// A null parser skips the file without an error.
					if (parser != null) {
						try {
							new FastFileIndexer(parser, file, collection).index();
						} finally {
							// The parser is closed even when indexing throws.
							parser.close();
						}
					}
				}
			} catch (RuntimeException e) {
				logger().errorWithClassInfo("", e, false, FileSystemIndexer.class);
			}
		}
	}

	/** Takes the file out of the current index; true when it was not indexed or changed after it was indexed. */
	boolean isChanged(File file) {
		// remove both reads and deletes the entry, so a second call for the same file returns true
		// as if the file were new.
		Object indexed = currentIndex.remove(uid(file));
		if (indexed == null) {
			return true;
		}
		try {
			ZonedDateTime indexDate = DateTimeUtils.parseIso(indexed.toString());
			// A stored date that fails to parse, or parses to null, counts as changed. A file
			// modified at the indexed instant or earlier counts as unchanged.
			return indexDate == null || file.lastModified() > indexDate.toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Uid of the document of a file: the hash of its lower-case absolute path. */
	static String uid(File file) {
		// Lower-casing gives C:\Docs\A.txt and c:\docs\a.txt the same uid.
		return DigestUtils.md5Hex(file.getAbsolutePath().toLowerCase(Locale.ROOT).trim());
	}

	public void commit() {
		logger().info(collection.getName() + ": file system crawl finished");
	}

	/**
	 * Url of a file: under the domain its folder is mapped to (the path below the mapped folder, each segment
	 * url-encoded), else the file uri.
	 */
	public static String getMappedUrl(File file, String domain, Collection collection) {
		// Without a domain there is nothing to map to, so the file uri is used.
		if (domain == null || domain.isBlank()) {
			return file.toURI().toString();
		}
		String path = file.getAbsolutePath().replace('\\', '/');
		for (Object entry : collection.getMappedUrls()) {
			// Each mapping is text that holds a folder, a separator and then the domain. Mappings
			// that do not end with this domain are skipped.
			String mapping = entry == null ? "" : entry.toString().trim();
			if (!mapping.endsWith(domain.trim())) {
				continue;
			}
			String dir = mapping.substring(0, mapping.length() - domain.trim().length()).replaceAll("[|;,=>#\\s]+$", "")
					.trim().replace('\\', '/').replaceAll("/+$", "");
			// The path must lie strictly below the folder, so "D:/share/docs2/x" does not match
			// "D:/share/docs". The first mapping that matches wins.
			if (!dir.isEmpty() && path.startsWith(dir + "/")) {
				String base = domain.trim().replaceAll("/+$", "");
				StringBuilder url = new StringBuilder(base);
				for (String segment : path.substring(dir.length() + 1).split("/")) {
					// Each segment is encoded on its own, which keeps the slashes, and the plus
					// that URLEncoder uses for a space becomes %20, so "my file.txt" becomes
					// "my%20file.txt".
					url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
				}
				return url.toString();
			}
		}
		// No mapping matched the file's folder.
		return file.toURI().toString();
	}

	/** Escapes a name for use as a field name: characters an XML name cannot hold become _xHHHH_. */
	public static String escapeXml(String name) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters and underscores are allowed anywhere, digits, hyphens and dots only after
			// the first character, so "1a b" becomes "_x0031_a_x0020_b".
			boolean valid = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			escaped.append(valid ? String.valueOf(c) : String.format("_x%04X_", (int) c));
		}
		return escaped.toString();
	}

	/** The inheritance flags of an ACL entry as text, e.g. "file_inherit, directory_inherit". */
	public static String displayEntryFlags(Set<AclEntryFlag> flags) {
		// Names are lower-cased and sorted, so the text is the same whatever order the set
		// iterates in. An empty set gives an empty string.
		return flags.stream().map(flag -> flag.name().toLowerCase(Locale.ROOT)).sorted().collect(Collectors.joining(", "));
	}
}
