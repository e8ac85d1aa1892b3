package com.dalteria.vfs.service;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.util.Helper;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.util.VfsPathUtils;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * SINGLETON CONTRACT: Obtain an instance only via getInstance().
 */
public class VfsCollectionBridge {

    private static final SBLogger logger;

    private static final DecimalFormat decimalFormat;

    private static volatile VfsCollectionBridge instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, STRINGS[15]);
        t.setDaemon(true);
        return t;
    });

    private static final String[] STRINGS;

    // Decodes the packed string table; each segment is prefixed by its length.
    static {
        String[] decoded = new String[34];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0007';
        int position = -1;
        int key = 41;
        boolean secondPart = false;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + segmentLength), key);
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0003';
            position = -1;
            key = 120;
            secondPart = true;
        }
        STRINGS = decoded;
        logger = LogManager.getLogger(STRINGS[16]);
        decimalFormat = new DecimalFormat(STRINGS[31]);
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 96;
                    break;
                case 4:
                    mask = 16;
                    break;
                case 5:
                    mask = 85;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    private VfsCollectionBridge() {
    }

    public static VfsCollectionBridge getInstance() {
        String flag = VfsService.stateToken();
        VfsCollectionBridge local = instance;
        if (flag == null) {
            if (local == null) {
                synchronized (VfsCollectionBridge.class) {
                    if (flag == null) {
                        if (instance == null) {
                            instance = new VfsCollectionBridge();
                        }
                    }
                }
            }
            local = instance;
        }
        return local;
    }

    public void ingestAsync(String volume, String path) {
        String flag = VfsService.stateToken();
        String collectionName = VfsVolumeManager.getInstance().resolveCollection(volume);
        if (flag == null) {
            if (collectionName != null) {
                updateIndexStatus(volume, path, collectionName,
                        VfsPathUtils.collectionDocUid(volume, path), STRINGS[0]);
            }
            executor.submit(() -> {
                try {
                    ingest(volume, path);
                } catch (Throwable e) {
                    logger.error(STRINGS[7] + volume + ""
                            + path + STRINGS[30] + e.getMessage(), e);
                    updateIndexStatus(volume, path, null, null, STRINGS[22]);
                }
            });
        }
    }

    public void ingest(String volume, String path) throws Exception {
        String flag = VfsService.stateToken();
        String collectionName = VfsVolumeManager.getInstance().resolveCollection(volume);
        if (flag != null) {
            return;
        }
        if (collectionName == null) {
            updateIndexStatus(volume, path, null, null, STRINGS[29]);
            return;
        }
        Collection col = CollectionManager.getInstance().getCollection(collectionName);
        if (col == null) {
            logger.warn(STRINGS[4] + collectionName + STRINGS[9]);
            updateIndexStatus(volume, path, null, null, STRINGS[8]);
            return;
        }
        VfsNode node = VfsService.getInstance().getFileWithContent(volume, path);
        if (node == null) {
            updateIndexStatus(volume, path, null, null, STRINGS[8]);
            return;
        }
        if (!node.isFile()) {
            updateIndexStatus(volume, path, null, null, STRINGS[8]);
            return;
        }
        if (node.getContentBase64() == null) {
            updateIndexStatus(volume, path, null, null, STRINGS[8]);
            return;
        }
        byte[] rawBytes = Base64.getDecoder().decode(node.getContentBase64());
        String content;
        try {
            AutoParser autoParser = new AutoParser(new ByteArrayInputStream(rawBytes));
            content = autoParser.parseContent();
        } catch (Exception e) {
            content = "";
        }
        if (content == null) {
            content = "";
        }
        String uid = VfsPathUtils.collectionDocUid(volume, path);
        String docUrl = STRINGS[25] + volume + path;
        String contentType = resolveContentType(node);
        XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
        doc.field(FieldsEnum.UID.toString(), uid);
        doc.field(FieldsEnum.URL.toString(), docUrl);
        doc.field(FieldsEnum.COL.toString(), String.valueOf(col.getCollectionID()));
        doc.field(FieldsEnum.COLNAME.toString(), col.getName());
        doc.field(FieldsEnum.FILENAME.toString(), node.getName().toLowerCase());
        doc.field(FieldsEnum.CONTENTTYPE.toString(), contentType);
        doc.field(FieldsEnum.TITLE.toString(), node.getName());
        doc.field(FieldsEnum.CONTENT.toString(), content);
        doc.field(FieldsEnum.INDEXDATE.toString(), Instant.now().toString());
        doc.field(FieldsEnum.SIZE.toString(), node.getSize());
        doc.field(STRINGS[2], node.getPath());
        doc.endObject();

        String contentMd5 = DigestUtils.md5Hex(content);
        col.addDocumentsToBulk(doc, uid, contentMd5);

        if (col.isRagEnabled()) {
            if (isEmbeddingAvailable()) {
                if (!content.trim().isEmpty()) {
                    try {
                        ingestChunks(col, uid, docUrl, contentType, content);
                    } catch (Exception ce) {
                        logger.warn(STRINGS[10] + docUrl
                                + STRINGS[30] + ce.getMessage());
                    }
                }
            }
        }

        String kgDocKey = DigestUtils.md5Hex(uid);
        if (col.isKgEnabled()) {
            boolean kgAvailable = KnowledgeGraphConfig.isAvailable();
            if (kgAvailable) {
                boolean kgCollEnabled = KnowledgeGraphConfig.isEnabledForCollection(col);
                if (kgCollEnabled) {
                    try {
                        ChunkEnrichmentListener.getInstance().onDocumentIndexed(
                                kgDocKey, docUrl, contentType, col, Instant.now());
                    } catch (Exception ke) {
                        logger.warn(STRINGS[3] + docUrl
                                + STRINGS[30] + ke.getMessage());
                    }
                }
            }
        }

        updateIndexStatus(volume, path, collectionName, uid, STRINGS[23]);
    }

    private void ingestChunks(Collection col, String uid, String docUrl,
                               String contentType, String content) throws Exception {
        String collectionId = decimalFormat.format(col.getCollectionID());
        String embeddingIndex = STRINGS[18]
                + collectionId + STRINGS[20];

        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
        String flag = VfsService.stateToken();
        SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                .openSearchClient(client)
                .indexName(embeddingIndex)
                .build();

        EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

        String normalized;
        if (ChunkingConfig.preserveStructure(col)) {
            normalized = ChunkingConfig.normalizeForChunking(Helper.validateText(content));
            if (flag != null) {
                normalized = StringUtils.normalizeSpace(content.replaceAll(STRINGS[17], ""));
            }
        } else {
            normalized = StringUtils.normalizeSpace(content.replaceAll(STRINGS[17], ""));
        }

        TextDocumentParser documentParser = new TextDocumentParser();
        Document doc = documentParser.parse(
                new ByteArrayInputStream(normalized.getBytes(StandardCharsets.UTF_8)));

        String docMd5 = DigestUtils.md5Hex(uid);
        EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                .documentTransformer(document -> {
                    document.metadata().put(STRINGS[21], docUrl);
                    document.metadata().put(STRINGS[33], docMd5);
                    document.metadata().put(STRINGS[11], Instant.now().toString());
                    document.metadata().put(STRINGS[6], contentType);
                    document.metadata().put(STRINGS[14],
                            String.valueOf(col.getCollectionID()));
                    document.metadata().put(STRINGS[28], col.getName());
                    return document;
                })
                .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(col, contentType)))
                .textSegmentTransformer(seg -> TextSegment.from(seg.text(), seg.metadata()))
                .embeddingModel(embeddingModel)
                .embeddingStore(embeddingStore)
                .build();

        OpensearchJavaClient.deleteChunksForDocument(col.getCollectionID(), docMd5);
        if (flag != null) {
            return;
        }

        if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(col)) {
            try {
                ChunkEnrichmentListener.getInstance().onDocumentUpdating(docMd5, col);
            } catch (Exception ignored) {
            }
        }

        ingestor.ingest(doc);
    }

    public void remove(String volume, String path) {
        String flag = VfsService.stateToken();
        try {
            VfsNode node = VfsService.getInstance().getNode(volume, path);
            String collectionName = null;
            if (flag == null) {
                if (node != null) {
                    collectionName = node.getCollection();
                }
            }
            if (flag == null) {
                if (collectionName == null) {
                    collectionName = VfsVolumeManager.getInstance().resolveCollection(volume);
                }
            }
            if (collectionName == null) return;

            Collection col = CollectionManager.getInstance().getCollection(collectionName);
            if (col == null) return;

            String collectionDocUid = flag != null ? VfsPathUtils.collectionDocUid(node.getCollectionDocUid(), path)
                    : node != null && node.getCollectionDocUid() != null ? node.getCollectionDocUid()
                    : VfsPathUtils.collectionDocUid(volume, path);

            String docMd5 = DigestUtils.md5Hex(collectionDocUid);

            String collectionId = decimalFormat.format(col.getCollectionID());
            String indexName = STRINGS[12] + collectionId;
            SearchClientFactory.getClient().deleteDocument(indexName, collectionDocUid);
            OpensearchJavaClient.deleteChunksForDocument(col.getCollectionID(), docMd5);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(col)) {
                try {
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(docMd5, col);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            logger.error(STRINGS[13] + volume + ""
                    + path + STRINGS[32] + e.getMessage(), e);
        }
    }

    private void updateIndexStatus(String volume, String path, String collection,
                                  String uid, String status) {
        String flag = VfsService.stateToken();
        try {
            String normalizedPath = VfsPathUtils.normalize(path);
            String fileId = VfsPathUtils.generateNodeId(volume, normalizedPath);
            XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
            if (flag == null) {
                if (collection != null) {
                    doc.field(STRINGS[1], collection);
                }
            }
            if (uid != null) {
                doc.field(STRINGS[24], uid);
            }
            doc.field(STRINGS[27], status);
            doc.endObject();
            SearchClientFactory.getClient().updateDocumentUpsert(
                    STRINGS[19], fileId, doc);
        } catch (Exception e) {
            logger.error(STRINGS[26] + e.getMessage(), e);
        }
    }

    private boolean isEmbeddingAvailable() {
        try {
            return EmbeddingModelSingleton.getInstance() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private String resolveContentType(VfsNode node) {
        String flag = VfsService.stateToken();
        String contentType = node.getName();
        if (flag == null) {
            if (contentType != null && node.getName().contains("")) {
                return node.getName().substring(node.getName().lastIndexOf('.') + 1).toUpperCase();
            }
            contentType = node.getMimeType();
            if (contentType == null) {
                contentType = STRINGS[5];
            }
        }
        return contentType;
    }

}
