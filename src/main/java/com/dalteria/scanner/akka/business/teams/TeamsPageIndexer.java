package com.dalteria.scanner.akka.business.teams;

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
import com.dalteria.scanner.akka.to.teams.TeamsURLToIndex;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jsoup.Jsoup;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Indexer for Microsoft Teams channel messages, chat messages and drive files.
 */
public class TeamsPageIndexer {

    private static final String[] STRINGS;

    // Decodes the class's string table from two length-prefixed, XOR-masked payloads.
    static {
        String[] table = new String[143];
        int count = 0;
        String payload = "";
        int key = 33;
        int pos = -1;
        int chunkLength = '&';
        while (true) {
            pos++;
            char[] chars = payload.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < payload.length()) {
                chunkLength = payload.charAt(pos);
                continue;
            }
            if (key == 102) {
                break;
            }
            payload = "";
            key = 102;
            pos = -1;
            chunkLength = '\u0007';
        }
        STRINGS = table;
    }

    private Collection collection;
    private SBLogger infoLogger  = LogManager.getLogger(STRINGS[2]);
    private SBLogger errorLogger = LogManager.getLogger(STRINGS[113]);
    private boolean debugEnabled = false;

    public TeamsPageIndexer(Collection collection) {
        this.collection = collection;
        String setting = collection.getSettings().getProperty(STRINGS[141]);
        if (setting == null) {
            setting = STRINGS[3];
        }
        if (setting.equals(STRINGS[108])) {
            debugEnabled = true;
        }
    }

    // -------------------------------------------------------------------------
    // Entry point — dispatches by contentType
    // -------------------------------------------------------------------------
    public Object index(TeamsURLToIndex teamsUrl) throws IOException {
        try {
            String contentType = teamsUrl.getContentType();
            if (contentType == null) {
                if (debugEnabled) errorLogger.error(STRINGS[6] + teamsUrl.getId());
                return teamsUrl;
            }

            if (contentType.equals(STRINGS[119])) {
                indexPage(teamsUrl);
            } else if (contentType.equals(STRINGS[47])) {
                indexDriveFile(teamsUrl);
            } else if (contentType.equals(STRINGS[115])) {
                indexChat(teamsUrl);
            } else if (debugEnabled) {
                errorLogger.warn(STRINGS[132] + contentType);
            }
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[27] + teamsUrl.getId(), e, true, TeamsPageIndexer.class);
        }

        return teamsUrl;
    }

    // -------------------------------------------------------------------------
    // Channel message
    // -------------------------------------------------------------------------
    private void indexPage(TeamsURLToIndex teamsUrl) throws IOException {
        String url1 = teamsUrl.getWebUrl();
        String url2 = (url1 != null) ? teamsUrl.getWebUrl()
                : (STRINGS[103] + teamsUrl.getTeamId() + "" + teamsUrl.getChannelId() + "" + teamsUrl.getMessageId());
        String uid = DigestUtils.md5Hex(url2);

        try {
            long startTime = System.currentTimeMillis();
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            builder.field(STRINGS[11], "" + collection.getCollectionID());
            builder.field(STRINGS[28], "" + collection.getName());

            String subject = buildSubject(teamsUrl);
            builder.field(STRINGS[55], subject);
            builder.field(STRINGS[67], subject.length() > 35 ? subject.substring(0, 35) : subject);

            String rawContent = teamsUrl.getContent();
            String cleanText1 = (rawContent != null) ? Jsoup.parse(rawContent).text() : "";
            String cleanText2 = cleanText1.replaceAll(STRINGS[98], " ");

            builder.field(STRINGS[125], cleanText2);
            builder.field(STRINGS[12], "" + Math.max(cleanText1.length(), 1));

            String summary = cleanText1.length() > 256 ? (cleanText1.substring(0, 256) + STRINGS[5]) : cleanText1;
            builder.field(STRINGS[25], summary);
            builder.field(STRINGS[138], true);

            String now = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[111], now);

            String createdDt = (teamsUrl.getCreatedDateTime() != null) ? teamsUrl.getCreatedDateTime() : now;
            builder.field(STRINGS[124], createdDt);
            builder.field(STRINGS[57], (teamsUrl.getLastModifiedDateTime() != null) ? teamsUrl.getLastModifiedDateTime() : teamsUrl.getCreatedDateTime());
            builder.field(STRINGS[105], (teamsUrl.getLastModifiedDateTime() != null) ? teamsUrl.getLastModifiedDateTime() : teamsUrl.getCreatedDateTime());
            String vertical = collection.getScannerSettings().getProperty(STRINGS[82]);
            if (vertical != null) builder.field(STRINGS[31], vertical);

            if (teamsUrl.getAuthorName() != null)
                builder.field(STRINGS[35], teamsUrl.getAuthorName());

            builder.field(STRINGS[21], STRINGS[26]);
            builder.field(STRINGS[139], collection.getLanguageCode());
            builder.field(STRINGS[72], Integer.parseInt(collection.getSettings().getProperty(STRINGS[32], "")));
            builder.field(STRINGS[118], cleanText2);
            builder.field(STRINGS[96], teamsUrl.getTeamId());
            builder.field(STRINGS[117], teamsUrl.getTeamName());
            builder.field(STRINGS[122], teamsUrl.getChannelId());
            builder.field(STRINGS[33], teamsUrl.getChannelName());
            builder.field(STRINGS[80], teamsUrl.getChannelType());
            builder.field(STRINGS[36], teamsUrl.getMessageId());
            if (teamsUrl.getThreadId() != null)
                builder.field(STRINGS[48], teamsUrl.getThreadId());
            if (teamsUrl.getImportance() != null)
                builder.field(STRINGS[107], teamsUrl.getImportance());
            if (teamsUrl.getAuthorEmail() != null)
                builder.field(STRINGS[86], teamsUrl.getAuthorEmail());
            builder.field(STRINGS[104], uid);
            builder.field(STRINGS[129], url2);
            builder.field(STRINGS[102], url2);
            builder.field(STRINGS[99], url2.length());

            PermissionDocument permission = buildPermissions(teamsUrl, uid);
            addPermissionFields(builder, permission);
            String spid = permission != null ? permission.getSpid() : null;

            int clicks = SearchClientFactory.getClient().getClicks(uid);
            builder.field(STRINGS[77], clicks);

            try {
                String textForEmbedding = buildText(subject, summary, cleanText2);
                if (textForEmbedding != null && !textForEmbedding.isEmpty()) {
                    builder.field(STRINGS[89], textForEmbedding);
                    Embedding embedding = EmbeddingModelSingleton.getInstance().embed(textForEmbedding).content();
                    builder.field(STRINGS[76], embedding.vectorAsList());
                }
            } catch (Exception e) {
                errorLogger.error(collection.getName() + STRINGS[61] + e.getMessage());
            }

            builder.endObject();

            boolean isAdded = collection.addDocument(builder, uid, DigestUtils.md5Hex(cleanText1));

            if (isAdded) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url2, collection.getName(), collection.getFileName());
                if (debugEnabled) {
                    infoLogger.info(collection.getName() + STRINGS[13] + url2 + STRINGS[100] + (System.currentTimeMillis() - startTime) + STRINGS[65]);
                }
            }

            if (collection.isRagEnabled()) {
                indexRAG(cleanText1, cleanText1, STRINGS[119], url2, spid);
            }

        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[22] + url2, e, true, TeamsPageIndexer.class);
        }
    }

    // -------------------------------------------------------------------------
    // Chat message
    // -------------------------------------------------------------------------
    private void indexChat(TeamsURLToIndex teamsUrl) throws IOException {
        String url1 = teamsUrl.getWebUrl();
        String url2 = (url1 != null) ? teamsUrl.getWebUrl()
                : (STRINGS[128] + teamsUrl.getTeamId() + "" + teamsUrl.getChannelId() + "" + teamsUrl.getId());
        String uid = DigestUtils.md5Hex(url2);

        try {
            long startTime = System.currentTimeMillis();
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            builder.field(STRINGS[23], "" + collection.getCollectionID());
            builder.field(STRINGS[88], "" + collection.getName());

            String subject0 = (teamsUrl.getSubject() != null) ? teamsUrl.getSubject()
                    : (STRINGS[116] + teamsUrl.getTeamName() + STRINGS[120] + teamsUrl.getChannelName());
            builder.field(STRINGS[10], subject0);
            builder.field(STRINGS[131], subject0.length() > 35 ? subject0.substring(0, 35) : subject0);

            String rawContent = teamsUrl.getContent();
            String cleanText1 = (rawContent != null) ? Jsoup.parse(rawContent).text() : "";
            String cleanText2 = cleanText1.replaceAll(STRINGS[52], " ");

            builder.field(STRINGS[4], cleanText2);
            builder.field(STRINGS[71], "" + Math.max(cleanText1.length(), 1));
            builder.field(STRINGS[74], cleanText2);

            String summary = cleanText1.length() > 256 ? (cleanText1.substring(0, 256) + STRINGS[101]) : cleanText1;
            builder.field(STRINGS[37], summary);
            builder.field(STRINGS[81], true);

            String now = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[46], now);
            builder.field(STRINGS[7], (teamsUrl.getCreatedDateTime() != null) ? teamsUrl.getCreatedDateTime() : now);
            builder.field(STRINGS[50], teamsUrl.getLastModifiedDateTime());
            builder.field(STRINGS[53], (teamsUrl.getLastModifiedDateTime() != null) ? teamsUrl.getLastModifiedDateTime() : now);
            builder.field(STRINGS[51], STRINGS[112]);
            builder.field(STRINGS[137], collection.getLanguageCode());
            builder.field(STRINGS[32], Integer.parseInt(collection.getSettings().getProperty(STRINGS[32], "")));
            builder.field(STRINGS[91], teamsUrl.getTeamId());
            builder.field(STRINGS[49], teamsUrl.getTeamName());
            builder.field(STRINGS[133], teamsUrl.getChannelId());
            builder.field(STRINGS[92], teamsUrl.getChannelName());
            builder.field(STRINGS[126], uid);
            builder.field(STRINGS[38], url2);
            builder.field(STRINGS[54], url2);
            builder.field(STRINGS[42], url2.length());

            PermissionDocument permission = buildPermissions(teamsUrl, uid);
            addPermissionFields(builder, permission);
            String spid2 = permission != null ? permission.getSpid() : null;

            int clicks2 = SearchClientFactory.getClient().getClicks(uid);
            builder.field(STRINGS[24], clicks2);

            try {
                String textForEmbedding2 = buildText(subject0, summary, cleanText2);
                if (textForEmbedding2 != null && !textForEmbedding2.isEmpty()) {
                    builder.field(STRINGS[66], textForEmbedding2);
                    Embedding embedding2 = EmbeddingModelSingleton.getInstance().embed(textForEmbedding2).content();
                    builder.field(STRINGS[135], embedding2.vectorAsList());
                }
            } catch (Exception e) {
                errorLogger.error(collection.getName() + STRINGS[14] + e.getMessage());
            }

            builder.endObject();

            boolean isAdded = collection.addDocument(builder, uid, DigestUtils.md5Hex(cleanText1));

            if (isAdded) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url2, collection.getName(), collection.getFileName());
                if (debugEnabled) {
                    infoLogger.info(collection.getName() + STRINGS[69] + url2 + STRINGS[19] + (System.currentTimeMillis() - startTime) + STRINGS[64]);
                }
            }

            if (collection.isRagEnabled()) {
                indexRAG(cleanText1, cleanText1, STRINGS[112], url2, spid2);
            }

        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[140] + url2, e, true, TeamsPageIndexer.class);
        }
    }

    // -------------------------------------------------------------------------
    // Drive file: downloads the binary, then delegates to indexDownloadedFile()
    // -------------------------------------------------------------------------
    private void indexDriveFile(TeamsURLToIndex teamsUrl) throws IOException {
        InputStream stream = null;
        // the close-failure message differs between a completed run and a failed one
        String closeMessage = STRINGS[62];
        try {
            if (teamsUrl.getDownloadUrl() != null && !teamsUrl.getDownloadUrl().isEmpty()) {
                stream = downloadStream(teamsUrl.getDownloadUrl());
            } else if (teamsUrl.getDriveId() != null && teamsUrl.getDriveItemId() != null) {
                stream = downloadDriveItemStream(teamsUrl.getAccessToken(), teamsUrl.getDriveId(), teamsUrl.getDriveItemId());
            }

            if (stream != null) {
                indexDownloadedFile(stream, teamsUrl);
            }
            closeMessage = STRINGS[136];
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[106], e, true, TeamsPageIndexer.class);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) { errorLogger.debug(closeMessage + e.getMessage()); }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Downloads a file from a direct download URL
    // -------------------------------------------------------------------------
    private InputStream downloadStream(String downloadUrl) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(downloadUrl);
            CloseableHttpResponse response = client.execute(get);
            if (response.getCode() == 200) {
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(bytes);
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Downloads a drive item's content with a bearer token
    // -------------------------------------------------------------------------
    private InputStream downloadDriveItemStream(String accessToken, String driveId, String driveItemId) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            String url = String.format(STRINGS[29], driveId, driveItemId);
            HttpGet get = new HttpGet(url);
            get.setHeader(STRINGS[8], STRINGS[45] + accessToken);
            CloseableHttpResponse response = client.execute(get);
            if (response.getCode() == 200) {
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                return new ByteArrayInputStream(bytes);
            }
        }
        return null;
    }

    /** Key of the permission map holding the document uid. */
    public static String getPermissionUidKey() {
        return STRINGS[90];
    }

    /** Key of the permission map holding the team's group id. */
    public static String getPermissionGroupIdKey() {
        return STRINGS[58];
    }

    /** Key of the permission map holding the allowed users. */
    public static String getPermissionAllowedUsersKey() {
        return STRINGS[63];
    }

    /** Key of the permission map holding the channel type. */
    public static String getPermissionChannelTypeKey() {
        return STRINGS[75];
    }

    /** Key of the permission map holding the channel's member ids. */
    public static String getPermissionChannelMemberIdsKey() {
        return STRINGS[109];
    }

    // -------------------------------------------------------------------------
    // Permissions — maps ACL from the URL item to a PermissionDocument
    // -------------------------------------------------------------------------
    private PermissionDocument buildPermissions(TeamsURLToIndex teamsUrl, String uid) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(236);
            if (adapter == null) return null;

            Map<String, Object> aclMap = new HashMap<>();
            aclMap.put(STRINGS[90], uid);
            if (teamsUrl.getGroupId() != null) aclMap.put(STRINGS[58], teamsUrl.getGroupId());
            if (teamsUrl.getAllowedUsers() != null) aclMap.put(STRINGS[63], teamsUrl.getAllowedUsers());
            if (teamsUrl.getChannelType() != null) aclMap.put(STRINGS[75], teamsUrl.getChannelType());
            if (teamsUrl.getChannelMemberIds() != null) aclMap.put(STRINGS[109], teamsUrl.getChannelMemberIds());

            PermissionDocument permission = adapter.mapPermission(aclMap, uid, collection.getCollectionID());
            if (permission != null) {
                try {
                    String spid = PermissionService.getInstance().indexPermission(permission);
                    if (debugEnabled) {
                        infoLogger.debug(collection.getName() + STRINGS[142] + spid);
                    }
                } catch (Exception e) {
                    errorLogger.error(collection.getName() + STRINGS[34] + e.getMessage());
                }
            }
            return permission;
        } catch (Exception e) {
            errorLogger.warn(STRINGS[39] + uid + STRINGS[134] + e.getMessage());
            return null;
        }
    }

    private void addPermissionFields(XContentBuilder builder, PermissionDocument permission) throws IOException {
        if (permission == null) {
            builder.field(STRINGS[73], new String[]{STRINGS[41]});
            builder.field(STRINGS[56], new String[]{STRINGS[97]});
            builder.field(STRINGS[60], new String[]{STRINGS[97]});
        } else {
            if (permission.getSpid() != null)
                builder.field(STRINGS[18], permission.getSpid());
            String[] allowUsers  = permission.getUserAccess()  != null ? permission.getUserAccess().toArray(new String[0])  : new String[]{STRINGS[110]};
            builder.field(STRINGS[84],  allowUsers);
            String[] allowRoles  = permission.getRoleAccess()  != null ? permission.getRoleAccess().toArray(new String[0])  : new String[]{STRINGS[9]};
            builder.field(STRINGS[78],  allowRoles);
            String[] allowGroups = permission.getGroupAccess() != null ? permission.getGroupAccess().toArray(new String[0]) : new String[]{STRINGS[97]};
            builder.field(STRINGS[17],   allowGroups);
        }
    }

    // -------------------------------------------------------------------------
    // buildSubject: the subject, or team and channel name followed by the author
    // -------------------------------------------------------------------------
    private String buildSubject(TeamsURLToIndex teamsUrl) {
        StringBuilder sb = new StringBuilder();
        if (teamsUrl.getSubject() != null && !teamsUrl.getSubject().isEmpty()) {
            sb.append(teamsUrl.getSubject());
            return sb.toString();
        }
        sb.append(teamsUrl.getTeamName()).append(STRINGS[1]).append(teamsUrl.getChannelName());
        if (teamsUrl.getAuthorName() != null)
            sb.append(STRINGS[20]).append(teamsUrl.getAuthorName());
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // buildText: subject + summary + content (max 2000 chars)
    // -------------------------------------------------------------------------
    private String buildText(String subject, String summary, String content) {
        StringBuilder sb = new StringBuilder();
        if (subject != null && !subject.isEmpty()) sb.append(subject).append(" ");
        if (summary != null && !summary.isEmpty()) sb.append(summary).append(" ");
        if (content != null && !content.isEmpty()) {
            String limited = content.length() > 2000 ? content.substring(0, 2000) : content;
            sb.append(limited);
        }
        return sb.toString().trim();
    }

    // -------------------------------------------------------------------------
    // RAG indexing — chunks the content and stores its embeddings
    // -------------------------------------------------------------------------
    private void indexRAG(String content, String sourceContent, String extension, String docUrl, String spid) {
        try {
            DecimalFormat myFormatter = new DecimalFormat(STRINGS[44]);
            String myFormattedString = myFormatter.format(collection.getCollectionID());
            String inxName = STRINGS[127] + myFormattedString + STRINGS[15];

            OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(openSearchClient).indexName(inxName).build();
            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

            TextDocumentParser textDocumentParser = new TextDocumentParser();
            String cleanContent;
            if (ChunkingConfig.preserveStructure(collection)) {
                cleanContent = ChunkingConfig.normalizeForChunking(Helper.validateText(sourceContent));
            } else {
                cleanContent = StringUtils.normalizeSpace(content.replaceAll(STRINGS[59], ""));
            }
            InputStream targetStream = IOUtils.toInputStream(cleanContent, StandardCharsets.UTF_8);
            Document document = textDocumentParser.parse(targetStream);

            String stmUrl = docUrl;
            String uid = DigestUtils.md5Hex(docUrl.trim());
            String fileExt = extension;
            String indexDate = DateTimeUtils.nowUtcString();

            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(given -> {
                        given.metadata().put(FieldsEnum.URL.toString(), stmUrl);
                        given.metadata().put(FieldsEnum.UID.toString(), uid);
                        given.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
                        given.metadata().put(FieldsEnum.CONTENTTYPE.toString(), fileExt);
                        given.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        given.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (spid != null) {
                            given.metadata().put(STRINGS[68], spid);
                        }
                        return given;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, extension)))
                    .textSegmentTransformer(given -> TextSegment.from(given.text(), given.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uid);
            boolean kgEnabled = KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection);
            if (kgEnabled) {
                try { ChunkEnrichmentListener.getInstance().onDocumentUpdating(uid, collection); } catch (Exception ignored) {}
            }
            ingestor.ingest(document);
            kgEnabled = KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection);
            if (kgEnabled) {
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(uid, docUrl, extension, collection, Instant.now());
            }

        } catch (Exception e) {
            errorLogger.error(STRINGS[0] + e.getMessage());
        }
    }

    private void indexDownloadedFile(InputStream stream, TeamsURLToIndex teamsUrl) throws IOException {
        try {
            String fileName = teamsUrl.getFileName();
            String format = IndexerHelper.getFormatFromFileExtenstion(fileName);
            if (format.isEmpty() || !collection.getFormatProperties().containsKey(format)) return;

            File tmpFile = File.createTempFile(STRINGS[121], "" + fileName);
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                IOUtils.copy(stream, fos);
            }

            try {
                String fileUrl = tmpFile.toURI().toURL().toString();
                indexParsedFile(teamsUrl, format, fileUrl);
            } finally {
                tmpFile.delete();
            }
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[95], e, true, TeamsPageIndexer.class);
        }
    }

    private void indexParsedFile(TeamsURLToIndex teamsUrl, String format, String docUrl) {
        String url1 = teamsUrl.getWebUrl();
        String url2 = (url1 != null) ? teamsUrl.getWebUrl()
                : (STRINGS[94] + teamsUrl.getTeamId() + "" + teamsUrl.getChannelId() + "" + teamsUrl.getDriveItemId());
        String uid = DigestUtils.md5Hex(url2);
        DocumentParser parser = null;
        try {
            long startTime = System.currentTimeMillis();
            parser = new AutoParser(new URL(docUrl));
            if (parser == null) return;

            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            builder.field(STRINGS[23], "" + collection.getCollectionID());
            builder.field(STRINGS[88], "" + collection.getName());
            builder.field(STRINGS[114], teamsUrl.getFileName().toLowerCase());

            String title = parser.parseTitle();
            if (title == null || title.isEmpty()) title = teamsUrl.getFileName();
            builder.field(STRINGS[10], title);
            builder.field(STRINGS[131], title.length() > 35 ? title.substring(0, 35) : title);

            String cleanText1 = parser.parseContent();
            String parsedContent = cleanText1;
            if (cleanText1 != null && !cleanText1.isEmpty() && collection.getLanguageCode().equals(STRINGS[40]) && collection.isSpecialAnalyzer()) {
                cleanText1 = Helper.validateText(cleanText1);
                cleanText1 = cleanText1.replaceAll(STRINGS[43], " ");
            }
            String cleanText2 = (cleanText1 != null) ? cleanText1.replaceAll(STRINGS[52], " ") : "";

            builder.field(STRINGS[4], cleanText2);
            builder.field(STRINGS[71], "" + Math.max((teamsUrl.getFileSize() > 0 ? teamsUrl.getFileSize() : (cleanText1 == null ? 1 : cleanText1.length())), 1));
            builder.field(STRINGS[74], cleanText2);

            String description = parser.parseDescription();
            if (description != null && !description.isEmpty()) {
                builder.field(STRINGS[81], false);
            } else {
                description = cleanText1;
                if (description != null && description.length() > 256)
                    description = description.substring(0, 256) + STRINGS[101];
                if (description == null) description = "";
                builder.field(STRINGS[81], true);
            }
            builder.field(STRINGS[37], description);

            String now = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[46], now);
            builder.field(STRINGS[7], (teamsUrl.getCreatedDateTime() != null) ? teamsUrl.getCreatedDateTime() : now);
            builder.field(STRINGS[50], teamsUrl.getLastModifiedDateTime());
            builder.field(STRINGS[53], (teamsUrl.getLastModifiedDateTime() != null) ? teamsUrl.getLastModifiedDateTime() : now);

            String vertical = collection.getScannerSettings().getProperty(STRINGS[16]);
            if (vertical != null) {
                builder.field(STRINGS[83], vertical);
            }
            builder.field(STRINGS[123], parser.parseKeywords().trim());
            String author = parser.parseAuthor();
            if (author == null || author.isEmpty()) author = teamsUrl.getAuthorName();
            if (author != null) builder.field(STRINGS[93], author);

            builder.field(STRINGS[51], format);
            builder.field(STRINGS[137], collection.getLanguageCode());
            builder.field(STRINGS[32], Integer.parseInt(collection.getSettings().getProperty(STRINGS[32], "")));
            builder.field(STRINGS[91], teamsUrl.getTeamId());
            builder.field(STRINGS[49], teamsUrl.getTeamName());
            builder.field(STRINGS[133], teamsUrl.getChannelId());
            builder.field(STRINGS[92], teamsUrl.getChannelName());
            builder.field(STRINGS[126], uid);
            builder.field(STRINGS[38], url2);
            builder.field(STRINGS[54], url2);
            builder.field(STRINGS[42], url2.length());

            PermissionDocument permission = buildPermissions(teamsUrl, uid);
            addPermissionFields(builder, permission);
            String spid = permission != null ? permission.getSpid() : null;

            int clicks = SearchClientFactory.getClient().getClicks(uid);
            builder.field(STRINGS[24], clicks);

            if (collection.getSettings().getProperty(STRINGS[79], STRINGS[30]).equals(STRINGS[130])) {
                builder.field(STRINGS[70], DigestUtils.md5Hex(cleanText1 != null ? cleanText1 : ""));
            }

            try {
                String textForEmbedding = buildText(title, description, cleanText2);
                if (textForEmbedding != null && !textForEmbedding.isEmpty()) {
                    builder.field(STRINGS[66], textForEmbedding);
                    Embedding embedding = EmbeddingModelSingleton.getInstance().embed(textForEmbedding).content();
                    builder.field(STRINGS[135], embedding.vectorAsList());
                }
            } catch (Exception e) {
                errorLogger.error(collection.getName() + STRINGS[14] + e.getMessage());
            }

            builder.endObject();
            boolean isAdded = collection.addDocument(builder, uid, DigestUtils.md5Hex(cleanText1 != null ? cleanText1 : ""));

            if (isAdded) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url2, collection.getName(), collection.getFileName());
                if (debugEnabled) {
                    infoLogger.info(collection.getName() + STRINGS[85] + url2 + STRINGS[19] + (System.currentTimeMillis() - startTime) + STRINGS[64]);
                }
            }

            if (collection.isRagEnabled() && cleanText1 != null && !cleanText1.isEmpty()) {
                indexRAG(cleanText1, parsedContent, format, url2, spid);
            }
            parser.close();
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[87] + url2, e, true, TeamsPageIndexer.class);
        } finally {
            try { if (parser != null) parser.close(); } catch (Exception e) { /* ignore */ }
        }
    }
}
