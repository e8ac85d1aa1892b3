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
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.RecursiveMetadataParser;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.business.filesystem.ImageExtractor;
import com.dalteria.scanner.akka.business.filesystem.PSTIndexer;
import com.dalteria.searchai.chunking.ChunkContext;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.searchai.utils.ChunkingConfig;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;
import com.dalteria.util.RootURL;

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
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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

public class FastFileIndexer {

	private DocumentParser documentParser = null;
	private File file = null;
	private Collection collection = null;
	private Hashtable documentCache = new Hashtable();
	private boolean timingEnabled = false;
	private SBLogger infoLogger = null, errorLogger = null;
	private String domain = "";
	private CodepageDetectorProxy codepageDetector = null;
	private PSTIndexer pstIndexer = null;
	private String parentID = null;
	private String extractionPath = null;
	private String unTouchedFileName = null;

	private static final String[] lookupStrings;

	// Decodes the class's string table.
	static {
		String[] decoded = new String[43];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0003';
		int position = -1;
		int key = 16;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 124;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 41;
					break;
				case 3:
					mask = 12;
					break;
				case 4:
					mask = 110;
					break;
				case 5:
					mask = 78;
					break;
				default:
					mask = 21;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u000f';
			position = -1;
			key = 115;
			lastPart = true;
		}
		lookupStrings = decoded;
	}

	public FastFileIndexer(DocumentParser documentParser, File file,
			Collection collection) {
		this.documentParser = documentParser;
		this.collection = collection;
		this.file = file;

		infoLogger = LogManager.getLogger(lookupStrings[26]);
		errorLogger = LogManager.getLogger(lookupStrings[11]);
		domain = RootURL.getDomainMapping(collection.getMappedUrls(),
				file.getAbsolutePath());
		codepageDetector = CodepageDetectorProxy.getInstance();
		codepageDetector.add(new ParsingDetector(false));
		codepageDetector.add(JChardetFacade.getInstance());
		codepageDetector.add(ASCIIDetector.getInstance());
		pstIndexer = new PSTIndexer(collection, infoLogger, errorLogger,
				timingEnabled, documentCache, codepageDetector);
	}

	private String extractMetadata(XContentBuilder listObj, String title) {
		try {
			HashMap metaHM = documentParser.parseMetaData();
			if (metaHM != null) {
				Iterator it = metaHM.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry) it.next();
					listObj.field("" + pairs.getKey(), "" + pairs.getValue());
					String currentKey = ((String) pairs.getKey()).trim();
					if (currentKey.equals(lookupStrings[40])) {
						title = ((String) pairs.getValue()).trim();
					}
				}
			}
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
		}
		return title;
	}

	private String resolveTitle(String title, String filename) {
		try {
			if (title != null && !title.trim().equals("")) {
				return title;
			}
			title = documentParser.parseTitle();
			if (title == null || title.trim().equals("")) {
				title = filename;
			}
			title = title.trim();
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
		}
		return title;
	}

	private String truncateAlpha(String title) {
		if (title.length() > 35) {
			title = title.substring(0, 35);
		}
		return title;
	}

	public void indexPSTFile() {
		String filePath = file.getAbsolutePath();
		TikaPSTIndexer obj = new TikaPSTIndexer(filePath, collection, file);
		obj.parse();
	}

	public void indexRecursive(File in, Collection collection, String format)
			throws IOException {
		Parser parser = new AutoDetectParser();
		RecursiveMetadataParser recursiveMetdataParser = new RecursiveMetadataParser(
				parser, in, collection, documentCache, format,
				this.domain);
		ParseContext context = new ParseContext();
		context.set(Parser.class, recursiveMetdataParser);

		DefaultHandler handler = new DefaultHandler();
		Metadata metadata = new Metadata();
		InputStream stream = TikaInputStream.get(in);

		try {
			recursiveMetdataParser
					.parse(stream, handler, metadata, context);
		} catch (SAXException e) {
			errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
		} catch (TikaException e) {
			errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
		} finally {
			stream.close();
		}
	}

	public void index(String parentID, String extractionPath,
			String unTouchedFileName) {
		this.parentID = parentID;
		this.extractionPath = extractionPath;
		this.unTouchedFileName = unTouchedFileName;
		index();
	}

	public void index() {
		if (documentParser != null) {
			long startTime = System.currentTimeMillis();
			try {
				XContentBuilder listObj = XContentFactory.jsonBuilder()
						.startObject();
				Properties scannerSettings = this.collection
						.getScannerSettings();
				String logProperty = this.collection.getSettings().getProperty(
						lookupStrings[25]);

				if ((logProperty != null)
						&& logProperty.equals(lookupStrings[20])) {
					timingEnabled = true;
				}
				String filePath = file.getAbsolutePath().toLowerCase().trim();
				String docID = DigestUtils.md5Hex(filePath);
				Date lastModified = Helper.getModifiedDate(file);
				String lastModifiedStr = Helper.getModifiedDateString(file);
				String existingLastModifiedDateStr = (String) documentCache
						.get(docID);
				long fileLength = file.length();
				String docType = Helper.getFormat(file);
				String title = "";
				String url = "";
				if (existingLastModifiedDateStr != null) {
					documentCache.remove(docID);
					ZonedDateTime existingLastModifiedDate = DateTimeUtils.parseIso(existingLastModifiedDateStr);
					if (lastModified.compareTo(Date.from(existingLastModifiedDate.toInstant())) > 0) {
						infoLogger.info(this.collection.getName()
								+ lookupStrings[41]
								+ file.toURI().toString()
								+ lookupStrings[31]
								+ lastModifiedStr + "");
					} else {
						infoLogger.info(this.collection.getName()
								+ lookupStrings[15]
								+ file.toURI().toString()
								+ lookupStrings[28]
								+ lastModifiedStr + "");
						return;
					}
					url = FileSystemIndexer.getMappedUrl(file, domain, collection);
				} else {
					url = FileSystemIndexer.getMappedUrl(file, domain, collection);
				}

				listObj.field(FieldsEnum.UID.toString(), docID);
				if (this.parentID != null) {
					listObj.field(FieldsEnum.PARENT.toString(), this.parentID);
				}
				if (this.extractionPath != null) {
					listObj.field(lookupStrings[33],
							this.extractionPath + File.separator
									+ this.unTouchedFileName);
				}
				listObj.field(FieldsEnum.OLD_UID.toString(), filePath);
				listObj.field(FieldsEnum.URL.toString(), url);
				listObj.field(FieldsEnum.COL.toString(),
						String.valueOf(collection.getCollectionID()));
				listObj.field(FieldsEnum.COLNAME.toString(),
						String.valueOf(collection.getName()));
				listObj.field(FieldsEnum.FILENAME.toString(), file.getName().toLowerCase());
				listObj.field(FieldsEnum.LASTMODIFIED.toString(),
						Helper.getDateStringToIndex(file));
				listObj.field(FieldsEnum.SORTDATE.toString(),
						Helper.getDateStringToIndex(file));
				listObj.field(FieldsEnum.INDEXDATE.toString(),
						Helper.getCurrentDate());
				listObj.field(FieldsEnum.SIZE.toString(), fileLength);

				if (documentParser.parseKeywords() != null) {
					listObj.field(FieldsEnum.KEYWORDS.toString(),
							documentParser.parseKeywords());
				}
				listObj.field(FieldsEnum.CONTENTTYPE.toString(), docType);

				title = extractMetadata(listObj, title);

				listObj.field(FieldsEnum.TITLE.toString(),
						resolveTitle(title, file.getName()));

				listObj.field(FieldsEnum.ALPHA.toString(), truncateAlpha(title));

				String content = "";
				if (documentParser.parseContent() != null) {
					content = documentParser.parseContent();
				}

				if (!content.trim().equals("")
						&& this.collection
								.getLanguageCode()
								.equals(lookupStrings[35]))
					content = Helper.validateText(content);

				boolean isEmptyContent = title.equals(file.getName());

				if (isEmptyContent) {
					listObj.field(lookupStrings[3],
							title + " " + content.toLowerCase());
					listObj.field(lookupStrings[34], content);
				} else {
					listObj.field(lookupStrings[7],
							title + " " + file.getName() + " " + content.toLowerCase());
					listObj.field(lookupStrings[29],
							Helper.encodeHTML(content.replaceAll(lookupStrings[0], " ")));
				}

				String cacheType = scannerSettings
						.getProperty(lookupStrings[2]);
				if (cacheType == null)
					cacheType = lookupStrings[27];
				if ((cacheType != null)
						&& cacheType.equals(lookupStrings[37]))
					listObj.field(lookupStrings[39], content);

				String descriptionSetting = scannerSettings
						.getProperty(lookupStrings[22]);
				if (descriptionSetting == null)
					descriptionSetting = lookupStrings[36];

				if (descriptionSetting
						.equals(lookupStrings[37])) {
					String md5DocContent = DigestUtils.md5Hex(content);
					listObj.field(lookupStrings[32], md5DocContent);
				}

				String description = documentParser.parseDescription();

				boolean isDescriptionEmpty = description.trim().equals("");

				if (!isDescriptionEmpty
						&& this.collection.getLanguageCode().equals(
								lookupStrings[6])) {
					description = Helper.validateText(description);
				}
				isDescriptionEmpty = description.equals("");

				if (isDescriptionEmpty) {
					if (content.length() > 256) {
						description = content.substring(0, 256) + lookupStrings[8];
					} else {
						description = content;
					}
				}
				listObj.field(lookupStrings[5], description);
				listObj.field(lookupStrings[18],
						this.collection.getLanguageCode());

				isDescriptionEmpty = true;

				int user_score = 1;
				try {
					String score = this.collection.getSettings().getProperty(
							lookupStrings[19]);
					if (score == null)
						score = "";
					user_score = Integer.parseInt(score);
				} catch (Exception e) {
					user_score = 1;
				}

				listObj.field(lookupStrings[4], user_score);

				listObj.endObject();

				String md5DocContent = DigestUtils.md5Hex(content);

				String loggerThumbnailProcess = this.collection
						.getScannerSettings().getProperty(lookupStrings[42],
								lookupStrings[36]);
				boolean ui_process_thumb=Boolean.parseBoolean(loggerThumbnailProcess);
				boolean thumbnailInDoc = ImageExtractor
						.indexWithOptionalImageDescription(collection,
								listObj, docID, md5DocContent, docType,
								url, ui_process_thumb, true);

				if (collection.isRagEnabled()) {
					DecimalFormat formatter = new DecimalFormat(lookupStrings[17]);
					String formattedID = formatter.format(collection.getCollectionID());
					String indexName = lookupStrings[9] + formattedID;
					indexName = indexName + lookupStrings[1];
					OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
					SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
							.openSearchClient(client)
							.indexName(indexName)
							.build();
					EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
					TextDocumentParser parser = new TextDocumentParser();
					String textToChunk = ChunkingConfig.preserveStructure(collection)
							? ChunkingConfig.normalizeForChunking(content)
							: StringUtils.normalizeSpace(content.replaceAll(lookupStrings[24], ""));
					Document document = parser.parse(IOUtils.toInputStream(textToChunk, StandardCharsets.UTF_8));
					final String ingestedDocUrl = file.toURI().toString();
					final String ingestedDocId = DigestUtils.md5Hex(docID.trim());
					final String ingestedDocType = docType;
					EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
						.documentTransformer(doc -> {
							dev.langchain4j.data.document.Metadata metadata = doc.metadata();
							metadata.put(lookupStrings[14], ingestedDocUrl);
							doc.metadata().put(lookupStrings[38], ingestedDocId);
							doc.metadata().put(lookupStrings[13], Instant.now().toString());
							doc.metadata().put(lookupStrings[23], ingestedDocType);
							doc.metadata().put(lookupStrings[21], String.valueOf(collection.getCollectionID()));
							doc.metadata().put(lookupStrings[10], collection.getName());
							return doc;
						})
						.documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, ingestedDocType)))
						.textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
						.embeddingModel(embeddingModel)
						.embeddingStore(embeddingStore)
						.build();
					OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), ingestedDocId);
					if (KnowledgeGraphConfig.isAvailable()
							&& KnowledgeGraphConfig.isEnabledForCollection(collection)) {
						try {
							ChunkEnrichmentListener.getInstance()
									.onDocumentUpdating(ingestedDocId, collection);
						} catch (Exception kgException) {
						}
					}
					ingestor.ingest(document);
					if (KnowledgeGraphConfig.isAvailable()
							&& KnowledgeGraphConfig.isEnabledForCollection(collection)) {
						ChunkEnrichmentListener.getInstance()
								.onDocumentIndexed(ingestedDocId, ingestedDocUrl, ingestedDocType,
										collection, Instant.now());
					}
				}

				long endTime = System.currentTimeMillis();
				if (timingEnabled && thumbnailInDoc) {
					infoLogger.info(this.collection.getName()
							+ lookupStrings[12]
							+ file.toURI().toString()
							+ lookupStrings[16]
							+ (endTime - startTime) + lookupStrings[30]);
				}
			} catch (IOException e) {
				errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
			} catch (CollectionException e) {
				errorLogger.errorWithClassInfo("", e, false, FastFileIndexer.class);
			}
		}
	}

}
