package com.dalteria.scanner.akka.business.box;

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
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.box.BoxURLToIndex;
import com.dalteria.searchai.chunking.ChunkContext;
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
import dev.langchain4j.data.embedding.Embedding;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Downloads a Box file with the access token carried in BoxURLToIndex,
 * parses it and adds it to the collection index.
 */
public class BoxPageIndexer {

    private Collection collection;
    private SBLogger logger;
    private SBLogger errorLogger;
    private boolean enabled = false;
    private static final String[] STRINGS;

    // Decodes the string table used by this class
    static {
        String[] decoded = new String[116];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0005';
        int pos = -1;
        int key = 73;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 30;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // continue with the second packed block
            packed = "";
            packedLength = "".length();
            partLength = '\u0003';
            pos = -1;
            key = 83;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    public BoxPageIndexer(Collection collection) {

        this.logger = LogManager.getLogger(STRINGS[37]);
        this.errorLogger = LogManager.getLogger(STRINGS[40]);

        this.collection = collection;
        String property = collection.getSettings().getProperty(STRINGS[74]);
        if(property == null) {
            property = STRINGS[54];
        }
        if (property.equals(STRINGS[111])) {
            this.enabled = true;
        }
    }

    public Object index(BoxURLToIndex urlToIndex) throws IOException {
        Object result = null;
        result = indexEntry(urlToIndex);
        return result;
    }

    private Object indexEntry(BoxURLToIndex box) throws IOException {
        InputStream is = null;
        boolean completed = false;
        try {
            String fileId = box.getId();
            is = fetchStream(box.getAccessToken(), fileId);
            if (is != null) {
                indexFromStream(is, box);
            } else {
                if (enabled) {
                    logger.error(collection.getName() + STRINGS[94] + box.getName() + STRINGS[25]);
                }
            }
            completed = true;
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[110], e, true, BoxPageIndexer.class);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                // a failed run logs the close error under its own message
                errorLogger.debug((completed ? STRINGS[83] : STRINGS[98]) + ex.getMessage());
            }
        }
        return box;
    }

    private InputStream fetchStream(String accessToken, String fileId) throws IOException {
        // Redirects are not followed automatically; a redirect is fetched by hand below
        RequestConfig requestConfig = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .build();

        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .build()) {

            String url = STRINGS[75] + fileId + STRINGS[53];
            HttpGet request = new HttpGet(url);
            request.setHeader(STRINGS[31], STRINGS[103] + accessToken);

            CloseableHttpResponse response = httpClient.execute(request);
            int statusCode = response.getCode();
            if (statusCode == 302) {
                // Fetch the redirect target with a separate default client and no extra headers
                String redirectUrl = response.getFirstHeader(STRINGS[112]).getValue();
                response.close();
                try (CloseableHttpClient downloadClient = org.apache.hc.client5.http.impl.classic.HttpClients.createDefault()) {
                    HttpGet downloadRequest = new HttpGet(redirectUrl);
                    CloseableHttpResponse downloadResponse = downloadClient.execute(downloadRequest);
                    if (downloadResponse.getCode() == 200) {
                        byte[] content = EntityUtils.toByteArray(downloadResponse.getEntity());
                        return new ByteArrayInputStream(content);
                    } else {
                        if (enabled) {
                            errorLogger.error(STRINGS[99] + downloadResponse.getCode()
                                    + STRINGS[36] + fileId);
                        }
                        return null;
                    }
                }
            } else if (statusCode == 200) {
                byte[] content = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(content);
            } else {
                String responseBody = STRINGS[105];
                try {
                    if (response.getEntity() != null) {
                        responseBody = EntityUtils.toString(response.getEntity());
                    }
                } catch (Exception ignored) {}
                if (enabled) {
                    errorLogger.error(STRINGS[106] + statusCode
                            + STRINGS[63] + fileId + STRINGS[88] + responseBody);
                }
                return null;
            }
        }
    }

    private void indexFromStream(InputStream is, BoxURLToIndex box) throws IOException {
        try {
            long startTime = System.currentTimeMillis();
            String docname = box.getName();
            String fileType = IndexerHelper.getFormatFromFileExtenstion(docname);
            if (!fileType.isEmpty() && this.collection.getFormatProperties().containsKey(fileType)) {
                File tmpFile = File.createTempFile(STRINGS[57], "" + docname);
                try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                    IOUtils.copy(is, fos);
                }
                String tmpUrl = tmpFile.toURI().toURL().toString();
                try {
                    indexDocument(box, fileType, tmpUrl);
                } finally {
                    tmpFile.delete();
                }
            } else {
                if (this.enabled) {
                    this.logger.debug(this.collection.getName() + STRINGS[109] + docname);
                }
            }
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[108], e, true, BoxPageIndexer.class);
        }
    }

    private void indexDocument(BoxURLToIndex box, String fileType, String tmpUrl) {
        DocumentParser parser = null;
        Properties settings = collection.getSettings();
        // Document key built from the Box file id and name
        String docKey = STRINGS[43] + box.getId() + "" + box.getName();
        try {
            long startTime = System.currentTimeMillis();
            URL tmpUrlObj = new URL(tmpUrl);
            parser = this.createParser(fileType, tmpUrl);

            if (parser != null) {
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

                builder.field(STRINGS[46], collection.getCollectionID() + "");
                builder.field(STRINGS[14], collection.getName() + "");

                builder.field(STRINGS[7], box.getName().toLowerCase());
                String crawldate = DateTimeUtils.nowUtcString();
                builder.field(STRINGS[49], crawldate);

                // creation date of the Box file, else the crawl date
                String docModifiedAt = box.getCreatedAt() != null ? box.getCreatedAt() : crawldate;
                builder.field(STRINGS[60], docModifiedAt);

                String scannerID = collection.getScannerSettings().get(STRINGS[26]).toString();
                builder.field(STRINGS[34], scannerID);

                String md5FileName = docKey.toLowerCase().trim();
                builder.field(STRINGS[77], parser.parseKeywords().trim());

                String author = parser.parseAuthor();
                if (author != null && !author.isEmpty()) {
                    builder.field(STRINGS[71], author);
                } else if (box.getOwnedBy() != null) {
                    builder.field(STRINGS[28], box.getOwnedBy());
                }

                builder.field(STRINGS[42], fileType);

                HashMap metadata = parser.parseMetaData();
                if (metadata != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) metadata.entrySet()) {
                        String key = (String) entry.getKey();
                        // reserved keys are not copied into the document
                        if (IndexUtils.isReservedKeywords(key)) {
                            continue;
                        }
                        if (Character.isDigit(key.charAt(0))) {
                            key = "" + key;
                        }
                        builder.field(key, ((String) entry.getValue()).replaceAll(STRINGS[47], ""));
                    }
                }
                builder.field(STRINGS[23], box.getModifiedAt());
                builder.field(STRINGS[21], box.getModifiedAt());
                builder.field(STRINGS[29], DigestUtils.md5Hex(docKey));
                builder.field(STRINGS[113], docKey);
                builder.field(STRINGS[6], docKey);
                builder.field(STRINGS[33], docKey.length());

                PermissionDocument permdoc = buildPermissions(box, DigestUtils.md5Hex(docKey));
                String permissionId = null;
                if (permdoc != null) {
                    try {
                        permissionId = PermissionService.getInstance().indexPermission(permdoc);
                        if (enabled) {
                            logger.debug(collection.getName() + STRINGS[73] + permissionId);
                        }
                    } catch (Exception e) {
                        errorLogger.error(collection.getName() + STRINGS[101] + e.getMessage());
                    }
                    if (permissionId != null) {
                        builder.field(STRINGS[20], permissionId);
                    }
                    String[] users = permdoc.getUserAccess() != null
                            ? permdoc.getUserAccess().toArray(new String[0]) : new String[]{STRINGS[81]};
                    builder.field(STRINGS[61], users);
                    String[] roles = permdoc.getRoleAccess() != null
                            ? permdoc.getRoleAccess().toArray(new String[0]) : new String[]{STRINGS[22]};
                    builder.field(STRINGS[84], roles);
                    String[] groups = permdoc.getGroupAccess() != null
                            ? permdoc.getGroupAccess().toArray(new String[0]) : new String[]{STRINGS[9]};
                    builder.field(STRINGS[2], groups);
                } else {
                    builder.field(STRINGS[104], new String[]{STRINGS[24]});
                    builder.field(STRINGS[89], new String[]{STRINGS[9]});
                    builder.field(STRINGS[82], new String[]{STRINGS[9]});
                }

                String title = parser.parseTitle();
                if (title == null || title.trim().isEmpty()) {
                    title = box.getName();
                }
                builder.field(STRINGS[92], title);
                String shortTitle = title.length() > 35 ? title.substring(0, 35) : title;
                builder.field(STRINGS[0], shortTitle);

                String content = parser.parseContent();
                String rawContent = content;
                long fileSize = box.getSize() > 0 ? box.getSize() : (content.length() > 0 ? content.length() : 1);
                builder.field(STRINGS[38], fileSize + "");

                if (!content.trim().isEmpty()) {
                    if(collection.getLanguageCode().equals(STRINGS[11]) && collection.isSpecialAnalyzer()) {
                        content = Helper.validateText(content).replaceAll(STRINGS[4], " ");
                    }
                }
                String text = content.replaceAll(STRINGS[58], " ");
                builder.field(STRINGS[102], text);
                builder.field(STRINGS[55], text);

                String description = box.getDescription();
                if (description == null || description.isEmpty()) {
                    description = parser.parseDescription();
                }
                if (description == null || description.isEmpty()) {
                    description = content.length() > 256 ? content.substring(0, 256) + STRINGS[76] : content;
                    builder.field(STRINGS[13], true);
                } else {
                    builder.field(STRINGS[15], false);
                }
                builder.field(STRINGS[17], description);
                builder.field(STRINGS[3], collection.getLanguageCode());

                int indexTimeFetch;
                try { indexTimeFetch = Integer.parseInt(settings.getProperty(STRINGS[39], "")); }
                catch (Exception e) { indexTimeFetch = 1; }
                builder.field(STRINGS[59], indexTimeFetch);
                builder.field(STRINGS[12], box.getId());
                builder.field(STRINGS[8], box.getSha1());
                if (box.getOwnedBy() != null) {
                    builder.field(STRINGS[41], box.getOwnedBy());
                }
                int clickInfo = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(md5FileName.trim()));
                builder.field(STRINGS[45], clickInfo);

                String vectorField = settings.getProperty(STRINGS[67], STRINGS[18]);
                if (vectorField.equals(STRINGS[65])) {
                    String hash = DigestUtils.md5Hex(content);
                    builder.field(STRINGS[1], hash);
                }
                try {
                    String combinedText = combineText(title, description, text);
                    if (combinedText != null && !combinedText.isEmpty()) {
                        builder.field(STRINGS[95], combinedText);
                        Embedding embedding = EmbeddingModelSingleton.getInstance().embed(combinedText).content();
                        List<Float> vector = embedding.vectorAsList();
                        builder.field(STRINGS[30], vector);
                    }
                } catch (Exception e) {
                    errorLogger.error(collection.getName() + STRINGS[44] + e.getMessage());
                }

                builder.endObject();
                long endTime = System.currentTimeMillis();

                boolean fileExempted = IndexerHelper.isURLIndexable(docKey, this.collection, false, null);
                boolean indexed = collection.addDocument(builder, DigestUtils.md5Hex(docKey), DigestUtils.md5Hex(content));
                if (fileExempted && indexed) {
                    MRankServiceImpl.getInstance().restoreMRankForDoc(docKey, collection.getName(), collection.getFileName());
                }

                // chunk, embed and store the content when RAG is enabled
                if (collection.isRagEnabled()) {
                    indexChunks(content, rawContent, fileType, docKey, box, permissionId);
                }

                parser.close();
                SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(md5FileName), docKey,
                        collection.getName());

                if (indexed && this.enabled) {
                    logger.info(collection.getName() + STRINGS[50] + docKey + STRINGS[91] + ((endTime - startTime)) + STRINGS[79]);
                }
            }
        } catch (Exception e) {
            errorLogger.error(STRINGS[97] + docKey, e);
            logger.error(collection.getName() + STRINGS[51] + docKey + STRINGS[5]);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    private String combineText(String title, String description, String content) {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            sb.append(title).append(" ");
        }
        if (description != null && !description.isEmpty()) {
            sb.append(description).append(" ");
        }
        if (content != null && !content.isEmpty()) {
            String truncated = content.length() > 2000 ? content.substring(0, 2000) : content;
            sb.append(truncated);
        }
        return sb.toString().trim();
    }

    private DocumentParser createParser(String fileType, String tmpUrl) throws Exception {
        URL tmpUrlObj = new URL(tmpUrl);
        if (fileType.equals(STRINGS[62])) {
            return new PDFDocumentParser(tmpUrlObj, STRINGS[80]);
        }
        return new AutoParser(tmpUrlObj);
    }

    /** Key of the attribute map holding the list of access entries. */
    public static String getPermissionEntriesKey() {
        return STRINGS[56];
    }

    /**
     * Fetches the file's access entries and maps them to a permission document
     * keyed by documentId. Returns null when none is available, so indexing
     * still proceeds without permissions.
     */
    private PermissionDocument buildPermissions(BoxURLToIndex box, String documentId) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(230);
            if (adapter != null) {
                Map<String, Object> collaborators = fetchAttributes(box.getAccessToken(), box.getId());
                if (collaborators != null && !collaborators.isEmpty()) {
                    PermissionDocument doc = adapter.mapPermission(collaborators, box.getId(), collection.getCollectionID());
                    if (doc != null) {
                        doc.setDocumentUid(documentId);
                        return doc;
                    }
                }
            }
        } catch (Exception e) {
            errorLogger.debug(STRINGS[96] + e.getMessage());
        }
        if (this.enabled) {
            errorLogger.info(STRINGS[72]);
        }
        return null;
    }

    /**
     * Requests the file's access entries from Box and returns them as a map
     * holding a list of entry maps, or null when the request fails.
     */
    private Map<String, Object> fetchAttributes(String accessToken, String fileId) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String url = STRINGS[100] + fileId + STRINGS[52];
            HttpGet request = new HttpGet(url);
            request.setHeader(STRINGS[90], STRINGS[70] + accessToken);

            CloseableHttpResponse response = client.execute(request);
            if (response.getCode() == 200) {
                String body = EntityUtils.toString(response.getEntity());
                JSONObject root = new JSONObject(body);
                Map<String, Object> result = new HashMap<>();
                if (root.has(STRINGS[86])) {
                    JSONArray entries = root.getJSONArray(STRINGS[19]);
                    List<Map<String, Object>> entryList = new ArrayList<>();
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put(STRINGS[32], entry.optString(STRINGS[16]));
                        if (entry.has(STRINGS[93])) {
                            JSONObject nested = entry.getJSONObject(STRINGS[27]);
                            map.put(STRINGS[78], nested.optString(STRINGS[10]));
                            map.put(STRINGS[69], nested.optString(STRINGS[68]));
                            map.put(STRINGS[107], nested.optString(STRINGS[66]));
                        }
                        entryList.add(map);
                    }
                    result.put(STRINGS[56], entryList);
                }
                return result;
            }
        } catch (Exception e) {
            errorLogger.debug(STRINGS[115] + e.getMessage());
        }
        return null;
    }

    /**
     * Chunk document content, enrich each chunk with metadata, embed, and store.
     */
    private void indexChunks(String content, String rawDocumentContent, String contentType, String docKey,
                             BoxURLToIndex box, String permissionDocId) {
        try {
            DecimalFormat myFormatter = new DecimalFormat(STRINGS[48]);
            String collectionId = myFormatter.format(collection.getCollectionID());
            String chunksIndex = STRINGS[114] + collectionId + STRINGS[85];

            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore store = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(client)
                    .indexName(chunksIndex)
                    .build();

            final String uid = DigestUtils.md5Hex(docKey.trim());
            final String permId = permissionDocId;
            final String currentTime = DateTimeUtils.nowUtcString();
            final String fileUrl = docKey;

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            TextDocumentParser docParser = new TextDocumentParser();
            // keep the document structure for chunking when the collection asks for it
            String cleanContent;
            if (ChunkingConfig.preserveStructure(collection)) {
                String validated = Helper.validateText(rawDocumentContent);
                cleanContent = ChunkingConfig.normalizeForChunking(validated);
            } else {
                cleanContent = StringUtils.normalizeSpace(content.replaceAll(STRINGS[87], ""));
            }
            Document document = docParser.parse(
                    IOUtils.toInputStream(cleanContent, StandardCharsets.UTF_8));

            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(chunk -> {
                        chunk.metadata().put(FieldsEnum.URL.toString(), fileUrl);
                        chunk.metadata().put(FieldsEnum.UID.toString(), uid);
                        chunk.metadata().put(FieldsEnum.INDEXDATE.toString(), currentTime);
                        chunk.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentType);
                        chunk.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        chunk.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (permId != null) {
                            chunk.metadata().put(STRINGS[35], permId);
                        }
                        return chunk;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, contentType)))
                    .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(store)
                    .build();
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uid);
            // Begin enrichment tracking only when KG is enabled for this collection
            boolean enrichmentEnabled = KnowledgeGraphConfig.isAvailable()
                    && KnowledgeGraphConfig.isEnabledForCollection(collection);
            if (enrichmentEnabled) {
                try {
                    ChunkEnrichmentListener.getInstance()
                            .onDocumentUpdating(uid, collection);
                } catch (Exception ignore) { /* listener unavailable */ }
            }
            ingestor.ingest(document);
            // Notify the enrichment listener once the chunks are stored
            enrichmentEnabled = KnowledgeGraphConfig.isAvailable()
                    && KnowledgeGraphConfig.isEnabledForCollection(collection);
            if (enrichmentEnabled) {
                ChunkEnrichmentListener.getInstance()
                        .onDocumentIndexed(uid, docKey, contentType, collection, Instant.now());
            }
        } catch (Exception e) {
            errorLogger.error(STRINGS[64] + e.getMessage());
        }
    }
}
