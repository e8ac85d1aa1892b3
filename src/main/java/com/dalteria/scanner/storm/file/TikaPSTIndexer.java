/*
 * Indexes one file, typically a mailbox archive, by running a Tika parser over the file at the
 * stored url. Attachments and nested items go to an EmbeddedFileExtractor through the
 * ParseContext. Unless the format is treated as a document, it then builds one JSON record from
 * the body text and message metadata and adds it to the collection. When the collection has RAG
 * enabled, it also splits the text into embedded chunks in an OpenSearch index, wrapped by
 * knowledge-graph hooks. All failures are logged rather than thrown, and the input stream is
 * closed in every case.
 */
package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.pst.CustomPSTParser;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TikaPSTIndexer {

    /** Loggers of the file parsers; while they are set the parsers read every format. */
    private static SBLogger[] loggerArray = new SBLogger[5];

    /**
     * Returns the shared static array itself, not a copy, so callers that change its slots change
     * it for every instance.
     */
    public static SBLogger[] getLoggerArray() {
        return loggerArray;
    }

    /**
     * Stores the given array reference without copying, so later writes by the caller through that
     * reference are seen here.
     */
    public static void setLoggerArray(SBLogger[] loggers) {
        loggerArray = loggers;
    }

    /**
     * Returns the same array as getLoggerArray.
     */
    public static SBLogger[] getLogger() {
        return loggerArray;
    }

    /**
     * Filled once by the static initializer and read by index throughout parse for metadata keys,
     * field names, log text and index-name parts.
     */
    private static final String[] STRINGS;

    // Strings are stored as length-prefixed, XOR-masked chunks and decoded once at class load.
    static {
        String[] decoded = new String[31];
        int count = decodeStrings(decoded, 0, "", 3, 100);
        decodeStrings(decoded, count, "", 5, 65);
        STRINGS = decoded;
    }

    /**
     * Each chunk is read from the position where the last one ended. Each char is XORed with key ^
     * mask[i % 7], so with key 100 the first char of a chunk is XORed with 100 ^ 3 = 103. The
     * result is interned and appended at out[count]. If more input remains, the char right after
     * the chunk gives the next chunk's length, and the position then moves past it. The return
     * value is the next free slot, which lets a second call continue filling the same array.
     */
    private static int decodeStrings(String[] out, int count, String packed, int firstLength, int key) {
        int[] mask = {3, 98, 81, 77, 113, 18, 87};
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
        }
    }

    private String url;
    private Collection collection = null;
    private InputStream inputStream;
    private File file;
    private SBLogger infoLogger = null;
    /**
     * Set at field initialization, unlike infoLogger, which the constructor assigns.
     */
    private SBLogger errorLogger = LogManager.getLogger(STRINGS[9]);

    public TikaPSTIndexer(String url, Collection collection, File file) {
        this.url = url;
        this.collection = collection;
        this.file = file;
        this.infoLogger = LogManager.getLogger(STRINGS[29]);
    }

    /**
     * Missing dates become an empty string rather than null, so the date fields are always
     * written.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeUtils.formatIso(date);
    }

    public void parse() {

        try {
            // The format is taken from the file argument, while the bytes are read from the url
            // path below; the file is also the source of the size and file name.
            String format = Helper.getFormat(file);
            Parser parser = new AutoDetectParser();
            if (format.equals(STRINGS[4])) {
                parser = new CustomPSTParser();
            }
            Metadata metadata = new Metadata();
            // A limit of -1 turns off Tika's character cap, so the whole body is buffered in
            // memory.
            ContentHandler handler = new BodyContentHandler(-1);

            inputStream = new BufferedInputStream(new FileInputStream(new File(this.url)));
            ParseContext context = new ParseContext();
            EmbeddedFileExtractor fileExtractor = new EmbeddedFileExtractor(context, collection, format);
            fileExtractor.setUrl(url);
            // Registering the extractor routes every embedded item found during parse to it. The
            // Parser entry gives Tika a parser for recursing into nested content.
            context.set(EmbeddedDocumentExtractor.class, fileExtractor);
            context.set(Parser.class, new AutoDetectParser());
            parser.parse(inputStream, handler, metadata, context);
            // When isDOC is true, the top-level record, the embeddings and the success log are all
            // skipped; only what happened during parse remains.
            boolean isDOC = format.equalsIgnoreCase(STRINGS[7]) || inputStream instanceof TikaInputStream;

            if (!isDOC) {

                long t = System.currentTimeMillis();

                XContentBuilder documentBuilder = XContentFactory.jsonBuilder().startObject();

                // Both the UID and the MD5 field hold this hash of the url, so the same path
                // always yields the same id.
                String md5Hex = DigestUtils.md5Hex(this.url);
                documentBuilder.field(FieldsEnum.UID.toString(), md5Hex);
                documentBuilder.field(FieldsEnum.URL.toString(), STRINGS[18] + this.url);
                documentBuilder.field(FieldsEnum.COL.toString(), this.collection.getCollectionID());
                documentBuilder.field(FieldsEnum.COLNAME.toString(), this.collection.getName());
                documentBuilder.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));
                documentBuilder.field(FieldsEnum.SIZE.toString(), file.length());
                documentBuilder.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[13]);
                documentBuilder.field(FieldsEnum.FROM.toString(), metadata.get(STRINGS[16]));
                documentBuilder.field(FieldsEnum.TO.toString(), metadata.get(STRINGS[11]));
                documentBuilder.field(FieldsEnum.HEADERS.toString(), metadata.get(STRINGS[20]));
                documentBuilder.field(FieldsEnum.MESSAGEID.toString(), metadata.get(STRINGS[1]));
                documentBuilder.field(FieldsEnum.FILENAME.toString(), file.getName());
                documentBuilder.field(FieldsEnum.BCC.toString(), metadata.get(STRINGS[30]));
                documentBuilder.field(FieldsEnum.CC.toString(), metadata.get(STRINGS[5]));
                // The subject reuses the Tika title, so it always matches the TITLE field.
                documentBuilder.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
                documentBuilder.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(STRINGS[27]));
                documentBuilder.field(STRINGS[12], metadata.get(STRINGS[26]));
                documentBuilder.field(FieldsEnum.CONTENT.toString(), handler.toString());
                documentBuilder.field(FieldsEnum.MD5.toString(), md5Hex);
                documentBuilder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
                documentBuilder.field(FieldsEnum.DESCRIPTION.toString(), Helper.getDescription(handler.toString()));
                // Both date fields come from the CREATED metadata, not from the file's
                // modification time.
                documentBuilder.field(FieldsEnum.LASTMODIFIED.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                documentBuilder.field(FieldsEnum.SORTDATE.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
                documentBuilder.endObject();

                try {
                    // The third argument is a hash of the extracted text, separate from the
                    // url-based id. The RAG steps below run whenever this returns, whatever the
                    // status value; status only gates the info log.
                    boolean status = this.collection.addDocument(documentBuilder, md5Hex, DigestUtils.md5Hex(handler.toString()));

                    if (this.collection.isRagEnabled()) {
                        // The collection ID is formatted with the pattern in STRINGS[0] and placed
                        // between STRINGS[14] and STRINGS[19] to form the per-collection index
                        // name.
                        DecimalFormat myFormatter = new DecimalFormat(STRINGS[0]);
                        String formattedDouble = myFormatter.format(this.collection.getCollectionID());
                        String indexName = STRINGS[14] + formattedDouble;
                        indexName += STRINGS[19];
                        OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
                        SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                                .openSearchClient(client)
                                .indexName(indexName)
                                .build();
                        EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
                        // The regex in STRINGS[6] is removed first, and normalizeSpace then trims
                        // the text and collapses runs of whitespace to single spaces.
                        String content = StringUtils.normalizeSpace(handler.toString().replaceAll(STRINGS[6], ""));
                        InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
                        Document document = new TextDocumentParser().parse(stream);
                        // The chunk id is a hash of the url hash, so it differs from the UID but
                        // is just as stable for a given url.
                        final String docId = DigestUtils.md5Hex(md5Hex.trim());

                        final EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                                .documentTransformer(doc -> {
                                    doc.metadata().put(STRINGS[17], this.url);
                                    doc.metadata().put(STRINGS[3], docId);
                                    doc.metadata().put(STRINGS[25], java.time.Instant.now().toString());
                                    doc.metadata().put(STRINGS[24], STRINGS[10]);
                                    doc.metadata().put(STRINGS[22], String.valueOf(this.collection.getCollectionID()));
                                    doc.metadata().put(STRINGS[28], this.collection.getName());
                                    return doc;
                                })
                                .documentSplitter(ChunkingConfig.splitter(
                                        ChunkContext.of(collection, STRINGS[10])))
                                .textSegmentTransformer(segment -> TextSegment.from(
                                        segment.text(),
                                        segment.metadata()))
                                .embeddingModel(embeddingModel)
                                .embeddingStore(embeddingStore)
                                .build();
                        // Runs before ingest, using the same collection ID and docId that the new
                        // chunks will carry.
                        OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), docId);
                        /**
                         * KG integration hook (before chunks indexed)
                         */
                        if (KnowledgeGraphConfig.isAvailable()
                                && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                            // A failure in the pre-index hook is only logged, so chunk ingestion
                            // still goes ahead.
                            try {
                                ChunkEnrichmentListener.getInstance()
                                        .onDocumentUpdating(docId, collection);
                            } catch (Exception kgEx) {
                                errorLogger.error(STRINGS[21]
                                        + docId + STRINGS[2] + kgEx.getMessage());
                            }
                        }
                        ingestor.ingest(document);
                        /**
                         * KG integration hook (after chunks indexed)
                         */
                        if (KnowledgeGraphConfig.isAvailable()
                                && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                            // Unlike the earlier hook, this call is not wrapped, so a runtime
                            // exception here leaves parse. The finally block still closes the
                            // stream.
                            ChunkEnrichmentListener.getInstance().onDocumentIndexed(
                                    docId, url, STRINGS[10], collection, java.time.Instant.now());
                        }
                    }

                    // The elapsed milliseconds cover building the record, adding it and any RAG
                    // work, but not the Tika parse.
                    long t1 = System.currentTimeMillis();
                    if (status)
                        infoLogger.info(this.collection.getName() + STRINGS[8] + this.url + STRINGS[23] + (t1 - t) + STRINGS[15]);
                } catch (CollectionException e) {
                    // Caught here so that a failed add is logged without skipping the stream close
                    // in the outer finally.
                    errorLogger.errorWithClassInfo("", e, false, TikaPSTIndexer.class);

                }
            }

        } catch (FileNotFoundException fe) {
            errorLogger.errorWithClassInfo("", fe, false, TikaPSTIndexer.class);
        } catch (SAXException s) {
            errorLogger.errorWithClassInfo("", s, false, TikaPSTIndexer.class);
        } catch (TikaException t) {
            errorLogger.errorWithClassInfo("", t, false, TikaPSTIndexer.class);
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, TikaPSTIndexer.class);
        } finally {
            try {
                if (inputStream != null) {
                    // The stream is a field, so it is closed here for both success and failure
                    // paths.
                    inputStream.close();
                }
            } catch (IOException e) {
                errorLogger.errorWithClassInfo("", e, false, TikaPSTIndexer.class);
            }


        }
    }
}
