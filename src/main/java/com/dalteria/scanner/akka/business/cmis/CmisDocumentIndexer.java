package com.dalteria.scanner.akka.business.cmis;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.to.cmis.CmisDocument;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class CmisDocumentIndexer {

    private final Collection collection;
    private final CmisClient client;
    private final SBLogger logger = LogManager.getLogger(STRINGS[26]);
    private Boolean enabled = false;
    private static final String[] STRINGS;

    // Decodes the string table: length-prefixed chunks, each XOR-ed with a seed and a 7-value key.
    static {
        String[] decoded = new String[51];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        int seed = 26;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 73;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 123;
                        break;
                    default:
                        mask = 86;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            offset = -1;
            seed = 7;
        }
        STRINGS = decoded;
    }

    public CmisDocumentIndexer(Collection collection, CmisClient client) {
        SBLogger[] guard = CmisClient.getGuard();
        this.collection = collection;
        this.client = client;
        String property = collection.getSettings().getProperty(STRINGS[30]);
        if (guard == null && property == null) {
            property = STRINGS[17];
        }
        if (property.equals(STRINGS[50])) {
            this.enabled = true;
        }
        if (SBLogger.getGuardState() == null) {
            CmisClient.setGuard(new SBLogger[1]);
        }
    }

    public void index(CmisDocument node) {
        SBLogger[] guard = CmisClient.getGuard();
        String str;
        String path = node.getPath();
        if (guard != null) {
            str = STRINGS[25] + path;
        } else if (path != null && !node.getPath().isEmpty()) {
            str = STRINGS[0] + node.getPath();
        } else {
            str = STRINGS[25] + node.getObjectId();
        }
        InputStream contentStream;
        try {
            contentStream = client.getContentStream(node.getObjectId());
        } catch (Exception e5) {
            this.logger.error(STRINGS[10] + str + STRINGS[27] + node.getObjectId() + STRINGS[20], e5);
            return;
        }
        if (contentStream == null) {
            return;
        }
        try {
            DocumentParser autoParser = new AutoParser(contentStream);
            String parseContent = autoParser.parseContent();

            String str3;
            if (guard == null && parseContent == null) {
                str3 = "";
            } else {
                str3 = parseContent.replaceAll(STRINGS[35], " ");
            }
            XContentBuilder startObject = XContentFactory.jsonBuilder().startObject();
            startObject.field(STRINGS[42], "" + collection.getCollectionID());
            startObject.field(STRINGS[4], "" + collection.getName());
            String encode = STRINGS[2];
            String name = node.getName();
            startObject.field(encode, guard != null ? name.toLowerCase()
                    : name == null ? "" : node.getName().toLowerCase());
            startObject.field(STRINGS[39], str);
            String md5Hex = DigestUtils.md5Hex(str);
            startObject.field(STRINGS[22], md5Hex);
            startObject.field(STRINGS[29], str3);
            startObject.field(STRINGS[45], str3);
            String encode2 = STRINGS[21];
            startObject.field(encode2, guard == null && node.getMimeType() == null ? STRINGS[7] : node.getMimeType());
            startObject.field(STRINGS[23], new String[] { STRINGS[44] });
            startObject.field(STRINGS[40], new String[] { STRINGS[15] });
            startObject.field(STRINGS[37], new String[] { STRINGS[15] });
            String str4 = DateTimeUtils.nowUtcString();
            startObject.field(STRINGS[43], str4);
            String createdAt = node.getCreatedAt();
            startObject.field(STRINGS[3], guard != null ? createdAt
                    : createdAt != null ? node.getCreatedAt() : str4);
            String modifiedAt = node.getModifiedAt();
            startObject.field(STRINGS[31], guard != null ? modifiedAt
                    : modifiedAt != null ? node.getModifiedAt() : str4);
            String modifiedAt1 = node.getModifiedAt();
            startObject.field(STRINGS[19], guard != null ? modifiedAt1
                    : modifiedAt1 != null ? node.getModifiedAt() : str4);
            startObject.field(STRINGS[36], autoParser.parseKeywords().trim());
            String str5 = autoParser.parseTitle();
            if (guard == null) {
                if (str5 == null || str5.trim().isEmpty()) {
                    str5 = node.getName() != null ? node.getName() : node.getObjectId();
                }
            } else {
                str5 = str5 != null ? node.getName() : node.getObjectId();
            }
            startObject.field(STRINGS[49], str5);
            String str7 = guard == null && str3.length() > 256 ? str3.substring(0, 256) + STRINGS[9] : str3;
            startObject.field(STRINGS[1], str7);
            startObject.field(STRINGS[24], collection.getLanguageCode());
            startObject.field(STRINGS[8], Integer.parseInt(collection.getSettings().getProperty(STRINGS[41], "")));
            long nodeSize = node.getSize();
            long size;
            if (guard != null) {
                size = Long.signum(nodeSize);
            } else {
                size = nodeSize > 0 ? node.getSize() : Math.max(str3.length(), 1);
            }
            startObject.field(STRINGS[46], "" + size);
            startObject.field(STRINGS[34], node.getObjectId());
            int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(str.trim()));
            startObject.field(STRINGS[47], clicks);
            SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(str), str, collection.getName());
            startObject.endObject();
            collection.addDocument(startObject, DigestUtils.md5Hex(str), str);
            MRankServiceImpl.getInstance().restoreMRankForDoc(str, collection.getName(), collection.getFileName());
            if (guard != null) {
                return;
            }
            if (collection.isRagEnabled() && !str3.isEmpty()) {
                String str8 = parseContent == null ? "" : parseContent;
                String mimeType = node.getMimeType() == null ? STRINGS[18] : node.getMimeType();
                indexEmbeddings(str8, str3, str, md5Hex, str4, mimeType);
            }
        } catch (Exception e3) {
            this.logger.error(STRINGS[28] + str, e3);
        } finally {
            try {
                contentStream.close();
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Index document chunks and embeddings into OpenSearch vector store.
     */
    private void indexEmbeddings(String contentText, String plainText, String docUrl, String docId, String indexedAt,
            String mimeType) {
        SBLogger[] guard = CmisClient.getGuard();
        try {
            String collectionId = new DecimalFormat(STRINGS[14]).format(collection.getCollectionID());
            String indexName = STRINGS[38] + collectionId + STRINGS[11];
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();

            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(client)
                    .indexName(indexName)
                    .build();

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

            String chunkingText;
            if (ChunkingConfig.preserveStructure(collection)) {
                chunkingText = ChunkingConfig.normalizeForChunking(Helper.validateText(contentText));
                if (guard != null) {
                    chunkingText = StringUtils.normalizeSpace(plainText.replaceAll(STRINGS[48], ""));
                }
            } else {
                chunkingText = StringUtils.normalizeSpace(plainText.replaceAll(STRINGS[48], ""));
            }
            InputStream inputStream = IOUtils.toInputStream(chunkingText, StandardCharsets.UTF_8);
            Document ragDocument = new TextDocumentParser().parse(inputStream);

            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(document -> {
                        Metadata metadata = document.metadata();
                        metadata.put(STRINGS[13], docUrl);
                        document.metadata().put(STRINGS[5], docId);
                        document.metadata().put(STRINGS[16], indexedAt);
                        document.metadata().put(STRINGS[33], String.valueOf(collection.getCollectionID()));
                        document.metadata().put(STRINGS[6], collection.getName());
                        return document;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, mimeType)))
                    .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), docId);

            boolean available = KnowledgeGraphConfig.isAvailable();
            if (guard == null) {
                if (available && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                    try {
                        ChunkEnrichmentListener.getInstance().onDocumentUpdating(docId, collection);
                    } catch (Exception e) {
                        // failures of the update notification are ignored
                    }
                }
                ingestor.ingest(ragDocument);
                available = KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection);
            }

            if (available) {
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(docId,
                        docUrl, STRINGS[12], collection, Instant.now());
            }
        } catch (Exception e) {
            logger.error(STRINGS[32] + docUrl, e);
        }
    }
}
