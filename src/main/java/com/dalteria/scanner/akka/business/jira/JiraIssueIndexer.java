package com.dalteria.scanner.akka.business.jira;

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
import com.dalteria.scanner.akka.to.jira.JiraIssue;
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
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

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
 * Helper utility class to index Jira issues into the search index.
 * 
 */
public class JiraIssueIndexer {
	private Collection collection;
	private SBLogger logger = LogManager.getLogger(STRINGS[26]);
	private SBLogger debugLogger = LogManager.getLogger(STRINGS[3]);
	private boolean permissionsEnabled = false;

	/**
	 * @param collection the collection the issues are indexed into
	 */
	public JiraIssueIndexer(Collection collection) {
		this.collection = collection;
		String type = collection.getSettings().getProperty(STRINGS[8], STRINGS[62]);
		if (type.equals(STRINGS[18])) {
			permissionsEnabled = true;
		}
	}

	/**
	 * Method to generate and push the document from Jira API to the search
	 * index
	 *
	 * @param issue JiraIssue data from API response
	 */
	public void index(JiraIssue issue) {
		Properties settings = collection.getSettings();

		XContentBuilder udoc = null;
		try {
			udoc = XContentFactory.jsonBuilder().startObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		String content = issue.getBody();
		String url = issue.getUrl();
		String datevalue = issue.getUpdatedAt() != null && !issue.getUpdatedAt().isEmpty()
				? issue.getUpdatedAt() : issue.getCreatedAt();
		String title = issue.getTitle();
		try {
			String charset = detectCharset(IOUtils.toByteArray(content));
			DocumentParser docParser = new HTMLJSoupParser(content, charset, url);
			String text = docParser.parseContent();
			udoc.field(STRINGS[48], "" + collection.getCollectionID());
			udoc.field(STRINGS[58], "" + collection.getName());
			udoc.field(STRINGS[46], url);
			String md5 = DigestUtils.md5Hex(url);
			udoc.field(STRINGS[54], md5);
			udoc.field(STRINGS[12], text);
			PermissionDocument permissionDoc = buildPermissionDocument(issue, md5);
			String permId=null;
			if(permissionDoc!=null){
				try{
					permId = PermissionService.getInstance().indexPermission(permissionDoc);
				}catch(Exception err){
					logger.error(this.collection.getName()+STRINGS[61]+err.getMessage());
				}
				if(permId!=null){
					udoc.field(STRINGS[35], permId);
				}

				String[] userPermissions = permissionDoc.getUserAccess()!=null?
						permissionDoc.getUserAccess().toArray(new String[0]):new String[]{STRINGS[38]};
				udoc.field(STRINGS[59], userPermissions);
				String[] rolePermissions = permissionDoc.getRoleAccess()!=null?
						permissionDoc.getRoleAccess().toArray(new String[0]):new String[]{STRINGS[13]};
				udoc.field(STRINGS[40], rolePermissions);
				String[] groupPermissions = permissionDoc.getGroupAccess()!=null?
						permissionDoc.getGroupAccess().toArray(new String[0]):new String[]{STRINGS[13]};
				udoc.field(STRINGS[11], groupPermissions);

			}else{
				//No permission document available, send the default permission fields
				udoc.field(STRINGS[28], new String[]{STRINGS[13]});
				udoc.field(STRINGS[56], new String[]{STRINGS[13]});
				udoc.field(STRINGS[33], new String[]{STRINGS[13]});
			}


			String storeMode = settings.getProperty(STRINGS[9]);
			if (storeMode == null) {
				storeMode = STRINGS[34];
			}
			if (storeMode.equals(STRINGS[22])) {
				udoc.field(STRINGS[2], StringEscapeUtils.escapeXml(content));
				if (CollectionManager.getInstance().isEncryptionEnabled() && collection.isEncryptedCollection()) {
					String encryptedText = text.replaceAll(STRINGS[41], " ");
					encryptedText = CollectionManager.getInstance().getAESAlgorithm()
							.encrypt2(encryptedText, collection.getAccesskey());
					udoc.field(STRINGS[30], encryptedText);
				}
			}
			udoc.field(STRINGS[49], datevalue);
			udoc.field(STRINGS[16], datevalue);
			String timestamp = DateTimeUtils.nowUtcString();
			udoc.field(STRINGS[5], timestamp);
			udoc.field(STRINGS[14], timestamp);

			udoc.field(STRINGS[63], docParser.parseKeywords().trim());
			udoc.field(STRINGS[45], STRINGS[42]);

			int depth = 1;
			try {
				String depthvalue = collection.getSettings().getProperty(STRINGS[57]);
				if (depthvalue == null) {
					depthvalue = "";
				}
				depth = Integer.parseInt(depthvalue);
			} catch (Exception e) {
				// Keep the default depth
			}
			udoc.field(STRINGS[20], depth);
			udoc.field(STRINGS[23], title);

			String description = text;
			if (text.length() > 256) {
				description = text.substring(0, 256) + STRINGS[32];
			}

			if (!description.trim().equals("") && collection.getLanguageCode().equals(STRINGS[15])) {
				description = Helper.validateText(description);
			}
			if (description.equals("")) {
				description = text;
				udoc.field(STRINGS[60], true);
			} else {
				udoc.field(STRINGS[36], false);
			}

			udoc.field(STRINGS[37], description);  //Description of the document
			udoc.field(STRINGS[27], collection.getLanguageCode()); //Language code of the document

			int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(url.trim()));
			udoc.field(STRINGS[25], clicks);
			SearchClientFactory.getClient().addClickRelevancy(DigestUtils.md5Hex(url), url, collection.getName());

			String indexMethodVal = (String) collection.getSettings().getOrDefault(STRINGS[6], null);
			if (indexMethodVal != null && indexMethodVal.equals(STRINGS[18])) {
				udoc.field(STRINGS[39], text);
			}
			udoc.endObject();

			boolean filterResult = IndexerHelper.isURLIndexable(url, collection, false, null);
			boolean docUpdated = collection.addDocument(udoc, DigestUtils.md5Hex(url), url);
			if(filterResult){
				if (docUpdated)
					MRankServiceImpl.getInstance().restoreMRankForDoc(url, collection.getName(), collection.getFileName());
			}
			filterResult=collection.isRagEnabled();
			if (filterResult) {
				// OpenSearch client
				DecimalFormat df = new DecimalFormat(STRINGS[24]);
				String collectionId = df.format(collection.getCollectionID());
				String collectionName=STRINGS[19]+collectionId;
				String indexNameRAG=collectionName+STRINGS[29];
				OpenSearchClient client=OpensearchJavaClient.getInstance().getClient();
				// Create an OpenSearch embedding store
				SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
						.openSearchClient(client) // Pass the OpenSearch client
						.indexName(indexNameRAG)
						.build();
				EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
				TextDocumentParser parserRAG = new TextDocumentParser();
				String contentForRag;
				if (ChunkingConfig.preserveStructure(collection)) {
					contentForRag = ChunkingConfig.normalizeForChunking(
							Helper.validateText(text));
				} else {
					contentForRag = StringUtils.normalizeSpace(text.replaceAll(
							STRINGS[50], ""));
				}
				Document toTransform = parserRAG.parse(
						IOUtils.toInputStream(contentForRag, StandardCharsets.UTF_8));

				String splittingUrl=url;
				String splittingUrlHash=DigestUtils.md5Hex(url.trim());
				String chunkPermId=permId;
				EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
						.documentTransformer(document -> {
							document.metadata().put(STRINGS[46], splittingUrl);
							document.metadata().put(STRINGS[17], splittingUrlHash);
							document.metadata().put(STRINGS[47], timestamp);
							document.metadata().put(STRINGS[51], STRINGS[31]);
							document.metadata().put(STRINGS[0], String.valueOf(collection.getCollectionID()));
							document.metadata().put(STRINGS[7], collection.getName());
							if (chunkPermId != null) {
								document.metadata().put(STRINGS[52], chunkPermId);
							}
							return document;
						})
						.documentSplitter(ChunkingConfig.splitter(
								ChunkContext.of(collection, STRINGS[31])))
						.textSegmentTransformer(textSegment ->
								// Create a new segment from the text and its metadata
								TextSegment.from(textSegment.text(), textSegment.metadata())
						)
						.embeddingModel(embeddingModel)
						.embeddingStore(embeddingStore)
						.build();
				// Remove old chunks for this document before re-ingesting
				OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), url);
				// Notify the knowledge graph before re-ingesting (only when enabled)
				if (KnowledgeGraphConfig.isAvailable()
						&& KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					try {
						ChunkEnrichmentListener.getInstance()
								.onDocumentUpdating(url, collection);
					} catch (Exception kgEx) {
						// Best-effort; ingestion proceeds regardless
					}
				}
				// Ingest document
				ingestor.ingest(toTransform);

				// Notify the knowledge graph after ingestion (only when enabled)
				if (KnowledgeGraphConfig.isAvailable()
						&& KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					ChunkEnrichmentListener.getInstance()
							.onDocumentIndexed(url, url, STRINGS[44],
									collection, Instant.now());
				}
			}


		} catch (TikaException | IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String detectCharset(byte[] bytes) throws IOException, TikaException {
		Charset charset = (new AutoDetectReader(new ByteArrayInputStream(bytes))).getCharset();
		String charsetStr = charset.name();
		if (charsetStr == null || charsetStr.equals(""))
			charsetStr = STRINGS[43];
		return charsetStr;
	}

	/**
	 * Builds a {@link PermissionDocument} from the issue's project-level
	 * permission hints (project key, issue key, URL) using the permission
	 * adapter.
	 *
	 * @param issue   the Jira issue
	 * @param docHash the MD5 hash of the document URL
	 * @return the permission document, or {@code null} if permissions are
	 *         disabled, no adapter exists, or mapping fails
	 */
	private PermissionDocument buildPermissionDocument(JiraIssue issue, String docHash) {
		Properties settings = collection.getSettings();
		String permEnabled = settings.getProperty(STRINGS[1], STRINGS[55]);
		if (!Boolean.parseBoolean(permEnabled)) {
			return null;
		}
		try {
			PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(239);
			if (adapter == null) {
				return null;
			}
			Map<String, Object> rawHints = new HashMap<>();
			rawHints.put(STRINGS[4], issue.getIssueKey());
			rawHints.put(STRINGS[53], issue.getUrl());
			rawHints.put(STRINGS[10], issue.getProjectKey());
			PermissionDocument perm = adapter.mapPermission(rawHints, issue.getUrl(), collection.getCollectionID());
			if (perm != null) {
				perm.setDocumentUid(docHash);
			}
			return perm;
		} catch (Exception e) {
			logger.error(STRINGS[21] + e.getMessage());
			return null;
		}
	}

    private static int state;
    private static final String[] STRINGS;
    static {
        String[] table = new String[64];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0003';
        setState(0);
        int pos = -1;
        decode: while (true) {
            int key = 113;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += partLength) < packedLength) {
                                    partLength = packed.charAt(pos);
                                    break;
                                }
                                STRINGS = table;
                                break decode;
                            default:
                                table[count++] = decoded;
                                if ((pos += partLength) < packedLength) {
                                    partLength = packed.charAt(pos);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = "".length();
                                partLength = '\u0006';
                                pos = -1;
                                break;
                        }
                        key = 89;
                        pos++;
                        part = packed.substring(pos, pos + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 69;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 40;
                            break;
                        case 4:
                            mask = 122;
                            break;
                        case 5:
                            mask = 17;
                            break;
                        default:
                            mask = 28;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
    
    public static void setState(int state) {
        JiraIssueIndexer.state = state;
    }

    public static int getState() {
        return JiraIssueIndexer.state;
    }
    
    public static int getFlag() {
        if (getState() == 0) {
            return 24;
        }
        return 0;
    }

}
