package com.dalteria.scanner.archive;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.log.CustomLog;
import com.dalteria.log.CustomLogManager;
import com.dalteria.scanner.storm.file.EmbeddedFileExtractor;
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
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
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

public class ArchivePSTIndexer {
	private static final String[] STRINGS;

	private String url;
	private Collection collection = null;
	private InputStream stream;
	private File file;
	private SBLogger infoLogger = null;
	private SBLogger errorLogger = LogManager.getLogger(STRINGS[12]);

	// Decodes the string table used by this class
	static {
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u0005';
		int pos = -1;
		outer: while (true) {
			int key = 87;
			pos++;
			String part = data.substring(pos, pos + partLength);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 26;
						break;
					case 2:
						mask = 7;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 81;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
				case 0:
					decoded[count++] = value;
					if ((pos += partLength) < dataLength) {
						partLength = data.charAt(pos);
						break;
					}
					STRINGS = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += partLength) < dataLength) {
						partLength = data.charAt(pos);
						continue outer;
					}
					data = "";
					dataLength = "".length();
					partLength = '\u000e';
					pos = -1;
					break;
				}
				key = 29;
				pos++;
				part = data.substring(pos, pos + partLength);
				stage = 0;
			}
		}
	}


	public ArchivePSTIndexer(String url, Collection collection, File file) {
		super();
		this.url = url;
		this.collection = collection;
		this.file = file;
		this.infoLogger = LogManager.getLogger(STRINGS[0]);
	}

	

	private String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return DateTimeUtils.formatIso(date);
	}

	public void parse()  {
		try {



			String format=Helper.getFormat(file);

			/* Get the collection Settings */
			Properties settings = collection.getSettings();
			String ignoresentmailfolder=settings.getProperty(STRINGS[22]);
			String ignoredeletedfolder=collection.getSettings().getProperty(STRINGS[16]);
			ArchivePSTParser parser = new ArchivePSTParser();
			Metadata metadata = new Metadata();
			ContentHandler handler = new BodyContentHandler(-1);
			// open a new stream
			stream = new BufferedInputStream(new FileInputStream(new File(url)));

			ParseContext context = new ParseContext();
			EmbeddedFileExtractor embeddedFileExtractor = new EmbeddedFileExtractor(context,collection,format);
			embeddedFileExtractor.setUrl(url);
			context.set(EmbeddedDocumentExtractor.class, embeddedFileExtractor);
			context.set(Parser.class, new AutoDetectParser());
			
			CustomLog log = CustomLogManager.getLog(collection.getName());
			
			// parse the stream using the custom pstparser
			log.log(STRINGS[15] + file.getAbsolutePath());
			parser.parse(stream, handler, metadata, context, FilenameUtils.getBaseName(file.getName()),ignoresentmailfolder,ignoredeletedfolder,log,file.getAbsolutePath());

			// Skip indexing for this format or for Tika streams
			if (format.equalsIgnoreCase(STRINGS[24]) || stream instanceof TikaInputStream) {
				return;
			}

			long start = System.currentTimeMillis();
			// build elasticSearch Structure
			XContentBuilder jsonBuilder;


			jsonBuilder = XContentFactory.jsonBuilder().startObject();

			String md5 = DigestUtils.md5Hex(url);
			jsonBuilder.field(FieldsEnum.UID.toString(), md5);
			jsonBuilder.field(FieldsEnum.URL.toString(), STRINGS[3] +url);
			jsonBuilder.field(FieldsEnum.COL.toString(), collection.getCollectionID());
			jsonBuilder.field(FieldsEnum.COLNAME.toString(), collection.getName());
			jsonBuilder.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));


			jsonBuilder.field(FieldsEnum.SIZE.toString(), file.length());
			jsonBuilder.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[19]);
			jsonBuilder.field(FieldsEnum.FROM.toString(), metadata.get(STRINGS[14]));
			jsonBuilder.field(FieldsEnum.TO.toString(), metadata.get(STRINGS[25]));
			jsonBuilder.field(FieldsEnum.HEADERS.toString(), metadata.get(STRINGS[28]));
			jsonBuilder.field(FieldsEnum.MESSAGEID.toString(), metadata.get(STRINGS[1]));
			jsonBuilder.field(FieldsEnum.FILENAME.toString(), file.getName());
			jsonBuilder.field(FieldsEnum.BCC.toString(), metadata.get(STRINGS[11]));
			jsonBuilder.field(FieldsEnum.CC.toString(), metadata.get(STRINGS[8]));
			jsonBuilder.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
			jsonBuilder.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(STRINGS[29]));
			jsonBuilder.field(STRINGS[5], metadata.get(STRINGS[30]));
			jsonBuilder.field(FieldsEnum.CONTENT.toString(), handler.toString());
			jsonBuilder.field(FieldsEnum.CONTEXT.toString(), handler.toString());
			String content=handler.toString();
			
			boolean isEnabled = (CollectionManager.getInstance().isEncryptionEnabled() && this.collection.isEncryptedCollection()) == true;
			if (isEnabled) {
				String encryptedtext = CollectionManager.getInstance().getAESAlgorithm().encrypt2(content, this.collection.getAccesskey());
				jsonBuilder.field(STRINGS[2], encryptedtext);
			}
			jsonBuilder.field(FieldsEnum.MD5.toString(), md5);
			jsonBuilder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
			jsonBuilder.field(FieldsEnum.DESCRIPTION.toString(), STRINGS[17]);
			jsonBuilder.field(FieldsEnum.LASTMODIFIED.toString(), this.formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
			jsonBuilder.field(FieldsEnum.SORTDATE.toString(), this.formatDate(metadata.getDate(TikaCoreProperties.CREATED)));



			int termBoost = 1;
			try {
				String _boost = collection.getSettings().getProperty(STRINGS[9]);
				if(_boost==null) _boost="";
				termBoost = Integer.parseInt(_boost);
			} catch (Exception e) {
				termBoost = 1;
			}
			jsonBuilder.field(FieldsEnum.SB_BOOST.toString().toLowerCase(), termBoost);
			jsonBuilder.endObject();
			try {
				boolean result = this.collection.addDocumentsToBulk(jsonBuilder, url,md5);
				if(this.collection.isRagEnabled()) {
					DecimalFormat df = new DecimalFormat(STRINGS[4]);
					String colid = df.format(this.collection.getCollectionID());
					String indexNamePrefix = STRINGS[26]+colid;
					String indexname= indexNamePrefix+STRINGS[10];
					OpenSearchClient client = OpensearchJavaClient.getInstance().getClient();
					SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder().openSearchClient(client).indexName(indexname).build();
					EmbeddingModel embeddingModel=null;
					embeddingModel = EmbeddingModelSingleton.getInstance();
					TextDocumentParser parser2 = new TextDocumentParser();
					content = ChunkingConfig.preserveStructure(this.collection) ? ChunkingConfig.normalizeForChunking(Helper.validateText(content)) : StringUtils.normalizeSpace(content.replaceAll(STRINGS[6], ""));
					Document document = parser2.parse(IOUtils.toInputStream(content, StandardCharsets.UTF_8));
			    	String _resourceName=STRINGS[20]+url;
			    	String finalisUID = DigestUtils.md5Hex(md5.trim());
					// Prepare the ingestor according to the splitter.
					String resourceName = _resourceName;
					String finalISUID = finalisUID;
					EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
					    .documentTransformer((Document doc) -> {
					    	
					    	doc.metadata().put(FieldsEnum.URL.toString(), resourceName.toString());
					    	doc.metadata().put(FieldsEnum.UID.toString(), finalISUID);
					    	doc.metadata().put(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
					    	doc.metadata().put(FieldsEnum.CONTENTTYPE.toString(),STRINGS[23]);
					    	doc.metadata().put(FieldsEnum.COL.toString(),String.valueOf(collection.getCollectionID()));
							doc.metadata().put(FieldsEnum.COLNAME.toString(),collection.getName());
					       return doc;
					    })
					    .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, STRINGS[19])))
					    .textSegmentTransformer(textSegment -> TextSegment.from(
					            textSegment.text(),
					            textSegment.metadata()))
					    .embeddingModel(embeddingModel)
					    .embeddingStore(embeddingStore)
					    .build();
					 // Re-index must fully replace chunks for this doc, so the old chunks are deleted first.
					 OpensearchJavaClient.deleteChunksForDocument(this.collection.getCollectionID(), finalisUID);
					// Knowledge Graph: notify the listener before the document is re-ingested.
					if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
						try {
							ChunkEnrichmentListener.getInstance().onDocumentUpdating(finalisUID, this.collection);
						} catch (Exception ingestError) {
							this.errorLogger.error(STRINGS[27] + finalisUID + STRINGS[13] + ingestError.getMessage());
						}
					}
					ingestor.ingest(document);
					// Mark the doc KG-indexed after the ingest.
					if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(this.collection)) {
						ChunkEnrichmentListener.getInstance().onDocumentIndexed(finalisUID, resourceName, STRINGS[19], this.collection, Instant.now());
					}
				}
				long end = System.currentTimeMillis();
				if (result) {
					infoLogger.info(this.collection.getName() + STRINGS[7] + this.url + STRINGS[18] + (end - start) + STRINGS[21]);
				}
			} catch (CollectionException e) {
				errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
			}

		} catch (FileNotFoundException e1) {
			errorLogger.errorWithClassInfo("", e1, false, ArchivePSTIndexer.class);
		} catch (SAXException e) {
			errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
		} catch (TikaException e) {
			errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
		} catch (IOException e) {
			errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
		} catch (Exception e) {
			errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				errorLogger.errorWithClassInfo("", e, false, ArchivePSTIndexer.class);
			}
		}

	}
	

}
