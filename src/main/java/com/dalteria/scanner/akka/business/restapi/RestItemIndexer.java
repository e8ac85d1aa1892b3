package com.dalteria.scanner.akka.business.restapi;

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
import com.dalteria.scanner.akka.to.restapi.RestItem;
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class RestItemIndexer {
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[57];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;

        outer:
        while (true) {
            int key = 121;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;

            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;

                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = ' ';
                                position = -1;
                                break;
                        }
                        key = 67;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }

                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 54;
                            break;
                        case 1:
                            mask = 67;
                            break;
                        case 2:
                            mask = 87;
                            break;
                        case 3:
                            mask = 81;
                            break;
                        case 4:
                            mask = 8;
                            break;
                        case 5:
                            mask = 106;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    private final Collection collection;
    private final SBLogger logger;
    private Boolean enabledFlag = false;

    public RestItemIndexer(Collection collection) {
        this.logger = LogManager.getLogger(strings[32]);
        this.collection = collection;
        Properties auth = collection.getSettings();
        String settingValue = auth.getProperty(strings[0]);
        if (settingValue == null) {
            settingValue = strings[13];
        }
        if (settingValue.equals(strings[29])) {
            this.enabledFlag = true;
        }

    }

    public void index(RestItem restItem) {
        Properties setting = this.collection.getSettings();
        String url = restItem.getUrl();
        if (url == null || url.isEmpty()) {
            if (this.enabledFlag) {
                this.logger.error(strings[9] + restItem.getResourceName() + "");
            }

        } else {
            String html = restItem.getBody() == null ? "" : restItem.getBody();
            String title = restItem.getTitle() == null ? "" : restItem.getTitle();
            String timestamp = restItem.getUpdatedAt() == null || restItem.getUpdatedAt().isEmpty() ? (restItem.getCreatedAt() == null ? "" : restItem.getCreatedAt()) : restItem.getUpdatedAt();

            try {
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                String newHtml = strings[52].equals(restItem.getContentType()) ? strings[44] + StringEscapeUtils.escapeXml(html) + strings[34] : html;
                DocumentParser p = new HTMLJSoupParser(newHtml, strings[33], url);
                String body = p.parseContent();
                builder.field(strings[8], collection.getCollectionID() + "");
                builder.field(strings[48], collection.getName() + "");
                builder.field(strings[12], url);
                builder.field(strings[21], DigestUtils.md5Hex(url));
                builder.field(strings[54], body);
                builder.field(strings[50], new String[]{strings[26]});
                builder.field(strings[27], new String[]{strings[16]});
                builder.field(strings[5], new String[]{strings[16]});
                String encryptFieldValue = setting.getProperty(strings[17], strings[19]);
                if (strings[24].equals(encryptFieldValue)) {
                    builder.field(strings[49], StringEscapeUtils.escapeXml(html));
                    if (CollectionManager.getInstance().isEncryptionEnabled() && this.collection.isEncryptedCollection()) {
                        String encryptedBody = body.replaceAll(strings[37], " ");
                        String encryptedValue = CollectionManager.getInstance().getAESAlgorithm().encrypt2(encryptedBody, this.collection.getAccesskey());
                        builder.field(strings[2], encryptedValue);
                    }
                }

                builder.field(strings[40], timestamp);
                builder.field(strings[53], timestamp);
                String now = DateTimeUtils.nowUtcString();
                builder.field(strings[20], now);
                builder.field(strings[42], now);
                builder.field(strings[3], p.parseKeywords().trim());
                builder.field(strings[39], strings[22]);

                int totalCount;
                try {
                    totalCount = Integer.parseInt(this.collection.getSettings().getProperty(strings[25], ""));
                } catch (Exception e) {
                    totalCount = 1;
                }

                builder.field(strings[51], totalCount);
                builder.field(strings[10], title.isEmpty() ? url : title);
                String defaultContent = body.length() > 256 ? body.substring(0, 256) + strings[28] : body;
                if (!defaultContent.trim().isEmpty() && this.collection.getLanguageCode().equals(strings[15])) {
                    defaultContent = Helper.validateText(defaultContent);
                }
                if (defaultContent.isEmpty()) {
                    defaultContent = body;
                    builder.field(strings[35], true);
                } else {
                    builder.field(strings[14], false);
                }

                builder.field(strings[7], defaultContent);
                builder.field(strings[11], this.collection.getLanguageCode());
                int clickCount = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));
                builder.field(strings[1], clickCount);
                SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(url), url, this.collection.getName());
                String contentSetting = (String) this.collection.getSettings().getOrDefault(strings[47], null);
                if (strings[29].equals(contentSetting)) {
                    builder.field(strings[4], body);
                }

                builder.endObject();
                boolean indexed = IndexerHelper.isURLIndexable(url, this.collection, false, null);
                boolean success = this.collection.addDocument(builder, DigestUtils.md5Hex(url), url);
                if (indexed && success) {
                    MRankServiceImpl.getInstance().restoreMRankForDoc(url, this.collection.getName(), this.collection.getFileName());
                }
                if (this.collection.isRagEnabled()) {
                    String index = strings[23] + new DecimalFormat(strings[45]).format(this.collection.getCollectionID()) + strings[56];
                    OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
                    SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder().openSearchClient(client).indexName(index).build();
                    EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
                    String extractedText = ChunkingConfig.preserveStructure(this.collection)
                            ? ChunkingConfig.normalizeForChunking(Helper.validateText(body))
                            : StringUtils.normalizeSpace(body.replaceAll(strings[36], ""));
                    InputStream inputStream = IOUtils.toInputStream(extractedText, StandardCharsets.UTF_8);
                    TextDocumentParser documentParser = new TextDocumentParser();
                    Document document = documentParser.parse(inputStream);

                    String md5Hash = DigestUtils.md5Hex(url.trim());
                    EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder().documentTransformer((doc) -> {
                        doc.metadata().put(strings[41], url);
                        doc.metadata().put(strings[46], md5Hash);
                        doc.metadata().put(strings[31], now);
                        doc.metadata().put(strings[6], strings[30]);
                        doc.metadata().put(strings[38], String.valueOf(this.collection.getCollectionID()));
                        doc.metadata().put(strings[18], this.collection.getName());
                        return doc;
                    }).documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, strings[30])))
                            .textSegmentTransformer((segment) -> TextSegment.from(segment.text(), segment.metadata()))
                            .embeddingModel(embeddingModel)
                            .embeddingStore(embeddingStore).build();

                    // Delete old chunks before re-indexing (updated document)
                    OpensearchJavaClient.deleteChunksForDocument(this.collection.getCollectionID(), md5Hash);

                    // Clear KG data for updated document
                    if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                        try {
                            ChunkEnrichmentListener.getInstance().onDocumentUpdating(md5Hash, this.collection);
                        } catch (Exception e) {
                            // Graceful degradation
                        }
                    }

                    ingestor.ingest(document);

                    // Notify KG handler for newly indexed document
                    if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
                        ChunkEnrichmentListener.getInstance().onDocumentIndexed(
                                md5Hash, url, strings[43], this.collection, Instant.now());
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                this.logger.error(strings[55] + url, e);
            }

        }
    }
}
