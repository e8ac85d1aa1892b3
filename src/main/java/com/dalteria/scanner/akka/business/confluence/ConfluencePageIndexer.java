package com.dalteria.scanner.akka.business.confluence;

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
import com.dalteria.scanner.akka.to.confluence.ConfluencePage;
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
import com.dalteria.vfs.service.VfsRawHtmlCapture;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Converts {@link ConfluencePage} objects into index documents of a collection.
 *
 * For each page the HTML body is parsed, permission data is attached, optional AI-generated
 * title, description and topics are added, and the document is written to the collection.
 * When RAG is enabled the page text is also split into chunks, embedded and stored,
 * and the knowledge graph listener is notified when it is available.
 *
 * @see ConfluencePage
 * @see PermissionAdapter
 * @see PermissionService
 */
public class ConfluencePageIndexer {
    private static final String[] STRINGS;

    // Decodes the packed string table used throughout this class.
    static {
        String[] decoded = new String[92];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 86;
        boolean secondPass = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPass) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u000b';
            position = -1;
            key = 48;
            secondPass = true;
        }
        STRINGS = decoded;
    }

    private Collection collection;
    private SBLogger logger = LogManager.getLogger(STRINGS[6]);
    private SBLogger indexLogger = LogManager.getLogger(STRINGS[33]);
    private boolean debugEnabled = false;

    public ConfluencePageIndexer(Collection collection) {
        this.collection = collection;
        String logLevel = collection.getSettings().getProperty(STRINGS[1]);
        if( logLevel==null ) logLevel = STRINGS[43];
        if( logLevel.equals(STRINGS[40]) )
            debugEnabled = true;
    }

    public void index(ConfluencePage page) {
        Properties collectionProperties = collection.getSettings();
        XContentBuilder source = null;
        try {
            source = XContentFactory.jsonBuilder().startObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String html = page.getBody();
        String url = page.getUrl();
        String lastModified = page.getCreatedAt();
        String pageTitle = page.getTitle();
        try {
            String encoding = detectEncoding(IOUtils.toByteArray(html));
            DocumentParser parser = new HTMLJSoupParser(html, encoding, url);
            String text = parser.parseContent();
            source.field(STRINGS[7], ""+collection.getCollectionID());
            source.field(STRINGS[69], ""+collection.getName());
            source.field(STRINGS[80], url);
            String urlUid = DigestUtils.md5Hex(url);
            source.field(STRINGS[79], urlUid);
            source.field(STRINGS[22], text);

            // Resolve permission metadata for this page and attach its access lists to the indexed document.
            // The permission uid (spid) returned by the permission store is stored on the indexed doc.
            PermissionDocument permissionDocument = resolvePermissions(page, urlUid);
            String spid = null;
            if (permissionDocument != null) {
                try {
                    spid = PermissionService.getInstance().indexPermission(permissionDocument);
                } catch (Exception e) {
                    logger.error(collection.getName() + STRINGS[73] + e.getMessage());
                }
                if (spid != null) {
                    source.field(STRINGS[56], spid);
                }
                // Missing access lists fall back to default values.
                String[] users  = (permissionDocument.getUserAccess()  != null) ? permissionDocument.getUserAccess().toArray(new String[0])  : new String[]{STRINGS[71]};
                String[] roles  = (permissionDocument.getRoleAccess()  != null) ? permissionDocument.getRoleAccess().toArray(new String[0])  : new String[]{STRINGS[83]};
                String[] groups = (permissionDocument.getGroupAccess() != null) ? permissionDocument.getGroupAccess().toArray(new String[0]) : new String[]{STRINGS[83]};
                source.field(STRINGS[44],  users);
                source.field(STRINGS[74],  roles);
                source.field(STRINGS[84], groups);
            } else {
                // No permission document — use the default access values.
                source.field(STRINGS[29],  new String[]{STRINGS[83]});
                source.field(STRINGS[89],  new String[]{STRINGS[83]});
                source.field(STRINGS[11], new String[]{STRINGS[83]});
            }
            String permissionUid = spid;
            String crawlerType = collectionProperties.getProperty(STRINGS[4]);
            if(crawlerType==null) crawlerType = STRINGS[41];
            if (crawlerType.equals(STRINGS[2])) {
                source.field(STRINGS[36],StringEscapeUtils.escapeXml(html));
                if (CollectionManager.getInstance().isEncryptionEnabled() && collection.isEncryptedCollection()) {
                    html = text.replaceAll(STRINGS[82]," ");
                    String encryptText =  CollectionManager.getInstance().getAESAlgorithm().encrypt2(html, collection.getAccesskey());
                    source.field(STRINGS[63], encryptText);
                }
            }
            source.field(STRINGS[70], lastModified);
            source.field(STRINGS[54], lastModified);
            String timeZoneId = STRINGS[75];
            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            SimpleDateFormat datefromat = new SimpleDateFormat(
                    STRINGS[25], Locale.US);
            datefromat.setCalendar(calendar);
            String indexDate = DateTimeUtils.nowUtcString();
            source.field(STRINGS[50], indexDate);
            source.field(STRINGS[58], indexDate);

            String keyword = parser.parseKeywords();
            source.field(STRINGS[48], keyword.trim());
            source.field(STRINGS[90], STRINGS[52]);

            int suggestionCount = 1;
            try {
                String suggestionStr = collection.getSettings().getProperty(STRINGS[68]);
                if(suggestionStr==null) suggestionStr = "";
                suggestionCount = Integer.parseInt(suggestionStr);
            }
            catch(Exception e){
                // keep the default count
            }
            source.field(STRINGS[26], suggestionCount);
            boolean addTitle = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[17], STRINGS[41]));
            boolean addAttrib = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[3], STRINGS[41]));
            boolean addOCR = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[32], STRINGS[41]));
            if (!addTitle)
                source.field(STRINGS[9], pageTitle);
            String summary = text;
            if (text.length() > 256) {
                summary = text.substring(0, 256) + STRINGS[38];
            }
            if (!summary.trim().equals("") && collection.getLanguageCode().equals(STRINGS[30])) {
                summary = Helper.validateText(summary);
            }
            if (CollectionManager.getInstance().isEncryptionEnabled() && collection.isEncryptedCollection()
                    && summary.equals("")) {
                if (text.length() > 256) {
                    summary = text.substring(0, 256) + STRINGS[28];
                } else
                    summary = text;
            }
            if (!addAttrib) {
                if (summary.equals("")) {
                    if (html.length() > 256) {
                        summary = html.substring(0, 256) + STRINGS[28];
                    } else
                        summary = html;
                    source.field(STRINGS[8], true);
                } else {
                    source.field(STRINGS[59], false);
                }
                source.field(STRINGS[24], summary);
            }
            source.field(STRINGS[42], collection.getLanguageCode());
            int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));
            source.field(STRINGS[76], clicks);
            SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(url), url, collection.getName());
            String textSetting = (String) collection.getSettings().getOrDefault(STRINGS[23], null);
            if (textSetting != null && textSetting.equals(STRINGS[2])) {
                source.field(STRINGS[72], text);
            }
            boolean indexContent = Boolean.parseBoolean(collection.getScannerSettings().getProperty(
                    STRINGS[66], STRINGS[41]));
            String ocr = IndexerHelper.getOCR(collection);
            if (indexContent || addTitle || addAttrib || addOCR) {
                String bodyUid = DigestUtils.md5Hex(html);
                if (debugEnabled) this.logger.debug(STRINGS[51]
                        .concat(bodyUid));
                String key = url.toString().toLowerCase().trim();
                String uid = DigestUtils.md5Hex(key);
                Map<String, Object> doc = SearchClientFactory.getClient().getDocument(
                        collection.getFileName(), uid);
                boolean indexDoc = true;
                if (doc != null) {
                    if (debugEnabled) this.logger.debug(STRINGS[15] + url);
                    String hashuid = (String) doc.get(STRINGS[61]);
                    if (debugEnabled) this.logger.debug(STRINGS[49] + hashuid);
                    if (hashuid != null && hashuid.equals(bodyUid)) {
                        indexDoc = false;
                        if (debugEnabled) this.logger.debug(STRINGS[78]);
                    } else
                    if (debugEnabled) {
                        this.logger.debug(STRINGS[87]);
                    }
                } else {
                    if (debugEnabled) this.logger.debug(STRINGS[34] + url);
                }
                String title = pageTitle;
                String description = summary;
                if (indexDoc) {
                    if (debugEnabled) this.logger.debug(STRINGS[91]);
                    StringBuilder metadataContent = new StringBuilder();

                    // AI Enriching
                    Metadata llmResponse = null;
                    if (addTitle || addAttrib || addOCR) {
                        try {
                            AIDocumentEnricher docEnricher = new AIDocumentEnricher(true);
                            // input for llm
                            String enrichmentInput = StringEscapeUtils.escapeXml(html.replaceAll(STRINGS[82], " "));
                            llmResponse = docEnricher.processUsingLLM(collection, enrichmentInput, addTitle, addAttrib, addOCR);
                        } catch (LLMServiceException e) {
                            throw e;
                        }
                    }
                    if (addTitle) {
                        if (llmResponse != null && llmResponse.getTitle() != null && !llmResponse.getTitle().isEmpty()) {
                            title = llmResponse.getTitle();
                        }
                    }
                    if (addAttrib) {
                        if (llmResponse != null && llmResponse.getDescription() != null && !llmResponse.getDescription().isEmpty()) {
                            description = llmResponse.getDescription();
                        }
                    }
                    if (addOCR && llmResponse != null) {
                        if (llmResponse.getTopics() != null && !llmResponse.getTopics().isEmpty()) {
                            source.field(STRINGS[18], llmResponse.getTopics());
                            if (indexContent) {
                                metadataContent.append(this.cleanText(this.spaceOutCharacters(llmResponse.getTopics()))).append(" ");
                            }
                        }
                    } else if (doc != null) {
                        if (doc.containsKey(STRINGS[81])) {
                            source.field(STRINGS[81], doc.get(STRINGS[81]));
                            if (indexContent) {
                                metadataContent.append(this.cleanText(this.spaceOutCharacters((String) doc.get(STRINGS[81])))).append(" ");
                            }
                        }
                    }
                    String titleText = title != null ? title : "";
                    String descriptionText = description != null ? description : "";
                    if (addTitle) {
                        String addedTitle = this.addTitle(source, title, pageTitle, parser, url, addTitle);
                        titleText = addedTitle != null ? addedTitle : titleText;
                    }
                    if (indexContent) {
                        metadataContent.append(this.cleanText(titleText)).append(" ");
                    }
                    if (addAttrib) {
                        String addedDescription = this.addDescription(source, description, summary, ocr, addAttrib);
                        descriptionText = addedDescription != null ? addedDescription : descriptionText;
                    }
                    if (indexContent) {
                        metadataContent.append(this.cleanText(descriptionText)).append(" ");
                    }
                    if (indexContent) {
                        String text2 = metadataContent.toString().trim();
                        source.field(STRINGS[62], text2);
                        Embedding embedding = EmbeddingModelSingleton
                                .getInstance()
                                .embed(text2)
                                .content();
                        List<Float> embeddings = embedding.vectorAsList();
                        source.field(STRINGS[39], embeddings);
                    }
                    if (debugEnabled) {
                        this.logger.debug(STRINGS[14]);
                    }
                } else {
                    if (doc != null) {
                        if (indexContent) {
                            source.field(STRINGS[19], doc.get(STRINGS[19]));
                            source.field(STRINGS[37], doc.get(STRINGS[37]));
                        }
                        title = (String) doc.get(STRINGS[9]);
                        description = (String) doc.get(STRINGS[24]);
                        if (addTitle) {
                            this.addTitle(source, title, pageTitle, parser, url, false);
                        }
                        if (addAttrib) {
                            this.addDescription(source, description, summary, ocr, false);
                        }
                        boolean copyTopics = doc.containsKey(STRINGS[81]);
                        if (copyTopics) {
                            source.field(STRINGS[81], doc.get(STRINGS[81]));
                        }
                    }
                }
            }
            source.endObject();

            boolean indexable = IndexerHelper.isURLIndexable(url, collection, false, null);
            VfsRawHtmlCapture.capture(collection, url, html, STRINGS[52]);
            boolean added = collection.addDocument(source, DigestUtils.md5Hex(url), url);
            if (indexable && added) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(url, collection.getName(), collection.getFileName());
            }

            if (collection.isRagEnabled()) {
                DecimalFormat dFormat = new DecimalFormat(STRINGS[31]);
                String formattedId = dFormat.format(collection.getCollectionID());
                String indexName = STRINGS[47] + formattedId + STRINGS[64];
                OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
                SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                        .openSearchClient(openSearchClient)
                        .indexName(indexName)
                        .build();

                EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

                // Ingest document using LangChain4j
                TextDocumentParser parserText = new TextDocumentParser();
                String normalizedText;
                if (ChunkingConfig.preserveStructure(collection)) {
                    normalizedText = ChunkingConfig.normalizeForChunking(Helper.validateText(text));
                } else {
                    normalizedText = StringUtils.normalizeSpace(html.replaceAll(STRINGS[20], ""));
                }
                InputStream inStream = IOUtils.toInputStream(normalizedText, StandardCharsets.UTF_8);
                Document content = parserText.parse(inStream);
                String docUrl = url;
                String docUid = DigestUtils.md5Hex(url.trim());
                EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                        .documentTransformer(doc -> {
                            doc.metadata().put(STRINGS[80], docUrl.toString());
                            doc.metadata().put(STRINGS[86], docUid);
                            doc.metadata().put(STRINGS[67], indexDate);
                            doc.metadata().put(STRINGS[10], STRINGS[45]);
                            doc.metadata().put(STRINGS[65], String.valueOf(collection.getCollectionID()));
                            doc.metadata().put(STRINGS[46], collection.getName());
                            if (permissionUid != null) {
                                doc.metadata().put(STRINGS[88], permissionUid);
                            }
                            return doc;
                        })
                        .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, STRINGS[52])))
                        .textSegmentTransformer(textSegment -> TextSegment.from(textSegment.text(), textSegment.metadata()))
                        .embeddingModel(embeddingModel)
                        .embeddingStore(embeddingStore)
                        .build();

                // Delete old chunks
                OpensearchJavaClient.deleteChunksForDocument(
                        collection.getCollectionID(), url);

                // KG Detection: notify that the document is being updated
                if (KnowledgeGraphConfig.isAvailable() &&
                    KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                    try {
                        ChunkEnrichmentListener.getInstance()
                                .onDocumentUpdating(url, collection);
                    } catch (Exception e) {
                        // KG hooks are best-effort — never block indexing
                    }
                }

                // Index new documents
                ingestor.ingest(content);

                // KG Detection: Fire onDocumentIndexed after indexing
                if (KnowledgeGraphConfig.isAvailable() &&
                    KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                    ChunkEnrichmentListener.getInstance()
                            .onDocumentIndexed(url, url, STRINGS[12], collection,
                                    Instant.now());
                }
            }
        } catch (TikaException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String detectEncoding(byte[] content) throws IOException, TikaException {
        /* Create Tika AutoDetectReader and detect the charset */
        AutoDetectReader detector = new AutoDetectReader(
                new ByteArrayInputStream(content));
        Charset charset = detector.getCharset();
        String encoding = charset.name();
        if (encoding == null || encoding.equals("")) {
            encoding = STRINGS[16];
        }
        return encoding;
    }

    private String addDescription(XContentBuilder source, String description, String text, String ocr, boolean addAttrib) throws IOException {
        // Description
        if (ocr.equalsIgnoreCase(STRINGS[85])) {
            description = "";
            source.field(STRINGS[0], description);
            return description;
        }
        if (addAttrib && description != null && !description.trim().isEmpty()) {
            description = description.trim();
            source.field(STRINGS[24],description);
            source.field(STRINGS[5],text.trim());
        }
        else{
            description=text.trim();
            source.field(STRINGS[24],description);
        }
        return description;
    }

    private String addTitle(XContentBuilder source, String title, String originalTitle, DocumentParser parser, String url, boolean addTitle) throws IOException {
        if (originalTitle == null || originalTitle.trim().isEmpty()) {
            originalTitle = parser.parseTitle();
            if (originalTitle.trim().isEmpty()) originalTitle = url;
            originalTitle = trimText(originalTitle);
        }
        if(addTitle && title != null && !title.trim().isEmpty()) {
            source.field(STRINGS[21], title);
            source.field(STRINGS[53], originalTitle);
        }
        else{
            title = originalTitle;
            source.field(STRINGS[9], title);
        }
        return title;
    }
    private String spaceOutCharacters(String text) {
        if (text == null)
            return "";
        if (text.isEmpty())
            return "";
        return String.join(" ", text.split(""));
    }
    private static String cleanText(String text) {
        return text
                .replaceAll(STRINGS[27],"")
                .replaceAll(STRINGS[35]," ")
                .trim();
    }
    private String trimText(String text) {
        text = text.trim();
        if (text.startsWith("")) {
            text = text.replaceAll("", "");
        }
        if (text.endsWith("")) {
            text = text.replaceAll("", "");
        }
        return text;
    }

    /**
     * Maps permission metadata for the given Confluence page.
     *
     * Only runs when permissions are enabled in the collection settings. Uses the PermissionAdapter
     * from PermissionAdapterFactory for source type id 223 to map the page id, URL and space key
     * into a PermissionDocument.
     *
     * @param page       the Confluence page being indexed
     * @param documentUid MD5 of the page URL, set as the document uid of the permission document
     * @return the mapped PermissionDocument, or null if permission is disabled, no adapter exists,
     *         the adapter returns null or mapping fails
     */
    private PermissionDocument resolvePermissions(ConfluencePage page, String documentUid) {
        Properties properties = collection.getSettings();
        String permissionEnabled = properties.getProperty(STRINGS[13], STRINGS[41]);
        if (!Boolean.parseBoolean(permissionEnabled)) {
            return null;
        }
        try {
            int sourceTypeId = 223;
            PermissionAdapter permissionAdapter = PermissionAdapterFactory.getAdapter(sourceTypeId);
            if (permissionAdapter != null) {
                Map<String, Object> metadata = new HashMap<>();
                metadata.put(STRINGS[57], page.getId());
                metadata.put(STRINGS[55], page.getUrl());
                metadata.put(STRINGS[77], page.getSpaceKey());
                PermissionDocument permissionDocument = permissionAdapter.mapPermission(metadata, page.getUrl(), collection.getCollectionID());
                if (permissionDocument != null) {
                    permissionDocument.setDocumentUid(documentUid);
                }
                return permissionDocument;
            }
        } catch (Exception e) {
            logger.error(STRINGS[60] + e.getMessage());
        }
        return null;
    }
}
