/*
 * Gathers indexer helpers. One checks names against the reserved field names of FieldsEnum, one
 * turns a record's field map into a DalteRiaDocument for a collection, and one sweeps stale files
 * from the JVM temp directory.
 */
package com.dalteria.util;

import com.dalteria.index.Collection;
import com.dalteria.index.DalteRiaDocument;
import com.dalteria.index.FieldsEnum;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers shared by the indexers: reserved field names, documents built from record fields, temporary file clean-up.
 */
public final class IndexUtils {

	/** Field names that the indexer writes itself and that source metadata may not overwrite. */
	private static final Set<String> RESERVED = Stream.of(FieldsEnum.values()).map(FieldsEnum::toString)
			.collect(Collectors.toUnmodifiableSet());

	/** Temporary files older than this are deleted by {@link #deleteTempFiles()}. */
	private static final long TEMP_FILE_MAX_AGE = TimeUnit.DAYS.toMillis(1);

	private IndexUtils() {
	}

	public static boolean isReservedKeywords(String key) {
		// Trims and lowercases the key before the lookup, so it can match only enum strings that
		// are lowercase; null is never reserved.
		return key != null && RESERVED.contains(key.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Builds the document of one record: its fields are kept as source fields, their values make up the content,
	 * and the title, description, keywords and URL come from the record's fields of those names when it has them.
	 */
	public static DalteRiaDocument getIndexDocument(Map<String, String> fields, String id, String contentType,
			Collection collection, String source) {
		DalteRiaDocument document = new DalteRiaDocument();
		document.setUid(id);
		// URL and title fall back to the record id when the key is absent, and description and
		// keywords fall back to empty strings. A key present with a null value still gives null,
		// because getOrDefault only covers missing keys.
		document.setUrl(fields.getOrDefault(FieldsEnum.URL.toString(), id));
		document.setTitle(fields.getOrDefault(FieldsEnum.TITLE.toString(), id));
		document.setDescription(fields.getOrDefault(FieldsEnum.DESCRIPTION.toString(), ""));
		document.setKeywords(fields.getOrDefault(FieldsEnum.KEYWORDS.toString(), ""));
		// Content is every non-blank value joined by spaces in the map's iteration order, so the
		// title and URL values also appear in it.
		document.setContent(fields.values().stream().filter(v -> v != null && !v.isBlank())
				.collect(Collectors.joining(" ")));
		document.setContentType(contentType);
		document.setSource(source);
		// The collection must be non-null; its id and name tag the document.
		document.setCol(collection.getCollectionID());
		document.setColname(collection.getName());
		// The index date is the build time, formatted in UTC.
		document.setIndexDate(DateTimeUtils.nowUtcString());
		document.setSourceMap(fields);
		return document;
	}

	/** Deletes the regular files of the temporary directory that were last modified more than a day ago. */
	public static void deleteTempFiles() {
		// The File::isFile filter keeps regular files only, so subdirectories are never touched.
		// listFiles returns null when the directory cannot be listed, which is handled next.
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles(File::isFile);
		if (files == null) {
			return;
		}
		// The cutoff is now minus 24 hours. A file changed 25 hours ago is deleted, and one
		// changed 23 hours ago stays.
		long cutoff = System.currentTimeMillis() - TEMP_FILE_MAX_AGE;
		for (File file : files) {
			if (file.lastModified() < cutoff) {
				// The boolean result is ignored, so a file that cannot be deleted is skipped
				// silently and tried again on the next run.
				file.delete();
			}
		}
	}
}
