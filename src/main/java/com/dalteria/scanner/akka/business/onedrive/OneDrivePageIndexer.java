/*
 * Downloads one remote drive item, parses it and writes it as a JSON document into the
 * collection's search index, optionally also splitting its text into embedded chunks for
 * retrieval. index picks the download route (a direct download URL, or a built URL with a
 * bearer-style header), storeDownloadedFile filters by extension and spools the bytes to a
 * temporary file, and indexDocument parses that file and assembles every field, including
 * permission, click, hash and vector fields, before indexRAG handles chunks. Field names, setting
 * keys and log texts all come from the static stringTable filled once at class load. The
 * collection given to the constructor and the permissionsEnabled flag are the per-instance state
 * these methods share, and failures are logged rather than thrown out of index.
 */
package com.dalteria.scanner.akka.business.onedrive;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.onedrive.OneDriveURLToIndex;
import com.dalteria.searchai.chatbot.LLMServiceException;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.index.AIDocumentEnricher;
import com.dalteria.searchai.index.Metadata;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.security.adapter.PermissionAdapter;
import com.dalteria.security.adapter.PermissionAdapterFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.service.PermissionService;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;
import com.dalteria.util.IndexUtils;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Indexes documents fetched from Microsoft OneDrive.
 * Handles downloading the file, parsing it with AutoParser,
 * and writing to the OpenSearch collection index.
 */
public class OneDrivePageIndexer {

    /**
     * Filled once by the static initializer; every field name, setting key and log text below is
     * looked up here by index, so changing a slot number changes which text is used.
     */
    private static final String[] stringTable;

    static {
        // Fixed capacity of 110 slots; reads below go up to index 109, and storing a 111th chunk
        // would throw ArrayIndexOutOfBoundsException.
        String[] table = new String[110];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk only; later chunk lengths are read from the packed text
        // itself.
        char chunkLength = '\b';
        // Starts at -1 because the loop increments before reading, which also skips the length
        // character sitting before each later chunk.
        int position = -1;
        // XOR key for the first segment; the second segment switches to another key below.
        int key = 7;
        // Marks that the second segment is being read, so reaching its end stops the loop instead
        // of switching again.
        boolean lastPart = false;
        // Decodes the packed string table chunk by chunk; each chunk is preceded by its length
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask cycles with the character's offset inside the chunk modulo 7, so equal
                // stored characters can map to different results at different offsets.
                switch (k % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // Each character is XORed with key ^ mask; for example with key 7 at offset 0 the
                // combined value is 7 ^ 34 = 37.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            // Interning lets equal results share one String instance.
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // When text remains, the character right after the chunk holds the next chunk's
            // length.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches to the second segment with its own first-chunk length and key, then runs
            // the same loop one more time.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\f';
            position = -1;
            key = 77;
            lastPart = true;
        }
        stringTable = table;
    }

    /**
     * Target collection; it supplies settings, format filters, names and the addDocument sink for
     * every indexed item.
     */
    private Collection collection;
    /**
     * Two loggers obtained by table names, one for progress messages and one for failures.
     */
    private SBLogger logger = LogManager.getLogger(stringTable[65]);
    private SBLogger errorLogger = LogManager.getLogger(stringTable[3]);
    /**
     * Set only in the constructor; it gates several debug and info log lines and a notice when no
     * permission document can be built, not the permission handling itself.
     */
    private boolean permissionsEnabled = false;

    /**
     * Reads one collection setting, falls back to a default table text when it is absent, and
     * turns permissionsEnabled on only when the value equals one specific text; any other value
     * leaves it off.
     */
    public OneDrivePageIndexer(Collection collection) {
        this.collection = collection;
        String perm = collection.getSettings().getProperty(stringTable[6]);
        if (perm == null) {
            perm = stringTable[11];
        }
        if (perm.equals(stringTable[18])) {
            this.permissionsEnabled = true;
        }
    }

