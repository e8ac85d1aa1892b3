package com.dalteria.scanner.storm.sharepoint;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.RecursiveMetadataParser;
import com.dalteria.scanner.akka.business.filesystem.PSTIndexer;
import com.dalteria.scanner.storm.file.TikaPSTIndexer;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.sharepoint.SharePointFileObject;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;
import com.dalteria.util.IndexUtils;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SharePointIndexer {

    private static final int[] KEY_MASKS = {6, 103, 120, 103, 23, 100, 64};
    private static final String[] strTable;

    private DocumentParser parser = null;
    private File file = null;
    private Collection collection = null;
    private Hashtable indexCache = new Hashtable();
    private static final String textFieldKey;
    private SBLogger infoLogger = null;
    private SBLogger errorLogger = null;
    private CodepageDetectorProxy codepageDetector = null;
    private PSTIndexer pstIndexer = null;
    private String siteUrl = null;
    private XContentBuilder jsonBuilder = null;

    public SharePointIndexer(DocumentParser documentParser, File file, Collection collection, String siteURL) {
        this.parser = documentParser;
        this.collection = collection;
        this.file = file;
        infoLogger = LogManager.getLogger(strTable[40]);
        errorLogger = LogManager.getLogger(strTable[0]);
        this.siteUrl = siteURL;

        codepageDetector = CodepageDetectorProxy.getInstance();
        codepageDetector.add(new ParsingDetector(false));
        codepageDetector.add(JChardetFacade.getInstance()); // Another singleton.
        codepageDetector.add(ASCIIDetector.getInstance()); // Fallback.
        pstIndexer = new PSTIndexer(
                collection,
                infoLogger,
                errorLogger, false,
                indexCache,
                codepageDetector);

    }

    private String addMetadataFields(XContentBuilder jsonBuilder, String title) {

        try {
            HashMap metaDataMap = parser.parseMetaData();
            if (metaDataMap != null) {

                for (Object item : metaDataMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    String key = (String) entry.getKey();
                    // reserved keys are not copied into the document
                    if (!IndexUtils.isReservedKeywords(key)) {
                        if (Character.isDigit(key.charAt(0))) {
                            key = "" + key;
                        }
                        jsonBuilder.field(key, (String) entry.getValue());
                    }
                    if (((String) entry.getKey()).trim().equals(strTable[39])) {
                        title = ((String) entry.getValue()).trim();
                    }

                }
            }
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        }
        return title;
    }

    private String resolveTitle(String title, String fileName) {

        String titleval = title;
        try {
            if (title != null && !title.trim().equals("")) {
                return title;
            }
            titleval = parser.parseTitle();
            if (titleval == null || titleval.trim().equals("")) {
                titleval = fileName;
            }
            titleval = titleval.trim();
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        }
        return titleval;
    }

    private String truncateTitle(String title) {

        String alphaTitle = "";
        if (title.length() > 35) {
            alphaTitle = title.substring(0, 35);
        } else {
            alphaTitle = title;
        }
        return alphaTitle;
    }

    public void indexPSTFile() {

        String path = file.getAbsolutePath();
        new TikaPSTIndexer(path, collection, file).parse();
    }

    public void close() {

        if (this.jsonBuilder == null) {
            return;
        } else {
            try {
                this.jsonBuilder.endObject();
                this.jsonBuilder.close();
            } catch (IOException e) {
                errorLogger.error(strTable[1], e);
            }
        }
    }

    @SuppressWarnings("resource")
    public void indexRecursive(File file, Collection collection, String format) throws IOException {

        RecursiveMetadataParser parser = new RecursiveMetadataParser(new AutoDetectParser(), file, collection, indexCache, format, "");
        ParseContext parseContext = new ParseContext();
        parseContext.set(Parser.class, parser);

        DefaultHandler handler = new DefaultHandler();
        Metadata met = new Metadata();

        InputStream input = TikaInputStream.get(file);

        try {
            parser.parse(input, handler, met, parseContext);
        } catch (SAXException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        } catch (TikaException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        } finally {
            input.close();
        }
    }

    public void index(SharePointFileObject sharePointFileObject) {

        try {

            if (parser == null) {
                return;
            }

            long startTime = System.currentTimeMillis();
            jsonBuilder = XContentFactory
                    .jsonBuilder().startObject();

            Properties prop = collection.getScannerSettings();
            String oldUID = siteUrl.toLowerCase().trim();
            String uid = DigestUtils.md5Hex(oldUID);

            Date modifiedDate = Helper.getModifiedDate(file);
            String modDate = Helper.getModifiedDateString(file);
            String modDate1 = (String) indexCache.get(uid);
            long length = file.length();
            String format = Helper.getFormat(file);
            String title = "";

            if (modDate1 != null) { //if document with same uid already exists in indexcache
                indexCache.remove(uid); //remove document from cache
                ZonedDateTime oldModDate = DateTimeUtils.parseIso(modDate1);
                if (modifiedDate.compareTo(Date.from(oldModDate.toInstant())) <= 0) { //if filedate is less than or equal to existing date
                    infoLogger.info(collection.getName() + strTable[41] + file.toURI().toString() + strTable[23] + modDate + "");
                    return;
                } else { //if filedate is greater than existing date
                    infoLogger.info(collection.getName() + strTable[9] + file.toURI().toString() + strTable[27] + modDate + "");
                }
            }

            try {
                siteUrl = URLDecoder.decode(siteUrl, StandardCharsets.UTF_8);
                oldUID = URLDecoder.decode(oldUID, StandardCharsets.UTF_8);

            } catch (Exception e) {
                errorLogger.info(strTable[13], e);
            }

            jsonBuilder.field(FieldsEnum.UID.toString(), uid);
            jsonBuilder.field(FieldsEnum.OLD_UID.toString(), oldUID);
            jsonBuilder.field(FieldsEnum.URL.toString(), siteUrl);
            jsonBuilder.field(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
            jsonBuilder.field(FieldsEnum.COLNAME.toString(), String.valueOf(collection.getName()));
            jsonBuilder.field(FieldsEnum.FILENAME.toString(), file.getName());
            jsonBuilder.field(FieldsEnum.LASTMODIFIED.toString(), Helper.getDateStringToIndex(file));
            jsonBuilder.field(FieldsEnum.SORTDATE.toString(), Helper.getDateStringToIndex(file));
            jsonBuilder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
            jsonBuilder.field(FieldsEnum.SIZE.toString(), length);
            String keywords = parser.parseKeywords();
            if (keywords != null) {
                jsonBuilder.field(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());
            }
            jsonBuilder.field(FieldsEnum.CONTENTTYPE.toString(), format);

            String subject = parser.parseSubject();
            if (subject != null) {
                jsonBuilder.field(FieldsEnum.SUBJECT.toString(), parser.parseSubject());
            }
            String author = parser.parseAuthor();
            if (author != null) {
                jsonBuilder.field(FieldsEnum.AUTHOR.toString(), parser.parseAuthor());
            }
            String titleval = title;
            if (titleval != null && titleval.isEmpty()) {
                title = addMetadataFields(jsonBuilder, title);
            }
            jsonBuilder.field(FieldsEnum.TITLE.toString(), resolveTitle(title, file.getName()));
            jsonBuilder.field(FieldsEnum.ALPHA.toString(), truncateTitle(title));

            String plain_content = parser.parseContent();

            boolean spaceBetweeExists = true;
            if (plain_content.trim().equals("")) {
                spaceBetweeExists = false;
            }

            if (spaceBetweeExists && collection.getLanguageCode().equals(strTable[30])) {
                plain_content = Helper.validateText(plain_content);
            }

            if (title.equals(file.getName())) {
                jsonBuilder.field(strTable[17], plain_content);
                jsonBuilder.field(strTable[32], plain_content);
            } else {
                jsonBuilder.field(strTable[4], Helper.encodeHTML(plain_content.replaceAll(strTable[29], " ")));
                jsonBuilder.field(strTable[38], Helper.encodeHTML(plain_content.replaceAll(strTable[28], " ")));
            }

            String pipeline = prop.getProperty(strTable[15]);
            if (pipeline == null) {
                pipeline = strTable[36];
            }
            if (pipeline.equals(strTable[12])) {
                jsonBuilder.field(strTable[38], plain_content);
            }
            String docEncoding = prop.getProperty(strTable[34]);
            if (docEncoding == null) {
                docEncoding = strTable[5];
            }
            if (docEncoding.equals(strTable[35])) {
                String md5Hex = DigestUtils.md5Hex(plain_content);
                jsonBuilder.field(strTable[33], md5Hex);
            }

            //Description
            String description = parser.parseDescription();

            boolean spaceBetweeExists1 = true;
            if (description.trim().equals("")) {
                spaceBetweeExists1 = false;
            }
            if (spaceBetweeExists1 && collection.getLanguageCode().equals(strTable[2])) {
                description = Helper.validateText(description);
            }
            if (description.equals("")) {
                if (plain_content.length() > 256) {
                    description = plain_content.substring(0, 256) + strTable[26];
                } else {
                    description = plain_content;
                }
            }

            jsonBuilder.field(strTable[14], description);
            jsonBuilder.field(strTable[7], collection.getLanguageCode());

            int priority = 1;
            try {
                String coreValue = collection.getSettings().getProperty(strTable[31]);
                if (coreValue == null) {
                    coreValue = "";
                }
                priority = Integer.parseInt(coreValue);
            } catch (Exception e) {
                ;
            }
            jsonBuilder.field(strTable[24], priority);
            jsonBuilder.endObject();
            jsonBuilder.close();

            String checksum = DigestUtils.md5Hex(plain_content);
            boolean success = collection.addDocumentsToBulk(jsonBuilder, uid, checksum);

            //RAG indexing (OpenSearch-native embedding store)
            if (collection.isRagEnabled()) {
                DecimalFormat df = new DecimalFormat(strTable[3]);
                String customFormat = df.format(collection.getCollectionID());
                String docId = DigestUtils.md5Hex(uid.trim());
                String indexPrefix = strTable[20];
                String indexName = indexPrefix + customFormat + strTable[11];
                OpenSearchClient osClient = OpensearchJavaClient.getInstance().getClient();
                SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                        .openSearchClient(osClient)
                        .indexName(indexName)
                        .build();
                EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

                String contentText = plain_content;
                if (ChunkingConfig.preserveStructure(collection)) {
                    contentText = ChunkingConfig.normalizeForChunking(plain_content);
                } else {
                    contentText = StringUtils.normalizeSpace(plain_content.replaceAll(strTable[16], ""));
                }
                TextDocumentParser textDocumentParser = new TextDocumentParser();
                Document document = textDocumentParser.parse(IOUtils.toInputStream(contentText, StandardCharsets.UTF_8));
                final String finalUid = docId;
                String finalFormat = format;
                String sourceUrl = file.toURI().toString();
                
                EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                        .documentTransformer(doc -> {
                            doc.metadata().put(strTable[18], sourceUrl);
                            doc.metadata().put(strTable[22], finalUid);
                            doc.metadata().put(strTable[37], Instant.now().toString());
                            doc.metadata().put(strTable[21], finalFormat);
                            doc.metadata().put(strTable[10], String.valueOf(collection.getCollectionID()));
                            doc.metadata().put(strTable[8], collection.getName());
                            return doc;
                        })
                        .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, finalFormat)))
                        .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
                        .embeddingModel(embeddingModel)
                        .embeddingStore(embeddingStore)
                        .build();

                // Idempotent re-sync: drop any existing chunks for
                // this doc uid before re-ingestion.
                OpensearchJavaClient.deleteChunksForDocument(
                        collection.getCollectionID(), finalUid);
                // Knowledge Graph: notify before re-ingest
                if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                    try { ChunkEnrichmentListener.getInstance().onDocumentUpdating(finalUid, collection); } catch (Exception kge) {}
                }
                ingestor.ingest(document);

                // Knowledge Graph extraction listener
                if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                    ChunkEnrichmentListener.getInstance().onDocumentIndexed(finalUid, sourceUrl, finalFormat, collection, Instant.now());
                }
            }

            long endTime = System.currentTimeMillis();
            if (success) {
                infoLogger.info(collection.getName() + strTable[25] + file.toURI().toString() + strTable[19] + (endTime - startTime) + strTable[6]);
            }

            jsonBuilder = null;

        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        } catch (CollectionException e) {
            errorLogger.errorWithClassInfo("", e, false, SharePointIndexer.class);
        }
    }

    // Decodes a block of length-prefixed, XOR-masked entries into the string table.
    private static int decodeBlock(String data, int firstLength, int key, String[] out, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decodeString(data.substring(pos, pos + length), key);
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    private static String decodeString(String encoded, int key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (key ^ KEY_MASKS[i % KEY_MASKS.length]));
        }
        return new String(chars).intern();
    }

    static {
        String[] strings = new String[42];
        int count = decodeBlock("", '\u0006', 15, strings, 0);
        decodeBlock("", '\u0005', 36, strings, count);
        strTable = strings;
        textFieldKey = strTable[38];
    }
}
