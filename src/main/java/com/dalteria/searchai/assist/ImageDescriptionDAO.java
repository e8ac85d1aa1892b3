package com.dalteria.searchai.assist;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.SearchAIManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class ImageDescriptionDAO {

    // Resize parameters
    private static final int MAX_WIDTH = 1024;
    private static final int MAX_HEIGHT = 1024;

    private static final SBLogger imageLogger;

    public static final String STATUS;

    private final LLMPromptManager promptManager = LLMPromptManager.getInstance();

    private static final String descriptionField;

    private static final SBLogger logger;
    private static SBLogger indexLogger;

    private static final String[] STRINGS;

    // Decodes the string table
    static {
        String[] table = new String[127];
        int count = decodeSegment("", '\u000e', 56, table, 0);
        decodeSegment("", '\u001a', 35, table, count);
        STRINGS = table;
        STATUS = STRINGS[85];
        descriptionField = STRINGS[106];
        imageLogger = LogManager.getLogger(STRINGS[105]);
        logger = LogManager.getLogger(STRINGS[39]);
        indexLogger = LogManager.getLogger(STRINGS[81]);
    }

    private static int decodeSegment(String encoded, int firstLength, int key, String[] table, int count) {
        int length = encoded.length();
        int chunkLength = firstLength;
        int position = 0;
        while (true) {
            table[count++] = decodeChunk(encoded.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            // Each following chunk is prefixed by its length
            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    private static String decodeChunk(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 97;
                    break;
                case 4:
                    mask = 44;
                    break;
                case 5:
                    mask = 124;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Function to process Images from the filepath to get description from LLM and store into the index
     * @param metadata -> Source Data including the image path
     * @param xContentBuilder -> Json object of all the other fields in the source
     * @param collection -> Collection object
     */
    public void describeImageFromPath(Map<String, String> metadata, XContentBuilder xContentBuilder, Collection collection) {
        String imagePath = metadata.get(STRINGS[79]);

        try {
            logger.info(STRINGS[23] + imagePath);

            File imageFile = new File(imagePath);

            if (!imageFile.exists() || !imageFile.isFile()) {
                logger.info(STRINGS[108] + imagePath);
                return;
            }

            // Read the image bytes and encode it
            String encodedImage = getBase64EncodedImage(imageFile,0.6f);

            // If encoding fails then return
            if (encodedImage == null) {
                logger.error(STRINGS[59] + imagePath);
                return;
            }

            // Image model from the AI settings
            String model = SearchAIManager.getSearchAIAssistImageModel();

            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put(STRINGS[4], model);
            requestMap.put(STRINGS[60], false);
            List<Map<String, Object>> messages = new ArrayList<>();
            Map<String, Object> message = new HashMap<>();
            message.put(STRINGS[98], STRINGS[42]);
            message.put(STRINGS[33], promptManager.getImageDescriptionPrompt(collection));
            message.put(STRINGS[53], Collections.singletonList(encodedImage));
            messages.add(message);
            requestMap.put(STRINGS[116], messages);
            Map<String, Object> options = new HashMap<>();
            options.put(STRINGS[73], 0.0);
            requestMap.put(STRINGS[92], options);

            // Request the description from the LLM
            String imageDescription = LLMService.getInstanceForCollectionOrTask(collection, STRINGS[47]).chat(requestMap, false);

            // Fetch the scanner settings in the collection to process the image
            Properties scannerSettings = collection.getScannerSettings();
            boolean includeBase64InRecord = Boolean.parseBoolean(scannerSettings.getProperty(STRINGS[32], STRINGS[26]));

            // Check if original image should be indexed to the index
            if (includeBase64InRecord) {
                // Get the base64 encoded images
                String originalEncodedImage = getBase64EncodedImage(imageFile,0.1f);

                if (originalEncodedImage != null) {
                    // Add base64 image to metadata if enabled
                    metadata.put(STRINGS[18], originalEncodedImage);
                } else {
                    logger.error(STRINGS[17] + imagePath);
                    return;
                }
            }

            // Index the image document to the index
           indexImageDocument(imagePath, imageDescription, metadata, xContentBuilder, collection);

        } catch (Exception e) {
            logger.error(STRINGS[7] + imagePath + STRINGS[82] + e.getMessage());
        }
    }

    /**
     * Function to get the base64 string from the image file
     * @param imageFile -> image file
     * @return -> base64 encoded string
     */
    public static String getBase64EncodedImage(File imageFile, float imageScale) {
        try {
            // Read all bytes from the image file
            byte[] fileContent = Files.readAllBytes(imageFile.toPath());

            String contentType = Files.probeContentType(imageFile.toPath());
            if (contentType == null) {
                return null;
            }

            // Resize and compress the image based on file type
            byte[] processedImage = resizeAndCompressImage(fileContent,
                    contentType.toLowerCase(), imageScale);

            // Encode bytes to base64 string
            if (processedImage != null && processedImage.length > 0) {
                String base64Image = Base64.getEncoder().encodeToString(processedImage);
                logger.info(STRINGS[46] + base64Image.length());
                return base64Image;
            } else {
                logger.error(STRINGS[10]);
                return Base64.getEncoder().encodeToString(fileContent);
            }

        } catch (Exception e) {
            logger.error(STRINGS[14] + e.getMessage(), e);
            // Fall back to simple encoding without processing
            try {
                byte[] fileContent = Files.readAllBytes(imageFile.toPath());
                return Base64.getEncoder().encodeToString(fileContent);
            } catch (IOException ioException) {
                logger.error(STRINGS[12] + ioException.getMessage(), ioException);
                return null;
            }
        }
    }

    /**
     * Function to index the image description, path, and metadata into the index
     * @param imagePath -> The image path
     * @param imageDescription -> The image description fetched from LLM
     * @param existingData -> The Source fields of the document
     * @param existingContentBuilder -> The rest of the fields would be added to this
     * @param collection -> The collection object
     */
    private boolean indexImageDocument(String imagePath, String imageDescription, Map<String, String> existingData, XContentBuilder existingContentBuilder, Collection collection) throws Exception {

        // Whether the document was indexed
        boolean result = false;
        String imageTitle = "";
        String imageAlt = "";
        long startTime = System.currentTimeMillis();

        // Parse existing content builder to JSONObject
        JSONObject existingJson = new JSONObject(existingContentBuilder.toString());

        // Initialize patterns
        Pattern titlePattern = Pattern.compile(STRINGS[38], Pattern.CASE_INSENSITIVE);
        Pattern altPattern = Pattern.compile(STRINGS[50], Pattern.CASE_INSENSITIVE);

        if (imageDescription != null) {
            for (String line : imageDescription.split("\n")) {
                Matcher titleMatcher = titlePattern.matcher(line);
                Matcher altMatcher = altPattern.matcher(line);
                if (titleMatcher.find()) {
                    imageTitle = titleMatcher.group(1).trim();
                } else if (altMatcher.find()) {
                    imageAlt = altMatcher.group(1).trim();
                }
            }
        }
        String contentHash = DigestUtils.md5Hex(imageAlt);

        // Check for previous indexed images
        String documentId = existingData.get(STRINGS[71]);
        Map<String, Object> existingDoc = null;

        try {
            // Get existing document if any
            existingDoc = SearchClientFactory.getClient().getDocument(collection.getFileName(), documentId);

            // Compare hashes if document exists
            boolean hashChanged = true;
            if (existingDoc != null) {
                Object existingHash = existingDoc.get(STRINGS[61]);
                hashChanged = !contentHash.equals(existingHash);
            }

            XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();

            // Define a set of fields to exclude from indexing
            Set<String> excludedFields = new HashSet<>(Arrays.asList(
                    STRINGS[43], STRINGS[16], STRINGS[99], STRINGS[118],
                    STRINGS[100], STRINGS[24], STRINGS[55], STRINGS[122],
                    STRINGS[95], STRINGS[2], STRINGS[25]));

            // Index fields from the input JSONObject except for the excluded fields
            for (String key : existingJson.keySet()) {
                if (!excludedFields.contains(key)) {
                    contentBuilder.field(key, existingJson.get(key));
                }
            }

            // Add our AI description fields
            contentBuilder.field(STRINGS[126], imageTitle);
            contentBuilder.field(STRINGS[21], imageAlt);
            contentBuilder.field(STRINGS[113], imagePath);
            contentBuilder.field(STRINGS[99], imageAlt);
            contentBuilder.field(STRINGS[36], imageAlt);
            contentBuilder.field(STRINGS[3], documentId);
            contentBuilder.field(STRINGS[54], STRINGS[87]);
            contentBuilder.field(STRINGS[114], imageTitle);
            contentBuilder.field(STRINGS[55], contentHash);

            // Fetch the settings from AI assist
            boolean includeBase64InRecord = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[20], STRINGS[72]));

            if (includeBase64InRecord) {
                // Add base64 if available
                String base64Image = existingData.get(STRINGS[109]);

                contentBuilder.field(STRINGS[52], base64Image);
            }

            // Get the setting for generating embeddings
            boolean isEmbeddingsEnabled = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[91], STRINGS[72]));

            // Create the final content and vector
            if (isEmbeddingsEnabled) {
                // Create final content combining all descriptions
                if (hashChanged) {
                    StringBuilder finalContentBuilder = new StringBuilder();

                    // Add title and alt
                    finalContentBuilder.append(normalizeText(imageTitle)).append(" ").append(normalizeText(imageAlt)).append(" ");

                    // Handle existing summary with spaced characters if present
                    String existingSummary = (existingDoc != null && existingDoc.containsKey(STRINGS[76]))
                            ? (String) existingDoc.get(STRINGS[110])
                            : null;

                    if (existingSummary != null && !existingSummary.isEmpty()) {
                        contentBuilder.field(STRINGS[110], existingSummary);
                        finalContentBuilder.append(normalizeText(spaceOutCharacters(existingSummary))).append(" ");
                    }

                    // Final content cleanup
                    String finalContent = finalContentBuilder.toString().trim();

                    // Save the new content to the index
                    contentBuilder.field(STRINGS[45], finalContent);

                    // Generate embeddings for the final description
                    List<Float> vector = EmbeddingModelSingleton.getInstance().embed(finalContent).content().vectorAsList();
                    contentBuilder.field(STRINGS[6], vector);

                    indexLogger.info(collection.getName() + STRINGS[125]);
                } else {
                    // If hash is the same and document exists, preserve existing content
                    if (existingDoc != null) {
                        contentBuilder.field(STRINGS[45], existingDoc.get(STRINGS[45]));
                        contentBuilder.field(STRINGS[6], existingDoc.get(STRINGS[6]));
                        if (existingDoc.containsKey(STRINGS[110])) {
                            contentBuilder.field(STRINGS[110], existingDoc.get(STRINGS[110]));
                        }
                    }
                }

            }

            // Close the JSON builder before indexing
            contentBuilder.endObject();
            contentBuilder.close();

            long endTime = System.currentTimeMillis();

            // Index the document to the index
            result = collection.addDocument(contentBuilder, documentId, contentHash);


            if (result) {
                indexLogger.info(collection.getName() + STRINGS[67] +
                        imagePath + STRINGS[107] + (endTime - startTime) + STRINGS[57]);
            }

        } catch (Exception e) {
            logger.error(STRINGS[93] + imagePath, e);
        }

        // Return true if indexed to the document
        return result;
    }

    private String spaceOutCharacters(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Split into characters and join with spaces
        return String.join(" ", text.split(""));
    }

    /**
     * Function to normalize text
     */
    private static String normalizeText(String text) {

        text = text.replaceAll(STRINGS[0], "")
                .replaceAll(STRINGS[64], " ").trim();

        return text;
    }

    /**
     * Function to resize and compress the image
     * @param imageBytes -> The image file bytes
     * @return -> The processed image bytes, or the original image bytes if not processed or on error
     */
    public static byte[] resizeAndCompressImage(byte[] imageBytes, String originalContentType, float quality) {
        if (imageBytes == null || imageBytes.length == 0) {
            imageLogger.error(STRINGS[13]);
            return imageBytes;
        }

        try {
            // Convert HEIC to JPEG first
            if (HeicImageConverter.isHeic(originalContentType)) {
                imageLogger.info(STRINGS[1]);
                imageBytes = HeicImageConverter.convertToJpeg(imageBytes);
                originalContentType = STRINGS[123];
            }

            // Read the image
            BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));

            if (originalImage == null) {
                imageLogger.error(STRINGS[111]);
                return imageBytes;
            }

            // Determine output format based on the content type
            String outputFormat = STRINGS[124];

            // Check if image has transparency
            boolean hasAlpha = originalImage.getColorModel().hasAlpha();

            if (originalContentType.contains(STRINGS[62])) {
                outputFormat = STRINGS[15];
            } else if (originalContentType.contains(STRINGS[37])) {
                outputFormat = STRINGS[69];
            } else if (originalContentType.contains(STRINGS[115])) {
                outputFormat = STRINGS[48];
            } else if (originalContentType.contains(STRINGS[49])) {
                outputFormat = STRINGS[89];
            } else if (originalContentType.contains(STRINGS[29]) || originalContentType.contains(STRINGS[5])) {
                outputFormat = STRINGS[77];
            }

            imageLogger.info(STRINGS[119] + originalImage.getWidth() + "" + originalImage.getHeight() +
                    STRINGS[117] + outputFormat + STRINGS[27] + hasAlpha);

            // Get original dimensions
            int originalWidth = originalImage.getWidth();
            int originalHeight = originalImage.getHeight();

            // Switch the output format for images without transparency
            if (outputFormat.equals(STRINGS[15]) && !hasAlpha) {
                imageLogger.info(STRINGS[30]);
                outputFormat = STRINGS[77];
            }

            // Image within size limits: return it unchanged or only compress it
            if (originalWidth <= MAX_WIDTH && originalHeight <= MAX_HEIGHT) {
                if (hasAlpha && originalContentType.contains(STRINGS[15])) {
                    imageLogger.info(STRINGS[102]);
                    return imageBytes;
                }

                if (!outputFormat.equals(STRINGS[77]) && !outputFormat.equals(STRINGS[89])) {
                    imageLogger.info(STRINGS[58]);
                    return imageBytes;
                }

                imageLogger.info(STRINGS[80]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(STRINGS[77]);
                if (writers.hasNext()) {
                    ImageWriter writer = writers.next();
                    ImageWriteParam param = writer.getDefaultWriteParam();

                    // Set compression quality
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(quality);

                    // Write compressed image
                    writer.setOutput(new MemoryCacheImageOutputStream(baos));
                    writer.write(null, new IIOImage(originalImage, null, null), param);
                    writer.dispose();

                    byte[] compressedBytes = baos.toByteArray();
                    imageLogger.info(STRINGS[120] + imageBytes.length +
                            STRINGS[112] + compressedBytes.length + STRINGS[84]);
                    return compressedBytes;
                } else {
                    throw new IllegalStateException(STRINGS[44]);
                }
            }

            // Calculate new dimensions for large images
            int newWidth = originalWidth;
            int newHeight = originalHeight;

            if (originalWidth > MAX_WIDTH) {
                newWidth = MAX_WIDTH;
                newHeight = (newWidth * originalHeight) / originalWidth;
            }

            if (newHeight > MAX_HEIGHT) {
                newHeight = MAX_HEIGHT;
                newWidth = (newHeight * originalWidth) / originalHeight;
            }

            imageLogger.info(STRINGS[97] + newWidth + "" + newHeight);

            // Create resized image with appropriate type
            BufferedImage resizedImage;
            if (hasAlpha) {
                resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            } else {
                resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            }

            Graphics2D g = resizedImage.createGraphics();

            // Set rendering hints for better quality with reasonable performance
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Fill with transparent background if image has alpha
            if (hasAlpha) {
                g.setComposite(AlphaComposite.Src);
                g.setColor(new Color(0, 0, 0, 0));
                g.fillRect(0, 0, newWidth, newHeight);
            }

            // Draw the image
            g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
            g.dispose();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Choose the output writer based on the output format
            if (outputFormat.equals(STRINGS[77]) || outputFormat.equals(STRINGS[89])) {
                imageLogger.info(STRINGS[86] + quality);

                Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(STRINGS[77]);
                if (writers.hasNext()) {
                    ImageWriter writer = writers.next();
                    ImageWriteParam param = writer.getDefaultWriteParam();

                    // Set compression quality
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(quality);

                    // Write compressed image
                    writer.setOutput(new MemoryCacheImageOutputStream(baos));
                    writer.write(null, new IIOImage(resizedImage, null, null), param);
                    writer.dispose();
                } else {
                    throw new IllegalStateException(STRINGS[103]);
                }
            } else if (outputFormat.equals(STRINGS[15])) {
                if (hasAlpha) {
                    imageLogger.info(STRINGS[121]);
                    ImageIO.write(resizedImage, outputFormat, baos);
                } else {
                    imageLogger.info(STRINGS[74]);
                    outputFormat = STRINGS[77];

                    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(STRINGS[77]);
                    if (writers.hasNext()) {
                        ImageWriter writer = writers.next();
                        ImageWriteParam param = writer.getDefaultWriteParam();

                        // Set compression quality
                        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        param.setCompressionQuality(quality);

                        // Write compressed image
                        writer.setOutput(new MemoryCacheImageOutputStream(baos));
                        writer.write(null, new IIOImage(resizedImage, null, null), param);
                        writer.dispose();
                    } else {
                        throw new IllegalStateException(STRINGS[103]);
                    }
                }
            } else {
                // Use original format
                imageLogger.info(STRINGS[66] + outputFormat);
                ImageIO.write(resizedImage, outputFormat, baos);
            }

            byte[] resizedImageBytes = baos.toByteArray();

            // Only use resized version if it's not larger than original
            if (resizedImageBytes.length <= imageBytes.length) {
                imageLogger.info(STRINGS[19] + imageBytes.length +
                        STRINGS[51] + resizedImageBytes.length + STRINGS[68] +
                        (resizedImageBytes.length * 100 / imageBytes.length) + STRINGS[11]);
                return resizedImageBytes;
            } else {
                imageLogger.info(STRINGS[78] +
                        imageBytes.length + STRINGS[104] + resizedImageBytes.length + STRINGS[70]);
                return imageBytes;
            }

        } catch (Exception e) {
            imageLogger.error(STRINGS[35] + e.getMessage(), e);
            return imageBytes; // Return original bytes if processing fails
        }
    }

    /**
     * Generates a descriptive caption for an image stored on disk.
     * Uses a retry mechanism for failed LLM calls.
     *
     * @param imagePath  The path to the image file.
     * @param collection The collection context for prompts and LLM configuration.
     * @return The generated image description, or null if it fails.
     */
    public String productDiscoveryImageDescription(String imagePath, Collection collection) {
        logger.info(STRINGS[40] + imagePath);

        File imageFile = new File(imagePath);

        if (!imageFile.exists() || !imageFile.isFile()) {
            logger.info(STRINGS[41] + imagePath);
            return null;
        }

        String base64Image = getBase64EncodedImage(imageFile, 0.1f);

        if (base64Image == null) {
            logger.error(STRINGS[88] + imagePath);
            return null;
        }

        // --- Retry Logic ---
        int maxRetries = 2;
        long retryDelayMillis = 2000; // Wait 2 seconds between retries

        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                String model = SearchAIManager.getSearchAIAssistImageModel();

                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put(STRINGS[75], model);
                requestMap.put(STRINGS[28], false);
                List<Map<String, Object>> messages = new ArrayList<>();
                Map<String, Object> message = new HashMap<>();
                message.put(STRINGS[22], STRINGS[8]);
                message.put(STRINGS[99], promptManager.getImageDescriptionPrompt(collection));
                message.put(STRINGS[96], Collections.singletonList(base64Image));
                messages.add(message);
                requestMap.put(STRINGS[9], messages);
                requestMap.put(STRINGS[31], Collections.singletonMap(STRINGS[101], 0.0));

                String responseText = LLMService.getInstanceForCollectionOrTask(collection, STRINGS[34]).chat(requestMap, false);

                // Pattern for extracting the description from the response
                Pattern descriptionPattern = Pattern.compile(STRINGS[83], Pattern.CASE_INSENSITIVE);

                if (responseText == null) {
                    return null;
                }

                for (String line : responseText.split("\n")) {
                    Matcher matcher = descriptionPattern.matcher(line);
                    if (matcher.find()) {
                        logger.info(STRINGS[56] + imagePath);
                        return matcher.group(1).trim();
                    }
                }

                return null;

            } catch (Exception e) {
                logger.error(STRINGS[63] + attempt + STRINGS[94] + imagePath);

                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error(STRINGS[65] + maxRetries + STRINGS[90] + imagePath);
                    return null;
                }
            }
        }

        return null;
    }

}
