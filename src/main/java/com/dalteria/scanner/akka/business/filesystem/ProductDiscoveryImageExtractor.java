/*
 * Turns an image URL, or a JSON array holding image URLs, into a product description.
 * parseImageUrl normalises the input to a single URL. processImageUrl checks that the URL serves
 * an image, downloads it to a per-id temporary file under the collection base path, and passes
 * that file path to ImageDescriptionDAO. Every failure is logged and yields null rather than an
 * exception, except thread interruption. Log texts come from a static table filled once when the
 * class loads.
 */
package com.dalteria.scanner.akka.business.filesystem;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.assist.ImageDescriptionDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.tika.Tika;
import org.json.JSONArray;

/**
 * This class provides utility methods for extracting image descriptions for product discovery purposes.
 */

public class ProductDiscoveryImageExtractor {

    /**
     * Has 17 slots; the two decode calls in the static block must fill every index read below.
     */
    private static final String[] messages = new String[17];

    // Decodes the message table from its two encoded chunks
    static {
        // The second call starts writing at the count returned here, so the two chunks fill one
        // continuous run of the table.
        int count = decodeMessages("", '\u001a', 18, 0);
        decodeMessages("", '#', 10, count);
    }

    /**
     * Declared after the static block, so the table is already filled when messages[13] is read;
     * static initialisers run in textual order.
     */
    private static final SBLogger logger = LogManager.getLogger(messages[13]);

    /**
     * Decodes length-prefixed segments of the given chunk into the message table.
     * The first segment's length is passed in; each following segment is preceded by its length.
     */
    private static int decodeMessages(String data, int length, int key, int count) {
        // Combined with the key, one mask entry is used per character, cycling every 7 characters.
        int[] mask = {68, 38, 126, 80, 93, 67, 91};
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // For example, with key 18 the character at index 9 is XORed with 18 ^ mask[2],
                // which is 18 ^ 126 = 108.
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
            }
            messages[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            // After the first segment, each length is the char value stored just before its
            // segment.
            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Get image description for product discovery purposes.
     */

    public static String processImageUrl(String imageUrl, String compositeId, Collection collection) throws InterruptedException {
        String validImageUrl = parseImageUrl(imageUrl);
        if (validImageUrl == null || validImageUrl.trim().isEmpty()) {
            logger.error(messages[3]);
            return null;
        }

        // Checked before any directory or network work, so an interrupted worker stops early
        // instead of returning null.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException(messages[8]);
        }

        ImageDescriptionDAO imageDescriptionDAO = new ImageDescriptionDAO();

	String description = null;
        String basePath = CollectionManager.getRealBasePath();
        File tempDir = new File(basePath + File.separator + messages[1]);
        Path tempDirPath = Paths.get(tempDir.toString());

        try {
            Files.createDirectories(tempDirPath);
        } catch (IOException e) {
            logger.error(messages[15] + tempDir, e);
            return null;
        }

        // This first stream is used only for type detection.
        try (InputStream imageStream = new URL(validImageUrl).openStream()) {

            Tika tika = new Tika();
            String mimeType = tika.detect(imageStream);

            if (mimeType == null || !mimeType.startsWith(messages[2])) {
                logger.error(messages[10] + validImageUrl);
                return null;
            }

            // The image is requested a second time for the copy, so the URL is fetched twice.
            try (InputStream downloadStream = new URL(validImageUrl).openStream()) {
                String extension = mimeType.split("")[1];
                // The file is named by compositeId; REPLACE_EXISTING makes a repeat for the same
                // id overwrite the earlier file.
                Path tempFilePath = tempDirPath.resolve(compositeId + messages[11] + extension);
                Files.copy(downloadStream, tempFilePath, StandardCopyOption.REPLACE_EXISTING);

                description = imageDescriptionDAO.productDiscoveryImageDescription(tempFilePath.toString(), collection);

                // A failed delete is only logged, and the description is still returned.
                try {
                    Files.deleteIfExists(tempFilePath);
                } catch (IOException e) {
                    logger.error(messages[5] + tempFilePath + messages[4] + e.getMessage());
                }

            }

        } catch (IOException e) {
            // An I/O failure at any stage, including the copy, discards any description and
            // returns null.
            logger.error(messages[6] + validImageUrl + messages[16] + e.getMessage());
            return null;
        }

        return description;
    }

    /**
     * Parse the image URL to handle cases where it is provided as an array.
     */

    private static String parseImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            logger.error(messages[12]);
            return null;
        }

        String trimmedUrl = imageUrl.trim();

        // Array-shaped input is parsed as JSON, and only its first element is used.
        if ((trimmedUrl.startsWith("") && trimmedUrl.endsWith(""))
                || (trimmedUrl.startsWith(messages[7]) && trimmedUrl.endsWith(messages[14]))) {
            try {
                String jsonString = trimmedUrl.replace("", "");
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray.length() > 0) {
                    return jsonArray.getString(0);
                }
                logger.error(messages[0] + imageUrl);
                return null;
            } catch (Exception e) {
                logger.error(messages[9] + imageUrl, e);
                return null;
            }
        }

        return trimmedUrl;
    }
}
