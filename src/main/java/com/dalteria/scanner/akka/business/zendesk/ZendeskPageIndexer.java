package com.dalteria.scanner.akka.business.zendesk;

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
import com.dalteria.scanner.akka.to.zendesk.ZendeskURLToIndex;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.security.adapter.PermissionAdapter;
import com.dalteria.security.adapter.PermissionAdapterFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.service.PermissionService;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class ZendeskPageIndexer {
    // Encoded string table, decoded once at class load.
    private static final String[] STRINGS;

    private Collection collection;
    private SBLogger infoLogger = LogManager.getLogger(STRINGS[54]);
    private SBLogger errorLogger = LogManager.getLogger(STRINGS[34]);
    private boolean permissionFallback = false;

    static {
        String[] decoded = new String[80];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001d';
        int position = -1;
        int key = 94;
        boolean lastBlock = false;
        while (true) {
            position++;
            decoded[count++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // The second encoded block uses a different key.
            data = "";
            dataLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            key = 9;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    public ZendeskPageIndexer(Collection collection) {
        this.collection = collection;
        String source = collection.getSettings().getProperty(STRINGS[36]);
        if (source == null) source = STRINGS[10];
        if (source.equals(STRINGS[76])) permissionFallback = true;
    }

    public Object index(ZendeskURLToIndex zendeskURLToIndex) throws IOException {
        try {
            indexPage(zendeskURLToIndex);
        } catch (Exception ex) {
            errorLogger.errorWithClassInfo(STRINGS[11], ex, true, ZendeskPageIndexer.class);
        }
        return zendeskURLToIndex;
    }

    private void indexPage(ZendeskURLToIndex zendeskURLToIndex) {
        String url = zendeskURLToIndex.getHtmlUrl();
        if (url == null || url.isEmpty()) {
            if (STRINGS[12].equals(zendeskURLToIndex.getContentType())) {
                String subdomain = zendeskURLToIndex.getSubdomain();
                long id = zendeskURLToIndex.getId();
                url = STRINGS[24] + subdomain + STRINGS[4] + id;
            } else {
                String subdomain = zendeskURLToIndex.getSubdomain();
                long id = zendeskURLToIndex.getId();
                url = STRINGS[39] + subdomain + STRINGS[16] + id;
            }
        }

        try {
            long start = System.currentTimeMillis();
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            builder.field(STRINGS[6], collection.getCollectionID() + "");
            builder.field(STRINGS[51], collection.getName() + "");
            String now = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[5], now);
            builder.field(STRINGS[32], zendeskURLToIndex.getCreatedAt() != null ? zendeskURLToIndex.getCreatedAt() : now);

            Object lastCrawlTime = collection.getScannerSettings().get(STRINGS[27]);
            builder.field(STRINGS[50], lastCrawlTime == null ? now : lastCrawlTime.toString());

            builder.field(STRINGS[53], zendeskURLToIndex.getContentType());
            builder.field(STRINGS[64], zendeskURLToIndex.getUpdatedAt());
            builder.field(STRINGS[43], zendeskURLToIndex.getUpdatedAt());

            String md5UrlId = DigestUtils.md5Hex(url);
            builder.field(STRINGS[59], md5UrlId);
            builder.field(STRINGS[79], url);
            builder.field(STRINGS[18], url);
            builder.field(STRINGS[21], url.length());

            PermissionDocument permissionDoc = buildPermissionDocument(zendeskURLToIndex, md5UrlId);
            String permissionDocId = null;
            if (permissionDoc != null) {
                try {
                    permissionDocId = PermissionService.getInstance().indexPermission(permissionDoc);
                    if (permissionFallback) {
                        infoLogger.debug(collection.getName() + STRINGS[74] + permissionDocId);
                    }
                } catch (Exception permEx) {
                    errorLogger.error(collection.getName() + STRINGS[20] + permEx.getMessage());
                }
                if (permissionDocId != null) {
                    builder.field(STRINGS[60], permissionDocId);
                }
                builder.field(STRINGS[48], permissionDoc.getUserAccess() != null ? permissionDoc.getUserAccess().toArray(new String[0]) : new String[]{STRINGS[55]});
                builder.field(STRINGS[25], permissionDoc.getRoleAccess() != null ? permissionDoc.getRoleAccess().toArray(new String[0]) : new String[]{STRINGS[45]});
                builder.field(STRINGS[42], permissionDoc.getGroupAccess() != null ? permissionDoc.getGroupAccess().toArray(new String[0]) : new String[]{STRINGS[31]});
            } else {
                builder.field(STRINGS[13], new String[]{STRINGS[52]});
                builder.field(STRINGS[3], new String[]{STRINGS[31]});
                builder.field(STRINGS[26], new String[]{STRINGS[31]});
            }

            String title = zendeskURLToIndex.getTitle();
            if (title == null || title.trim().isEmpty()) {
                title = zendeskURLToIndex.getContentType() + STRINGS[7] + zendeskURLToIndex.getId();
            }
            builder.field(STRINGS[14], title);
            builder.field(STRINGS[1], (title.length() > 35) ? title.substring(0, 35) : title);

            String body = zendeskURLToIndex.getBody();
            String content = (body == null || body.isEmpty()) ? "" : Jsoup.parse(body).text();
            String htmlContent = content;

            builder.field(STRINGS[57], Math.max(content.length(), 1) + "");
            if (!content.trim().isEmpty() && collection.getLanguageCode().equals(STRINGS[61]) && collection.isSpecialAnalyzer()) {
                content = Helper.validateText(content).replaceAll(STRINGS[49], " ");
            }
            String cleanedContent = content.replaceAll(STRINGS[17], " ");

            builder.field(STRINGS[35], cleanedContent);
            builder.field(STRINGS[22], cleanedContent);

            String description = content;
            if (description.length() > 256) {
                description = content.substring(0, 256) + STRINGS[40];
            }
            builder.field(STRINGS[15], description);
            builder.field(STRINGS[2], true);
            builder.field(STRINGS[71], zendeskURLToIndex.getLocale() != null ? zendeskURLToIndex.getLocale() : collection.getLanguageCode());
            builder.field(STRINGS[46], Integer.parseInt(collection.getSettings().getProperty(STRINGS[19], "")));

            builder.field(STRINGS[29], zendeskURLToIndex.getId());
            builder.field(STRINGS[38], zendeskURLToIndex.getContentType());

            List<String> labelNames = zendeskURLToIndex.getLabelNames();
            if (labelNames != null && !labelNames.isEmpty()) {
                builder.field(STRINGS[69], zendeskURLToIndex.getLabelNames());
                builder.field(STRINGS[67], String.join(STRINGS[47], zendeskURLToIndex.getLabelNames()));
            }
            int click = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));

            builder.field(STRINGS[37], click);

            String hashDetect = collection.getSettings().getProperty(STRINGS[70], STRINGS[8]);
            if (hashDetect.equals(STRINGS[28]))
                builder.field(STRINGS[58], DigestUtils.md5Hex(content));

            try {
                String searchText = buildSearchText(title, description, cleanedContent);
                if (searchText != null && !searchText.isEmpty()) {
                    builder.field(STRINGS[44], searchText);
                    List<Float> vector = EmbeddingModelSingleton.getInstance().embed(searchText).content().vectorAsList();
                    builder.field(STRINGS[56], vector);
                }
            } catch (Exception ex) {
                errorLogger.error(collection.getName() + STRINGS[73] + ex.getMessage());
            }

            builder.endObject();

            boolean im = collection.addDocument(builder, DigestUtils.md5Hex(url), DigestUtils.md5Hex(content));
            if (im) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url, collection.getName(), collection.getFileName());
                if (permissionFallback) {
                    infoLogger.info(collection.getName() + STRINGS[65] + url + STRINGS[23] + (System.currentTimeMillis() - start) + STRINGS[66]);
                }
            }

            if (collection.isRagEnabled()) {
                indexForRag(content, htmlContent, zendeskURLToIndex.getContentType(), url, permissionDocId);
            }

        } catch (Exception ex) {
            errorLogger.error(collection.getName() + STRINGS[9] + url + STRINGS[62] + ex.getMessage());
        }
    }

    private void indexForRag(String plainText, String structuredBody, String contentType, String url, String permissionDocId) {
        try {
            DecimalFormat df = new DecimalFormat(STRINGS[68]);
            String colName = STRINGS[41] + df.format(collection.getCollectionID());
            String indexName = colName + STRINGS[63];

            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder().openSearchClient(client).indexName(indexName).build();

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

            TextDocumentParser parser = new TextDocumentParser();
            String textToIndex;
            if (ChunkingConfig.preserveStructure(collection)) {
                textToIndex = Helper.validateText(structuredBody);
                textToIndex = ChunkingConfig.normalizeForChunking(textToIndex);
            } else {
                textToIndex = StringUtils.normalizeSpace(plainText.replaceAll(STRINGS[30], ""));
            }
            Document document = parser.parse(IOUtils.toInputStream(textToIndex, StandardCharsets.UTF_8));
            String uid = DigestUtils.md5Hex(url.trim());
            String finalPermissionDocId = permissionDocId;
            String indexDate = DateTimeUtils.nowUtcString();

            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(d -> {
                        d.metadata().put(FieldsEnum.URL.toString(), url);
                        d.metadata().put(FieldsEnum.UID.toString(), uid);
                        d.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
                        d.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentType);
                        d.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        d.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (finalPermissionDocId != null) {
                            d.metadata().put(STRINGS[78], finalPermissionDocId);
                        }
                        return d;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, contentType)))
                    .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uid);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                try { ChunkEnrichmentListener.getInstance().onDocumentUpdating(uid, collection); } catch (Exception ignore) {}
            }
            ingestor.ingest(document);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(uid, url, contentType, collection, Instant.now());
            }

        } catch (Exception e) {
            errorLogger.error(STRINGS[77] + e.getMessage());
        }
    }

    private String buildSearchText(String title, String description, String content) {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) sb.append(title).append(" ");
        if (description != null && !description.isEmpty()) sb.append(description).append(" ");
        if (content != null && !content.isEmpty()) {
            String cleanContent = content.length() > 2000 ? content.substring(0, 2000) : content;
            sb.append(cleanContent);
        }
        return sb.toString().trim();
    }

    private PermissionDocument buildPermissionDocument(ZendeskURLToIndex zendeskURLToIndex, String md5UrlId) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(231);
            if (adapter != null) {
                Map<String, Object> raw = new HashMap<>();
                raw.put(STRINGS[33], zendeskURLToIndex.getId());
                raw.put(STRINGS[72], zendeskURLToIndex.getContentType());
                PermissionDocument permissionDoc = adapter.mapPermission(raw, String.valueOf(zendeskURLToIndex.getId()), collection.getCollectionID());
                if (permissionDoc != null) {
                    permissionDoc.setDocumentUid(md5UrlId);
                    return permissionDoc;
                }
            }
        } catch (Exception ex) {
            errorLogger.debug(STRINGS[0] + ex.getMessage());
        }
        if (permissionFallback) {
            errorLogger.info(STRINGS[75]);
        }
        return null;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 20;
                    break;
                case 5:
                    mask = 6;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
