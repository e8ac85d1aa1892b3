package com.dalteria.scanner.akka.business.drupal;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLJSoupParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.drupal.DrupalNode;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class DrupalNodeIndexer
{
    // A 63-entry constant table decoded at class-load time (obfuscator output).
    private static final String[] strings;
    private Collection collection;
    private SBLogger logger;
    private SBLogger auxLogger;
    private boolean indexEnabled;

    public DrupalNodeIndexer(Collection collection)
    {
        this.logger = LogManager.getLogger(DrupalNodeIndexer.strings[55]);
        this.auxLogger = LogManager.getLogger(DrupalNodeIndexer.strings[3]);
        this.indexEnabled = false;
        this.collection = collection;
        String property = collection.getSettings().getProperty(DrupalNodeIndexer.strings[28]);
        if (property == null) {
            property = DrupalNodeIndexer.strings[44];
        }
        if (property.equals(DrupalNodeIndexer.strings[39])) {
            this.indexEnabled = true;
        }
    }

    public void index(final DrupalNode crawledNode) {
        XContentBuilder obj;
        try {
            obj = XContentFactory.jsonBuilder().startObject();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        final Properties settings = this.collection.getSettings();
        final String body = crawledNode.getBody();
        final String html = (body != null) ? crawledNode.getBody() : "";
        final String url = crawledNode.getUrl();
        final String lastUpdated = (crawledNode.getUpdatedAt() == null || crawledNode.getUpdatedAt().isEmpty()) ? crawledNode.getCreatedAt() : crawledNode.getUpdatedAt();
        final String title = crawledNode.getTitle();
        try {
            final String charset = this.detectCharset(IOUtils.toByteArray(html));
            final DocumentParser documentParser = new HTMLJSoupParser(html, charset, url);
            final String content = documentParser.parseContent();
            obj.field(DrupalNodeIndexer.strings[26], "" + this.collection.getCollectionID());
            obj.field(DrupalNodeIndexer.strings[61], "" + this.collection.getName());
            obj.field(DrupalNodeIndexer.strings[45], url);
            final String docUid = DigestUtils.md5Hex(url);
            obj.field(DrupalNodeIndexer.strings[8], docUid);
            obj.field(DrupalNodeIndexer.strings[60],  content);
            final PermissionDocument permissionDocument = this.buildPermissionDocument(crawledNode, docUid);
            String indexPermission = null;
            if (permissionDocument != null) {
                try {
                    indexPermission = PermissionService.getInstance().indexPermission(permissionDocument);
                }
                catch (Exception e) {
                    this.logger.error(this.collection.getName() + DrupalNodeIndexer.strings[11] + e.getMessage());
                }
                if (indexPermission != null) {
                    obj.field(DrupalNodeIndexer.strings[59], indexPermission);
                }
                final String[] userValues = (permissionDocument.getUserAccess() == null) ? new String[] { DrupalNodeIndexer.strings[47] } : ((String[])permissionDocument.getUserAccess().toArray(new String[0]));
                obj.field(DrupalNodeIndexer.strings[17], userValues);
                final String[] roleValues = (permissionDocument.getRoleAccess() == null) ? new String[] { DrupalNodeIndexer.strings[53] } : ((String[])permissionDocument.getRoleAccess().toArray(new String[0]));
                obj.field(DrupalNodeIndexer.strings[40], roleValues);
                final String[] groupValues = (permissionDocument.getGroupAccess() == null) ? new String[] { DrupalNodeIndexer.strings[53] } : ((String[])permissionDocument.getGroupAccess().toArray(new String[0]));
                obj.field(DrupalNodeIndexer.strings[21], groupValues);
            }
            else {
                obj.field(DrupalNodeIndexer.strings[1], new String[] { DrupalNodeIndexer.strings[53] });
                obj.field(DrupalNodeIndexer.strings[9], new String[] { DrupalNodeIndexer.strings[53] });
                obj.field(DrupalNodeIndexer.strings[57], new String[] { DrupalNodeIndexer.strings[53] });
            }
            final String permissionId = indexPermission;
            final String property2 = settings.getProperty(DrupalNodeIndexer.strings[48]);
            final String storeOption = (property2 != null) ? property2 : DrupalNodeIndexer.strings[24];
            if (storeOption.equals(DrupalNodeIndexer.strings[54])) {
                obj.field(DrupalNodeIndexer.strings[27], StringEscapeUtils.escapeXml(html));
                if (CollectionManager.getInstance().isEncryptionEnabled() && this.collection.isEncryptedCollection()) {
                    final String flattened = content.replaceAll(DrupalNodeIndexer.strings[32], " ");
                    final String encrypted = CollectionManager.getInstance().getAESAlgorithm().encrypt2(flattened, this.collection.getAccesskey());
                    obj.field(DrupalNodeIndexer.strings[52], encrypted);
                }
            }
            obj.field(DrupalNodeIndexer.strings[4], lastUpdated);
            obj.field(DrupalNodeIndexer.strings[46], lastUpdated);
            final String indexedAt = DateTimeUtils.nowUtcString();
            obj.field(DrupalNodeIndexer.strings[14], indexedAt);
            obj.field(DrupalNodeIndexer.strings[13], indexedAt);
            obj.field(DrupalNodeIndexer.strings[20], documentParser.parseKeywords().trim());
            obj.field(DrupalNodeIndexer.strings[16], DrupalNodeIndexer.strings[37]);
            int numericSetting = 0;
            try {
                final String configured = this.collection.getSettings().getProperty(DrupalNodeIndexer.strings[50]);
                numericSetting = Integer.parseInt((configured != null) ? configured : "");
            }
            catch (Exception e) {
                numericSetting = 1;
            }
            obj.field(DrupalNodeIndexer.strings[38], numericSetting);
            obj.field(DrupalNodeIndexer.strings[18], title);
            String summary = content;
            if (content.length() > 256) {
                summary = content.substring(0, 256) + DrupalNodeIndexer.strings[6];
            }
            if (!summary.trim().equals("") && this.collection.getLanguageCode().equals(DrupalNodeIndexer.strings[15])) {
                summary = Helper.validateText(summary);
            }
            if (summary.equals("")) {
                summary = content;
                obj.field(DrupalNodeIndexer.strings[0], true);
            }
            else {
                obj.field(DrupalNodeIndexer.strings[36], false);
            }
            obj.field(DrupalNodeIndexer.strings[10], summary);
            obj.field(DrupalNodeIndexer.strings[41], this.collection.getLanguageCode());
            final int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));
            obj.field(DrupalNodeIndexer.strings[5], clicks);
            SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(url), url, this.collection.getName());
            final String flagValue = (String)this.collection.getSettings().getOrDefault(DrupalNodeIndexer.strings[19], null);
            if (flagValue != null && flagValue.equals(DrupalNodeIndexer.strings[54])) {
                obj.field(DrupalNodeIndexer.strings[43], content);
            }
            obj.endObject();
            final boolean urlIndexable = IndexerHelper.isURLIndexable(url, this.collection, false, null);
            final boolean addDocument = this.collection.addDocument(obj, DigestUtils.md5Hex(url), url);
            if (urlIndexable && addDocument) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url, this.collection.getName(), this.collection.getFileName());
            }
            if (this.collection.isRagEnabled()) {
                final String formattedId = new DecimalFormat(DrupalNodeIndexer.strings[49]).format(this.collection.getCollectionID());
                final OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
                final SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder().openSearchClient(client).indexName(DrupalNodeIndexer.strings[56] + formattedId + DrupalNodeIndexer.strings[2]).build();
                final EmbeddingModel instance = EmbeddingModelSingleton.getInstance();
                final TextDocumentParser textDocumentParser = new TextDocumentParser();
                final String chunkText = ChunkingConfig.preserveStructure(this.collection) ? ChunkingConfig.normalizeForChunking(Helper.validateText(content)) : StringUtils.normalizeSpace(content.replaceAll(DrupalNodeIndexer.strings[62], ""));
                final Document parsedDocument = textDocumentParser.parse(IOUtils.toInputStream(chunkText, StandardCharsets.UTF_8));
                final EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder().documentTransformer(document -> {
                    document.metadata().put(DrupalNodeIndexer.strings[45], url);
                    document.metadata().put(DrupalNodeIndexer.strings[58], DigestUtils.md5Hex(url.trim()));
                    document.metadata().put(DrupalNodeIndexer.strings[22], indexedAt);
                    document.metadata().put(DrupalNodeIndexer.strings[42], DrupalNodeIndexer.strings[30]);
                    document.metadata().put(DrupalNodeIndexer.strings[34], String.valueOf(this.collection.getCollectionID()));
                    document.metadata().put(DrupalNodeIndexer.strings[7], this.collection.getName());
                    if (permissionId != null) {
                        document.metadata().put(DrupalNodeIndexer.strings[31], permissionId);
                    }
                    return document;
                }).documentSplitter(ChunkingConfig.splitter(ChunkContext.of(this.collection, DrupalNodeIndexer.strings[37]))).textSegmentTransformer(textSegment -> TextSegment.from(textSegment.text(), textSegment.metadata())).embeddingModel(instance).embeddingStore(embeddingStore).build();
                OpensearchJavaClient.deleteChunksForDocument(this.collection.getCollectionID(), DigestUtils.md5Hex(url.trim()));
                if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                    try {
                        ChunkEnrichmentListener.getInstance().onDocumentUpdating(DigestUtils.md5Hex(url.trim()), this.collection);
                    }
                    catch (Exception e) {}
                }
                ingestor.ingest(parsedDocument);
                if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                    ChunkEnrichmentListener.getInstance().onDocumentIndexed(DigestUtils.md5Hex(url.trim()), url, DrupalNodeIndexer.strings[23], this.collection, Instant.now());
                }
            }
        }
        catch (TikaException | IOException e) {
            throw new RuntimeException(e);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    private String detectCharset(final byte[] bytes) throws IOException, TikaException {
        String charsetName = new AutoDetectReader(new ByteArrayInputStream(bytes)).getCharset().name();
        if (charsetName == null || charsetName.equals("")) {
            charsetName = DrupalNodeIndexer.strings[12];
        }
        return charsetName;
    }

    private PermissionDocument buildPermissionDocument(final DrupalNode drupalNode, final String documentUid) {
        try {
            final boolean enabled = Boolean.parseBoolean(this.collection.getSettings().getProperty(DrupalNodeIndexer.strings[29], DrupalNodeIndexer.strings[25]));
            final int adapterType = 241;
            if (!enabled) {
                return null;
            }
            final PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(adapterType);
            if (adapter == null) {
                return null;
            }
            final Map<String, Object> map = new HashMap<>();
            map.put(DrupalNodeIndexer.strings[35], drupalNode.getUrl());
            map.put(DrupalNodeIndexer.strings[51], drupalNode.getContentType());
            final PermissionDocument permissionDocument = adapter.mapPermission(map, drupalNode.getUrl(), this.collection.getCollectionID());
            if (permissionDocument != null) {
                permissionDocument.setDocumentUid(documentUid);
                return permissionDocument;
            }
            return null;
        }
        catch (Exception e) {
            this.logger.error(DrupalNodeIndexer.strings[33] + e.getMessage());
            return null;
        }
    }

    // Decodes the table from two XOR-masked blobs of length-prefixed segments.
    static {
        final String[] table = new String[63];
        int count = 0;
        String blob = "";
        int length = blob.length();
        char segmentLength = '\u001a';
        int position = -1;
        int key = 84;
        boolean secondBlob = false;
        while (true) {
            ++position;
            final char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < length) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            length = blob.length();
            segmentLength = '\u0007';
            position = -1;
            key = 103;
            secondBlob = true;
        }
        strings = table;
    }
}
