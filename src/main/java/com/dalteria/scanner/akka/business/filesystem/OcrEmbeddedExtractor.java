/*
 * Hooks into Tika's handling of embedded documents to run OCR on the images inside a document.
 * Tika asks shouldParseEmbedded about each embedded resource, and only images reach parseEmbedded.
 * parseEmbedded writes the image to a file under outputDir, passes that file's url to
 * VisionOcrParser, appends any text to the ocrContent builder it shares with its creator, and then
 * deletes the file.
 */
package com.dalteria.scanner.akka.business.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.xml.sax.ContentHandler;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.image.VisionOcrParser;

/**
 * Tika extractor of the embedded images of a document: each image is copied to the output folder, read by the
 * vision OCR and its text appended to the OCR text of the document; other embedded documents are skipped.
 */
class OcrEmbeddedExtractor implements EmbeddedDocumentExtractor {

	private static final SBLogger logger = LogManager.getLogger(OcrEmbeddedExtractor.class.getName());

	private final Path outputDir;
	private final Collection collection;
	/**
	 * Shared with the creator: each text is appended here trimmed and followed by a newline.
	 */
	private final StringBuilder ocrContent;
	private final String filePath;
	/**
	 * Counts the images this extractor has written. Together with the nano time it keeps file
	 * names distinct.
	 */
	private int counter;

	OcrEmbeddedExtractor(Path outputDir, Collection collection, StringBuilder ocrContent, String filePath) {
		this.outputDir = outputDir;
		this.collection = collection;
		this.ocrContent = ocrContent;
		this.filePath = filePath;
	}

	/** Only images are read. */
	@Override
	public boolean shouldParseEmbedded(Metadata metadata) {
		return isImage(metadata.get(Metadata.CONTENT_TYPE));
	}

	static boolean isImage(String contentType) {
		// A missing or unparsable content type counts as not an image. Only the top-level type is
		// compared, so image/png and image/svg+xml both pass.
		MediaType type = contentType == null ? null : MediaType.parse(contentType);
		return type != null && "image".equals(type.getType());
	}

	@Override
	public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
			throws IOException {
		// The subtype becomes the file extension, so an image/jpeg part is written as
		// ocr-<nanos>-<n>.jpeg.
		String subtype = MediaType.parse(metadata.get(Metadata.CONTENT_TYPE)).getSubtype();
		Path image = outputDir.resolve("ocr-" + System.nanoTime() + "-" + (++counter) + "." + subtype);
		try {
			Files.copy(stream, image, StandardCopyOption.REPLACE_EXISTING);
			String text = new VisionOcrParser(image.toUri().toURL(), collection).parseContent();
			if (text != null && !text.isBlank()) {
				ocrContent.append(text.trim()).append('\n');
			}
		} catch (IOException | RuntimeException e) {
			logger.error("OCR of an embedded image of " + filePath + " failed: " + e.getMessage());
		} finally {
			// The image file is deleted whether or not OCR succeeded. A failed delete throws
			// IOException to the caller.
			Files.deleteIfExists(image);
		}
	}
}
