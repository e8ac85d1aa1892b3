/*
 * Downloads one remote file per call, saves it to a temporary file if its extension maps to a
 * format the collection is set up for, parses it, and builds a JSON search document with metadata,
 * access fields, click counts and a dense embedding vector before adding it to the collection.
 * indexFile drives the flow: downloadFile buffers the whole body in memory, indexStream writes it
 * to disk and deletes it afterwards, and indexDocument parses the file and builds the document.
 * indexDocument calls buildPermissionDocument, which uses fetchPermissions and the toMap helpers,
 * and calls indexRag to chunk and embed the text when retrieval is enabled. The teamMemberId field
 * is set on each call and read by both HTTP requests, so one instance should not index two files
 * at the same time. Every literal string comes from the static stringTable, which the static
 * initializer fills before any instance exists.
 */
package com.dalteria.scanner.akka.business.dropbox;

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
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.dropbox.DropboxURLToIndex;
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
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class DropboxPageIndexer {

    /**
     * Its settings, format table, language and scanner settings drive every indexing decision, and
     * it receives the finished document.
     */
    private Collection collection;

    /**
     * Logger for progress messages; most calls are guarded by teamScoped, so they appear only for
     * team-scoped collections.
     */
    private SBLogger logger;

    /**
     * Separate logger for failures; each stage logs its exceptions here instead of rethrowing
     * them.
     */
    private SBLogger errorLogger;

    /**
     * True only when the collection's controller-type setting equals one fixed table value; in
     * this class it only decides whether certain messages are logged and does not change what gets
     * indexed.
     */
    private boolean teamScoped;

    // Team member to impersonate for the file currently being indexed; may be null.
    private String teamMemberId;

    public DropboxPageIndexer(Collection collection) {
        this.collection = collection;
        logger = LogManager.getLogger(DropboxPageIndexer.stringTable[90]);
        errorLogger = LogManager.getLogger(DropboxPageIndexer.stringTable[47]);

        teamScoped = false;

        // A missing setting falls back to a table default, so the equals check below never sees
        // null.
        String controllerType = collection.getSettings().getProperty(DropboxPageIndexer.stringTable[16]);

        if(controllerType == null){
            controllerType = DropboxPageIndexer.stringTable[75];
        }

        if(controllerType.equals(DropboxPageIndexer.stringTable[121])){
            teamScoped = true;
        }

        // The static initializer sets testMode to true, so this branch runs only if
        // setTestMode(false) has been called after the class was loaded.
        if (isNotTestMode()) {
            SBLogger.setStrings(new String[3]);
        }
    }


    /**
     * Public entry point; it returns the object it was given whether or not the file was indexed,
     * because indexFile catches every Exception raised while downloading or indexing.
     */
    public Object index(DropboxURLToIndex dropboxURLToIndex) throws IOException {
        return indexFile(dropboxURLToIndex);
    }

    private Object indexFile(DropboxURLToIndex dropboxURLToIndex) throws IOException {
        InputStream inputStream = null;
        // Selects the message logged when closing the stream fails.
        boolean completed = false;
        try {

            String path = dropboxURLToIndex.getPath();
            String accessToken = dropboxURLToIndex.getAccessToken();

            // Each file carries its own team member to impersonate (or none).
            this.teamMemberId = dropboxURLToIndex.getTeamMemberId();

            // A null stream means a non-200 status or a response with no body; that case is only
            // logged, and only for team-scoped collections.
            inputStream = downloadFile(accessToken, path);
            if (inputStream != null) {
                indexStream(inputStream,dropboxURLToIndex);
            } else if (teamScoped) {
                logger.error(collection.getName() + DropboxPageIndexer.stringTable[55] + dropboxURLToIndex.getPathDisplay() + DropboxPageIndexer.stringTable[64]);
            }
            // indexStream swallows its own exceptions, so completed stays false mainly when the
            // download itself throws.
            completed = true;
        } catch (Exception e) {
            errorLogger.errorWithClassInfo(DropboxPageIndexer.stringTable[65], e, true, DropboxPageIndexer.class);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    errorLogger.debug((completed ? DropboxPageIndexer.stringTable[44] : DropboxPageIndexer.stringTable[18]) + e.getMessage());
                }
            }
        }
        // The return value carries no success flag, so callers cannot use it to tell whether the
        // file was indexed.
        return dropboxURLToIndex;
    }

    /**
     * Adds the impersonation header only for a non-empty member id; null or an empty string leaves
     * the request unchanged.
     */
    private void addTeamHeader(HttpPost post, String memberId) {
        if (memberId == null || memberId.isEmpty()) return;
        post.setHeader(DropboxPageIndexer.stringTable[125], memberId);
    }

    /**
     * Sends a POST with an authorization header made of a table prefix plus the token, and a
     * second header that wraps the path between two table strings; returns the body as an
     * in-memory stream or null.
     */
    private InputStream downloadFile(String accessToken, String path) throws IOException {
        // The client is closed when this method returns, so the body must be fully read before
        // then, which is why it is copied into a byte array instead of being streamed.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HttpPost request = new HttpPost(DropboxPageIndexer.stringTable[54]);
            request.setHeader(DropboxPageIndexer.stringTable[27], DropboxPageIndexer.stringTable[117] + accessToken);
            request.setHeader(DropboxPageIndexer.stringTable[23], DropboxPageIndexer.stringTable[73] + path +  DropboxPageIndexer.stringTable[89]);
            // Impersonate the file's team member, if any.
            addTeamHeader(request, this.teamMemberId);
            // Send the request and get the response
           CloseableHttpResponse response =  httpClient.execute(request);
            int statusCode = response.getCode();
            if (statusCode == 200) {

                // Read the response body into memory
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // The whole file is held in memory, so memory use grows with file size.
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    return new ByteArrayInputStream(bytes);
                }
            } else if (teamScoped) {
                errorLogger.error(DropboxPageIndexer.stringTable[94] + statusCode + DropboxPageIndexer.stringTable[0] + path);
            }
            // Return null if unsuccessful or if the entity is null
            return null;
        }
    }


    /**
     * Indexes only files whose format, taken from the file extension, is non-empty and present in
     * the collection's format properties; every other file is skipped with at most a debug
     * message.
     */
    private void indexStream(InputStream inputStream,DropboxURLToIndex dropboxURLToIndex) throws IOException {
        try {
            long currentTime = System.currentTimeMillis();
            String fileName = dropboxURLToIndex.getName();
            String format = IndexerHelper.getFormatFromFileExtenstion(fileName);
            if(!format.isEmpty() && collection.getFormatProperties().containsKey(format)) {
                // The file name is used as the temporary file's suffix, so the temporary file
                // keeps the original name ending, including its extension.
                File tempFile = File.createTempFile(DropboxPageIndexer.stringTable[126], "" + fileName);
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    IOUtils.copy(inputStream, fos);
                }
                // The parsers take a file URL rather than a stream, so the bytes must be written
                // to disk before parsing.
                String url = tempFile.toURI().toURL().toString();
                try {
                    indexDocument(dropboxURLToIndex, format,url);
                } finally {
                    // Runs even when indexDocument throws, so a failed document does not leave its
                    // temporary file behind.
                    tempFile.delete();
                }
            }else{
                if (teamScoped) logger.debug(collection.getName() + DropboxPageIndexer.stringTable[41] + fileName);
            }

        }
        catch(Exception e){
            // Exceptions are logged and swallowed here, so indexFile still counts the file as
            // completed.
            errorLogger.errorWithClassInfo(DropboxPageIndexer.stringTable[36], e, true, DropboxPageIndexer.class);
        }
    }

    /**
     * Builds one JSON object field by field and hands it to the collection; any exception abandons
     * the document, is logged with its display URL, and the parser is closed in the finally block.
     */
    private void indexDocument(DropboxURLToIndex dropboxURLToIndex,String format,String url) {
        DocumentParser parser = null;
        Properties settings = collection.getSettings();
        String firePath = dropboxURLToIndex.getPathDisplay();
        // fireURL identifies the document: its MD5 hex is the url hash field, the permission
        // record uid and the key for addDocument, and its lowercased, trimmed form keys the click
        // lookups.
        String fireURL = DropboxPageIndexer.stringTable[86] + firePath;
        try {
            long startTimerDocument = System.currentTimeMillis();
            URL fileURL = new URL(url);
            parser = createParser(format, url);

            if (parser != null) {
                XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
                jsonBuilder.startObject();
                jsonBuilder.field(DropboxPageIndexer.stringTable[114], "" + collection.getCollectionID());
                jsonBuilder.field(DropboxPageIndexer.stringTable[109], "" + collection.getName());
                jsonBuilder.field(DropboxPageIndexer.stringTable[48], dropboxURLToIndex.getName().toLowerCase());
                Calendar lastModifiedDate = GregorianCalendar.getInstance(TimeZone.getTimeZone(DropboxPageIndexer.stringTable[19]));
                SimpleDateFormat simpleDateformat = new SimpleDateFormat(DropboxPageIndexer.stringTable[85], Locale.US);
                simpleDateformat.setCalendar(lastModifiedDate);
                String trimmedURL = fireURL.toLowerCase().trim();
                String currentTime = DateTimeUtils.nowUtcString();
                // The same UTC timestamp goes into two fields, so both record the moment of
                // indexing.
                jsonBuilder.field(DropboxPageIndexer.stringTable[6], currentTime);
                jsonBuilder.field(DropboxPageIndexer.stringTable[105], currentTime);

                // If the scanner setting is absent, toString throws a NullPointerException and the
                // outer catch abandons the document.
                String scannerId = collection.getScannerSettings().get(DropboxPageIndexer.stringTable[20]).toString();
                jsonBuilder.field(DropboxPageIndexer.stringTable[115], scannerId);

                jsonBuilder.field(DropboxPageIndexer.stringTable[69], parser.parseKeywords().trim());

                String author = parser.parseAuthor();
                if (author != null && !author.isEmpty()) {
                    jsonBuilder.field(DropboxPageIndexer.stringTable[123], author);
                }
                jsonBuilder.field(DropboxPageIndexer.stringTable[28], format);
                Map<?, ?> metaMap = parser.parseMetaData();

                if (metaMap != null) {
                    for (Map.Entry<?, ?> entry : metaMap.entrySet()) {
                        // Keys and values are cast to String, so a metadata value of another type
                        // throws ClassCastException and the whole document is abandoned.
                        String key = (String) entry.getKey();
                        // Reserved field names are not copied from the metadata.
                        if (IndexUtils.isReservedKeywords(key)) {
                            continue;
                        }
                        // An empty key would make charAt(0) throw and abandon the document as
                        // well.
                        if (Character.isDigit(key.charAt(0))) {
                            key = "" + key;
                        }
                        // Every match of a table regex is removed from the value before it is
                        // stored.
                        jsonBuilder.field(key, ((String) entry.getValue()).replaceAll(DropboxPageIndexer.stringTable[102], ""));
                    }
                }

                // The server-modified value from the request fills two date fields.
                jsonBuilder.field(DropboxPageIndexer.stringTable[68], dropboxURLToIndex.getServerModified());

                jsonBuilder.field(DropboxPageIndexer.stringTable[8], dropboxURLToIndex.getServerModified());

                String urlHash = DigestUtils.md5Hex(fireURL);
                jsonBuilder.field(DropboxPageIndexer.stringTable[56], urlHash);
                jsonBuilder.field(DropboxPageIndexer.stringTable[120], fireURL);

                jsonBuilder.field(DropboxPageIndexer.stringTable[30], fireURL);
                jsonBuilder.field(DropboxPageIndexer.stringTable[39], fireURL.length());

                // The permission record is keyed by the same MD5 of fireURL as the url hash field,
                // which links the two records.
                String parentURLHash = DigestUtils.md5Hex(fireURL);

                String collectionUid = parentURLHash;

                // Returns null on any failure or when no permissions were found; null selects the
                // default access fields in the else branch.
                PermissionDocument permDoc = buildPermissionDocument(dropboxURLToIndex, collectionUid);
                String permissionContextId = null;
                if (permDoc != null) {
                    // A failure to store the permission record is logged but does not stop
                    // indexing; the document then just lacks the context id field.
                    try {
                        permissionContextId = PermissionService.getInstance().indexPermission(permDoc);
                        if (teamScoped) logger.debug(collection.getName() + DropboxPageIndexer.stringTable[43] + permissionContextId);
                    } catch (Exception e) {
                        errorLogger.error(collection.getName() + DropboxPageIndexer.stringTable[77] + e.getMessage());
                    }
                    if (permissionContextId != null) {
                        jsonBuilder.field(DropboxPageIndexer.stringTable[21], permissionContextId);
                    }
                    // Each access list falls back to a single table default when the permission
                    // document has no list, so all three fields are written whenever a permission
                    // document exists.
                    String[] users = permDoc.getUserAccess() != null
                        ? permDoc.getUserAccess().toArray(new String[0])
                        : new String[]{DropboxPageIndexer.stringTable[80]};
                    jsonBuilder.field(DropboxPageIndexer.stringTable[32], users);
                    String[] roles = permDoc.getRoleAccess() != null
                        ? permDoc.getRoleAccess().toArray(new String[0])
                        : new String[]{DropboxPageIndexer.stringTable[91]};
                    jsonBuilder.field(DropboxPageIndexer.stringTable[92], roles);
                    String[] groups = permDoc.getGroupAccess() != null
                        ? permDoc.getGroupAccess().toArray(new String[0])
                        : new String[]{DropboxPageIndexer.stringTable[22]};
                    jsonBuilder.field(DropboxPageIndexer.stringTable[42], groups);
                } else {
                    // Without permission data, three access fields are written, each holding a
                    // single table value.
                    jsonBuilder.field(DropboxPageIndexer.stringTable[29], new String[]{DropboxPageIndexer.stringTable[78]});
                    jsonBuilder.field(DropboxPageIndexer.stringTable[5], new String[]{DropboxPageIndexer.stringTable[22]});
                    jsonBuilder.field(DropboxPageIndexer.stringTable[9], new String[]{DropboxPageIndexer.stringTable[22]});
                }

                String title = parser.parseTitle();

                // A blank parsed title falls back to the file name; a 50-character title gives a
                // short title made of its first 35 characters, and a title of 35 characters or
                // fewer is used unchanged.
                if (title == null || title.trim().isEmpty()) {
                    title = dropboxURLToIndex.getName();
                }
                String shortTitle = title;
                if (title.length() > 35) {
                    shortTitle = title.substring(0, 35);
                }
                jsonBuilder.field(DropboxPageIndexer.stringTable[67], title);
                jsonBuilder.field(DropboxPageIndexer.stringTable[10], shortTitle);

                String parsedContent = parser.parseContent();
                String content = parsedContent;
                // The recorded length is at least 1: empty content is stored as "1", and 1200
                // characters of content are stored as "1200", both as strings.
                long contentLength = 1;
                if (parsedContent.length() > 0) {
                    contentLength = parsedContent.length();
                }
                jsonBuilder.field(DropboxPageIndexer.stringTable[97], "" + contentLength);

                // text only decides whether the language cleanup runs; parsedContent itself keeps
                // its leading and trailing whitespace.
                String text = parsedContent.trim();

                if (!text.isEmpty()) {
                    // The cleanup runs only for one fixed language code with the special analyzer
                    // enabled; content keeps the raw parser output for indexRag.
                    if (collection.getLanguageCode().equals(DropboxPageIndexer.stringTable[24]) && collection.isSpecialAnalyzer()) {
                        parsedContent = Helper.validateText(parsedContent).replaceAll(DropboxPageIndexer.stringTable[53], " ");
                    }
                }

                // normalizedContent fills two fields and feeds the embedding text, while
                // parsedContent without this replacement is used for the description, the content
                // hashes and retrieval indexing.
                String normalizedContent = parsedContent.replaceAll(DropboxPageIndexer.stringTable[11], " ");
                jsonBuilder.field(DropboxPageIndexer.stringTable[81], normalizedContent);
                jsonBuilder.field(DropboxPageIndexer.stringTable[26], normalizedContent);

                String description = parser.parseDescription();

                // With no parsed description, the content is used instead: 300 characters become
                // the first 256 plus a table suffix, 200 characters are used whole, and a flag
                // field records which case applied.
                if (description.isEmpty()) {
                    if (parsedContent.length() > 256) {
                        description = parsedContent.substring(0, 256) + DropboxPageIndexer.stringTable[101];
                    } else {
                        description = parsedContent;
                    }
                    jsonBuilder.field(DropboxPageIndexer.stringTable[62], true);
                } else {
                    jsonBuilder.field(DropboxPageIndexer.stringTable[4], false);
                }

                jsonBuilder.field(DropboxPageIndexer.stringTable[14], description);
                jsonBuilder.field(DropboxPageIndexer.stringTable[15], collection.getLanguageCode());

                int depth = 1;
                try {
                    // Depth stays 1 when the setting is absent, because "" fails to parse, or when
                    // the value is not an integer.
                    depth = Integer.parseInt(settings.getProperty(DropboxPageIndexer.stringTable[49], ""));
                } catch (Exception e) {
                    // keep the default depth
                }
                jsonBuilder.field(DropboxPageIndexer.stringTable[60], depth);
                jsonBuilder.field(DropboxPageIndexer.stringTable[50], dropboxURLToIndex.getId());
                jsonBuilder.field(DropboxPageIndexer.stringTable[31], dropboxURLToIndex.getPathDisplay());
                jsonBuilder.field(DropboxPageIndexer.stringTable[61], dropboxURLToIndex.getRev());
                if (dropboxURLToIndex.getContentHash() != null) {
                    jsonBuilder.field(DropboxPageIndexer.stringTable[52], dropboxURLToIndex.getContentHash());
                }
                // Clicks are looked up by the MD5 of the lowercased, trimmed URL, the same key
                // addClickRelevancy uses after the document is added.
                int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(trimmedURL.trim()));
                jsonBuilder.field(DropboxPageIndexer.stringTable[57], clicks);
                String embeddingScope = settings.getProperty(DropboxPageIndexer.stringTable[87], DropboxPageIndexer.stringTable[37]);
                // The content hash field is written only when the embedding-scope setting, which
                // has a table default, equals one fixed table value.
                if (embeddingScope.equals(DropboxPageIndexer.stringTable[2])) {
                    String contentHash = DigestUtils.md5Hex(parsedContent);
                    jsonBuilder.field(DropboxPageIndexer.stringTable[84], contentHash);
                }
                // Embedding failures are logged and swallowed, so the document is still added,
                // only without the embedding text and vector fields.
                String textToEmbed = null;
                try {
                    textToEmbed = buildEmbeddingText(title, description, normalizedContent);
                    if (textToEmbed != null && !textToEmbed.isEmpty()) {
                        jsonBuilder.field(DropboxPageIndexer.stringTable[17], textToEmbed);
                        Embedding embedding = EmbeddingModelSingleton.getInstance().embed(textToEmbed).content();
                        List<Float> denseVector = embedding.vectorAsList();
                        jsonBuilder.field(DropboxPageIndexer.stringTable[45], denseVector);
                    }
                } catch (Exception e) {
                    errorLogger.error(collection.getName() + DropboxPageIndexer.stringTable[82] + e.getMessage());
                }

                jsonBuilder.endObject();

                long startTime = System.currentTimeMillis();
                // Indexability does not gate addDocument; together with the add result it only
                // decides whether the stored rank is restored.
                boolean isURLIndexable = IndexerHelper.isURLIndexable(fireURL, collection, false, null);

                String fireURLMD5 = DigestUtils.md5Hex(fireURL);

                String fireContentMD5 = DigestUtils.md5Hex(parsedContent);

                boolean isAdded = collection.addDocument(jsonBuilder, fireURLMD5, fireContentMD5);

                if (isURLIndexable && isAdded) {
                    MRankServiceImpl.getInstance().restoreMRankForDoc(fireURL, collection.getName(), collection.getFileName());
                }
                if (collection.isRagEnabled()){
                    // Receives both the cleaned parsedContent and the raw content; indexRag picks
                    // one according to the chunking configuration.
                    indexRag(parsedContent, content, format, fireURL, dropboxURLToIndex, permissionContextId);
                }

                parser.close();
                // Click relevancy is registered after the add, whether or not addDocument reported
                // success.
                SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(trimmedURL), fireURL, collection.getName());
                // The logged duration is startTime minus startTimerDocument, which covers parsing
                // and building the document but not the add or retrieval indexing.
                if (isAdded && teamScoped) logger.info(collection.getName() + DropboxPageIndexer.stringTable[103] + fireURL + DropboxPageIndexer.stringTable[63] + (startTime - startTimerDocument) + DropboxPageIndexer.stringTable[40]);
            }

        } catch (Exception e) {
            // The full stack trace goes to the error logger, and a short per-collection line goes
            // to the main logger.
            errorLogger.error(DropboxPageIndexer.stringTable[95] + fireURL, e);
            logger.error(collection.getName() + DropboxPageIndexer.stringTable[106] + fireURL + DropboxPageIndexer.stringTable[46]);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Joins the non-empty title, the description and the first 2000 characters of content with
     * single spaces, then trims; for example, title "Q3", an empty description and 5000 characters
     * of content give "Q3 " plus the first 2000 characters. The result is never null but is empty
     * when all three inputs are empty, and the caller skips the embedding in that case.
     */
    private String buildEmbeddingText(String title, String description, String content) {
        String result = null;
        StringBuilder sb = new StringBuilder();

        if (title != null && !title.isEmpty()) {
            sb.append(title).append(" ");
        }
        if (description != null && !description.isEmpty()) {
            sb.append(description).append(" ");
        }
        if (content != null && !content.isEmpty()) {
            if (content.length() > 2000) {
                content = content.substring(0, 2000);
            }
            sb.append(content);
        }

        result = sb.toString().trim();

        return result;
    }

    /**
     * PDF format gets the PDF parser with an extra table argument, and every other format gets the
     * automatic parser; a failed construction propagates as an exception, so the result is never
     * null.
     */
    private DocumentParser createParser(String format, String url) throws Exception {

        URL documentURL = new URL(url);

        DocumentParser parser = null;

        if (format.equals(DropboxPageIndexer.stringTable[25])) {
            parser = new PDFDocumentParser(documentURL, DropboxPageIndexer.stringTable[71]);
        } else {
            parser = new AutoParser(documentURL);
        }

        return parser;
    }

    /**
     * Returns a permission document only when the adapter for a fixed numeric code exists, the
     * fetch returns a non-empty map and the mapping yields non-null; every other path, including
     * an exception, returns null.
     */
    private PermissionDocument buildPermissionDocument(DropboxURLToIndex dropboxURLToIndex, String fileDocUid) {
        try {
            PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(229);
            if (adapter != null) {
                String accessToken = dropboxURLToIndex.getAccessToken();
                Map<String, Object> permData = fetchPermissions(accessToken, dropboxURLToIndex.getId());
                if (permData != null && !permData.isEmpty()) {
                    PermissionDocument permDoc = adapter.mapPermission(permData, dropboxURLToIndex.getId(), collection.getCollectionID());
                    if (permDoc != null) {
                        // Overwrites the uid with the MD5 of fireURL so the permission record
                        // matches the search document.
                        permDoc.setDocumentUid(fileDocUid);
                        return permDoc;
                    }
                }
            }
        } catch (Exception e) {
            errorLogger.debug(DropboxPageIndexer.stringTable[108] + e.getMessage());
        }
        // Logged for every null outcome of a team-scoped collection, including caught exceptions.
        if (teamScoped) errorLogger.info(DropboxPageIndexer.stringTable[74]);
        return null;
    }

    /**
     * POSTs a JSON body holding the item id under one table key, with the token header, a second
     * fixed header and the same impersonation header. A 200 response is turned into a map of
     * converted arrays, which can be empty and is then treated like null by the caller; any other
     * status or an exception returns null.
     */
    private Map<String, Object> fetchPermissions(String accessToken, String itemId) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(DropboxPageIndexer.stringTable[7]);
            request.setHeader(DropboxPageIndexer.stringTable[124], DropboxPageIndexer.stringTable[51] + accessToken);
            request.setHeader(DropboxPageIndexer.stringTable[88], DropboxPageIndexer.stringTable[104]);
            addTeamHeader(request, this.teamMemberId);

            JSONObject jsonBody = new JSONObject();
            jsonBody.put(DropboxPageIndexer.stringTable[12], itemId);
            request.setEntity(new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON));

            CloseableHttpResponse response = httpClient.execute(request);
            if (response.getCode() == 200) {
                String responseBody = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(responseBody);

                Map<String, Object> result = new HashMap<>();
                if (json.has(DropboxPageIndexer.stringTable[112])) {
                    result.put(DropboxPageIndexer.stringTable[72], toMapList(json.getJSONArray(DropboxPageIndexer.stringTable[72])));
                }
                if (json.has(DropboxPageIndexer.stringTable[79])) {
                    result.put(DropboxPageIndexer.stringTable[66], toMapList(json.getJSONArray(DropboxPageIndexer.stringTable[66])));
                }
                if (json.has(DropboxPageIndexer.stringTable[13])) {
                    result.put(DropboxPageIndexer.stringTable[3], toMapList(json.getJSONArray(DropboxPageIndexer.stringTable[3])));
                }
                return result;
            }
        } catch (Exception e) {
            errorLogger.debug(DropboxPageIndexer.stringTable[98] + e.getMessage());
        }
        return null;
    }

    /**
     * Converts each element with toMap; getJSONObject throws when an element is not an object,
     * such as a plain string, and that makes the whole permission fetch return null.
     */
    private List<Map<String, Object>> toMapList(JSONArray arr) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(toMap(arr.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Recursively turns nested objects and arrays into HashMaps and lists so the adapter sees
     * plain Java types; scalars are stored as the JSON library returns them. Nested arrays go
     * through toMapList, so an array of strings throws.
     */
    private Map<String, Object> toMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        for (String key : obj.keySet()) {
            Object val = obj.get(key);
            if (val instanceof JSONObject) {
                map.put(key, toMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                map.put(key, toMapList((JSONArray) val));
            } else {
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * Chunks and embeds the document into a vector index whose name is a table prefix, the
     * formatted collection id and a table suffix. Errors are logged, not rethrown, so the main
     * document stays added even when retrieval indexing fails.
     */
    private void indexRag(String parsedContent, String content, String format, String fireURL, DropboxURLToIndex dropboxURLToIndex, String permissionContextId){
        try {
            DecimalFormat collectionIdFormatter = new DecimalFormat(stringTable[1]);
            String collectionIdPadded = collectionIdFormatter.format(collection.getCollectionID());
            String indexName = stringTable[76] + collectionIdPadded + stringTable[107];

            OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
            SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
                    .openSearchClient(openSearchClient)
                    .indexName(indexName).build();
            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            TextDocumentParser documentParser = new TextDocumentParser();
            String normalized;
            // With structure preserved, the raw content is validated and normalized for chunking;
            // otherwise table regex matches are removed from parsedContent, and normalizeSpace
            // trims it and collapses each run of whitespace into one space.
            if (ChunkingConfig.preserveStructure(collection)) {
                normalized = ChunkingConfig.normalizeForChunking(Helper.validateText(content));
            } else {
                normalized = parsedContent.replaceAll(DropboxPageIndexer.stringTable[119], "");
                normalized = StringUtils.normalizeSpace(normalized);
            }
            InputStream documentStream = IOUtils.toInputStream(normalized, StandardCharsets.UTF_8);
            Document file = documentParser.parse(documentStream);
            // The chunk uid is the MD5 of the trimmed fireURL; it is the key used both to delete
            // old chunks and to tag new ones.
            String uid = DigestUtils.md5Hex(fireURL.trim());
            String indexDate = DateTimeUtils.nowUtcString();
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(doc -> {
                        doc.metadata().put(FieldsEnum.URL.toString(), fireURL);
                        doc.metadata().put(FieldsEnum.UID.toString(), uid);
                        doc.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
                        doc.metadata().put(FieldsEnum.CONTENTTYPE.toString(), format);
                        doc.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
                        doc.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
                        if (permissionContextId != null) {
                            doc.metadata().put(stringTable[59], permissionContextId);
                        }
                        return doc;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, format)))
                    .textSegmentTransformer(ts -> TextSegment.from(ts.text(), ts.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(embeddingStore)
                    .build();
            // Old chunks are deleted before ingest so that reindexing replaces chunks instead of
            // adding duplicates; if ingest then fails, the document has no chunks until it is
            // indexed again.
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uid);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                try {
                    // Notifies the knowledge graph before ingest; its failures are ignored so
                    // chunking still runs.
                    ChunkEnrichmentListener.getInstance().onDocumentUpdating(uid,collection);
                } catch (Exception e) {
                    // Failures here are ignored so that indexing continues
                }
            }
            ingestor.ingest(file);
            if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
                // Unlike the earlier hook, this call is not guarded, so a failure here reaches the
                // outer catch after the chunks are already stored.
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(uid, fireURL, format, collection, Instant.now());
            }
        } catch (Exception e) {
            errorLogger.error(stringTable[113] + e.getMessage());
        }
    }

    /**
     * Every header name, field name, setting key and log message the class uses is read from this
     * array by a fixed index, so changing the order of entries changes behavior everywhere.
     */
    private static final String[] stringTable;

    // Decodes the string table from its encoded blocks.
    static {
        // Holds 127 slots, and each decoded chunk fills the next slot in order.
        String[] table = new String[127];
        int count = 0;
        // Nothing later in this block turns test mode off, so isNotTestMode stays false until
        // setTestMode(false) is called.
        setTestMode(true);
        String data = "";
        int dataLength = data.length();
        // The first block starts with chunk length 8 and key 5, and the second with 23 and 107.
        int chunkLength = 8;
        int key = 5;
        int position = -1;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // Each character is XORed with the key XORed with a mask chosen from seven fixed
                // values by the character's index modulo 7.
                switch (index % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The character right after a chunk gives the length of the next chunk, so lengths
                // are stored inline in the data.
                chunkLength = data.charAt(position);
                continue;
            }
            // Two blocks are read: when the first runs out, the state is reset for the second, and
            // the loop ends after the second.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = data.length();
            chunkLength = 23;
            key = 107;
            position = -1;
        }
        stringTable = table;
    }
    /**
     * A static flag shared by every instance; it is true once the class has been initialized.
     */
    private static boolean testMode;
    public static void setTestMode(boolean testMode) {
        DropboxPageIndexer.testMode = (testMode);
    }
    public static boolean isTestMode() {
        return testMode;
    }
    public static boolean isNotTestMode() {
        return !isTestMode();
    }
}
