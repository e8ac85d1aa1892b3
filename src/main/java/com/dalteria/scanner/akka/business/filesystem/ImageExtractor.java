package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.image.VisionOcrParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.searchai.assist.ImageDescriptionDAO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ToXMLContentHandler;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageExtractor {

    static final SBLogger logger;

    /** File formats (upper case) that are handled as image files. */
    public static final Set<String> IMAGE_FILE_FORMATS;

    /** Body text at least this long is not supplemented with OCR text. */
    private static final int minTextLength;

    /** Maximum number of PDF pages rendered for OCR. */
    static final int maxOcrPages;

    /** DPI used when rendering PDF pages to images. */
    private static final int renderDpi;

    private static SBLogger[] loggers;

    private static final String[] strings;

    static {
        setLoggers(null);
        strings = decodeStrings();
        logger = LogManager.getLogger(strings[40]);
        IMAGE_FILE_FORMATS = Set.of(
                strings[55], strings[56],
                strings[33], strings[27],
                strings[26], strings[53],
                strings[32], strings[23],
                strings[19], strings[30], strings[5], strings[0]);
        minTextLength = Integer.getInteger(strings[35], 50);
        maxOcrPages = Integer.getInteger(strings[67], 20);
        renderDpi = Integer.getInteger(strings[54], 200);
    }

    /**
     * Decodes the string table: two length-prefixed segments, each chunk XOR-ed
     * with a per-segment key and a position-dependent mask.
     */
    private static String[] decodeStrings() {
        String[] decoded = new String[71];
        int count = 0;
        String data = "";
        int length = data.length();
        int chunk = 3;
        int pos = -1;
        int key = 84;
        boolean secondSegment = false;
        while (true) {
            pos++;
            decoded[count++] = decodeChunk(data.substring(pos, pos + chunk), key);
            pos += chunk;
            if (pos < length) {
                chunk = data.charAt(pos);
                continue;
            }
            if (secondSegment) {
                break;
            }
            secondSegment = true;
            data = "";
            length = data.length();
            chunk = 11;
            pos = -1;
            key = 99;
        }
        return decoded;
    }

    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 37;
                    break;
                case 4:
                    mask = 84;
                    break;
                case 5:
                    mask = 48;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Same as the eight-argument form, adding the document individually rather than in bulk.
     */
    public static boolean indexWithOptionalImageDescription(Collection collection, XContentBuilder docBuilder,
            String uid, String md5, String format, String imageUrl, boolean generateImageDescription)
            throws CollectionException {
        return indexWithOptionalImageDescription(collection, docBuilder, uid, md5, format, imageUrl,
                generateImageDescription, false);
    }

    public static boolean indexWithOptionalImageDescription(Collection collection, XContentBuilder docBuilder, String uid, String md5,
            String format, String imageUrl, boolean generateImageDescription, boolean bulk)
            throws CollectionException {
        Properties scannerSettings = collection.getScannerSettings();
        String descFileSetting = scannerSettings.getProperty(strings[37], strings[8]);

        boolean doDescription = format != null
                && descFileSetting != null
                && !descFileSetting.trim().isEmpty()
                && Arrays.stream(descFileSetting.split(""))
                .anyMatch(s -> s.trim().equalsIgnoreCase(format));

        boolean describeImageFile = generateImageDescription && doDescription
                && IMAGE_FILE_FORMATS.contains(format.toUpperCase());
        if (describeImageFile) {
            parseDocument(imageUrl, docBuilder, collection);
            return true;
        }

        docBuilder = addOcrText(collection, docBuilder, format, imageUrl);
        boolean addedSuccessfully = bulk
                ? collection.addDocumentsToBulk(docBuilder, uid, md5)
                : collection.addDocument(docBuilder, uid, md5);

        if (addedSuccessfully && generateImageDescription && doDescription) {
            parseDocument(imageUrl, docBuilder, collection);
        }

        return addedSuccessfully;
    }

    /** Whether the given format is an image format configured to be indexed by its description only. */
    public static boolean isImageFileForDescriptionOnly(Collection collection, String format) {
        if (format == null) {
            return false;
        }
        Properties scannerSettings = collection.getScannerSettings();
        String descriptionOnly = scannerSettings.getProperty(strings[49], strings[12]);
        if (!Boolean.parseBoolean(descriptionOnly) || !IMAGE_FILE_FORMATS.contains(format.toUpperCase())) {
            return false;
        }
        String imageFileFormats = collection.getScannerSettings().getProperty(strings[51], strings[65]);
        if (imageFileFormats == null || imageFileFormats.trim().isEmpty()) {
            return false;
        }
        return Arrays.stream(imageFileFormats.split(""))
                .anyMatch(s -> s.trim().equalsIgnoreCase(format));
    }

    // ==================== OCR Enrichment ====================

    /**
     * If the file is not an image file, Vision OCR is selected and available, and the
     * extracted body text in docBuilder is too short, OCR the file's pages or embedded
     * images and append the text to the document.
     *
     * @param collection collection (provides scanner settings including OCR mode)
     * @param docBuilder the XContentBuilder for the document being assembled
     * @param contentType the file's format
     * @param filePath  the source file/URI whose images should be scanned
     * @return updated XContentBuilder, or the given one if nothing was added
     */
    private static XContentBuilder addOcrText(Collection collection, XContentBuilder docBuilder, String contentType,
            String filePath) {
        try {
            if (filePath == null) {
                return docBuilder;
            }

            if (contentType == null || IMAGE_FILE_FORMATS.contains(contentType.toUpperCase())) {
                return docBuilder;
            }
            String ocrSettings = IndexerHelper.getOCR(collection);
            boolean isVision = strings[47].equalsIgnoreCase(ocrSettings);

            if (!isVision || !VisionOcrParser.isAvailable()) {
                return docBuilder;
            }

            JSONObject existingJson = new JSONObject(docBuilder.toString());
            String existingBody = existingJson.optString(strings[59], "");

            if (existingBody.trim().length() >= minTextLength) {
                return docBuilder;
            }

            String ocrContent = ocrEmbeddedImages(filePath, collection);

            if (ocrContent.isEmpty()) {
                return docBuilder;
            }

            String existingBodyTrimmed = existingBody.trim();
            String newBody = existingBodyTrimmed.isEmpty()
                    ? ocrContent
                    : existingBodyTrimmed + strings[63] + ocrContent;

            existingJson.put(strings[64], newBody);
            XContentBuilder updatedBuilder = XContentFactory.jsonBuilder().map(existingJson.toMap());

            logger.info(strings[20] + ocrContent.length() + strings[24]
                    + filePath);
            return updatedBuilder;
        } catch (Exception e) {
            logger.error(strings[44] + filePath + strings[22] + e.getMessage());
            return docBuilder;
        }
    }

    /**
     * OCR the pages of a PDF, or the embedded images of any other file, and return the text.
     *
     * @return the OCR text, or an empty string if the source is not a readable file
     */
    public static String ocrEmbeddedImages(String filePathOrUrl, Collection collection) {
        final Path path = resolvePath(filePathOrUrl);
        if (path == null || !Files.isRegularFile(path)) {
            return "";
        }

        final Path outputDir = Paths.get(CollectionManager.getRealBasePath(), strings[43]);
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            logger.error(strings[16] + outputDir, e);
            return "";
        }

        return isPdfFile(path) ? ocrPdfPages(path, outputDir, collection) :
                extractTextWithEmbedded(path, filePathOrUrl, outputDir, collection);
    }

    /**
     * Resolve a local path or a URI string to a {@link Path}, or {@code null} if it cannot be parsed.
     */
    private static Path resolvePath(String filePath) {
        try {
            if (filePath == null) {
                return null;
            }
            if (!filePath.startsWith(strings[28])
                    && !filePath.startsWith(strings[29])) {
                return Paths.get(filePath);
            }
            return Paths.get(new URI(filePath));
        } catch (URISyntaxException e) {
            logger.error(strings[15] + filePath, e);
        }
        return null;
    }

    /**
     * Check whether the file is a PDF (by extension or by Tika MIME detection).
     */
    private static boolean isPdfFile(Path path) {
        try {
            String fileName = path.getFileName().toString().toLowerCase();
            if (fileName.endsWith(strings[58])) {
                return true;
            }
            // Fallback: use Tika to detect
            String detectedType;
            detectedType = new Tika().detect(path);
            return strings[68]
                    .equals(detectedType);
        } catch (IOException e) {
            return false;
        }
    }

    // ==================== PDF per-page OCR ====================

    /**
     * Render up to {@link #maxOcrPages} pages of a PDF to images and send each
     * through the vision OCR parser.
     *
     * @param pdf          path to the PDF file
     * @param outputDir    temp directory for rendered page images
     * @param collection   collection passed to the vision OCR parser
     * @return concatenated OCR text from all pages, or empty string
     */
    private static String ocrPdfPages(Path pdf, Path outputDir, Collection collection) {
        StringBuilder allText = new StringBuilder();
        int pageCount = 0;

        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            PDFRenderer renderer = new PDFRenderer(doc);
            int totalPages = doc.getNumberOfPages();
            int pagesToProcess = Math.min(totalPages, maxOcrPages);
            if (totalPages > pagesToProcess) {
                logger.info(strings[57] + pdf.getFileName() + strings[38]
                        + totalPages + strings[10] + pagesToProcess + strings[21]);
            }
            for (int pageIdx = 0; pageIdx < pagesToProcess; pageIdx++) {
                // Unique temp filename per page
                long nanos = System.nanoTime();
                int pageNum = pageIdx + 1;
                Path tmpPng = outputDir.resolve(strings[36]
                        + nanos + "" + pageNum + strings[45]);
                boolean pageDone = false;
                try {
                    BufferedImage bim = renderer.renderImageWithDPI(pageIdx, renderDpi, ImageType.RGB);
                    ImageIO.write(bim, strings[66], tmpPng.toFile());

                    VisionOcrParser parser = new VisionOcrParser(tmpPng.toUri().toURL(), collection);
                    String pageText = parser.parseContent();
                    if (pageText != null && !pageText.isBlank()) {
                        allText.append(pageText).append(strings[60]);
                        pageCount++;
                    }
                    pageDone = true;
                } catch (Throwable e) {
                    logger.error(strings[61] + (pageIdx + 1) + strings[11]
                            + pdf.getFileName() + strings[22] + e.getMessage());
                } finally {
                    // Always clean up the per-page temp file
                    try {
                        Files.deleteIfExists(tmpPng);
                    } catch (IOException e) {
                        if (pageDone) {
                            logger.error(strings[3] + tmpPng + strings[39] + e.getMessage());
                        } else {
                            logger.error(strings[4] + tmpPng + strings[2] + e.getMessage());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error(strings[13] + pdf.getFileName()
                    + strings[22] + e.getMessage());
        }

        if (pageCount > 0) {
            logger.info(strings[50] + pageCount + strings[42] + pdf.getFileName());
        }
        return allText.toString().trim();
    }

    // ==================== Embedded image extraction ====================

    /**
     * Use Tika's {@link EmbeddedDocumentExtractor} to walk embedded images,
     * OCR each one via Vision, and accumulate the OCR text.
     *
     * @param file       path to the file to parse
     * @param filePath   the original source path or URI
     * @param outputDir  temp directory for extracted images
     * @param collection collection passed to the extractor
     * @return the accumulated OCR text
     */
    private static String extractTextWithEmbedded(Path file, String filePath, Path outputDir, Collection collection) {
        StringBuilder ocrContent = new StringBuilder();
        AutoDetectParser parser = new AutoDetectParser();
        ParseContext context = new ParseContext();

        // Wire up embedded image extractor: each embedded image is OCR'd
        OcrEmbeddedExtractor pdfExtractor = new OcrEmbeddedExtractor(outputDir, collection, ocrContent, filePath);

        context.set(EmbeddedDocumentExtractor.class, pdfExtractor);
        context.set(AutoDetectParser.class, parser);
        configurePdfParser(context);

        // DefaultHandler discards body text; we only care about OCR text
        try (InputStream is = Files.newInputStream(file)) {
            parser.parse(is, new DefaultHandler(),
                    new Metadata(), context);
        } catch (Throwable e) {
            logger.error(strings[52] + filePath + strings[25] + e.getMessage());
        }

        return ocrContent.toString().trim();
    }

    /**
     * Configure the PDF parser to extract inline images, each unique image only once.
     */
    private static void configurePdfParser(ParseContext context) {
        PDFParserConfig pdfConfig = new PDFParserConfig();
        pdfConfig.setExtractInlineImages(true);
        pdfConfig.setExtractUniqueInlineImagesOnly(true);
        context.set(PDFParserConfig.class, pdfConfig);
    }

    // ==================== Image description ====================

    /**
     * Parses a document from the given file path or URI. An image file is copied to a
     * temporary directory and described via {@link ImageDescriptionDAO}; for any other
     * file the embedded images are passed to an {@link EmbeddedImageExtractor}.
     */
    public static void parseDocument(String filePathOrUrl, XContentBuilder docBuilder, Collection collection) {
        Path path;
        ImageDescriptionDAO imageDescriptionDAO = new ImageDescriptionDAO();
        Map<String, String> image = new HashMap<>();
        AutoDetectParser parser = new AutoDetectParser();
        ContentHandler handler = new ToXMLContentHandler();
        Metadata metadata = new Metadata();
        ParseContext parseContext = new ParseContext();
        String realBasePath = CollectionManager.getRealBasePath();
        File tempDir = new File(realBasePath + File.separator + strings[69]);
        Path directoryPath = Paths.get(tempDir.toString());
        try {
            Files.createDirectories(directoryPath);
        } catch (IOException e) {
            logger.error(strings[6] + tempDir, e);
        }

        // Document key used to name extracted image files
        JSONObject jsonObject = new JSONObject(docBuilder.toString());

        String md5 = jsonObject.getString(strings[18]);
        if (filePathOrUrl.startsWith(strings[41])
                || filePathOrUrl.startsWith(strings[48])) {
            try {
                path = Paths.get(new URI(filePathOrUrl));
            } catch (URISyntaxException e1) {
                logger.error(strings[7] + filePathOrUrl, e1);
                return;
            }
        } else {
            path = Paths.get(filePathOrUrl);
        }
        Tika tika = new Tika();
        String contentType;
        try {
            contentType = tika.detect(path);
        } catch (IOException e1) {
            logger.error(strings[34] + filePathOrUrl, e1);
            return;
        }
        if (contentType.startsWith(strings[1])) {
            String imagePath = contentType.split("")[1];
            String filename = md5 + strings[31]
                    + imagePath;
            Path imgPath = directoryPath.resolve(filename);
            boolean described = false;
            try {
                Files.copy(path, imgPath, StandardCopyOption.REPLACE_EXISTING);
                image.put(strings[14], md5 + strings[17]);
                image.put(strings[9], imgPath.toString());
                imageDescriptionDAO.describeImageFromPath(image, docBuilder, collection);
                described = true;
            } catch (IOException e) {
                logger.error(strings[46] + filePathOrUrl + "" + e.getMessage());
            } finally {
                // Always clean up the image file
                try {
                    Files.deleteIfExists(imgPath);
                } catch (IOException e) {
                    if (described) {
                        logger.error(strings[70] + imgPath + strings[2] + e.getMessage());
                    } else {
                        logger.error(strings[62] + imgPath + strings[2] + e.getMessage());
                    }
                }
            }
            return;
        }
        EmbeddedImageExtractor embeddedExtractor
                = new EmbeddedImageExtractor(md5, directoryPath, image, imageDescriptionDAO, docBuilder, collection);
        parseContext.set(EmbeddedDocumentExtractor.class, embeddedExtractor);
        parseContext.set(AutoDetectParser.class, parser);
        configurePdfParser(parseContext);
        try (InputStream stream = Files.newInputStream(path)) {
            parser.parse(stream, handler, metadata, parseContext);
            handler.toString();
        } catch (IOException | SAXException | TikaException e) {
            logger.error(e);
        }
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    public static void setLoggers(SBLogger[] loggers) {
        ImageExtractor.loggers = loggers;
    }
}
