/*
 * Builds one search document per content item and adds it to the item's collection. When the
 * collection enables it, the same text is also split into embedded chunks in an OpenSearch index.
 * index calls indexItem, which gets access data from buildPermissionDocument and embedding text
 * from combineText, then calls indexRAG after the document is added. A static string table, built
 * before any instance exists, supplies the field keys, setting names and log texts by index. Each
 * instance keeps its Collection and a strictPermissions flag, both fixed in the constructor.
 */
package com.dalteria.scanner.akka.business.sitecore;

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
import com.dalteria.scanner.akka.to.sitecore.SitecoreURLToIndex;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.security.adapter.PermissionAdapter;
import com.dalteria.security.adapter.PermissionAdapterFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.service.PermissionService;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;
import com.dalteria.vfs.service.VfsRawHtmlCapture;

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

public class SitecorePageIndexer {

    /**
     * Every field key, setting name and log message in this class is read from this table by
     * position, so the indices used below must stay in step with the table's layout.
     */
    private static final String[] STRINGS;

    // Decodes the class's string table: two length-prefixed parts, each XOR-ed with its own key.
    static {
        String[] decoded = new String[97];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 14;
        int key = 90;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            // The increment skips the length character that sits in front of each chunk, so
            // substring starts at the chunk's first character.
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The XOR mask cycles through seven values by the character's position inside the
                // chunk, and it is combined with the key of the current part.
                switch (j % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 118;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                // The character after each chunk gives the length of the next chunk.
                chunkLength = data.charAt(pos);
            } else if (lastPart) {
                break;
            } else {
                // Switches to the second part and resets pos to -1, so the increment at the top of
                // the loop lands on index 0 again.
                data = "";
                dataLength = data.length();
                chunkLength = 9;
                key = 52;
                lastPart = true;
                pos = -1;
            }
        }
        STRINGS = decoded;
    }

    private Collection collection;
    private SBLogger logger = LogManager.getLogger(STRINGS[61]);
    private SBLogger errorLogger = LogManager.getLogger(STRINGS[57]);
    /**
     * Within these methods the flag only decides whether some extra debug and info lines are
     * logged. Permission data is built and written the same way in both modes.
     */
    private boolean strictPermissions = false;

    public SitecorePageIndexer(Collection collection) {
        this.collection = collection;
        // The setting falls back to STRINGS[21] when absent, and strict mode is on only when the
        // value equals STRINGS[48] exactly.
        String securityMode = collection.getSettings().getProperty(STRINGS[30], STRINGS[21]);
        if (securityMode.equals(STRINGS[48])) {
            strictPermissions = true;
        }
    }

    /**
     * Returns its argument whether indexing worked or not, so the caller cannot tell success from
     * the return value. Failures are only logged.
     */
    public Object index(SitecoreURLToIndex urlToIndex) throws IOException {
        try {
            indexItem(urlToIndex);
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(STRINGS[39], e, true, SitecorePageIndexer.class);
        }
        return urlToIndex;
    }

    /**
     * The item URL is either the base URL and item path joined with no separator, or, when either
     * is null or empty, the prefix STRINGS[31] followed by database and item id. Its MD5 hash is
     * the document uid.
     */
    private void indexItem(SitecoreURLToIndex item) {
        String itemUrl = item.getBaseUrl();
        if (itemUrl != null && !itemUrl.isEmpty() && item.getItemPath() != null && !item.getItemPath().isEmpty()) {
            itemUrl = item.getBaseUrl() + item.getItemPath();
        } else {
            String itemId = item.getItemId();
            String database = item.getDatabase();
            itemUrl = STRINGS[31] + database + "" + itemId;
        }

        try {
            long startTime = System.currentTimeMillis();
            XContentBuilder builder = XContentFactory.jsonBuilder()
                    .startObject()
                    .field(STRINGS[77], collection.getCollectionID() + "")
                    .field(STRINGS[69], collection.getName() + "");
            String indexDate = DateTimeUtils.nowUtcString();
            builder.field(STRINGS[81], indexDate);

            String publishDate = indexDate;
            if (item.getCreated() != null) {
                publishDate = item.getCreated();
            }
            builder.field(STRINGS[68], publishDate);
            // The scanner settings must hold STRINGS[63]. A missing entry throws here, the outer
            // catch logs it, and nothing is added.
            String scannerValue = collection.getScannerSettings().get(STRINGS[63]).toString();
            builder.field(STRINGS[37], scannerValue);
            builder.field(STRINGS[53], STRINGS[35]);
            builder.field(STRINGS[25], item.getUpdated());

            builder.field(STRINGS[24], item.getUpdated());

            String uid = DigestUtils.md5Hex(itemUrl);
            builder.field(STRINGS[23], uid);

            builder.field(STRINGS[12], itemUrl);
            builder.field(STRINGS[46], itemUrl);
            builder.field(STRINGS[36], itemUrl.length());

            // With an access document, its id is written only when PermissionService returns one.
            // A failed call leaves permId null, so that field is left out and indexRAG gets no
            // permission id.
            PermissionDocument permissionDoc = buildPermissionDocument(item, uid);
            String permId = null;
            if (permissionDoc != null) {
                try {
                    permId = PermissionService.getInstance().indexPermission(permissionDoc);
                    if (strictPermissions) {
                        logger.debug(collection.getName() + STRINGS[2] + permId);
                    }
                } catch (Exception permEx) {
                    errorLogger.error(collection.getName() + STRINGS[13] + permEx.getMessage());
                }
                if (permId != null) {
                    builder.field(STRINGS[71], permId);
                }
                List<String> users = permissionDoc.getUserAccess();
                // A null user, role or group list becomes a one-element array of a default entry.
                // Users, roles and groups each have their own default.
                String[] userArr = (users != null) ? users.toArray(new String[0]) : new String[]{STRINGS[18]};
                builder.field(STRINGS[29], userArr);
                List<String> roles = permissionDoc.getRoleAccess();
                String[] roleArr = (roles != null) ? roles.toArray(new String[0]) : new String[]{STRINGS[51]};
                builder.field(STRINGS[70], roleArr);
                List<String> groups = permissionDoc.getGroupAccess();
                String[] groupArr = (groups != null) ? groups.toArray(new String[0]) : new String[]{STRINGS[32]};
                builder.field(STRINGS[0], groupArr);
            } else {
                // Without an access document, three fields get single-entry default arrays, and
                // the group-style entry STRINGS[32] is used twice.
                builder.field(STRINGS[72], new String[]{STRINGS[33]});
                builder.field(STRINGS[50], new String[]{STRINGS[32]});
                builder.field(STRINGS[94], new String[]{STRINGS[32]});
            }

            Map<String, String> fields = item.getFields();

            String title = null;
            title = (fields != null) ? fields.get(STRINGS[40]) : null;
            // The second key is tried only when the first lookup returned null. An empty value
            // under the first key skips the second key, is then seen as blank, and falls through
            // to the display name and then the item name.
            title = (title != null || fields == null) ? title : fields.get(STRINGS[92]);
            if (title == null || title.trim().isEmpty()) {
                title = item.getDisplayName();
            }
            if (title == null || title.trim().isEmpty()) {
                title = item.getItemName();
            }
            builder.field(STRINGS[74], title);

            // Example: a 50-character title keeps its first 35 characters here. A title of 35 or
            // fewer is kept whole. A title still null at this point throws, and the outer catch
            // skips the item.
            String doctitle = (title.length() > 35) ? title.substring(0, 35) : title;
            builder.field(STRINGS[54], doctitle);

            StringBuilder content = new StringBuilder();
            if (fields != null) {
                // Each of the five fields has its HTML stripped by Jsoup and is followed by one
                // space. The trailing space is removed by the trim below.
                for (String field : new String[]{STRINGS[75], STRINGS[16], STRINGS[19], STRINGS[84], STRINGS[64]}) {
                    String str = fields.get(field);
                    if (str != null && !str.isEmpty()) {
                        str = Jsoup.parse(str).text();
                        content.append(str).append(" ");
                    }
                }
            }

            String clean_content = content.toString().trim();
            // Empty content still records a length of 1.
            builder.field(STRINGS[14], Math.max(clean_content.length(), 1) + "");
            // Keeps the text from before the language-specific cleanup, for indexRAG when chunking
            // preserves structure.
            String articleContent = clean_content;
            if (!clean_content.isEmpty() && collection.getLanguageCode().equals(STRINGS[76]) && collection.isSpecialAnalyzer()) {
                clean_content = Helper.validateText(clean_content).replaceAll(STRINGS[17], " ");
            }
            // The same text goes into two fields. Regex STRINGS[28] is applied in every case,
            // after the optional language cleanup.
            String indexedContent = clean_content.replaceAll(STRINGS[28], " ");
            builder.field(STRINGS[20], indexedContent);
            builder.field(STRINGS[87], indexedContent);
            String body = null;
            body = (fields != null) ? fields.get(STRINGS[45]) : null;
            body = (body != null || fields == null) ? body : fields.get(STRINGS[3]);
            if (body != null && !body.isEmpty()) {
                body = Jsoup.parse(body).text();
                builder.field(STRINGS[85], false);
            } else {
                // No summary field: fall back to the page content, shortened if long
                body = (clean_content.length() > 256) ? clean_content.substring(0, 256) + STRINGS[82] : clean_content;
                builder.field(STRINGS[79], true);
            }
            builder.field(STRINGS[4], body);
            String tags = null;
            tags = (fields != null) ? fields.get(STRINGS[8]) : null;
            // Tags use the same two-key fallback as the title, and the field is written only when
            // one key has a value.
            tags = (tags != null || fields == null) ? tags : fields.get(STRINGS[55]);
            if (tags != null) {
                builder.field(STRINGS[10], tags);
            }
            builder.field(STRINGS[73], (item.getLanguage() != null) ? item.getLanguage() : collection.getLanguageCode());
            // The priority setting must parse as an int. The default is an empty string, so a
            // missing setting throws and the outer catch skips the item.
            int priority = Integer.parseInt(collection.getSettings().getProperty(STRINGS[65], ""));
            builder.field(STRINGS[58], priority);
            builder.field(STRINGS[44], item.getItemId());
            builder.field(STRINGS[27], item.getItemPath());
            builder.field(STRINGS[34], item.getTemplateId());
            builder.field(STRINGS[47], item.getTemplateName());
            builder.field(STRINGS[83], item.getDatabase());
            builder.field(STRINGS[42], item.getVersion());
            if (item.getCreatedBy() != null) {
                builder.field(STRINGS[15], item.getCreatedBy());
            }
            // The hash here is of the trimmed URL, so it equals uid only when itemUrl has no
            // surrounding whitespace.
            int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(itemUrl.trim()));
            builder.field(STRINGS[78], clicks);
            String uidoption = collection.getSettings().getProperty(STRINGS[90], STRINGS[7]);
            // A content hash field is written only when the uid option setting equals STRINGS[38].
            if (uidoption.equals(STRINGS[38])) {
                builder.field(STRINGS[52], DigestUtils.md5Hex(clean_content));
            }
            // Embedding failures are only logged. The document is still added, without the text
            // and vector fields.
            try {
                String text = combineText(title, body, indexedContent);
                if (text != null && !text.isEmpty()) {
                    builder.field(STRINGS[67], text);
                    List<Float> vectorList = EmbeddingModelSingleton.getInstance()
                            .embed(text)
                            .content()
                            .vectorAsList();
                    builder.field(STRINGS[26], vectorList);
                }
            } catch (Exception embedEx) {
                errorLogger.error(collection.getName() + STRINGS[86] + embedEx.getMessage());
            }
            // The JSON object must be closed before the builder is passed to addDocument.
            builder.endObject();
            boolean success;
            // Runs before the add and whatever its outcome, and it is given the cleaned text, not
            // the original field HTML.
            VfsRawHtmlCapture.capture(collection, itemUrl, clean_content, STRINGS[11]);
            // The document is keyed by the MD5 of the URL. The MD5 of the cleaned content is
            // passed alongside it.
            success = collection.addDocument(builder, DigestUtils.md5Hex(itemUrl), DigestUtils.md5Hex(clean_content));
            if (success) {
                // Rank data is restored only after a successful add.
                MRankServiceImpl.getInstance().restoreMRankForDoc(itemUrl, collection.getName(), collection.getFileName());
                if (strictPermissions) {
                    logger.info(collection.getName() + STRINGS[49] + itemUrl + STRINGS[56] + (System.currentTimeMillis() - startTime) + STRINGS[80]);
                }
            }

            // Chunking runs whether or not addDocument reported success. It is skipped only when
            // an exception left this try block early.
            if (collection.isRagEnabled()) {
                indexRAG(clean_content, articleContent, STRINGS[11], itemUrl, permId);
            }

        } catch (Exception e) {
            errorLogger.error(collection.getName() + STRINGS[1] + itemUrl + STRINGS[95] + e.getMessage());
        }
    }

    /**
     * Each call builds a store for the index named STRINGS[88] plus the collection id formatted
     * with pattern STRINGS[60] plus STRINGS[41]. It replaces that document's chunks with fresh
     * ones. Every failure, including the after-indexing knowledge-graph callback, ends in the
     * catch and is only logged.
     */
    private void indexRAG(String cleanContent, String articleContent, String contentType, String itemUrl, String permissionDocId) {
        try {
            DecimalFormat df = new DecimalFormat(STRINGS[60]);
            String suffix = df.format(collection.getCollectionID());
            String indexName = STRINGS[88] + suffix + STRINGS[41];

            OpenSearchClient opensearchClient = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(opensearchClient)
                    .indexName(indexName)
                    .build();

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            TextDocumentParser parser = new TextDocumentParser();
            // With structure kept, the unmodified article text is validated and normalised for
            // chunking. Otherwise the cleaned text has regex STRINGS[91] removed and its
            // whitespace collapsed.
            String ragText = ChunkingConfig.preserveStructure(collection)
                    ? ChunkingConfig.normalizeForChunking(Helper.validateText(articleContent))
                    : StringUtils.normalizeSpace(cleanContent.replaceAll(STRINGS[91], ""));
            Document doc = parser.parse(IOUtils.toInputStream(ragText, StandardCharsets.UTF_8));

            // Uses the same trimmed-URL hash as the click lookup, so chunks can be matched to the
            // main document when the URL has no surrounding whitespace.
            String uid = DigestUtils.md5Hex(itemUrl.trim());
            String pId = permissionDocId;
            // Taken once, so every chunk of this document carries the same index date.
            String embeddingNow = DateTimeUtils.nowUtcString();
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(document -> {
                        document.metadata().put(FieldsEnum.URL.toString(), itemUrl);
                        document.metadata().put(FieldsEnum.UID.toString(), uid);
                        document.metadata().put(FieldsEnum.INDEXDATE.toString(), embeddingNow);
                        document.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentType);
                        document.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        document.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (pId != null) {
                            document.metadata().put(STRINGS[22], pId);
                        }
                        return document;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, contentType)))
                    .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            // Old chunks for this uid are deleted before ingesting, so a re-index replaces them
            // instead of adding duplicates.
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uid);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                try {
                    // Failures in the pre-update callback are swallowed, so they never stop
                    // ingestion.
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(uid, collection);
                } catch (Exception ignored) {
                }
            }
            ingestor.ingest(doc);

            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                // Called only after ingest returns. An exception here goes to the outer catch and
                // is logged.
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(uid, itemUrl, contentType, collection, Instant.now());
            }
        } catch (Exception e) {
            errorLogger.error(STRINGS[89] + e.getMessage());
        }
    }

    /**
     * Joins the non-empty parts with single spaces and cuts the third to 2000 characters. Example:
     * title "A", body "B" and 3000 characters of content give "A B " plus the first 2000
     * characters, and trim removes nothing further. All-null input gives an empty string, which
     * the caller treats as no text.
     */
    private String combineText(String part1, String part2, String part3) {
        StringBuilder sb = new StringBuilder();
        if (part1 != null && !part1.isEmpty()) sb.append(part1).append(" ");
        if (part2 != null && !part2.isEmpty()) sb.append(part2).append(" ");
        if (part3 != null && !part3.isEmpty()) sb.append((part3.length() > 2_000) ? part3.substring(0, 2_000) : part3);
        return sb.toString().trim();
    }

    /** Key of the permission map holding the item id. */
    public static String getPermissionItemIdKey() {
        return STRINGS[9];
    }

    /**
     * Returns null when no adapter is returned, when the adapter maps to null, or when any step
     * throws, which is logged at debug. Strict mode only adds an info line before the same null
     * result.
     */
    private PermissionDocument buildPermissionDocument(SitecoreURLToIndex item, String uid) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(235);
            if (adapter != null) {
                Map<String, Object> permissionData = new HashMap<>();
                permissionData.put(STRINGS[9], item.getItemId());
                Map<String, String> fields = item.getFields();
                // Optional entries are added only when the item's fields contain the checked key.
                if (fields != null && fields.containsKey(STRINGS[62])) {
                    permissionData.put(STRINGS[96], fields.get(STRINGS[93]));
                }
                if (fields != null && fields.containsKey(STRINGS[59])) {
                    permissionData.put(STRINGS[43], fields.get(STRINGS[5]));
                }
                PermissionDocument doc = adapter.mapPermission(permissionData, item.getItemId(), collection.getCollectionID());
                if (doc != null) {
                    // Links the access document to the search document's uid.
                    doc.setDocumentUid(uid);
                    return doc;
                }
            }
        } catch (Exception e) {
            errorLogger.debug(STRINGS[6] + e.getMessage());
        }
        if (strictPermissions) {
            errorLogger.info(STRINGS[66]);
            return null;
        }
        return null;
    }

}
