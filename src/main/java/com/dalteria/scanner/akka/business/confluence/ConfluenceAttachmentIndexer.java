package com.dalteria.scanner.akka.business.confluence;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.parser.html.HTMLJSoupParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.confluence.ConfluenceAttachment;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.BodyContentHandler;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class ConfluenceAttachmentIndexer {

    private Collection collection;
    private String apiToken;
    private String username;
    private String atlassianDomain;
    private SBLogger logger;
    private SBLogger secondaryLogger;
    private String content;
    private static final String[] STRINGS;

    // Decodes the string table used throughout this class
    static {
        String[] decoded = new String[100];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u000b';
        int pos = -1;
        int key = 110;
        boolean lastPass = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (lastPass) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\u0005';
            pos = -1;
            key = 109;
            lastPass = true;
        }
        STRINGS = decoded;
    }

    public ConfluenceAttachmentIndexer(Collection collection, String apiToken, String username, String atlassianDomain) {
        this.logger = LogManager.getLogger(STRINGS[79]);
        this.secondaryLogger = LogManager.getLogger(STRINGS[21]);
        this.collection = collection;
        this.apiToken = apiToken;
        this.username = username;
        this.atlassianDomain = atlassianDomain;
    }

    public void index(ConfluenceAttachment attachment) {
        XContentBuilder builder;
        try {
            builder = XContentFactory.jsonBuilder().startObject();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        try {
            byte[] fileData = downloadAttachment(attachment);
            if (fileData == null || fileData.length == 0) {
                logger.info(STRINGS[78] + attachment.getTitle());
                return;
            }

            String extractedText = extractText(fileData, attachment);

            String fileUrl = attachment.getUrl();
            String documentId = DigestUtils.md5Hex(fileUrl);

            builder.field(STRINGS[17], "" + collection.getCollectionID());
            builder.field(STRINGS[67], "" + collection.getName());
            builder.field(STRINGS[31], fileUrl);
            builder.field(STRINGS[93], documentId);
            builder.field(STRINGS[53], extractedText);
            builder.field(STRINGS[63], attachment.getTitle());
            builder.field(STRINGS[0], classifyMediaType(attachment.getMediaType()));
            builder.field(STRINGS[41], extractFileName(attachment.getTitle()));
            builder.field(STRINGS[97], attachment.getSize());
            builder.field(STRINGS[61], true);
            builder.field(STRINGS[33], attachment.getPageId());
            builder.field(STRINGS[92], attachment.getParentPageTitle());
            builder.field(STRINGS[12], attachment.getSpaceKey());

            PermissionDocument permDoc = buildPermissionDocument(attachment, documentId);
            String permId = null;
            if (permDoc != null) {
                try {
                    permId = PermissionService.getInstance().indexPermission(permDoc);
                } catch (Exception ex) {
                    logger.error(collection.getName() + STRINGS[4] + ex.getMessage());
                }
                if (permId != null) {
                    builder.field(STRINGS[44], permId);
                }

                List<String> userAccess = permDoc.getUserAccess() != null ? permDoc.getUserAccess() : java.util.Arrays.asList(STRINGS[62]);
                builder.field(STRINGS[46], userAccess.toArray(new String[0]));
                List<String> roleAccess = permDoc.getRoleAccess() != null ? permDoc.getRoleAccess() : java.util.Arrays.asList(STRINGS[23]);
                builder.field(STRINGS[24], roleAccess.toArray(new String[0]));
                List<String> groupAccess = permDoc.getGroupAccess() != null ? permDoc.getGroupAccess() : java.util.Arrays.asList(STRINGS[23]);
                builder.field(STRINGS[37], groupAccess.toArray(new String[0]));
            } else {
                builder.field(STRINGS[82], new String[]{STRINGS[23]});
                builder.field(STRINGS[69], new String[]{STRINGS[23]});
                builder.field(STRINGS[60], new String[]{STRINGS[23]});
            }

            String description = extractedText;
            if (description.length() > 256) {
                description = extractedText.substring(0, 256) + STRINGS[73];
            }
            if (!description.trim().equals("") && collection.getLanguageCode().equals(STRINGS[1])) {
                description = Helper.validateText(description);
            }
            builder.field(STRINGS[74], description);
            builder.field(STRINGS[35], attachment.getTitle().replaceAll(STRINGS[14], "").trim());

            String timestamp = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[6], timestamp);
            builder.field(STRINGS[89], timestamp);
            builder.field(STRINGS[70], timestamp);
            builder.field(STRINGS[3], timestamp);

            int APContrib;
            try {
                APContrib = Integer.parseInt(collection.getSettings().getProperty(STRINGS[99], ""));
            } catch (Exception ex) {
                APContrib = 1;
            }
            builder.field(STRINGS[42], APContrib);

            String clickDocHash = DigestUtils.md5Hex(fileUrl.trim());
            int pageClicks = SearchClientFactory.getClient().getClicks(clickDocHash);
            builder.field(STRINGS[68], pageClicks);
            SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(fileUrl), fileUrl, collection.getName());

            builder.endObject();
            boolean enablemrank = IndexerHelper.isURLIndexable(fileUrl, collection, false, null);
            boolean documentAdded = collection.addDocument(builder, DigestUtils.md5Hex(fileUrl), fileUrl);
            if (enablemrank && documentAdded) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(fileUrl, collection.getName(), collection.getFileName());
            }

            content = extractedText;
            // Index into RAG embedding store if enabled
            if (collection.isRagEnabled()) {
                indexToRag(attachment, content, documentId, timestamp);
            }

            logger.info(STRINGS[77] + attachment.getTitle() + STRINGS[49] + attachment.getParentPageTitle());
        } catch (Exception ex) {
            logger.error(STRINGS[36] + attachment.getTitle() + STRINGS[15] + ex.getMessage(), ex);
        }
    }

    private byte[] downloadAttachment(ConfluenceAttachment attachment) throws IOException {
        String downloadUrl = attachment.getDownloadLink();
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            logger.warn(STRINGS[57] + attachment.getTitle());
            return null;
        }

        String authString = username + "" + apiToken;
        String encodedAuth = Base64.getEncoder().encodeToString(authString.getBytes());
        String authHeader = STRINGS[19] + encodedAuth;

        HttpGet httpGet = new HttpGet(downloadUrl);
        httpGet.addHeader(STRINGS[7], authHeader);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {

            int statusCode = response.getCode();
            if (statusCode == 200) {
                return IOUtils.toByteArray(response.getEntity().getContent());
            } else {
                logger.error(STRINGS[25] + attachment.getTitle() + STRINGS[2] + statusCode);
                return null;
            }
        }
    }

    private String extractText(byte[] content, ConfluenceAttachment attachment) {
        String mediaType = attachment.getMediaType();
        String title = attachment.getTitle().toLowerCase();

        try {
            if (mediaType != null && (mediaType.startsWith(STRINGS[8]) ||
                    mediaType.equals(STRINGS[94]) ||
                    mediaType.equals(STRINGS[48]) ||
                    mediaType.equals(STRINGS[47]) ||
                    mediaType.equals(STRINGS[43]) ||
                    title.endsWith(STRINGS[28]) ||
                    title.endsWith(STRINGS[85]) ||
                    title.endsWith(STRINGS[55]) ||
                    title.endsWith(STRINGS[30]))) {
                return new String(content, StandardCharsets.UTF_8);
            }

            if (title.endsWith(STRINGS[10]) ||
                    title.endsWith(STRINGS[51]) ||
                    STRINGS[54].equals(mediaType)) {
                return new HTMLJSoupParser(new String(content, StandardCharsets.UTF_8), STRINGS[81], attachment.getUrl()).parseContent();
            }

            try {
                AutoDetectParser parser = new AutoDetectParser();
                Metadata metadata = new Metadata();
                BodyContentHandler handler = new BodyContentHandler(-1);
                parser.parse(new ByteArrayInputStream(content), handler, metadata);
                String extracted = handler.toString();
                return extracted;
            } catch (Exception ex) {
                logger.warn(STRINGS[58] + attachment.getTitle() + STRINGS[32] + ex.getMessage());
                return "";
            }
        } catch (Exception ex) {
            logger.warn(STRINGS[9] + attachment.getTitle() + STRINGS[87] + ex.getMessage());
            return "";
        }
    }

    private String classifyMediaType(String mediaType) {
        if (mediaType == null) return STRINGS[76];
        if (mediaType.contains(STRINGS[65])) return STRINGS[22];
        if (mediaType.contains(STRINGS[45]) || mediaType.contains(STRINGS[16])) return STRINGS[86];
        if (mediaType.contains(STRINGS[39]) || mediaType.contains(STRINGS[66])) return STRINGS[27];
        if (mediaType.contains(STRINGS[90]) || mediaType.contains(STRINGS[50])) return STRINGS[38];
        if (mediaType.startsWith(STRINGS[29])) return STRINGS[71];
        if (mediaType.contains(STRINGS[98])) return STRINGS[72];
        return STRINGS[75];
    }

    private String extractFileName(String title) {
        if (title == null) return "";
        return title.contains("") ? title.substring(title.lastIndexOf("") + 1) : "";
    }

    private PermissionDocument buildPermissionDocument(ConfluenceAttachment attachment, String docUid) {
        Properties props = collection.getSettings();
        String enableStr = props.getProperty(STRINGS[34], STRINGS[52]);
        boolean enablePermission = Boolean.parseBoolean(enableStr);

        if (!enablePermission) {
            return null;
        }

        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(223);

            if (adapter == null) {
                return null;
            }

            Map<String, Object> permissionRawData = new HashMap<>();
            permissionRawData.put(STRINGS[18], attachment.getPageId());
            permissionRawData.put(STRINGS[31], attachment.getUrl());
            permissionRawData.put(STRINGS[96], attachment.getSpaceKey());

            PermissionDocument permissionDoc = adapter.mapPermission(permissionRawData, attachment.getUrl(), collection.getCollectionID());

            if (permissionDoc != null) {
                permissionDoc.setDocumentUid(docUid);
            }
            return permissionDoc;
        } catch (Exception e) {
            logger.error(STRINGS[83] + e.getMessage());
            return null;
        }
    }

    private void indexToRag(ConfluenceAttachment attachment, String content, String documentId, String timestamp) {
        try {
            String COLLECTION_ID = new DecimalFormat(STRINGS[11]).format(collection.getCollectionID());
            String RAG_INDEX_NAME = STRINGS[91] + COLLECTION_ID + STRINGS[56];

            OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(openSearchClient)
                    .indexName(RAG_INDEX_NAME)
                    .build();

            EmbeddingModel embeddingModel =
                    EmbeddingModelSingleton.getInstance();

            TextDocumentParser parser = new TextDocumentParser();

            // Clean text before chunking
            String cleanedContent;
            if (ChunkingConfig.preserveStructure(collection)) {
                cleanedContent = Helper.validateText(content);
                cleanedContent = ChunkingConfig.normalizeForChunking(cleanedContent);
            } else {
                cleanedContent = content.replaceAll(STRINGS[40], "");
                cleanedContent = StringUtils.normalizeSpace(cleanedContent);
            }

            Document document = parser.parse(IOUtils.toInputStream(cleanedContent, StandardCharsets.UTF_8));

            String docUrl = attachment.getUrl();
            String docHash = DigestUtils.md5Hex(documentId.trim());

            ChunkContext ctx = ChunkContext.of(collection, attachment.getMediaType() != null ? attachment.getMediaType() : STRINGS[64]);
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(doc -> {
                        doc.metadata().put(STRINGS[59], docUrl);
                        doc.metadata().put(STRINGS[95], docHash);
                        doc.metadata().put(STRINGS[13], timestamp);
                        doc.metadata().put(STRINGS[20], STRINGS[88]);
                        doc.metadata().put(STRINGS[5], String.valueOf(collection.getCollectionID()));
                        doc.metadata().put(STRINGS[80], collection.getName());
                        doc.metadata().put(STRINGS[26], String.valueOf(true));
                        return doc;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ctx))
                    .textSegmentTransformer(s -> TextSegment.from(s.text(), s.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            // Delete existing embeddings before re-indexing
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), documentId);

            ingestor.ingest(document);
        } catch (Exception e) {
            logger.warn(STRINGS[84] + e.getMessage());
        }
    }
}
