/*
 * Indexes one Drive item per call. exportType picks a text export for Google Docs, Sheets and
 * Slides. Other Google Apps types are skipped, and ordinary files are downloaded as stored. The
 * stream goes to IndexerHelper.indexStream with a file name whose extension steers the choice of
 * parser, and read failures are logged and returned as false.
 */
package com.dalteria.scanner.akka.business.googledrive;

import java.io.IOException;
import java.io.InputStream;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.googledrive.DriveURLToIndex;
import com.google.api.services.drive.Drive;

/**
 * Indexes Google Drive files: downloads a file's content (Google Docs, Sheets and Slides are exported as text or CSV),
 * parses it by its format and indexes it under its web link.
 */
public class DrivePageIndexer {

	static final String SOURCE = "Google Drive";
	static final String GOOGLE_APPS = "application/vnd.google-apps.";
	private static final SBLogger logger = LogManager.getLogger(DrivePageIndexer.class.getName());

	private final Collection collection;

	public DrivePageIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(DriveURLToIndex item) {
		String mimeType = item.getMimeType() == null ? "" : item.getMimeType();
		String export = exportType(mimeType);
		// Google Apps types with no export, a form for example, are skipped and reported as not
		// indexed.
		if (mimeType.startsWith(GOOGLE_APPS) && export == null) {
			return false;
		}
		Drive.Files files = item.getService().files();
		// try-with-resources closes the download stream after indexing, whether or not indexing
		// succeeds.
		try (InputStream in = export != null ? files.export(item.getId(), export).executeMediaAsInputStream()
				: files.get(item.getId()).executeMediaAsInputStream()) {
			// The added extension lets the parser be chosen by name: an exported document "Notes"
			// is indexed as "Notes.txt" and a sheet "Budget" as "Budget.csv". Downloaded files
			// keep their own name.
			String name = item.getFileName() + (export == null ? "" : "text/csv".equals(export) ? ".csv" : ".txt");
			return IndexerHelper.indexStream(collection, in, name, item.getUrl(), SOURCE);
		} catch (IOException e) {
			logger.error(collection.getName() + ": Google Drive file " + item.getFileName() + " could not be read: " + e.getMessage());
			return false;
		}
	}

	/** Export format of a Google Apps document (null for other files and for apps that cannot be exported as text). */
	static String exportType(String mimeType) {
		// Docs and Slides export as plain text and Sheets as CSV. Every other type, ordinary files
		// included, gives null.
		return switch (mimeType) {
		case GOOGLE_APPS + "document", GOOGLE_APPS + "presentation" -> "text/plain";
		case GOOGLE_APPS + "spreadsheet" -> "text/csv";
		default -> null;
		};
	}
}
