package com.dalteria.scanner.akka.business.docusign;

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
import com.dalteria.scanner.akka.to.docusign.DocuSignURLToIndex;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Business logic for indexing DocuSign envelopes into a collection.
 * 
 * Fetches the documents of an envelope using the DocuSign API
 * and indexes them into OpenSearch.
 * 
 */
public class DocuSignPageIndexer {

	private static final String[] strings;

	static {
		// Decodes the class's string table
		String[] decoded = new String[109];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0014';
		int position = -1;
		outer: while (true) {
			int key = 15;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int j = 0;
				while (true) {
					if (charCount <= j) {
						String value = new String(chars).intern();
						switch (mode) {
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
								chunkLength = '\u0004';
								position = -1;
								break;
						}
						key = 48;
						position++;
						chunk = data.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (j % 7) {
						case 0:
							mask = 40;
							break;
						case 1:
							mask = 83;
							break;
						case 2:
							mask = 55;
							break;
						case 3:
							mask = 69;
							break;
						case 4:
							mask = 49;
							break;
						case 5:
							mask = 113;
							break;
						default:
							mask = 101;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					j++;
				}
			}
		}
	}

	private  Collection collection;
	private  SBLogger infoLogger = LogManager.getLogger(strings[91]);
	private  SBLogger errorLogger = LogManager.getLogger(strings[25]);
	private boolean permissionsEnabled = false;


	public DocuSignPageIndexer(final Collection store){
		this.collection = store;
		String permissions = collection.getSettings().getProperty(strings[85]);
		if (permissions == null) {
			permissions = strings[57];
		}
		if (permissions.equals(strings[29])) {
			permissionsEnabled = true;
		}
	}

	/**
	 * Main entry point: fetches envelope documents from DocuSign API and indexes them.
	 */
	public Object index(DocuSignURLToIndex docusignToIndex) throws IOException{
		try {
			// Fetch documents from DocuSign API
			List<Map<String, Object>> documents = fetchDocumentList(docusignToIndex);
			if (documents != null && !documents.isEmpty()){
				for(Map<String,Object> doc : documents){
					indexDocument(docusignToIndex, doc);
				}
			} else {
				// If no documents found via API, index envelope metadata as a single document
				indexEnvelopeMetadata(docusignToIndex);
			}
		} catch (Exception e) {
			errorLogger.errorWithClassInfo(strings[7], e, true, DocuSignPageIndexer.class);
		}
		return docusignToIndex;
	}

	/**
	 * Fetches the list of documents in the envelope from DocuSign API.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> fetchDocumentList(DocuSignURLToIndex docusignToIndex) {
		try {
			try (CloseableHttpClient client2 = HttpClients.createDefault()) {
		
				String url = docusignToIndex.getBaseUri() + String.format(strings[69], docusignToIndex.getAccountId(), docusignToIndex.getEnvelopeId());
				
				HttpGet getDocs = new HttpGet(url);
				getDocs.setHeader(strings[66], strings[56] + docusignToIndex.getAccessToken());
				getDocs.setHeader(strings[103], strings[36]);
				
				CloseableHttpResponse response = client2.execute(getDocs);
				if (response.getCode() == 200) {
					String responseBody = EntityUtils.toString(response.getEntity());
					JSONObject jsonResponse = new JSONObject(responseBody);
					JSONArray envelopeDocuments = jsonResponse.optJSONArray(strings[10]);
					
					if (envelopeDocuments != null) {
						List<Map<String, Object>> docList = new ArrayList<>();
						for (int i = 0; i < envelopeDocuments.length(); i++) {
							JSONObject doc = envelopeDocuments.getJSONObject(i);
							Map<String, Object> docMap = new HashMap<>();
							docMap.put(strings[53], doc.optString(strings[53]));
							docMap.put(strings[95], doc.optString(strings[95]));
							docMap.put(strings[65], doc.optString(strings[60]));
							docMap.put(strings[87], doc.optString(strings[90]));
							docList.add(docMap);
						}
						return docList;
					}
				}
			}
		} catch (Exception e) {
			errorLogger.debug(strings[3] + e.getMessage());
		}
		return null;
	}

	/**
	 * Indexes a single DocuSign document by downloading its content and sending
	 * to OpenSearch via AutoParser + collection.addDocument().
	 */
	private void indexDocument(DocuSignURLToIndex docusignToIndex, Map<String, Object> docInfo) {
		String documentId = (String) docInfo.get(strings[106]);
		String docName = (String) docInfo.get(strings[52]);
		String accountId = docusignToIndex.getAccountId();
		String envelopeId = docusignToIndex.getEnvelopeId();
		
		// Build a unique URL for this document
		String documentUrl = strings[62] + accountId + "" + envelopeId 
				+ "" + documentId;
		
		try {		
			long startTime = System.currentTimeMillis();
			
			// Download document binary from DocuSign
			InputStream documentStream = downloadDocument(docusignToIndex, documentId);
			if (documentStream == null) {
				indexEnvelopeMetadata(docusignToIndex);
				return;
			}
			
			// Get file extension from document name
			String format = IndexerHelper.getFormatFromFileExtenstion(docName);
			if (format.isEmpty()) {
				format = strings[11];
			}
			
			// Write to temp file for AutoParser
			File tempFile = File.createTempFile(strings[24], "" + docName);
			try (FileOutputStream out = new FileOutputStream(tempFile)) {
				IOUtils.copy(documentStream, out);
			}
			documentStream.close();
			
			// Parse with AutoParser
			DocumentParser parser = new AutoParser(tempFile.toURI().toURL());
			
			// Build the JSON document for indexing
			XContentBuilder jsonDocument = XContentFactory.jsonBuilder().startObject();
			jsonDocument.field(strings[34], "" + collection.getCollectionID());
			jsonDocument.field(strings[63], "" + collection.getName());
			jsonDocument.field(strings[9], docName.toLowerCase());
			String indexDate = DateTimeUtils.nowUtcString();
			jsonDocument.field(strings[18], indexDate);
			jsonDocument.field(strings[30], docusignToIndex.getCreatedDateTime() != null ? docusignToIndex.getCreatedDateTime() : indexDate);
			
			// DocuSign-specific fields
			Properties collSettings = collection.getScannerSettings();
			String scheduleIndexing = collSettings.get(strings[37]).toString();
			jsonDocument.field(strings[46], scheduleIndexing);
			jsonDocument.field(strings[104], format);
			
			String dateValue = docusignToIndex.getCompletedDateTime() != null ? 
					docusignToIndex.getCompletedDateTime() : docusignToIndex.getSentDateTime();
			jsonDocument.field(strings[14], dateValue);
			jsonDocument.field(strings[83], dateValue);
			String docUid = DigestUtils.md5Hex(documentUrl);
			jsonDocument.field(strings[23], docUid);
			
			jsonDocument.field(strings[35], documentUrl);
			jsonDocument.field(strings[100], documentUrl);
			jsonDocument.field(strings[32], documentUrl.length());
			
			// Permission handling via PermissionService
			
			PermissionDocument permDoc = buildPermissionDocument(docusignToIndex, docUid);
			String permissionSPID = null;
			
			if (permDoc != null) {
				try {
					permissionSPID = PermissionService.getInstance().indexPermission(permDoc);
					if (permissionsEnabled)
						infoLogger.debug(collection.getName() + strings[61] + permissionSPID);
				} catch (Exception e) {
					errorLogger.error(collection.getName() + strings[8] + e.getMessage());
				}
			}
			
			if (permissionSPID != null) {
				jsonDocument.field(strings[2], permissionSPID);
			}
			
			// Access lists, with defaults when no permission document exists
			String[] allowed_users = permDoc != null && permDoc.getUserAccess() != null
					? permDoc.getUserAccess().toArray(new String[0]) : new String[]{strings[64]};
			jsonDocument.field(strings[27], allowed_users);
			String[] allowed_groups = permDoc != null && permDoc.getRoleAccess() != null
					? permDoc.getRoleAccess().toArray(new String[0]) : new String[]{strings[41]};
			jsonDocument.field(strings[78], allowed_groups);
			String[] allowed_members = permDoc != null && permDoc.getGroupAccess() != null
					? permDoc.getGroupAccess().toArray(new String[0]) : new String[]{strings[41]};
			jsonDocument.field(strings[75], allowed_members);
			
			// Email subject from envelope metadata, falling back to the document name when blank
			String docSubject = docusignToIndex.getEmailSubject() != null && !docusignToIndex.getEmailSubject().trim().isEmpty() 
					? docusignToIndex.getEmailSubject() : docName;
			jsonDocument.field(strings[86], docSubject);
			
			String docTitle = docSubject.length() > 35 ? docSubject.substring(0, 35) : docSubject;
			jsonDocument.field(strings[94], docTitle);
			
			// Parse document content
			String content = parser.parseContent();
			String originalContent = content;
			
			// Content length (at least 1)
			jsonDocument.field(strings[26], "" + Math.max(content.length(), 1));
			
			// Clean up content for the special analyzer
			if (!content.trim().isEmpty()) {
				if (collection.getLanguageCode().equals(strings[48]) && 
						collection.isSpecialAnalyzer()) {
					content = Helper.validateText(content);
					content = content.replaceAll(strings[79], " ");
				}
			}
			String indexedContent = content.replaceAll(strings[42], " ");
			jsonDocument.field(strings[96], indexedContent);
			jsonDocument.field(strings[73], indexedContent);

			// Truncate for display
			String displayContent = content.length() > 256 ? content.substring(0, 256) + strings[102] : content;
			jsonDocument.field(strings[22], displayContent);
			jsonDocument.field(strings[93], true);
			jsonDocument.field(strings[15], collection.getLanguageCode());
			String settingValue = collection.getSettings().getProperty(strings[89], "");
			jsonDocument.field(strings[38], Integer.parseInt(settingValue));
			
			// DocuSign-specific metadata
			jsonDocument.field(strings[0], docusignToIndex.getEnvelopeId());
			jsonDocument.field(strings[105], documentId);
			jsonDocument.field(strings[21], docusignToIndex.getStatus());
			if (docusignToIndex.getSenderEmail() != null) {
				jsonDocument.field(strings[19], docusignToIndex.getSenderEmail());
			}
			
			// Clicks
			int clicks = SearchClientFactory.getClient().getClicks(DigestUtils.md5Hex(documentUrl.trim()));
			jsonDocument.field(strings[76], clicks);

			// Embedding vector: text = subject + display text + content
			try {
				String knnText = combineTextParts(docSubject, displayContent, indexedContent);
				if (knnText != null && !knnText.isEmpty()) {
					jsonDocument.field(strings[20], knnText);
					var embedding = EmbeddingModelSingleton.getInstance().embed(knnText);
					List<Float> vector = embedding.content().vectorAsList();
					jsonDocument.field(strings[84], vector);
				}
			} catch (Exception ex) {
				errorLogger.error(collection.getName() + strings[88] + ex.getMessage());
			}
			
			jsonDocument.endObject();
			
			// Send to OpenSearch
			boolean isNew = collection.addDocument(jsonDocument, DigestUtils.md5Hex(documentUrl), DigestUtils.md5Hex(content));
			
			if (isNew) {
				// Restore MRank for the document
				MRankServiceImpl.getInstance().restoreMRankForDoc(documentUrl, collection.getName(), collection.getFileName());
				if (permissionsEnabled) {
					long timeToIndex = System.currentTimeMillis() - startTime;
					infoLogger.info(collection.getName() + strings[31]
							+ documentUrl + strings[6] + timeToIndex + strings[51]);
				}
			}
			
			// Index content for RAG (LangChain4j)
			if (collection.isRagEnabled()) {
				indexRAG(content, originalContent, format, documentUrl, permissionSPID);
			}
			
			parser.close();
			
			// Clean up temp file
			tempFile.delete();
			
		} catch (Exception e) {
			errorLogger.error(collection.getName() + strings[50] + documentUrl 
					+ strings[59] + e.getMessage());
		}
	}

	/**
	 * Indexes parsed document content for RAG by chunking and embedding it.
	 */
	private void indexRAG(String content, String contentWithCoordinates, String format,
			String documentUrl, String permissionSPID) {
		try {
			DecimalFormat df = new DecimalFormat(strings[70]);
			String collectionFormatID = df.format(collection.getCollectionID());
			String indexCollectionName = strings[68] + collectionFormatID;
			String indexName = indexCollectionName + strings[107];
			
			OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
			SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
					.openSearchClient(client)
					.indexName(indexName)
					.build();
			EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
			TextDocumentParser parser = new TextDocumentParser();

			String uid = DigestUtils.md5Hex(documentUrl.trim());
			String ragContent;
			if (ChunkingConfig.preserveStructure(collection)) {
				ragContent = ChunkingConfig.normalizeForChunking(Helper.validateText(contentWithCoordinates));
			} else {
				ragContent = StringUtils.normalizeSpace(content.replaceAll(strings[108], ""));
			}
			Document doc = parser.parse(IOUtils.toInputStream(ragContent, StandardCharsets.UTF_8));
			final String urlValue = documentUrl;
			final String uidValue = uid;
			final String permissionSPIDValue = permissionSPID;
			final String contentTypeValue = format;
			final String indexDate = DateTimeUtils.nowUtcString();

			EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
					.documentTransformer(document -> {
						document.metadata().put(FieldsEnum.URL.toString(), urlValue);
						document.metadata().put(FieldsEnum.UID.toString(), uidValue);
						document.metadata().put(FieldsEnum.INDEXDATE.toString(), indexDate);
						document.metadata().put(FieldsEnum.CONTENTTYPE.toString(), contentTypeValue);
						document.metadata().put(FieldsEnum.COL.toString(), String.valueOf(collection.getCollectionID()));
						document.metadata().put(FieldsEnum.COLNAME.toString(), collection.getName());
						if (permissionSPIDValue != null) {
							document.metadata().put(strings[67], permissionSPIDValue);
						}
						return document;
					})
					.documentSplitter(ChunkingConfig.splitter(
							ChunkContext.of(collection, format)))
					.textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
					.embeddingModel(embeddingModel)
					.embeddingStore(embeddingStore)
					.build();

			OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), uidValue);
			boolean graphEnabled = KnowledgeGraphConfig.isAvailable()
					&& KnowledgeGraphConfig.isEnabledForCollection(collection);
			if (graphEnabled) {
				try {
					ChunkEnrichmentListener.getInstance().onDocumentUpdating(uidValue, collection);
				} catch (Exception enrichEx) {
					// enrichment failures do not stop indexing
				}
			}
			ingestor.ingest(doc);
			if (KnowledgeGraphConfig.isAvailable()
					&& KnowledgeGraphConfig.isEnabledForCollection(collection)) {
				ChunkEnrichmentListener.getInstance().onDocumentIndexed(
						uidValue, documentUrl, contentTypeValue, collection, Instant.now());
			}
		} catch (Exception e) {
			errorLogger.error(strings[5] + e.getMessage());
		}
	}

	private String combineTextParts(String subject, String title, String content) {
		StringBuilder combined = new StringBuilder();
		if (subject != null && !subject.isEmpty()) {
			combined.append(subject).append(" ");
		}
		if (title != null && !title.isEmpty()) {
			combined.append(title).append(" ");
		}
		if (content != null && !content.isEmpty()) {
			String limitedContent = content.length() > 2000 ? content.substring(0, 2000) : content;
			combined.append(limitedContent);
		}
		return combined.toString().trim();
	}
	/**
	 * Indexes a minimal document with the envelope info, used when no
	 * document content is available.
	 */
	private void indexEnvelopeMetadata(DocuSignURLToIndex docusignToIndex) {
		String envelopeUrl = strings[17] + docusignToIndex.getAccountId() + "" + docusignToIndex.getEnvelopeId();
		
		try {
			XContentBuilder jsonDocument = XContentFactory.jsonBuilder().startObject();
			jsonDocument.field(strings[47], "" + collection.getCollectionID());
			jsonDocument.field(strings[99], "" + collection.getName());
			jsonDocument.field(strings[44], DateTimeUtils.nowUtcString());
			jsonDocument.field(strings[54], docusignToIndex.getCreatedDateTime());
			
			Properties collSettings = collection.getScannerSettings();
			String scheduleIndexing = collSettings.get(strings[71]).toString();
			jsonDocument.field(strings[82], scheduleIndexing);
			jsonDocument.field(strings[92], strings[80]);
			
			String dateValue = docusignToIndex.getCompletedDateTime() != null ? 
					docusignToIndex.getCompletedDateTime() : docusignToIndex.getSentDateTime();
			jsonDocument.field(strings[72], dateValue);
			jsonDocument.field(strings[13], dateValue);
			jsonDocument.field(strings[97], DigestUtils.md5Hex(envelopeUrl));
			jsonDocument.field(strings[40], envelopeUrl);
			
			jsonDocument.field(strings[98], docusignToIndex.getEmailSubject());
			
			jsonDocument.field(strings[4], docusignToIndex.getEnvelopeId());
			jsonDocument.field(strings[12], docusignToIndex.getStatus());
			

			String[] senderEmails = new String[]{
				docusignToIndex.getSenderEmail() != null ? docusignToIndex.getSenderEmail() : strings[58]
			};
			jsonDocument.field(strings[77], senderEmails);
			
			jsonDocument.field(strings[74], new String[]{strings[33]});
			jsonDocument.field(strings[28], new String[]{strings[41]});
			
			jsonDocument.endObject();
			
			collection.addDocument(jsonDocument, DigestUtils.md5Hex(envelopeUrl), 
					DigestUtils.md5Hex(docusignToIndex.getEnvelopeId()));
			
		} catch (Exception e) {
			errorLogger.error(strings[49] + e.getMessage());
		}
	}

	/**
	 * Downloads a document from DocuSign as binary bytes.
	 */
	private InputStream downloadDocument(DocuSignURLToIndex docusignToIndex, String documentId) {
		try {
			try (CloseableHttpClient client = HttpClients.createDefault()) {
				String url = docusignToIndex.getBaseUri() + String.format(strings[45], docusignToIndex.getAccountId(),
						docusignToIndex.getEnvelopeId(), documentId);
				
				HttpGet getDoc = new HttpGet(url);
				getDoc.setHeader(strings[16], strings[43] + docusignToIndex.getAccessToken());
				
				CloseableHttpResponse response = client.execute(getDoc);
				if (response.getCode() == 200) {
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					return new ByteArrayInputStream(bytes);
				}
			}
		} catch (Exception e) {
			errorLogger.debug(strings[101] + e.getMessage());
		}
		return null;
	}

	/** Key of the permission map holding the envelope id. */
	public static String getPermissionEnvelopeIdKey() {
		return strings[81];
	}

	/** Key of the permission map holding the sender's email. */
	public static String getPermissionSenderEmailKey() {
		return strings[39];
	}

	/**
	 * Builds a PermissionDocument using the DocuSign PermissionAdapter.
	 */
	private PermissionDocument buildPermissionDocument(DocuSignURLToIndex docusignToIndex, String documentUid) {
		try {
			PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(232);
			if (adapter != null) {
				Map<String, Object> metadata = new HashMap<>();
				metadata.put(strings[81], docusignToIndex.getEnvelopeId());
				metadata.put(strings[39], docusignToIndex.getSenderEmail());
				PermissionDocument permDoc = adapter.mapPermission(
						metadata, docusignToIndex.getEnvelopeId(), collection.getCollectionID());
				if (permDoc != null) {
					permDoc.setDocumentUid(documentUid);
					return permDoc;
				}
			}
		} catch (Exception e) {
			errorLogger.debug(strings[55] + e.getMessage());
		}
		
		// No permission document available
		if (permissionsEnabled) {
			errorLogger.info(strings[1]);
		}
		return null;
	}

}
