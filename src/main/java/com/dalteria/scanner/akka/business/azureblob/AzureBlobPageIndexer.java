package com.dalteria.scanner.akka.business.azureblob;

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
import com.dalteria.scanner.akka.to.azureblob.AzureBlobURLToIndex;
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
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

public class AzureBlobPageIndexer {
    private static final String[] strings;

    // Decodes the class's string table: length-prefixed chunks XOR-ed with a per-part key.
    static {
        String[] decoded = new String[99];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\n';
        int key = 62;
        boolean lastPart = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 30;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            encoded = "";
            length = "".length();
            chunkLength = '\u000e';
            position = -1;
            key = 123;
        }
        strings = decoded;
    }

    private Collection collection;
    private SBLogger logger = LogManager.getLogger(strings[21]);
    private SBLogger errorLogger = LogManager.getLogger(strings[83]);
    private boolean permissionsEnabled;

    public AzureBlobPageIndexer(Collection collection) {
        this.permissionsEnabled = false;
        this.collection = collection;
        String permissions = collection.getSettings().getProperty(strings[22]);
        if (permissions == null) {
            permissions = strings[32];
        }
        if (permissions.equals(strings[25])) {
            this.permissionsEnabled = true;
        }
    }

    public Object index(AzureBlobURLToIndex blob) throws IOException {
        InputStream blobStream = null;
        // a failed close is reported with a different message once indexing has not completed
        boolean failed = true;
        try {
            blobStream = this.openBlobStream(blob);
            if (blobStream != null) {
                this.indexFromStream(blobStream, blob);
            }
            failed = false;
        }
        catch (Exception ex) {
            this.errorLogger.errorWithClassInfo(strings[45], ex, true, AzureBlobPageIndexer.class);
        }
        finally {
            try {
                if (blobStream != null) {
                    blobStream.close();
                }
            }
            catch (IOException e) {
                this.errorLogger.debug((failed ? strings[49] : strings[39]) + e.getMessage());
            }
        }
        return blob;
    }

    private InputStream openBlobStream(AzureBlobURLToIndex blob) throws IOException {
        String blobUrl = String.format(strings[8], blob.getAccountName()) + "" + blob.getContainerName() + "" + blob.getName();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(blobUrl);
            this.signRequest(request, blob.getAccountName(), blob.getAccountKey());
            CloseableHttpResponse response = client.execute(request);
            if (response.getCode() == 200) {
                byte[] content = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(content);
            }
            String responseBody = "";
            try {
                responseBody = EntityUtils.toString(response.getEntity());
            }
            catch (Exception e) {
                // the body is only needed for the error log
            }
            if (this.permissionsEnabled) {
                this.errorLogger.error(strings[58] + blob.getName() + strings[24] + response.getCode() + strings[86] + responseBody);
            }
            return null;
        }
    }

    private void signRequest(HttpGet request, String accountName, String accountKey) {
        if (accountKey == null || accountKey.isEmpty()) {
            return;
        }
        String dateString = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME);
        request.setHeader(strings[4], dateString);
        request.setHeader(strings[71], strings[94]);
        try {
            URI uri = request.getUri();
            String resource = "" + accountName + uri.getPath();
            String query = uri.getQuery();
            if (query != null && !query.isEmpty()) {
                TreeMap<String, String> params = new TreeMap<>();
                for (String nv : query.split("")) {
                    String[] kvp = nv.split("", 2);
                    params.put(kvp[0].toLowerCase(), kvp.length > 1 ? kvp[1] : "");
                }
                StringBuilder sb = new StringBuilder();
                params.forEach((k, v) -> sb.append("\n").append(k).append("").append(v));
                resource = resource + sb.toString();
            }
            String firstHeaderValue = request.getFirstHeader(strings[92]).getValue();
            String secondHeaderValue = request.getFirstHeader(strings[16]).getValue();
            String signedHeaders = strings[42] + firstHeaderValue + strings[97] + secondHeaderValue;
            String stringToSign = strings[27] + signedHeaders + "\n" + resource;
            Mac sha256_HMAC = Mac.getInstance(strings[60]);
            sha256_HMAC.init(new SecretKeySpec(Base64.getDecoder().decode(accountKey), strings[66]));
            String encodedSignature = Base64.getEncoder().encodeToString(sha256_HMAC.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
            request.setHeader(strings[57], strings[98] + accountName + "" + encodedSignature);
        }
        catch (Exception e) {
            this.errorLogger.error(strings[23] + e.getMessage());
        }
    }

    private void indexFromStream(InputStream stream, AzureBlobURLToIndex blob) throws IOException {
        try {
            String blobName = blob.getName();
            String ext = IndexerHelper.getFormatFromFileExtenstion(blobName);
            if (ext.isEmpty()) {
                return;
            }
            if (!this.collection.getFormatProperties().containsKey(ext)) {
                return;
            }
            File file = File.createTempFile(strings[0], "" + blobName.replace("", ""));
            try (FileOutputStream fos = new FileOutputStream(file)) {
                IOUtils.copy(stream, fos);
            }
            try {
                String sourceFile = file.toURI().toURL().toString();
                this.indexDocument(blob, ext, sourceFile);
            }
            finally {
                file.delete();
            }
        }
        catch (Exception e) {
            this.errorLogger.errorWithClassInfo(strings[79], e, true, AzureBlobPageIndexer.class);
        }
    }

    private void indexDocument(AzureBlobURLToIndex blob, String fileType, String sourceFile) {
        DocumentParser parser = null;
        String url = strings[41] + blob.getAccountName() + "" + blob.getContainerName() + "" + blob.getName();
        try {
            long startTime = System.currentTimeMillis();
            parser = new AutoParser(new URL(sourceFile));
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            builder.field(strings[77], "" + this.collection.getCollectionID());
            builder.field(strings[54], "" + this.collection.getName());
            String name = blob.getName();
            if (name.contains("")) {
                name = name.substring(name.lastIndexOf("") + 1);
            }
            builder.field(strings[89], name.toLowerCase());
            String indexDate = DateTimeUtils.nowUtcString();
            builder.field(strings[19], indexDate);
            builder.field(strings[37], blob.getCreationTime() != null ? blob.getCreationTime() : indexDate);
            builder.field(strings[96], this.collection.getScannerSettings().get(strings[67]).toString());
            builder.field(strings[78], parser.parseKeywords().trim());
            String author = parser.parseAuthor();
            if (author != null && !author.isEmpty()) {
                builder.field(strings[5], author);
            }
            builder.field(strings[18], fileType);
            HashMap metaData = parser.parseMetaData();
            if (metaData != null) {
                for (Map.Entry entry : (Set<Map.Entry>) metaData.entrySet()) {
                    String key = (String) entry.getKey();
                    if (IndexUtils.isReservedKeywords(key) || Character.isDigit(key.charAt(0))) {
                        key = "" + key;
                    }
                    builder.field(key, ((String) entry.getValue()).replaceAll(strings[28], ""));
                }
                builder.field(strings[61], blob.getLastModified());
                builder.field(strings[69], blob.getLastModified());
            }
            String uid = DigestUtils.md5Hex(url);
            builder.field(strings[40], uid);
            builder.field(strings[35], url);
            builder.field(strings[81], url);
            builder.field(strings[2], url.length());
            String permissionId = null;
            PermissionDocument permissionDocument = this.buildPermissionDocument(blob, uid);
            if (permissionDocument != null) {
                try {
                    permissionId = PermissionService.getInstance().indexPermission(permissionDocument);
                    if (this.permissionsEnabled) {
                        this.logger.debug(this.collection.getName() + strings[65] + permissionId);
                    }
                }
                catch (Exception e) {
                    this.errorLogger.error(this.collection.getName() + strings[82] + e.getMessage());
                }
                if (permissionId != null) {
                    builder.field(strings[29], permissionId);
                }
                List userAccessList = permissionDocument.getUserAccess();
                String[] userAccess = userAccessList != null ? (String[]) userAccessList.toArray(new String[0]) : new String[]{strings[73]};
                builder.field(strings[12], userAccess);
                List roleAccessList = permissionDocument.getRoleAccess();
                String[] roleAccess = roleAccessList != null ? (String[]) roleAccessList.toArray(new String[0]) : new String[]{strings[87]};
                builder.field(strings[17], roleAccess);
                List groupAccessList = permissionDocument.getGroupAccess();
                String[] groupAccess = groupAccessList != null ? (String[]) groupAccessList.toArray(new String[0]) : new String[]{strings[10]};
                builder.field(strings[50], groupAccess);
            } else {
                builder.field(strings[9], new String[]{strings[30]});
                builder.field(strings[20], new String[]{strings[10]});
                builder.field(strings[36], new String[]{strings[10]});
            }
            String title = parser.parseTitle();
            title = title == null || title.trim().isEmpty() ? name : title;
            builder.field(strings[31], title);
            builder.field(strings[70], title.length() > 35 ? title.substring(0, 35) : title);
            String pContent = parser.parseContent();
            String rawContent = pContent;
            long contentLength = blob.getContentLength() > 0L ? blob.getContentLength() : Math.max(pContent.length(), 1);
            builder.field(strings[44], "" + contentLength);
            if (!pContent.trim().isEmpty() && this.collection.getLanguageCode().equals(strings[38]) && this.collection.isSpecialAnalyzer()) {
                pContent = Helper.validateText(pContent).replaceAll(strings[74], " ");
            }
            String cleanContent = pContent.replaceAll(strings[11], " ");
            builder.field(strings[51], cleanContent);
            builder.field(strings[13], cleanContent);
            String description = parser.parseDescription();
            if (description == null || description.isEmpty()) {
                description = pContent.length() > 256 ? pContent.substring(0, 256) + strings[64] : pContent;
                builder.field(strings[53], true);
            } else {
                builder.field(strings[14], false);
            }
            builder.field(strings[59], description);
            builder.field(strings[80], this.collection.getLanguageCode());
            builder.field(strings[90], Integer.parseInt(this.collection.getSettings().getProperty(strings[63], "")));
            builder.field(strings[33], blob.getName());
            builder.field(strings[84], blob.getContainerName());
            builder.field(strings[15], blob.getEtag());
            int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));
            builder.field(strings[34], clicks);
            if (this.collection.getSettings().getProperty(strings[1], strings[47]).equals(strings[43])) {
                builder.field(strings[85], DigestUtils.md5Hex(pContent));
            }
            try {
                String searchText = this.buildSearchText(title, description, cleanContent);
                if (searchText != null && !searchText.isEmpty()) {
                    builder.field(strings[48], searchText);
                    List<Float> embedding = EmbeddingModelSingleton.getInstance().embed(searchText).content().vectorAsList();
                    builder.field(strings[55], embedding);
                }
            }
            catch (Exception e) {
                this.errorLogger.error(this.collection.getName() + strings[93] + e.getMessage());
            }
            builder.endObject();
            boolean indexStatus = this.collection.addDocument(builder, DigestUtils.md5Hex(url), DigestUtils.md5Hex(pContent));
            if (indexStatus) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url, this.collection.getName(), this.collection.getFileName());
                if (this.permissionsEnabled) {
                    this.logger.info(this.collection.getName() + strings[91] + url + strings[68] + (System.currentTimeMillis() - startTime) + strings[26]);
                }
            }
            if (this.collection.isRagEnabled()) {
                this.indexRAG(pContent, rawContent, fileType, url, permissionId);
            }
        }
        catch (Exception e) {
            this.errorLogger.error(this.collection.getName() + strings[46] + url + strings[62] + e.getMessage());
        }
        finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    private void indexRAG(String content, String rawContent, String fileType, String url, String permissionId) {
        try {
            String collectionID = new DecimalFormat(strings[3]).format(this.collection.getCollectionID());
            String indexName = strings[95] + collectionID;
            indexName = indexName + strings[72];
            OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder().openSearchClient(client).indexName(indexName).build();
            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            TextDocumentParser td = new TextDocumentParser();
            String raw = ChunkingConfig.preserveStructure(this.collection) ? ChunkingConfig.normalizeForChunking(Helper.validateText(rawContent)) : StringUtils.normalizeSpace(content.replaceAll(strings[88], ""));
            Document initialDocument = td.parse(IOUtils.toInputStream(raw, StandardCharsets.UTF_8));
            String uid = DigestUtils.md5Hex(url.trim());
            String indexDate = DateTimeUtils.nowUtcString();
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder().documentTransformer(document -> {
                document.metadata().put(FieldsEnum.URL.toString(), url);
                document.metadata().put(FieldsEnum.UID.toString(), uid);
                document.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
                document.metadata().put(FieldsEnum.CONTENTTYPE.toString(), fileType);
                document.metadata().put(FieldsEnum.COL.toString(), String.valueOf(this.collection.getCollectionID()));
                document.metadata().put(FieldsEnum.COLNAME.toString(), this.collection.getName());
                if (permissionId != null) {
                    document.metadata().put(strings[76], permissionId);
                }
                return document;
            }).documentSplitter(ChunkingConfig.splitter(ChunkContext.of(this.collection, fileType))).textSegmentTransformer(textSegment -> TextSegment.from(textSegment.text(), textSegment.metadata())).embeddingModel(embeddingModel).embeddingStore(embeddingStore).build();
            OpensearchJavaClient.deleteChunksForDocument(this.collection.getCollectionID(), uid);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                try {
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(uid, this.collection);
                }
                catch (Exception e) {
                    // enrichment failures must not stop ingestion
                }
            }
            ingestor.ingest(initialDocument);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(uid, url, fileType, this.collection, Instant.now());
            }
        }
        catch (Exception e) {
            this.errorLogger.error(strings[75] + e.getMessage());
        }
    }

    /** Key of the permission map holding the container name. */
    public static String getPermissionContainerNameKey() {
        return strings[52];
    }

    private PermissionDocument buildPermissionDocument(AzureBlobURLToIndex blob, String documentUid) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(234);
            if (adapter != null) {
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put(strings[52], blob.getContainerName());
                metadata.put(strings[7], blob.getName());
                PermissionDocument pmdoc = adapter.mapPermission(metadata, blob.getName(), this.collection.getCollectionID());
                if (pmdoc != null) {
                    pmdoc.setDocumentUid(documentUid);
                    return pmdoc;
                }
            }
        }
        catch (Exception e) {
            this.errorLogger.debug(strings[6] + e.getMessage());
        }
        if (!this.permissionsEnabled) {
            return null;
        }
        this.errorLogger.info(strings[56]);
        return null;
    }

    private String buildSearchText(String title, String description, String content) {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            sb.append(title).append(" ");
        }
        if (description != null && !description.isEmpty()) {
            sb.append(description).append(" ");
        }
        if (content != null && !content.isEmpty()) {
            String value;
            String truncated = value = content.length() > 2000 ? content.substring(0, 2000) : content;
            sb.append(truncated);
        }
        return sb.toString().trim();
    }
}
