/*
 * Builds one search document per Salesforce record and hands it to the collection's addDocument.
 * The text comes from a Tika-parsed attachment or from the record's content string. The document
 * also carries collection identity, per-field record values, ACL arrays, dates and click counts.
 * Every field key, setting key and log message is read by index from a static table that the class
 * initialiser fills. LLM enrichment and the summary embedding are recomputed only when the stored
 * copy's content hash differs; otherwise earlier values are copied across. When RAG is enabled,
 * the same text is chunked, embedded and written to a per-collection chunk store after that
 * document's old chunks are deleted.
 */
package com.dalteria.scanner.akka.business.salesforce;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.salesforce.SalesforceRecord;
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

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Converts a SalesforceRecord into an OpenSearch document and indexes it.
 */
public class SalesforceRecordIndexer {

    // Decrypted string constants used throughout this class.
    private static final String[] STRINGS;

    static {
        // The table has 100 slots, and the two unpack calls fill them back to back: the second
        // starts at the count the first returns. The fixed indexes used throughout the class
        // therefore depend on this order.
        String[] strings = new String[100];
        int count = unpack("", 11, 74, strings, 0);
        unpack("", 8, 49, strings, count);
        STRINGS = strings;
    }

    /**
     * Source of settings, scanner settings, ids, names and the addDocument target; it is fixed for
     * the life of the indexer.
     */
    private final Collection collection;
    private SBLogger logger = LogManager.getLogger(STRINGS[84]);
    private SBLogger errorLogger = LogManager.getLogger(STRINGS[15]);
    /**
     * Set to true only by the constructor, when the collection's security-type setting equals the
     * table entry at index 32.
     */
    private boolean legacyMode = false;

    public SalesforceRecordIndexer(Collection collection) {
        this.collection = collection;
        String securityType = collection.getSettings().getProperty(STRINGS[49], STRINGS[47]);
        if (securityType != null && securityType.equals(STRINGS[32])) {
            legacyMode = true;
        }
    }

    // ── String table ───────────────────────────────────────────────────────────