    /**
     * Always returns the same urlToIndex it received, whether the download and indexing succeeded
     * or not, so callers can't learn success from the return value; failures show up only in the
     * error log.
     */
    public Object index(OneDriveURLToIndex urlToIndex) throws IOException {
        InputStream inputStream = null;
        // A failed close is logged with a different message once the download and indexing completed normally
        String closeErrorMessage = stringTable[91];
        try {
            String downloadUrl = urlToIndex.getDownloadUrl();
            // A missing or empty direct download URL sends the request through the
            // token-authenticated endpoint instead.
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                inputStream = downloadWithAccessToken(
                        urlToIndex.getAccessToken(),
                        urlToIndex.getUserId(),
                        urlToIndex.getId());
            } else {
                inputStream = openUrlStream(downloadUrl);
            }
            // Both download helpers return null for any non-200 status, in which case nothing is
            // stored and the item is skipped without a log line.
            if (inputStream != null) {
                storeDownloadedFile(inputStream, urlToIndex);
            }
            closeErrorMessage = stringTable[33];
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(stringTable[71], e, true, OneDrivePageIndexer.class);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                errorLogger.debug(closeErrorMessage + e.getMessage());
            }
        }
        return urlToIndex;
    }

    /**
     * Downloads the content at the given URL; returns null unless the response status is 200.
     */
    private InputStream openUrlStream(String urlStr) throws IOException {
        // The client is closed when the try block ends, so the whole body is read into memory
        // first and the returned stream stays usable after the connection is gone.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            CloseableHttpResponse response = client.execute(new HttpGet(urlStr));
            // Any status other than 200 gives null rather than an exception.
            if (response.getCode() == 200) {
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(data);
            }
            return null;
        }
    }

    /**
     * Fallback: fetch the item content with the access token.
     * Used when no download URL is present.
     */
    private InputStream downloadWithAccessToken(String accessToken, String userId, String itemId) throws IOException {
        // The request URL is three fixed table texts with the user id and the item id spliced
        // between them.
        String url = stringTable[63]
                + userId + stringTable[17] + itemId + stringTable[40];
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(url);
            // Sets one request header whose value is a fixed table prefix followed by the access
            // token.
            request.setHeader(stringTable[30], stringTable[37] + accessToken);
            CloseableHttpResponse response = client.execute(request);
            if (response.getCode() == 200) {
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(data);
            }
            return null;
        }
    }

    /**
     * Every exception inside is caught and logged, so the declared IOException does not reach
     * index from here.
     */
    private void storeDownloadedFile(InputStream inputStream, OneDriveURLToIndex urlToIndex) throws IOException {
        try {
            String name = urlToIndex.getName();
            // The extension decides both whether the item is parsed and the format value stored
            // with the document.
            String ext = IndexerHelper.getFormatFromFileExtenstion(name);
            // Only extensions listed in the collection's format properties are indexed; an item
            // with no extension or an unlisted one returns silently.
            boolean shouldParse = !ext.isEmpty()
                    && collection.getFormatProperties().containsKey(ext);
            if (!shouldParse)
                return;

            // The item name is used as the temp file suffix so the parser sees the original
            // extension, e.g. report.pdf gives a temporary name ending in report.pdf.
            File tempFile = File.createTempFile(stringTable[95], "" + name);
            // The stream is copied completely and the file closed before parsing starts, so the
            // parser reads a finished file.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                IOUtils.copy(inputStream, fos);
            }
            try {
                // The parser receives a file: URL of the temporary copy, not the remote address.
                indexDocument(urlToIndex, ext, tempFile.toURI().toURL().toString());
            } finally {
                // Runs in finally so the temporary file is removed whether indexing returns or
                // throws.
                tempFile.delete();
            }
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(stringTable[38], e, true, OneDrivePageIndexer.class);
        }
    }

    /**
     * Builds one JSON document field by field, writes it with collection.addDocument keyed by the
     * MD5 of the web URL, then optionally sends the text to the chunk store. Order matters: the
     * permission document must exist before its id and access lists are written, and the content
     * hash plus the existing-document lookup decide whether AI metadata and vectors are recomputed
     * or copied. Any exception ends the method, is logged with the web URL and skips every later
     * step.
     */
    private void indexDocument(OneDriveURLToIndex urlToIndex, String ext, String fileUrl) {
        DocumentParser documentParser = null;
        // Items without a web URL get one built from a fixed prefix and the item id; this URL is
        // the identity used for the document id, click lookups and chunk ids.
        String webUrl = urlToIndex.getWebUrl() != null ? urlToIndex.getWebUrl()
                : stringTable[19] + urlToIndex.getId();
        try {
            long start = System.currentTimeMillis();
            documentParser = new AutoParser(new URL(fileUrl));
            if (documentParser != null) {
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                builder.field(stringTable[26], "" + collection.getCollectionID());
                builder.field(stringTable[52], "" + collection.getName());
                builder.field(stringTable[0], urlToIndex.getName().toLowerCase());
                String nowUtc = DateTimeUtils.nowUtcString();
                builder.field(stringTable[104], nowUtc);
                // Creation time falls back to the indexing time, so both fields are equal for
                // items without a creation date.
                builder.field(stringTable[103],
                        urlToIndex.getCreatedDateTime() != null ? urlToIndex.getCreatedDateTime() : nowUtc);
                // A missing scanner setting makes toString throw NullPointerException, which ends
                // indexing of this item through the outer catch.
                builder.field(stringTable[51],
                        collection.getScannerSettings().get(stringTable[74]).toString());
                builder.field(stringTable[70], documentParser.parseKeywords().trim());
                // The parsed author wins; the item's creator goes into a different field and only
                // when the parser gives no author.
                String author = documentParser.parseAuthor();
                if (author != null && !author.isEmpty()) {
                    builder.field(stringTable[102], author);
                } else if (urlToIndex.getCreatedBy() != null) {
                    builder.field(stringTable[42], urlToIndex.getCreatedBy());
                }
                builder.field(stringTable[62], ext);

                HashMap<String, String> metaData = documentParser.parseMetaData();
                if (metaData != null) {
                    for (Map.Entry<String, String> entry : metaData.entrySet()) {
                        String key = entry.getKey();
                        // Keys reported reserved are skipped; every other key becomes a top-level
                        // field.
                        if (IndexUtils.isReservedKeywords(key)) {
                            continue;
                        }
                        if (Character.isDigit(key.charAt(0))) {
                            key = "" + key;
                        }
                        // Each value has every match of a table pattern removed; a null value
                        // would throw and end indexing of the item.
                        builder.field(key, entry.getValue().replaceAll(stringTable[24], ""));
                    }
                }
                // Both fields receive the same last-modified time.
                builder.field(stringTable[108], urlToIndex.getLastModifiedDateTime());
                builder.field(stringTable[21], urlToIndex.getLastModifiedDateTime());

                // resolveId is the MD5 hex of the web URL, the same key later passed to
                // addDocument, and it ties the permission record to this document.
                String resolveId = DigestUtils.md5Hex(webUrl);
                builder.field(stringTable[81], resolveId);
                builder.field(stringTable[77], webUrl);
                builder.field(stringTable[13], webUrl);
                // The URL length is stored as a numeric field.
                builder.field(stringTable[64], webUrl.length());

                // A null result, from a missing adapter, a null mapping or a caught exception,
                // selects the default access fields in the else branch.
                PermissionDocument permissionDoc = buildPermissionDocument(urlToIndex, resolveId);
                String permissionId = null;
                if (permissionDoc != null) {
                    try {
                        // A failure to store the permission is only logged; the document is still
                        // indexed, just without a permission id field.
                        permissionId = PermissionService.getInstance().indexPermission(permissionDoc);
                        if (permissionsEnabled)
                            logger.debug(collection.getName() + stringTable[45] + permissionId);
                    } catch (Exception pe) {
                        errorLogger.error(collection.getName() + stringTable[76] + pe.getMessage());
                    }
                    if (permissionId != null)
                        builder.field(stringTable[84], permissionId);

                    List<String> userAccessList = permissionDoc.getUserAccess();
                    // Each access list falls back to a one-element default array when the
                    // permission document leaves it null, so all three access fields are written
                    // in this branch.
                    String[] userAccessIds = userAccessList != null
                            ? userAccessList.toArray(new String[0])
                            : new String[] { stringTable[72] };
                    builder.field(stringTable[54], userAccessIds);
                    List<String> roleAccess = permissionDoc.getRoleAccess();
                    String[] roleAccessIds = roleAccess != null
                            ? roleAccess.toArray(new String[0])
                            : new String[] { stringTable[107] };
                    builder.field(stringTable[94], roleAccessIds);
                    List<String> groupAccess = permissionDoc.getGroupAccess();
                    String[] groupAccessIds = groupAccess != null
                            ? groupAccess.toArray(new String[0])
                            : new String[] { stringTable[109] };
                    builder.field(stringTable[4], groupAccessIds);
                } else {
                    // Without a permission document, three access fields get fixed one-element
                    // defaults; their field names come from different table slots than those in
                    // the branch above.
                    builder.field(stringTable[78], new String[] { stringTable[25] });
                    builder.field(stringTable[98], new String[] { stringTable[109] });
                    builder.field(stringTable[34], new String[] { stringTable[109] });
                }

                String parsedTitle = documentParser.parseTitle();
                // A null or blank parsed title falls back to the item name.
                String titleToStore = (parsedTitle != null && !parsedTitle.trim().isEmpty()) ? parsedTitle
                        : urlToIndex.getName();
                // Read with a default table value; Boolean.parseBoolean gives true only for the
                // text true in any letter case.
                boolean cachedEmbeddingFields = Boolean.parseBoolean(
                        collection.getScannerSettings().getProperty(stringTable[49], stringTable[100]));
                // With the setting on, this title field is skipped here; a title field is written
                // later from AI metadata, the stored copy or the local title.
                if (!cachedEmbeddingFields) {
                    builder.field(stringTable[66], titleToStore);
                }
                // Short title capped at 35 characters; a 50-character title keeps characters 0 to
                // 34, a 20-character one is kept whole.
                builder.field(stringTable[32],
                        titleToStore.length() > 35 ? titleToStore.substring(0, 35) : titleToStore);

                String content = documentParser.parseContent();
                String rawContent = content;
                String contentNormalized;

                // A positive item size wins; otherwise the content length with a floor of 1, so
                // size 0 with 1200 characters gives "1200" and an empty document gives "1".
                String size = "" + (urlToIndex.getSize() > 0 ? urlToIndex.getSize() : Math.max(content.length(), 1));

                builder.field(stringTable[105], size);
                // Language-specific cleanup runs only for non-blank content in a collection with
                // one given language code and the special analyzer flag set.
                if (!content.trim().isEmpty()) {
                    if (collection.getLanguageCode().equals(stringTable[44]) && collection.isSpecialAnalyzer()) {
                        content = Helper.validateText(content).replaceAll(stringTable[73], " ");
                    }
                }
                // The normalized text is written to two fields, while rawContent keeps the
                // parser's text for the chunk store.
                contentNormalized = content.replaceAll(stringTable[86], " ");
                builder.field(stringTable[5], contentNormalized);
                builder.field(stringTable[57], contentNormalized);

                boolean storeDocument = Boolean.parseBoolean(
                        collection.getScannerSettings().getProperty(stringTable[2], stringTable[67]));
                String description = documentParser.parseDescription();
                // Without a parsed description the content stands in, cut to 256 characters plus a
                // table suffix when longer; 1000 characters give 256 plus the suffix, 200 are used
                // unchanged.
                if (description == null || description.isEmpty()) {
                    description = content;
                    if (description.length() > 256) {
                        description = content.substring(0, 256) + stringTable[48];
                    }
                    // With storeDocument off, a flag field records that the description came from
                    // content; a parsed description sets a different flag field to false.
                    if (!storeDocument) {
                        builder.field(stringTable[60], true);
                    }
                } else if (!storeDocument) {
                    builder.field(stringTable[41], false);
                }
                if (!storeDocument) {
                    builder.field(stringTable[69], description);
                }
                builder.field(stringTable[20], collection.getLanguageCode());
                // A missing setting makes parseInt throw on the empty default, which ends indexing
                // of this item through the outer catch.
                builder.field(stringTable[88],
                        Integer.parseInt(collection.getSettings().getProperty(stringTable[89], "")));
                builder.field(stringTable[68], urlToIndex.getId());

                // The stored click count is read by the MD5 of the trimmed web URL.
                int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(webUrl.trim()));
                builder.field(stringTable[14], clicks);
                // Registers the URL for click relevancy under the collection name.
                SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(webUrl), webUrl,
                        collection.getName());
                // An optional setting that, when equal to one table value, stores the normalized
                // content a third time under another field.
                String spaceout = (String) collection.getSettings().getOrDefault(stringTable[99], null);
                if (spaceout != null && spaceout.equals(stringTable[15])) {
                    builder.field(stringTable[61], contentNormalized);
                }

                boolean useGraphEmbedding = Boolean
                        .parseBoolean(collection.getScannerSettings().getProperty(stringTable[85], stringTable[67]));
                boolean useAiSummary = Boolean
                        .parseBoolean(collection.getScannerSettings().getProperty(stringTable[31], stringTable[67]));
                // Any of the four flags routes into the hashed path, which may reuse fields from
                // the previously indexed copy; with none set, the else branch computes a
                // description vector directly.
                if (useGraphEmbedding || cachedEmbeddingFields || storeDocument || useAiSummary) {
                    String contentHash = DigestUtils.md5Hex(content);
                    Map<String, Object> existingDocument = SearchClientFactory.getClient()
                            .getDocument(collection.getFileName(), DigestUtils.md5Hex(webUrl.toLowerCase().trim()));
                    // Reuse needs the stored hash to equal the MD5 of the current content; an
                    // unchanged file scanned again keeps its earlier AI fields and vectors without
                    // a new LLM or embedding call.
                    boolean reuseCachedEmbeddings = existingDocument != null
                            && existingDocument.get(stringTable[16]) != null
                            && ((String) existingDocument.get(stringTable[16])).equals(contentHash);
                    // The current hash is always written so the next scan can compare against it.
                    builder.field(stringTable[1], contentHash);

                    if (!reuseCachedEmbeddings) {
                        // Combine the AI data into embeddingText
                        StringBuilder embeddingTextBuilder = new StringBuilder();
                        Metadata metadata = null;
                        // The LLM is called only for the three metadata flags; graph embedding
                        // alone skips it and builds text from the local title and description.
                        if (cachedEmbeddingFields || storeDocument || useAiSummary) {
                            try {
                                metadata = new AIDocumentEnricher(true).processUsingLLM(
                                        collection, contentNormalized, cachedEmbeddingFields, storeDocument,
                                        useAiSummary);
                            } catch (LLMServiceException ose) {
                                logger.error(collection.getName() + stringTable[83] + webUrl + stringTable[96]
                                        + (System.currentTimeMillis() - start) + stringTable[101] + ose.getMessage()
                                        + "");
                                // Rethrown after logging the elapsed time; the outer catch logs
                                // again and addDocument is never reached for this item.
                                throw ose;
                            }
                        }

                        // A non-empty AI title goes into one field and the local title into
                        // another; without one, the local title fills the first field.
                        if (cachedEmbeddingFields && metadata != null && metadata.getTitle() != null
                                && !metadata.getTitle().isEmpty()) {
                            builder.field(stringTable[10], metadata.getTitle());
                            builder.field(stringTable[106], titleToStore);
                        } else if (cachedEmbeddingFields) {
                            builder.field(stringTable[10], titleToStore);
                        }

                        // A non-empty AI description goes into one field and the local description
                        // into another; either way the stored-description flag is set true.
                        if (storeDocument && metadata != null && metadata.getDescription() != null
                                && !metadata.getDescription().isEmpty()) {
                            builder.field(stringTable[12], metadata.getDescription());
                            builder.field(stringTable[29], description);
                            builder.field(stringTable[41], true);
                        } else if (storeDocument) {
                            builder.field(stringTable[12], description);
                            builder.field(stringTable[41], true);
                        }

                        if (useAiSummary && metadata != null && metadata.getTopics() != null
                                && !metadata.getTopics().isEmpty()) {
                            builder.field(stringTable[80], metadata.getTopics());

                            if (useGraphEmbedding) {
                                // Topics are spaced out character by character before cleanup,
                                // e.g. ab becomes a b, and they lead the embedding text.
                                embeddingTextBuilder.append(cleanText(spaceOutCharacters(metadata.getTopics())))
                                        .append(" ");
                            }
                        }

                        if (useGraphEmbedding) {
                            // Here a non-null AI title is enough to be used, even if it is empty.
                            String actualTitle = cachedEmbeddingFields && metadata != null
                                    && metadata.getTitle() != null ? metadata.getTitle()
                                    : titleToStore;
                            embeddingTextBuilder.append(cleanText(actualTitle))
                                    .append(" ");
                            embeddingTextBuilder.append(cleanText(description))
                                    .append(" ");

                            // The embedding text is topics, title and description joined by spaces
                            // in that order, then trimmed.
                            String embeddingText = embeddingTextBuilder.toString().trim();

                            builder.field(stringTable[22], embeddingText);

                            // This embedding call has no local catch, so a model failure ends
                            // indexing of this item.
                            List<Float> embeddingTextVector = EmbeddingModelSingleton.getInstance()
                                    .embed(embeddingText)
                                    .content()
                                    .vectorAsList();
                            builder.field(stringTable[28], embeddingTextVector);
                        }
                    } else if (existingDocument != null) {
                        if (useGraphEmbedding) {
                            // Copies whatever get returns, so a field missing from the earlier
                            // copy is written with a null value.
                            builder.field(stringTable[39], existingDocument.get(stringTable[39]));
                            builder.field(stringTable[82], existingDocument.get(stringTable[82]));
                        }
                        if (existingDocument.containsKey(stringTable[79]))
                            builder.field(stringTable[79], existingDocument.get(stringTable[79]));
                        if (cachedEmbeddingFields && existingDocument.containsKey(stringTable[10])) {
                            builder.field(stringTable[10], existingDocument.get(stringTable[10]));
                            if (existingDocument.containsKey(stringTable[7]))
                                builder.field(stringTable[7], existingDocument.get(stringTable[7]));
                        }
                        if (storeDocument && existingDocument.containsKey(stringTable[12])) {
                            builder.field(stringTable[12], existingDocument.get(stringTable[12]));
                            if (existingDocument.containsKey(stringTable[35]))
                                builder.field(stringTable[35], existingDocument.get(stringTable[35]));
                        }
                    }
                } else {
                    // Outside the hashed path, the content hash is written only when a separate
                    // setting equals the enabling table text.
                    if (collection.getSettings().getProperty(stringTable[58], stringTable[67])
                            .equals(stringTable[18])) {
                        builder.field(stringTable[1], DigestUtils.md5Hex(content));
                    }
                    try {
                        // Combined text is title, description and at most the first 2000
                        // characters of content; an empty result writes no vector fields.
                        String desc_vector = combineTitleFields(titleToStore, description, contentNormalized);
                        if (desc_vector != null && !desc_vector.isEmpty()) {
                            builder.field(stringTable[39], desc_vector);
                            List<Float> descriptionVector = EmbeddingModelSingleton.getInstance()
                                    .embed(desc_vector)
                                    .content()
                                    .vectorAsList();
                            builder.field(stringTable[82], descriptionVector);
                        }
                    } catch (Exception e) {
                        errorLogger
                                .error(collection.getName() + stringTable[27] + e.getMessage());
                    }
                }
                builder.endObject();
                // The document id is the MD5 of the web URL and the content MD5 goes along as a
                // second key; the result tells whether the write happened.
                boolean indexed = collection.addDocument(builder, DigestUtils.md5Hex(webUrl),
                        DigestUtils.md5Hex(content));
                if (indexed) {
                    // Rank data is restored only after a successful write.
                    MRankServiceImpl.getInstance().restoreMRankForDoc(webUrl, collection.getName(),
                            collection.getFileName());
                    if (permissionsEnabled)
                        logger.info(collection.getName() + stringTable[55] + webUrl + stringTable[75]
                                + (System.currentTimeMillis() - start) + stringTable[92]);
                }
                // Chunk indexing runs whether or not addDocument reported success.
                if (collection.isRagEnabled()) {
                    // The first argument is the possibly cleaned content and the second the raw
                    // parsed text; indexRAG receives them under the names fileUrl and
                    // contentNormalized.
                    indexRAG(content, rawContent, ext, webUrl, permissionId);
                }
                documentParser.close();
            }
        } catch (Exception e) {
            errorLogger.error(collection.getName() + stringTable[87] + webUrl + stringTable[8] + e.getMessage());
        } finally {
            if (documentParser != null)
                documentParser.close();
        }
    }

    /**
     * Splits one document's text into chunks, embeds them and writes them to a per-collection
     * OpenSearch index, replacing earlier chunks of the same document. fileUrl carries the
     * processed content, contentNormalized the raw text and url the web URL. Any failure is logged
     * and leaves the main document as written.
     */
    private void indexRAG(String fileUrl, String contentNormalized, String contentType, String url,
            String permissionId) {
        try {
            // The collection id is formatted with a table pattern and wrapped in a fixed prefix
            // and suffix to name the chunk index.
            String collectionId = new DecimalFormat(stringTable[43])
                    .format(collection.getCollectionID());
            String indexName = (stringTable[36] + collectionId) + stringTable[9];
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore store = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(client)
                    .indexName(indexName)
                    .build();
            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            TextDocumentParser parser = new TextDocumentParser();
            String normalizedContent;
            // Structure-preserving mode validates and normalizes the raw text; otherwise the
            // processed text has a pattern removed and each whitespace run collapsed to one space.
            if (ChunkingConfig.preserveStructure(collection)) {
                normalizedContent = ChunkingConfig
                        .normalizeForChunking(Helper.validateText(contentNormalized));
            } else {
                normalizedContent = StringUtils.normalizeSpace(
                        fileUrl.replaceAll(stringTable[90], ""));
            }
            Document document = parser
                    .parse(IOUtils.toInputStream(normalizedContent, StandardCharsets.UTF_8));
            String fileUrlValue = url;
            // Chunk document id is the MD5 of the trimmed web URL, used for both deleting old
            // chunks and tagging new ones.
            String docIdValue = DigestUtils.md5Hex(url.trim());
            String permissionIdValue = permissionId;
            String indexDateValue = DateTimeUtils.nowUtcString();
            // The transformer sets metadata on the whole document before splitting, so every chunk
            // carries URL, id, index date, content type, collection id and name, plus the
            // permission id when present.
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(given -> {
                        given.metadata().put(FieldsEnum.URL.toString(), fileUrlValue);
                        given.metadata().put(FieldsEnum.UID.toString(), docIdValue);
                        given.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDateValue);
                        given.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentType);
                        given.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        given.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (permissionIdValue != null) {
                            given.metadata().put(stringTable[50], permissionIdValue);
                        }
                        return given;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, contentType)))
                    .textSegmentTransformer(segment -> {
                        // Rebuilds each segment from its own text and metadata unchanged.
                        return TextSegment.from(segment.text(), segment.metadata());
                    })
                    .embeddingModel(embeddingModel)
                    .embeddingStore(store)
                    .build();
            // Old chunks for this id are deleted before ingest, so a repeated scan replaces them
            // rather than adding duplicates.
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), docIdValue);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                try {
                    // A failing pre-update notice is logged but ingest still runs.
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(docIdValue, collection);
                } catch (Exception e) {
                    errorLogger.error(stringTable[56] + e.getMessage());
                }
            }
            ingestor.ingest(document);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                // The indexed notice runs only after ingest returns; an exception from it lands in
                // the outer catch.
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(docIdValue, url, contentType,
                        collection, Instant.now());
            }
        } catch (Exception e) {
            errorLogger.error(stringTable[47] + e.getMessage());
        }
    }

    /**
     * Joins the non-empty parts with single spaces and caps content at 2000 characters; title A,
     * empty description and 3000 characters of content give A, a space and the first 2000
     * characters. All-empty input yields an empty string.
     */
    private String combineTitleFields(String title, String description, String content) {
        StringBuilder combined = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            combined.append(title).append(" ");
        }
        if (description != null && !description.isEmpty()) {
            combined.append(description).append(" ");
        }
        if (content != null && !content.isEmpty()) {
            String contentToUse = content.length() > 2000 ? content.substring(0, 2000) : content;
            combined.append(contentToUse);
        }
        return combined.toString().trim();
    }

    /**
     * Splitting on the empty pattern yields one element per char, so abc becomes a b c; null or
     * empty input gives an empty string.
     */
    private String spaceOutCharacters(String input) {
        if (input == null || input.isEmpty())
            return "";
        return String.join(" ", input.split(""));
    }

    /**
     * Removes matches of one table pattern, replaces matches of a second with a space, then trims;
     * a null text throws.
     */
    private static String cleanText(String text) {
        return text.replaceAll(stringTable[23], "")
                .replaceAll(stringTable[53], " ")
                .trim();
    }

    /** Key of the permission map holding the item id. */
    public static String getPermissionIdKey() {
        // Same table entry that buildPermissionDocument uses as a map key, so callers and the
        // adapter input agree.
        return stringTable[59];
    }

    /** Key of the permission map holding the item's creator. */
    public static String getPermissionCreatedByKey() {
        // Same table entry that buildPermissionDocument uses for the creator, so callers and the
        // adapter input agree.
        return stringTable[93];
    }

    /**
     * Asks the adapter registered under the fixed code 233 to map a two-entry map, holding item id
     * and creator, into a permission document tagged with resolveId. Returns null when there is no
     * adapter, the mapping gives null or anything throws, the last case logged at debug level.
     */
    private PermissionDocument buildPermissionDocument(OneDriveURLToIndex urlToIndex, String resolveId) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(233);
            if (adapter != null) {
                Map<String, Object> document = new HashMap<>();
                document.put(stringTable[59], urlToIndex.getId());
                document.put(stringTable[93], urlToIndex.getCreatedBy());
                PermissionDocument permDoc = adapter.mapPermission(document, urlToIndex.getId(),
                        collection.getCollectionID());
                if (permDoc != null) {
                    permDoc.setDocumentUid(resolveId);
                    return permDoc;
                }
            }
        } catch (Exception e) {
            errorLogger.debug(stringTable[46] + e.getMessage());
        }
        // The notice is logged for every null return, including after a caught exception, but only
        // when permissionsEnabled is set.
        if (permissionsEnabled) {
            errorLogger.info(stringTable[97]);
        }
        return null;
    }

}
