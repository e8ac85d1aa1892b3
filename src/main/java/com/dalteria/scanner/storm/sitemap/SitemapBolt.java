/*
 * A Storm bolt that indexes pages listed in a sitemap. Each tuple carries a map for one sitemap
 * entry. The bolt fetches that URL through a Playwright browser page or a plain HTTP GET, parses
 * it into title, description, keywords and text, and can ask an LLM enricher for replacement
 * metadata before writing one JSON document to the search index. prepare reads the collection
 * settings once into transient fields, which execute and the private helpers read on every tuple;
 * cleanup closes the browser. With RAG enabled the page is also embedded as a whole and split into
 * chunks for a separate index, with optional knowledge-graph notices around the chunk ingest. One
 * message type ends the collection's sitemap run instead of indexing, and the shared stopping flag
 * makes later tuples be acked without work.
 */
package com.dalteria.scanner.storm.sitemap;

import com.microsoft.playwright.Page;
import com.microsoft.playwright.options.LoadState;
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
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.playwright.PlaywrightBrowser;
import com.dalteria.scanner.akka.business.filesystem.ImageExtractor;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.storm.web.HTTPParserDetector;
import com.dalteria.searchai.index.AIDocumentEnricher;
import com.dalteria.searchai.index.Metadata;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.vfs.service.VfsRawHtmlCapture;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.IRichBolt;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.tuple.Tuple;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Storm serializes the bolt to ship it to workers, so only the non-transient fields travel with
 * it; every transient field is rebuilt in prepare and holds its initializer value until then.
 */