    // Splits a packed block into length-prefixed segments and decrypts each one into out.
    private static int unpack(String packed, int firstLength, int seed, String[] out, int count) {
        // Walks the packed block as segments. The caller supplies the first length, and each later
        // length is the single char stored right after the previous segment. Every char is XORed
        // with the seed and with mask(i % 7), where i restarts at 0 in each segment, so a 3-char
        // segment uses mask slots 0, 1 and 2. Each result is interned into the next free slot of
        // out, and the next free index is returned once the position reaches the end of the block.
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = packed.substring(position, position + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (seed ^ mask(i % 7)));
            }
            out[count++] = new String(chars).intern();
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    /**
     * Takes slots 0 to 6; because callers pass i % 7, the default branch covers slot 6.
     */
    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 82;
            case 1:
                return 60;
            case 2:
                return 55;
            case 3:
                return 51;
            case 4:
                return 122;
            case 5:
                return 63;
            default:
                return 50;
        }
    }

    // ── Main entry point ───────────────────────────────────────────────────────

    public void index(SalesforceRecord record) {
        // Fills the JSON builder in a fixed order and closes the object before addDocument. It
        // then optionally pushes chunks to the RAG store. Any exception raised while filling the
        // builder is logged with the record id and stops work on this record only.
        Properties settings = collection.getSettings();
        XContentBuilder contentBuilder;
        try {
            contentBuilder = XContentFactory.jsonBuilder().startObject();
        } catch (Exception e) {
            throw new RuntimeException(STRINGS[20], e);
        }

        try {
            String cleanedUrl = record.getUrl();
            String cleanedTitle = record.getTitle();
            // Attachments are parsed from their bytes through extractText, which returns an empty
            // string on failure, so indexing goes on with no body text.
            String rawText = record.hasAttachment()
                    ? extractText(record.getAttachmentData(), record.getAttachmentName())
                    : record.getContentString();
            // Attachments take their content type, or a fallback constant when it is null. Plain
            // records always get a separate constant.
            String docMode = record.hasAttachment()
                    ? (record.getAttachmentContentType() != null ? record.getAttachmentContentType() : STRINGS[29])
                    : STRINGS[2];
            // Attachment titles become the attachment name, a separator constant, the sObject
            // type, a space and the record id.
            if (record.hasAttachment() && record.getAttachmentName() != null) {
                cleanedTitle = record.getAttachmentName() + STRINGS[14] + record.getSobjectType() + " " + record.getRecordId() + "";
            }
            // The MD5 hex of the URL is the document id. The same value is passed to addDocument,
            // used as the permission document uid and used as the RAG chunk owner.
            String id = record.hasAttachment() ? DigestUtils.md5Hex(cleanedUrl) : DigestUtils.md5Hex(cleanedUrl);

            contentBuilder.field(STRINGS[16], String.valueOf(collection.getCollectionID()));
            contentBuilder.field(STRINGS[85], collection.getName());
            contentBuilder.field(STRINGS[13], cleanedUrl);
            contentBuilder.field(STRINGS[82], id);
            contentBuilder.field(STRINGS[19], cleanedUrl);
            contentBuilder.field(STRINGS[27], cleanedUrl.length());
            contentBuilder.field(STRINGS[39], rawText);
            contentBuilder.field(STRINGS[54], docMode);
            contentBuilder.field(STRINGS[55], rawText.length());
            // Derived from the body text, not the title: regex matches become spaces and the
            // result is trimmed.
            String normalTitle = rawText.replaceAll(STRINGS[51], " ").trim();
            contentBuilder.field(STRINGS[81], normalTitle);
            Object language = collection.getScannerSettings().get(STRINGS[65]);
            if (language != null) contentBuilder.field(STRINGS[95], language.toString());

            // Lowercased attachment name, or else the sObject type joined directly to the record
            // id and lowercased; for example "Case" and "500AB" give "case500ab".
            String acl_doc_type = record.hasAttachment() && record.getAttachmentName() != null
                    ? record.getAttachmentName().toLowerCase()
                    : (record.getSobjectType() + "" + record.getRecordId()).toLowerCase();
            contentBuilder.field(STRINGS[98], acl_doc_type);
            if (record.getOwnerId() != null && !record.getOwnerId().isEmpty()) {
                contentBuilder.field(STRINGS[9], record.getOwnerId());
            }

            // Salesforce record metadata
            contentBuilder.field(STRINGS[75], record.getSobjectType());
            contentBuilder.field(STRINGS[70], record.getRecordId());
            if (record.getOwnerId() != null) contentBuilder.field(STRINGS[92], record.getOwnerId());
            // Each non-null field whose string form is neither empty nor equal to a sentinel
            // constant is written under a constant prefix plus its lowercased name.
            for (Map.Entry<String, Object> field : record.getFields().entrySet()) {
                if (field.getValue() == null) continue;
                String val = field.getValue().toString();
                if (val.isEmpty() || val.equals(STRINGS[42])) continue;
                String key = field.getKey().toLowerCase();
                contentBuilder.field(STRINGS[36] + key, val);
            }

            // Returns null unless permission indexing is switched on and an adapter maps the
            // record, so the else branch below also covers failures.
            PermissionDocument permissionDocument = buildPermissionDocument(record, id);
            String asset_acl_name = null;
            if (permissionDocument != null) {
                try {
                    // A failure here only leaves asset_acl_name null; the access arrays below are
                    // still written.
                    asset_acl_name = PermissionService.getInstance().indexPermission(permissionDocument);
                } catch (Exception e) {
                    logger.error(collection.getName() + STRINGS[67] + e.getMessage());
                }
                if (asset_acl_name != null) contentBuilder.field(STRINGS[10], asset_acl_name);
                // A null access list is replaced with a one-element default array, so each of the
                // three fields is always present in the document.
                String[] user = permissionDocument.getUserAccess() != null
                        ? permissionDocument.getUserAccess().toArray(new String[0])
                        : new String[]{STRINGS[52]};
                contentBuilder.field(STRINGS[17], user);
                String[] role = permissionDocument.getRoleAccess() != null
                        ? permissionDocument.getRoleAccess().toArray(new String[0])
                        : new String[]{STRINGS[37]};
                contentBuilder.field(STRINGS[46], role);
                String[] group = permissionDocument.getGroupAccess() != null
                        ? permissionDocument.getGroupAccess().toArray(new String[0])
                        : new String[]{STRINGS[37]};
                contentBuilder.field(STRINGS[90], group);
            } else {
                // With no permission document, all three access fields get the same single default
                // value, under keys that differ from those in the branch above.
                contentBuilder.field(STRINGS[7], new String[]{STRINGS[37]});
                contentBuilder.field(STRINGS[93], new String[]{STRINGS[37]});
                contentBuilder.field(STRINGS[79], new String[]{STRINGS[37]});
            }

            // A record with no last-modified date is stamped with the current UTC time; the same
            // value goes into two fields.
            String dateModified = record.getLastModifiedDate() != null
                    ? record.getLastModifiedDate() : DateTimeUtils.nowUtcString();
            contentBuilder.field(STRINGS[76], dateModified);
            contentBuilder.field(STRINGS[53], dateModified);

            // Reused as the chunk timestamp when indexRagChunks runs.
            String currentDate = DateTimeUtils.nowUtcString();
            contentBuilder.field(STRINGS[66], currentDate);
            String indexedDate = record.getCreatedDate() != null ? record.getCreatedDate() : currentDate;
            contentBuilder.field(STRINGS[24], indexedDate);

            int linkDepth;
            // The empty default makes a missing setting fail to parse, so any missing or
            // non-numeric value falls back to 1.
            try { linkDepth = Integer.parseInt(settings.getProperty(STRINGS[30], "")); }
            catch (Exception e) { linkDepth = 1; }
            contentBuilder.field(STRINGS[43], linkDepth);

            // When this flag is off, the title is written directly. When it is on, the title goes
            // through the enrichment branch below instead.
            boolean nolang = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[68], STRINGS[99]));
            if (!nolang) {
                contentBuilder.field(STRINGS[96], cleanedTitle);
            }
            // The short title keeps at most 35 chars; a 50-char title keeps its first 35.
            contentBuilder.field(STRINGS[78], cleanedTitle.length() > 35 ? cleanedTitle.substring(0, 35) : cleanedTitle);

            boolean keywords = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[11], STRINGS[99]));
            // Texts over 256 chars are cut to 256 and a suffix constant is added; a text of
            // exactly 256 chars is kept unchanged.
            String kw = rawText.length() > 256 ? rawText.substring(0, 256) + STRINGS[6] : rawText;
            boolean emprty_text = kw.trim().isEmpty();
            // validateText runs only on non-blank text and only for one particular language code.
            if (!emprty_text && collection.getLanguageCode().equals(STRINGS[26])) {
                kw = Helper.validateText(kw);
            }
            if (!keywords) {
                contentBuilder.field(STRINGS[23], kw);
            }
            contentBuilder.field(STRINGS[61], true);
            contentBuilder.field(STRINGS[73], collection.getLanguageCode());
            // The stored click count is looked up by the hash of the trimmed URL; relevancy is
            // then registered under the hash of the untrimmed URL.
            int tti = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(cleanedUrl.trim()));
            contentBuilder.field(STRINGS[0], tti);
            SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(cleanedUrl), cleanedUrl, collection.getName());

            // The full body is copied into an extra field only when the security-level setting
            // matches a specific constant.
            String securityLevel = (String) settings.getOrDefault(STRINGS[45], null);
            if (securityLevel != null && securityLevel.equals(STRINGS[60])) {
                contentBuilder.field(STRINGS[38], rawText);
            }

            boolean summary = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[3], STRINGS[99]));
            boolean quiz = Boolean.parseBoolean(collection.getScannerSettings().getProperty(STRINGS[41], STRINGS[99]));

            // Any one of the four scanner flags turns on change detection, even though only three
            // of them call the LLM.
            boolean anySummaryOption = summary || nolang || keywords || quiz;
            if (anySummaryOption) {
                // The content hash is compared with the stored document, which is fetched by the
                // hash of the lowercased, trimmed URL.
                String docHash = DigestUtils.md5Hex(rawText);
                Map<String, Object> originalContent = SearchClientFactory.getClient()
                        .getDocument(collection.getFileName(), DigestUtils.md5Hex(cleanedUrl.toLowerCase().trim()));
                // When there is no stored document or no stored hash, the record counts as
                // changed, so a first indexing always goes through enrichment.
                boolean isUpdated = true;
                if (originalContent != null && originalContent.get(STRINGS[25]) != null
                        && originalContent.get(STRINGS[25]).equals(docHash)) {
                    isUpdated = false;
                }
                // The new hash is written whether or not the content changed, so the next run
                // compares against this one.
                contentBuilder.field(STRINGS[77], docHash);

                if (isUpdated) {
                    StringBuilder concatinatingContent = new StringBuilder();
                    Metadata metadata = null;
                    // A single LLM call serves the title, description and topics flags; summary
                    // alone never calls it. An LLMServiceException is rethrown to the outer
                    // handler before addDocument, so the record is not indexed on that run.
                    if (nolang || keywords || quiz) {
                        try { metadata = new AIDocumentEnricher(true).processUsingLLM(collection, rawText.replaceAll(STRINGS[51], " "), nolang, keywords, quiz); }
                        catch (LLMServiceException e) { throw e; }
                    }
                    // A generated title takes the main field and the original title is kept in a
                    // second field. Without a generated title, the original title fills the main
                    // field.
                    if (nolang && metadata != null && metadata.getTitle() != null && !metadata.getTitle().isEmpty()) {
                        contentBuilder.field(STRINGS[33], metadata.getTitle());
                        contentBuilder.field(STRINGS[59], cleanedTitle);
                    } else if (nolang) contentBuilder.field(STRINGS[33], cleanedTitle);
                    // A generated description is preferred, and the truncated text is kept
                    // alongside it; otherwise the truncated text becomes the description.
                    if (keywords && metadata != null && metadata.getDescription() != null && !metadata.getDescription().isEmpty()) {
                        contentBuilder.field(STRINGS[18], metadata.getDescription());
                        contentBuilder.field(STRINGS[63], kw);
                    } else if (keywords) contentBuilder.field(STRINGS[18], kw);
                    if (quiz && metadata != null && metadata.getTopics() != null && !metadata.getTopics().isEmpty()) {
                        contentBuilder.field(STRINGS[8], metadata.getTopics());
                        // With summary on, the topics are spaced out char by char, cleaned and
                        // placed first in the text to embed.
                        if (summary) concatinatingContent.append(cleanText(separateCharacters(metadata.getTopics()))).append(" ");
                    }
                    // Text to embed, in order: topics (if any), then the title (generated when
                    // available), then the truncated body. It is embedded in one call.
                    if (summary) {
                        String embedTitle = cleanedTitle;
                        if (nolang && metadata != null && metadata.getTitle() != null) embedTitle = metadata.getTitle();
                        concatinatingContent.append(cleanText(embedTitle)).append(" ");
                        concatinatingContent.append(cleanText(kw)).append(" ");
                        String textToEmbed = concatinatingContent.toString().trim();
                        contentBuilder.field(STRINGS[91], textToEmbed);
                        List<Float> vector = EmbeddingModelSingleton.getInstance().embed(textToEmbed).content().vectorAsList();
                        contentBuilder.field(STRINGS[40], vector);
                    }
                } else {
                    // Content is unchanged, so earlier values are copied from the stored document
                    // and no LLM or embedding call is made. The embedding fields are copied only
                    // when summary is on.
                    if (originalContent != null) {
                        if (summary) {
                            contentBuilder.field(STRINGS[71], originalContent.get(STRINGS[71]));
                            contentBuilder.field(STRINGS[56], originalContent.get(STRINGS[56]));
                        }
                        if (originalContent.containsKey(STRINGS[22]))
                            contentBuilder.field(STRINGS[22], originalContent.get(STRINGS[22]));
                        if (nolang && originalContent.containsKey(STRINGS[33])) {
                            contentBuilder.field(STRINGS[33], originalContent.get(STRINGS[33]));
                            if (originalContent.containsKey(STRINGS[1]))
                                contentBuilder.field(STRINGS[1], originalContent.get(STRINGS[1]));
                        }
                        if (keywords && originalContent.containsKey(STRINGS[18])) {
                            contentBuilder.field(STRINGS[18], originalContent.get(STRINGS[18]));
                            if (originalContent.containsKey(STRINGS[58]))
                                contentBuilder.field(STRINGS[58], originalContent.get(STRINGS[58]));
                        }
                    }
                }
            }

            // The object must be closed before the builder is handed to addDocument.
            contentBuilder.endObject();
            // addDocument runs whatever the URL check returns; the MRank restore runs only when
            // the URL is indexable and the add succeeded.
            boolean addToIndex = IndexerHelper.isURLIndexable(cleanedUrl, collection, false, null);
            boolean added = collection.addDocument(contentBuilder, DigestUtils.md5Hex(cleanedUrl), cleanedUrl);
            if (addToIndex && added) {
                MRankServiceImpl.getInstance().restoreMRankForDoc(cleanedUrl, collection.getName(), collection.getFileName());
            }
            // Index the full content as plaintext into the RAG chunk store.
            if (collection.isRagEnabled()) indexRagChunks(cleanedUrl, id, rawText, docMode, currentDate, asset_acl_name);

        } catch (Exception e) {
            // Logs and swallows the error, so one bad record does not stop the caller's loop.
            logger.error(STRINGS[28] + record.getRecordId() + STRINGS[83] + e.getMessage(), e);
        }
    }

    // ── RAG plaintext chunk indexing ────────────────────────────────────────────
    private void indexRagChunks(String originalUrl, String docUid, String rawText,
                                 String docMode, String currentDate, String asset_acl_name) {
        try {
            // The chunk index name is a constant prefix plus the collection id formatted with a
            // DecimalFormat pattern; the store adds a suffix to that name.
            String collectionID = new DecimalFormat(STRINGS[62]).format(collection.getCollectionID());
            String index = STRINGS[31] + collectionID;
            String docStore = index + STRINGS[48];
            OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();

            SBOpensearchEmbeddingStore store =
                    SBOpensearchEmbeddingStore.builder()
                            .openSearchClient(openSearchClient)
                            .indexName(docStore)
                            .build();

            EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
            // The two cleanup paths are chosen by the collection's chunking settings. Structure
            // preservation validates the text and keeps it shaped for chunking; otherwise regex
            // matches are removed and whitespace is collapsed.
            String processed = ChunkingConfig.preserveStructure(collection)
                    ? ChunkingConfig.normalizeForChunking(Helper.validateText(rawText))
                    : StringUtils.normalizeSpace(rawText.replaceAll(STRINGS[64], ""));

            // The text is converted to a UTF-8 stream so that the langchain4j text parser can
            // produce a Document.
            InputStream inputStream = IOUtils.toInputStream(processed, StandardCharsets.UTF_8);
            TextDocumentParser parser = new TextDocumentParser();
            Document document = parser.parse(inputStream);

            // Metadata is stamped on the whole document before splitting, so every segment
            // inherits it. The chunk uid stored here is the MD5 of the trimmed document id, not
            // the id itself.
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                    .documentTransformer(doc -> {
                        doc.metadata().put(STRINGS[13], originalUrl);
                        doc.metadata().put(STRINGS[74], DigestUtils.md5Hex(docUid.trim()));
                        doc.metadata().put(STRINGS[44], currentDate);
                        doc.metadata().put(STRINGS[5], docMode);
                        doc.metadata().put(STRINGS[12], String.valueOf(collection.getCollectionID()));
                        doc.metadata().put(STRINGS[72], collection.getName());
                        if (asset_acl_name != null) doc.metadata().put(STRINGS[21], asset_acl_name);
                        return doc;
                    })
                    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, docMode)))
                    .textSegmentTransformer(seg -> TextSegment.from(seg.text(), seg.metadata()))
                    .embeddingModel(embeddingModel)
                    .embeddingStore(store)
                    .build();

            // ── Delete existing chunks before re-indexing ──────────────────────────
            OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), docUid);

            // The knowledge-graph hooks fire only when the feature is available and enabled for
            // this collection. Errors from the pre-ingest hook are ignored so they cannot block
            // ingestion.
            boolean chunks = KnowledgeGraphConfig.isAvailable();
            if (chunks) {
                chunks = KnowledgeGraphConfig.isEnabledForCollection(collection);
            }
            if (chunks) {
                try { ChunkEnrichmentListener.getInstance().onDocumentUpdating(docUid, collection); } catch (Exception ignored) {}
            }

            // Splits with the collection's splitter, embeds each segment and writes the results to
            // the store. Old chunks were deleted first, so re-indexing does not leave duplicates.
            ingestor.ingest(document);

            // An error in this post-ingest hook reaches the catch below only after the chunks are
            // already stored.
            boolean enrili = KnowledgeGraphConfig.isAvailable();
            if (enrili) {
                enrili = KnowledgeGraphConfig.isEnabledForCollection(collection);
            }
            if (enrili) {
                ChunkEnrichmentListener.getInstance().onDocumentIndexed(
                    docUid, originalUrl, docMode, collection, Instant.now());
            }

        } catch (Exception e) {
            // Chunking failures are logged here and never reach index, so the main document stays
            // indexed.
            logger.error(STRINGS[34] + originalUrl + STRINGS[83] + e.getMessage(), e);
        }
    }

    // ── Content extraction ─────────────────────────────────────────────────────

    private String extractText(byte[] bytes, String fileName) {
        // A -1 limit lets the handler collect the whole body however long it is. The file name is
        // set in the metadata when present and passed with the bytes to the parser.
        try {
            AutoDetectParser parser = new AutoDetectParser();
            BodyContentHandler handler = new BodyContentHandler(-1);
            org.apache.tika.metadata.Metadata metadata = new org.apache.tika.metadata.Metadata();
            if (fileName != null) metadata.set(STRINGS[87], fileName);
            ParseContext context = new ParseContext();
            parser.parse(new ByteArrayInputStream(bytes), handler, metadata, context);
            return handler.toString();
        } catch (Exception e) {
            // Returns an empty string rather than throwing, so the caller indexes the record with
            // no body text.
            logger.error(STRINGS[50] + fileName + STRINGS[83] + e.getMessage());
            return "";
        }
    }

    // ── ACL ────────────────────────────────────────────────────────────────────

    private PermissionDocument buildPermissionDocument(SalesforceRecord record, String docUid) {
        // Permission indexing is decided per collection by a scanner setting, which is parsed as a
        // boolean.
        String isPermissionIndexing = collection.getScannerSettings().getProperty(STRINGS[57], STRINGS[94]);
        boolean isPermission = Boolean.parseBoolean(isPermissionIndexing);
        if (isPermission) {
            try {
                // When no adapter is registered for this id, null is returned and index writes the
                // default ACL fields.
                PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(237);
                if (adapter == null) return null;
                // The adapter gets the record id, sObject type, owner id and URL in a map under
                // constant keys.
                Map<String, Object> sfFields = new HashMap<String, Object>();
                sfFields.put(STRINGS[80], record.getRecordId());
                sfFields.put(STRINGS[86], record.getSobjectType());
                sfFields.put(STRINGS[89], record.getOwnerId());
                sfFields.put(STRINGS[69], record.getUrl());
                PermissionDocument perm = adapter.mapPermission(sfFields, record.getUrl(), collection.getCollectionID());
                if (perm != null) {
                    // The document id is attached so that the stored permission is tied to the
                    // same id as the search document.
                    perm.setDocumentUid(docUid);
                    return perm;
                }
            } catch (Exception e) {
                // A mapping failure is logged and the method returns null, so indexing falls back
                // to default ACLs.
                logger.error(STRINGS[97] + record.getRecordId() + STRINGS[35] + e.getMessage());
            }
        }
        return null;
    }

    // ── Text helpers ───────────────────────────────────────────────────────────

    private String separateCharacters(String input) {
        // Puts a space between every char, so "abc" gives "a b c"; null or empty input gives an
        // empty string.
        if (input == null || input.isEmpty()) return "";
        return String.join(" ", input.split(""));
    }

    private static String cleanText(String text) {
        // The first regex removes matches and the second replaces its matches with single spaces;
        // the result is then trimmed.
        return text.replaceAll(STRINGS[88], "").replaceAll(STRINGS[4], " ").trim();
    }
}