public class SitemapBolt implements IRichBolt, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Key used in prepare to look up the Collection; it is also written into each indexed document
     * and into each RAG chunk's metadata.
     */
    private int collectionId;
    private boolean verbose = false;
    /**
     * Volatile so that a value written by setStopping or cleanup on another thread is seen by
     * execute. Once true, execute acks every tuple without processing it, until prepare resets it.
     */
    private volatile boolean stopping = false;

    /**
     * Set in prepare; the methods below assume prepare has run and dereference these without null
     * checks.
     */
    private transient OutputCollector collector;
    private transient Collection collection = null;
    private transient SBLogger logger = null;
    private transient SBLogger detailLogger = null;

    /**
     * Created only when at least one of the three LLM flags below is true, so unwrap can treat a
     * non-null enricher as "enrichment wanted".
     */
    private transient AIDocumentEnricher documentEnricher = null;
    private transient boolean llmExtractTitle = false;
    private transient boolean llmExtractDescription = false;
    private transient boolean llmExtractTopics = false;
    private transient boolean imageExtraction = false;
    private transient boolean ragEnabled = false;
    private transient boolean kgEnabled = false;

    // HTTP client config
    private transient String userAgent = strings[91];
    /**
     * Both timeouts are in milliseconds and are fed into the RequestConfig built for each HTTP
     * fetch; prepare overwrites them from settings.
     */
    private transient int connectTimeout = 30000;
    private transient int responseTimeout = 60000;
    /**
     * Size limit in kilobytes, applied to character counts rather than bytes: the default 100240
     * cuts text at 100240 * 1024 = 102,645,760 characters.
     */
    private transient int maxContentKb = 100240;

    // Playwright config
    private transient boolean usePlaywright = false;
    /**
     * Extra fixed pause after the browser load events; zero or a negative value skips the sleep.
     */
    private transient int pageWaitSeconds = 5;
    /**
     * Non-null only when Playwright was requested; fetchPage uses it only while usePlaywright is
     * still true.
     */
    private transient PlaywrightBrowser browser = null;

    /**
     * Built once in the static initializer and read by position everywhere else; indexes are
     * fixed, so reordering entries changes which text every lookup gets.
     */
    private static final String[] strings;

    static {
        // Each part is a run of length-prefixed chunks, XOR-encoded with a per-part key
        String[] decoded = new String[104];
        int index = 0;
        String[] parts = { "", "" };
        char[] firstLengths = { '\b', '-' };
        int[] keys = { 58, 27 };
        int[] mask = { 35, 86, 1, 71, 36, 78, 3 };
        // Parts are read one after another and their results appended to the same array, so
        // indexes continue across parts instead of restarting at zero.
        for (int part = 0; part < parts.length; part++) {
            String data = parts[part];
            int length = data.length();
            // The first chunk length of each part comes from firstLengths; every later length is
            // the single character that precedes its chunk in the data.
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                    // Each character is XORed with the part key combined with a mask entry;
                    // charIndex restarts at zero for every chunk, so the mask position also
                    // restarts per chunk.
                    chars[charIndex] = (char) (chars[charIndex] ^ (keys[part] ^ mask[charIndex % 7]));
                }
                // intern() makes each table entry the canonical instance of its text.
                decoded[index++] = new String(chars).intern();
                pos += chunkLength;
                // The loop ends once pos reaches or passes the end of the part; otherwise the
                // character at pos is read as the next length and skipped by pos++.
                if (pos >= length) {
                    break;
                }
                chunkLength = data.charAt(pos);
                pos++;
            }
        }
        strings = decoded;
    }

    /**
     * Only the id is stored here, because the object is serialized before it runs; everything else
     * is resolved in prepare on the worker.
     */
    public SitemapBolt(int collectionID) {
        this.collectionId = collectionID;
    }

    /**
     * Runs once per task before any execute call. It caches settings in fields, starts the browser
     * if asked, and creates the enricher if any LLM field is wanted.
     */
    @Override
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        this.collector = collector;
        logger = LogManager.getLogger(strings[31]);
        detailLogger = LogManager.getLogger(strings[82]);
        // The result is dereferenced on the next line, so the collection must already be known to
        // CollectionManager when the task starts.
        collection = CollectionManager.getInstance().getCollection(collectionId);
        String verbosestatus = collection.getSettings().getProperty(strings[5]);
        // Verbose is switched on only by an exact match; nothing here turns it off, so it
        // otherwise keeps the value it had before prepare.
        if (verbosestatus != null && verbosestatus.equals(strings[45])) {
            verbose = true;
        }
        // Reset so that a bolt stopped before a new prepare processes tuples again.
        stopping = false;

        // Read collection settings
        Properties scannerSettings = collection.getScannerSettings();
        // parseBoolean gives true only for the text "true" in any letter case; any other text
        // gives false, including a missing property whose default is not "true".
        llmExtractTitle = Boolean.parseBoolean(scannerSettings.getProperty(strings[47], strings[23]));
        llmExtractDescription = Boolean.parseBoolean(scannerSettings.getProperty(strings[27], strings[87]));
        llmExtractTopics = Boolean.parseBoolean(scannerSettings.getProperty(strings[37], strings[87]));
        imageExtraction = Boolean.parseBoolean(scannerSettings.getProperty(strings[25], strings[87]));
        // The RAG and knowledge-graph switches come from the collection object, not from the
        // scanner properties.
        ragEnabled = collection.isRagEnabled();
        kgEnabled = collection.isKgEnabled();

        // HTTP client config
        userAgent = scannerSettings.getProperty(strings[88], strings[61]);
        // parseInt throws NumberFormatException on non-numeric text, and nothing here catches it,
        // so a bad timeout or size setting makes prepare itself fail.
        connectTimeout = Integer.parseInt(scannerSettings.getProperty(strings[64], strings[71]));
        responseTimeout = Integer.parseInt(scannerSettings.getProperty(strings[39], strings[95]));
        maxContentKb = Integer.parseInt(scannerSettings.getProperty(strings[13], strings[78]));

        // Playwright JS rendering config
        usePlaywright = Boolean.parseBoolean(scannerSettings.getProperty(strings[59], strings[11]));
        String pageWaitStr = scannerSettings.getProperty(strings[83], "");
        pageWaitSeconds = Integer.parseInt(pageWaitStr);
        // A failed browser start only disables Playwright. browser may already be assigned when
        // init throws, but fetchPage checks usePlaywright first, so that object is never used for
        // fetching; cleanup still closes it.
        if (usePlaywright) {
            try {
                browser = new PlaywrightBrowser(strings[36]);
                browser.init();
                logger.info(strings[9] + collection.getName());
            } catch (Exception e) {
                logger.error(strings[62] + e.getMessage());
                usePlaywright = false;
            }
        }

        // The enricher is needed only when at least one of the three fields is to be generated.
        if (llmExtractTitle || llmExtractDescription || llmExtractTopics) {
            documentEnricher = new AIDocumentEnricher(verbose);
            logger.info(strings[14] + collection.getName());
        }

        if (imageExtraction) {
            logger.info(strings[81] + collection.getName());
        }

        if (verbose) {
            logger.info(strings[97] + collection.getName()
                    + strings[26] + ragEnabled
                    + strings[2] + kgEnabled
                    + strings[50] + llmExtractTitle
                    + strings[75] + llmExtractDescription
                    + strings[48] + llmExtractTopics
                    + strings[52] + imageExtraction);
        }
    }

    /**
     * Handles one tuple. Stopping or shutdown means ack and return; the end message shuts down the
     * run; anything else goes to unwrap, and the tuple is acked on success or failed so the spout
     * can replay it.
     */
    @Override
    public void execute(Tuple input) {
        // The first tuple that sees any of the three conditions sets stopping, so later tuples
        // skip the other checks. Tuples are acked rather than failed so they are not replayed into
        // a stopping bolt.
        if (stopping || Thread.currentThread().isInterrupted()
                || (collection != null && collection.isShuttingDown())) {
            if (!stopping) {
                stopping = true;
                if (verbose) {
                    logger.info(strings[18] + collection.getName());
                }
            }
            collector.ack(input);
            return;
        }
        try {
            // Unchecked cast: a first value that is not a Map throws ClassCastException, which the
            // catch below turns into a failed tuple.
            Map<String, String> sitemapEntry = (Map<String, String>) input.getValue(0);
            if (sitemapEntry == null) {
                collector.ack(input);
                return;
            }
            String messageType = sitemapEntry.get(strings[21]);
            // The end-of-run message is acked before the shutdown work, so it is never replayed
            // even if that work throws.
            if (strings[55].equals(messageType)) {
                logger.info(strings[103]);
                collector.ack(input);
                if (collection == null) {
                    return;
                }
                // Locking on the shared Collection object, plus the isShuttingDown check inside
                // the lock, lets only the first task in this JVM that receives the message do the
                // shutdown; others return at once.
                synchronized (collection) {
                    try {
                        if (collection.isShuttingDown()) {
                            return;
                        }
                        // While the flag is true, any tuple reaching another task that shares this
                        // Collection object sets that task's stopping flag at the top of execute,
                        // and it stays set until prepare runs again.
                        collection.setShuttingDown(true);
                        collection.stopSitemapCollection();
                        // Status 100, releaseScanner and the DB update with 0 run on both the
                        // normal and the exception path, so the scanner is released even when
                        // stopSitemapCollection throws.
                        collection.setScannerStatus(100);
                        collection.releaseScanner();
                        CollectionManager.getInstance().updateCollectionDB(collection.getCollectionID(), 0);
                        collection.setShuttingDown(false);
                    } catch (Exception ex) {
                        logger.error(strings[54] + ex.getMessage(), ex);
                        collection.setScannerStatus(100);
                        collection.releaseScanner();
                        CollectionManager.getInstance().updateCollectionDB(collection.getCollectionID(), 0);
                        collection.setShuttingDown(false);
                    }
                    return;
                }
            }
            // An entry without a URL is acked, not failed, because replaying it could not succeed.
            String url = sitemapEntry.get(strings[51]);
            if (url == null || url.isEmpty()) {
                collector.ack(input);
                return;
            }
            boolean isAdded = unwrap(url, sitemapEntry);
            if (isAdded) {
                collector.ack(input);
            } else {
                collector.fail(input);
            }
        } catch (Exception e) {
            logger.error(strings[73] + e.getMessage(), e);
            collector.fail(input);
        }
    }

    /**
     * Fetch, parse, optionally enrich, then index. It returns false when there is no content, no
     * parser, or only blank text, or when anything throws; it returns true only when indexDocument
     * reports success.
     */
    private boolean unwrap(String url, Map<String, String> sitemapEntry) {
        try {
            if (verbose) {
                detailLogger.info(collection.getName() + strings[28] + url);
            }
            PageContent page = fetchPage(url);

            // A null page means the fetch failed or the status was not 200; both end as a failed
            // tuple.
            if (page == null || page.content == null || page.content.isEmpty()) {
                detailLogger.info(collection.getName() + strings[8] + url);
                return false;
            }

            DocumentParser parser = createParser(page.contentType, url, page.content);
            if (parser == null) {
                detailLogger.info(collection.getName() + strings[60] + page.contentType);
                return false;
            }
            String title = parser.parseTitle();
            String description = parser.parseDescription();
            String keywords = parser.parseKeywords();
            String content = parser.parseContent();

            // Whitespace-only text counts as empty, so pages with markup but no readable text are
            // not indexed.
            if (content == null || content.trim().isEmpty()) {
                detailLogger.info(collection.getName() + strings[4] + url);
                return false;
            }

            String llmTitle = null;
            String llmDescription = null;
            String llmTopics = null;

            if (documentEnricher != null) {
                if (llmExtractTitle || llmExtractDescription || llmExtractTopics) {
                    try {
                        // An LLM failure is only logged, and the page is still indexed with the
                        // parser's metadata. Only the fields that were requested are taken from
                        // the result, even if it carries others.
                        Metadata enriched = documentEnricher.processUsingLLM(collection, content, llmExtractTitle,
                                llmExtractDescription, llmExtractTopics);
                        if (enriched != null) {
                            if (llmExtractTitle) {
                                llmTitle = enriched.getTitle();
                            }
                            if (llmExtractDescription) {
                                llmDescription = enriched.getDescription();
                            }
                            if (llmExtractTopics) {
                                llmTopics = enriched.getTopics();
                            }
                        }
                    } catch (Exception e) {
                        logger.error(strings[12] + url + strings[16] + e.getMessage());
                    }
                }
            }
            return indexDocument(url, title, description, keywords, content,
                    llmTitle, llmDescription, llmTopics, sitemapEntry, page.contentType);
        } catch (Exception e) {
            logger.error(strings[89] + url + strings[16] + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Goes through the browser when Playwright is active; otherwise it does one HTTP GET with the
     * configured timeouts and user agent. It returns null on a non-200 status or on any exception,
     * and callers treat null as "no page".
     */
    private PageContent fetchPage(String url) {
        if (usePlaywright) {
            if (browser != null) {
                return renderPage(url);
            }
        }
        try {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(Timeout.of((long) connectTimeout, TimeUnit.MILLISECONDS))
                    .setResponseTimeout(Timeout.of((long) responseTimeout, TimeUnit.MILLISECONDS))
                    .build();
            // A new client is built and closed for every URL, so no connections are reused between
            // pages.
            try (CloseableHttpClient client = HttpClients.custom()
                    .setDefaultRequestConfig(requestConfig)
                    .build()) {
                HttpGet request = new HttpGet(url);
                request.setHeader(strings[43], userAgent);
                request.setHeader(strings[6], strings[76]);

                try (CloseableHttpResponse response = client.execute(request)) {
                    int status = response.getCode();
                    // Only exactly 200 is accepted; any other status, such as 204 or 404, returns
                    // null and unwrap fails the tuple.
                    if (status != 200) {
                        if (verbose) {
                            detailLogger.info(collection.getName() + strings[65] + status + strings[100] + url);
                        }
                        return null;
                    }

                    // Fallback content type, kept when the response has no entity or no content
                    // type header.
                    String contentType = strings[68];
                    HttpEntity entity = response.getEntity();
                    if (entity != null && entity.getContentType() != null) {
                        contentType = entity.getContentType();
                    }

                    // The second argument is the charset used only when the response declares
                    // none.
                    String content = EntityUtils.toString(entity, strings[32]);
                    // The cut counts characters; for example, a 200,000-character page with
                    // maxContentKb 100 keeps its first 102,400 characters.
                    if (content.length() > (maxContentKb * 1024)) {
                        content = content.substring(0, (maxContentKb * 1024));
                        if (verbose) {
                            detailLogger.info(collection.getName() + strings[10] + url);
                        }
                    }

                    // The raw copy is captured only for content types containing the marker
                    // string, and after truncation, so the stored copy is the truncated text.
                    if (contentType != null && contentType.contains(strings[68])) {
                        VfsRawHtmlCapture.capture(collection, url, content, strings[44]);
                    }
                    return new PageContent(content, contentType);
                }
            }
        } catch (Exception e) {
            if (verbose) {
                detailLogger.info(collection.getName() + strings[72] + url + strings[16] + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Loads the URL in the single shared browser page, waits for the load event, then
     * DOMContentLoaded, then sleeps pageWaitSeconds; with the default of 5 that adds 5000 ms to
     * every page. The same page object is reused for every URL.
     */
    private PageContent renderPage(String url) {
        try {
            Page page = browser.getPage();
            page.navigate(url);
            page.waitForLoadState(LoadState.LOAD);
            page.waitForLoadState(LoadState.DOMCONTENTLOADED);
            if (pageWaitSeconds > 0) {
                Thread.sleep(pageWaitSeconds * 1000L);
            }

            String content = page.content();
            if (content == null || content.isEmpty()) {
                return null;
            }
            // Same character-based cut as the HTTP path, but without a log line.
            if (content.length() > (maxContentKb * 1024)) {
                content = content.substring(0, (maxContentKb * 1024));
            }
            VfsRawHtmlCapture.capture(collection, url, content, strings[20]);
            // Rendered pages always report this fixed content type, so createParser chooses a
            // parser the same way for every rendered page, whatever the server sent.
            return new PageContent(content, strings[35]);
        } catch (Exception e) {
            // Both branches return null; verbose only decides whether the failure goes to the
            // detail log or the error log.
            if (verbose) {
                detailLogger.info(collection.getName() + strings[40] + url + strings[16] + e.getMessage());
                return null;
            }
            logger.error(strings[85] + url + strings[16] + e.getMessage());
            return null;
        }
    }

    /**
     * Picks a parser from the format derived from the content type, falling back to a suffix taken
     * from the URL. Any exception returns null, which unwrap treats as an unsupported type.
     */
    private DocumentParser createParser(String contentType, String url, String content) {
        try {
            String format = IndexerHelper.getFormat(contentType);
            if (format.equals("")) {
                if (url.lastIndexOf("") > 0) {
                    format = url.substring(url.lastIndexOf("") + 1).toUpperCase();
                }
            }
            // HTML-like input, or a format that is still blank, goes to the HTML parser; every
            // other type goes to the detector, and unwrap handles a null result from it the same
            // as the catch below.
            if (format.equals(strings[44]) || format.isEmpty() || contentType.contains(strings[68])
                    || contentType.contains(strings[79])) {
                return new HTMLDocumentParser2(content, strings[29], url);
            }
            return new HTTPParserDetector(contentType, url, content).getDocumentParser();
        } catch (Exception e) {
            logger.error(strings[92] + e.getMessage());
            return null;
        }
    }

    /**
     * Builds one JSON document per URL and submits it through the bulk index call, then optionally
     * extracts images and indexes RAG chunks. It returns true once the main document is submitted,
     * because failures in the two optional steps are caught inside them.
     */
    private boolean indexDocument(String url, String metaTitle, String metaDescription,
                                  String metaKeywords, String content,
                                  String llmTitle, String llmDescription, String llmTopics,
                                  Map<String, String> sitemapEntry, String contentType) {
        try {
            // The id is the MD5 hex of the URL, 32 characters, so fetching the same URL again
            // overwrites its document instead of adding one; both UID and OLD_UID get this value.
            String docUid = DigestUtils.md5Hex(url);
            int colBoost = Integer.parseInt(collection.getSettings().getProperty(strings[7], ""));
            String indexDate = DateTimeUtils.nowUtcString();
            String scannerId = collection.getScannerSettings().get(strings[63]).toString();

            String title = metaTitle != null ? metaTitle : "";
            String description = metaDescription != null ? metaDescription : "";

            // An LLM value wins only when it was requested and is not blank. When it wins, the
            // parser's value is kept in a separate field; for example, parser title "Home" and LLM
            // title "Pricing plans" index "Pricing plans" as the title and keep "Home" alongside.
            boolean hasLlmTitle = llmExtractTitle && llmTitle != null && !llmTitle.trim().isEmpty();
            boolean hasLlmDesc = llmExtractDescription && llmDescription != null
                    && !llmDescription.trim().isEmpty();

            // LLM extracted values override metadata when present
            String indexTitle = hasLlmTitle ? llmTitle : title;
            String indexDescription = hasLlmDesc ? llmDescription : description;

            // Build JSON document for indexing
            XContentBuilder docBuilder = XContentFactory.jsonBuilder()
                    .startObject();
            docBuilder.field(FieldsEnum.UID.toString(), docUid);
            docBuilder.field(FieldsEnum.OLD_UID.toString(), docUid);
            docBuilder.field(FieldsEnum.URL.toString(), url);
            docBuilder.field(FieldsEnum.TITLE.toString(), indexTitle);
            docBuilder.field(FieldsEnum.DESCRIPTION.toString(), indexDescription);
            if (hasLlmTitle) {
                docBuilder.field(strings[17], title);
            }
            if (hasLlmDesc) {
                docBuilder.field(strings[57], description);
            }
            docBuilder.field(FieldsEnum.KEYWORDS.toString(), metaKeywords != null ? metaKeywords : "");
            // The same parsed text is stored in both the content and the context fields.
            docBuilder.field(FieldsEnum.CONTENT.toString(), content);
            docBuilder.field(FieldsEnum.CONTEXT.toString(), content);
            // Stores the format derived from the content type, not the raw header value.
            docBuilder.field(FieldsEnum.CONTENTTYPE.toString(), IndexerHelper.getFormat(contentType));
            docBuilder.field(FieldsEnum.COLNAME.toString(), collection.getName());
            docBuilder.field(FieldsEnum.COL.toString(), collectionId);
            docBuilder.field(strings[38], scannerId);
            docBuilder.field(FieldsEnum.LANGUAGE.toString(), collection.getLanguageCode());
            docBuilder.field(FieldsEnum.SB_BOOST.toString(), colBoost);
            docBuilder.field(FieldsEnum.INDEXDATE.toString(), indexDate);

            // Falls back to the index time when the sitemap entry gives no usable modification
            // value.
            String lastModified = indexDate;
            if (sitemapEntry.get(strings[58]) != null && !sitemapEntry.get(strings[101]).isEmpty()) {
                lastModified = sitemapEntry.get(strings[101]);
            }
            docBuilder.field(FieldsEnum.LASTMODIFIED.toString(), lastModified);
            // The sort date is always the index time, independent of any sitemap modification
            // value.
            docBuilder.field(FieldsEnum.SORTDATE.toString(), indexDate);

            // Optional sitemap values are copied into extra fields only when present and
            // non-empty.
            if (sitemapEntry.get(strings[33]) != null) {
                if (!sitemapEntry.get(strings[56]).isEmpty()) {
                    docBuilder.field(strings[15], sitemapEntry.get(strings[56]));
                }
            }
            if (sitemapEntry.get(strings[98]) != null) {
                if (!sitemapEntry.get(strings[0]).isEmpty()) {
                    docBuilder.field(strings[84], sitemapEntry.get(strings[0]));
                }
            }

            if (llmExtractTopics && llmTopics != null && !llmTopics.isEmpty()) {
                docBuilder.field(strings[90], llmTopics);
            }

            // MD5 of the parsed text, not of the URL, so two URLs with identical text get the same
            // hash.
            String contentHash = DigestUtils.md5Hex(content);
            docBuilder.field(strings[49], contentHash);

            // RAG embedding generation
            if (ragEnabled) {
                try {
                    String embeddingText = buildEmbeddingText(
                            indexTitle, indexDescription, content);
                    docBuilder.field(strings[41], embeddingText);

                    // embed returns a response wrapper, and content() takes the Embedding out of
                    // it.
                    Embedding embedding = EmbeddingModelSingleton.getInstance()
                            .embed(embeddingText).content();
                    List<Float> vectorList = embedding.vectorAsList();
                    docBuilder.field(strings[99], vectorList);
                    if (verbose) {
                        detailLogger.info(collection.getName() + strings[69] + url);
                    }
                } catch (Exception e) {
                    logger.error(strings[102] + url + strings[16] + e.getMessage());
                    String contentKey = strings[66];
                    String value = content;
                    if (content.length() > 1000) {
                        value = content.substring(0, 1000);
                    }
                    docBuilder.field(contentKey, value);
                }
            }
            // The JSON object is closed before the document is handed to the bulk index call.
            docBuilder.endObject();

            // Index to OpenSearch
            SearchClientFactory.getClient().indexDocumentBulk(
                    collection.getFileName(), docUid, docBuilder);

            if (verbose) {
                detailLogger.info(collection.getName() + strings[94] + url);
            }

            // Image extraction
            String format = IndexerHelper.getFormat(contentType);
            if (imageExtraction) {
                extractImages(content, format, docBuilder);
            }

            // Closed only after extractImages, which still receives this builder.
            docBuilder.close();

            // RAG indexing to separate OpenSearch chunked index
            if (ragEnabled) {
                indexRAG(content, format, url, docUid);
            }
            return true;
        } catch (Exception e) {
            logger.error(strings[86] + url + strings[16] + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Derives the chunk index name from the collection id and strips and normalizes the text. An
     * ingestor then tags the document, splits it and embeds the pieces; old chunks for the UID are
     * deleted before the new ones are ingested, with knowledge-graph notices around the ingest.
     * Errors are only logged.
     */
    private void indexRAG(String content, String contentType, String url, String docUid) {
        try {
            // The collection id is formatted with the table's pattern so every collection's chunk
            // index name follows the same layout.
            DecimalFormat df = new DecimalFormat(strings[34]);
            String collectionKey = df.format(collection.getCollectionID());
            String ragIndexName = strings[74] + collectionKey;
            String indexName = ragIndexName + strings[67];

            OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(openSearchClient)
                    .indexName(indexName).build();

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

            // Clean content for parsing
            String plainText = content.replaceAll(strings[3], "");
            plainText = StringUtils.normalizeSpace(plainText);

            TextDocumentParser txtDocParser = new TextDocumentParser();
            InputStream textinputStream = IOUtils.toInputStream(plainText, StandardCharsets.UTF_8);
            final Document document = txtDocParser.parse(textinputStream);

            // Final copies so the transformer lambda below can capture them.
            final String indexUrl = url;
            final String indexUid = docUid;
            // One timestamp taken here is shared by every chunk of this document.
            final String indexDate = DateTimeUtils.nowUtcString();

            // Create ingestor with document transformer, recursive splitter and segment transformer
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(doc -> {
                        // Metadata put on the document here is carried onto the segments the
                        // splitter produces, so each chunk holds the URL, UID, date, type and
                        // collection keys.
                        doc.metadata().put(FieldsEnum.URL.toString(), indexUrl);
                        doc.metadata().put(FieldsEnum.UID.toString(), indexUid);
                        doc.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
                        doc.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentType);
                        doc.metadata().put(FieldsEnum.COL.toString(),
                                String.valueOf(collection.getCollectionID()));
                        doc.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        return doc;
                    })
                    .documentSplitter(DocumentSplitters.recursive(500, 100))
                    .textSegmentTransformer(segment -> {
                        // Rebuilds each segment from its own text and metadata, so the segments
                        // pass through unchanged.
                        return TextSegment.from(segment.text(), segment.metadata());
                    })
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();

            // Delete previous RAG chunks
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), indexUid);

            // KG: notify before update
            if (kgEnabled && KnowledgeGraphConfig.isAvailable()
                    && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                // Runs after the old chunks for this UID were deleted and before the new ones are
                // ingested. Any error from this notice is swallowed so the ingest still runs.
                try {
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(indexUid, collection);
                } catch (Exception kgEx) {
                    // non-fatal
                }
            }

            // Embeds every segment and writes it to the chunk index; if this throws, the
            // after-notice is skipped and the outer catch logs the error.
            ingestor.ingest(document);

            // KG: notify after indexing
            if (kgEnabled && KnowledgeGraphConfig.isAvailable()
                    && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                // This notice is not guarded by its own try, so its exception reaches the outer
                // catch after the chunks are already stored.
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(indexUid, indexUrl, contentType, collection,
                        Instant.now());
            }

            if (verbose) {
                detailLogger.info(collection.getName() + strings[22] + url);
            }
        } catch (Exception e) {
            logger.error(strings[53] + url + strings[24] + e.getMessage());
        }
    }

    /**
     * Runs only when the document's format appears in the configured list. It writes the content
     * to a temp file, hands that file to ImageExtractor together with the same builder, and always
     * tries to delete the file afterwards.
     */
    private void extractImages(String content, String contentType, XContentBuilder docBuilder) {
        Properties colProperties = collection.getScannerSettings();
        String extractList = colProperties.getProperty(strings[42], strings[70]);
        // A blank list means images are never extracted for this collection.
        if (extractList == null || extractList.trim().isEmpty()) {
            return;
        }
        if (contentType == null || contentType.isEmpty()) {
            return;
        }
        List<String> typesList = Arrays.stream(extractList.split(""))
                .map(String::trim)
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        // Both sides are upper-cased, so the match ignores letter case.
        if (!typesList.contains(contentType.toUpperCase())) {
            return;
        }
        String baseLocation = CollectionManager.getRealBasePath();
        File docFile = null;
        try {
            try (InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8)) {
                String tempFileName = IndexerHelper.createTempDoc(stream);
                if (tempFileName != null) {
                    // The temp file is looked for under the real base path plus a fixed subfolder;
                    // when it is not there, the step is skipped quietly.
                    docFile = new File(baseLocation + File.separator
                            + strings[19] + File.separator + tempFileName);
                    if (docFile.exists()) {
                        ImageExtractor.parseDocument(docFile.getAbsolutePath(), docBuilder, collection);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(strings[46] + ex.getMessage(), ex);
        } finally {
            // Deletion runs in finally, so the temp file is removed even when parsing throws; a
            // failed delete is ignored.
            if (docFile != null) {
                try {
                    Files.deleteIfExists(docFile.toPath());
                } catch (Exception deleteEx) {
                    // temp file cleanup is best effort
                }
            }
        }
    }

    /**
     * Joins title, description and at most the first 2000 characters of content, each with its own
     * label, then trims. Null or empty parts are left out, so all-empty input gives "". For a
     * 5000-character page with title "Docs" and no description, the result is the labelled title
     * followed by the labelled first 2000 characters.
     */
    private String buildEmbeddingText(String title, String description, String content) {
        StringBuilder textBuilder = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            textBuilder.append(strings[77]).append(title).append(strings[1]);
        }
        if (description != null && !description.isEmpty()) {
            textBuilder.append(strings[93]).append(description).append(strings[30]);
        }
        if (content != null && !content.isEmpty()) {
            String truncated = content.length() > 2000 ? content.substring(0, 2000) : content;
            textBuilder.append(strings[80]).append(truncated);
        }
        return textBuilder.toString().trim();
    }

    /**
     * Marks the bolt as stopping and closes the page, the browser and Playwright in that order.
     * One try covers all three, so a failure skips the remaining closes; nulling browser makes a
     * second call a no-op.
     */
    @Override
    public void cleanup() {
        stopping = true;
        if (browser != null) {
            try {
                if (browser.getPage() != null) {
                    browser.getPage().close();
                }
                if (browser.getBrowser() != null) {
                    browser.getBrowser().close();
                }
                if (browser.getPlaywright() != null) {
                    browser.getPlaywright().close();
                }
            } catch (Exception e) {
                logger.error(strings[96] + e.getMessage());
            }
            browser = null;
        }
    }

    /**
     * Declares no streams: the bolt emits nothing and only acks or fails tuples.
     */
    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
    }

    /**
     * Returning null adds no component-specific configuration.
     */
    @Override
    public Map<String, Object> getComponentConfiguration() {
        return null;
    }

    /** Sets the flag that makes the bolt stop processing tuples */
    public void setStopping(boolean value) {
        // Volatile write read by execute; passing false lets processing resume before prepare runs
        // again.
        this.stopping = value;
    }

    /** Helper class for page content from Playwright or HTTP */
    private static class PageContent {
        /**
         * Holds either fetched or rendered text; for rendered pages contentType is the fixed value
         * set in renderPage, not a server header.
         */
        String content;
        String contentType;

        PageContent(String content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }
    }
}
