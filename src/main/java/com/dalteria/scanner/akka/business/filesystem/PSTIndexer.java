/*
 * Indexes the mail in an Outlook PST folder tree into the collection's search index, with each
 * message and each attachment as its own document, and also into a per-collection embedding index
 * when RAG is enabled. processPSTFolder walks the folders depth first and builds an
 * EmailIndexerMessage from each message's transport headers and PST fields. It writes each
 * attachment to a file under the collection base path and passes it to indexAttachment, then
 * passes the message to indexEmail. Both index methods take from the shared currentIndex table the
 * stored date for the document's key and skip documents that are not newer. Field names, setting
 * keys and log texts are positions in the STRINGS table, which is filled once when the class
 * loads.
 */
package com.dalteria.scanner.akka.business.filesystem;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.fs.AttachmentIndexerMessage;
import com.dalteria.scanner.fs.EmailIndexerMessage;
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

import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class PSTIndexer {

	/**
	 * Used by getPermissionDocument for settings; the two index methods read the collection
	 * carried by their message instead.
	 */
	private Collection collection ;
	/**
	 * Error logger; it also receives the errors swallowed inside header parsing and message
	 * fetching.
	 */
	private SBLogger sLogger = null;
	/**
	 * Info logger for skip, reindex and timing messages.
	 */
	private SBLogger iLogger = null;

	/**
	 * Passed to IndexerHelper.getCharSet to choose the charset of each extracted attachment file.
	 */
	private CodepageDetectorProxy codepageDetector = null;

	/**
	 * Copied into every AttachmentIndexerMessage; indexAttachment checks both that copy and this
	 * field for its separate debug logs.
	 */
	private boolean debug = false;

	/**
	 * Maps a document key (the md5 uid for emails, the file URL string for attachments) to a
	 * stored ISO date string. The constructor replaces it with the caller's table, so removals
	 * made here are seen by the caller; after a run, only keys this indexer never reached are
	 * left.
	 */
	private Hashtable currentIndex = new Hashtable();

	/**
	 * Interned texts addressed by fixed index; shifting an index changes which field name, setting
	 * key, date pattern or log fragment a call site uses.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used throughout this class.
	static {
		String[] decoded = new String[185];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// The first chunk has a fixed length of 6; every later chunk length is read from the
		// character just before that chunk.
		int chunkLength = 6;
		int offset = -1;
		outer:
		while (true) {
			// Key for the first packed text; the second text is decoded with key 102 below.
			int key = 69;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int part = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					// The mask cycles every 7 characters, so each character is XORed with key ^
					// mask for its position modulo 7.
					switch (k % 7) {
						case 0:
							mask = 26;
							break;
						case 1:
							mask = 82;
							break;
						case 2:
							mask = 62;
							break;
						case 3:
							mask = 78;
							break;
						case 4:
							mask = 45;
							break;
						case 5:
							mask = 46;
							break;
						default:
							mask = 7;
							break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				// Decoded chunks fill the slots in order, so the order of the packed texts fixes
				// every STRINGS index.
				decoded[count++] = new String(chars).intern();
				offset += chunkLength;
				// part is -1 while the first packed text is read and 0 while the second is read.
				// When the first text runs out, the decoder switches to the second text with chunk
				// length 8 and key 102, and it stops once the second text is used up.
				if (part == 0) {
					if (offset >= packedLength) {
						break outer;
					}
					chunkLength = packed.charAt(offset);
				} else {
					if (offset < packedLength) {
						chunkLength = packed.charAt(offset);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = 8;
					offset = -1;
				}
				key = 102;
				offset++;
				chunk = packed.substring(offset, offset + chunkLength);
				part = 0;
			}
		}
		STRINGS = decoded;
	}

	/**
	 * Stores the collaborators. hash becomes currentIndex by reference and is not copied.
	 */
	public PSTIndexer(Collection col, SBLogger iLogger, SBLogger sLogger, boolean isDebug, Hashtable hash, CodepageDetectorProxy cpDetector)
	{
		this.collection = col;
		this.sLogger = sLogger;
		this.iLogger = iLogger;
		this.debug = isDebug;
		this.currentIndex = hash;
		this.codepageDetector = cpDetector;
		// Gives ImageExtractor a two-slot logger array, with both slots null, when no loggers are
		// registered yet.
		if(SBLogger.getLoggers() == null) {
			ImageExtractor.setLoggers( new SBLogger[2] );
		}
	}

	/**
	 * Handles subfolders before this folder's own messages, so a child's mail is indexed before
	 * its parent's. Each recursive call has its own catch-all, so a failure inside one subfolder
	 * ends only that subfolder and the parent goes on. Any exception in this folder's own message
	 * loop silently ends the processing of this folder.
	 */
	public void processPSTFolder( String file , PSTFolder folder , String foldername) throws PSTException, IOException, MessagingException {

		try {
			if(folder.hasSubfolders()) {
				Vector<PSTFolder> childFolders = folder.getSubFolders();
				for (PSTFolder childFolder : childFolders) {
					processPSTFolder(file,childFolder,foldername);
				}
			}
			// A folder with no messages is left after its subfolders have been handled.
			if (folder.getContentCount() <= 0) {
				return;
			}

			// getNextChild moves a cursor through the folder; the loop ends when it returns null
			// or when the fetch at the bottom throws.
			PSTMessage email = (PSTMessage)folder.getNextChild();
			while ( email != null) {
				String header = email.getTransportMessageHeaders() ;

				// The transport headers are parsed into a MimeMessage only to enumerate header
				// lines and read the sent date; subject and body come from the PST message itself.
				Session s = Session.getDefaultInstance(new Properties());
				ByteArrayInputStream is = new ByteArrayInputStream(header.getBytes());
				MimeMessage message = new MimeMessage(s, is);
				String fromheader = "";
				String toheader= "";
				String ccheader= "";
				String bccheader= "";
				// When a header line starts with one of four prefixes, its value is taken after a
				// fixed number of characters. Following lines are appended while split("") gives
				// at most one element, which holds only for lines of 0 or 1 characters. The first
				// longer line is assigned to hd and tested against the later prefixes in the same
				// pass, but not against earlier ones. If the enumeration runs out, nextElement
				// throws, the error is logged and the value gathered so far is kept.
				for (Enumeration<String> e = message.getAllHeaderLines(); e.hasMoreElements();) {
					String hd = e.nextElement();
					if(hd.toLowerCase().startsWith(STRINGS[178])){
						try{
							// Drops the first 5 characters of the matched line before trimming.
							fromheader=hd.substring(5,hd.length()).trim(); 
							for(String head=e.nextElement();;head=e.nextElement()){
								if(head.split("").length<=1){
									fromheader=fromheader+head.trim(); 
								}else{
									hd=head;
									break;
								}
							}
						}catch(Exception e2){
							sLogger.errorWithClassInfo("", e2, false, PSTIndexer.class);
						}
					}
					if(hd.toLowerCase().startsWith(STRINGS[162])){
						try{
							// The To, Cc and Bcc branches drop 3 characters instead of 5.
							toheader=hd.substring(3,hd.length()).trim(); 
							for(String head=e.nextElement();;head=e.nextElement()){
								if(head.split("").length<=1){
									toheader=toheader + head.trim();
								}else{
									hd=head;
									break;
								}
							}
						}catch(Exception e2){
							sLogger.errorWithClassInfo("", e2, false, PSTIndexer.class);
						}
					}
					if(hd.toLowerCase().startsWith(STRINGS[21])){
						try{
							ccheader=hd.substring(3,hd.length()).trim();
							for(String head=e.nextElement();;head=e.nextElement()){
								if(head.split("").length<=1){
									ccheader=ccheader+head.trim();
								}else{
									hd=head;
									break;
								}
							}
						}catch(Exception e2){
							sLogger.errorWithClassInfo("", e2, false, PSTIndexer.class);
						}
					}
					if(hd.toLowerCase().startsWith(STRINGS[129])){
						try{
							bccheader=hd.substring(3,hd.length()).trim();
							for(String head=e.nextElement();;head=e.nextElement()){
								if(head.split("").length<=1){
									bccheader=bccheader+head.trim();
								}else{
									hd=head;
									break;
								}
							}
						}catch(Exception e2){
							sLogger.errorWithClassInfo("", e2, false, PSTIndexer.class);
						}
					}
				}
				// JavaMail returns null here when the headers hold no date; indexEmail then fails
				// inside its try and logs the message as an error.
				Date senddate = message.getSentDate();
				String msgid = email.getInternetMessageId();
				// Removes the first and last character, so "<abc@host>" becomes "abc@host"; an id
				// shorter than 2 characters throws and ends this folder.
				msgid = msgid.substring(1,msgid.length()-1);

				String subject = email.getSubject();
				String body1 = email.getBody();				
				int attachmentsnum = email.getNumberOfAttachments();
				EmailIndexerMessage msg = new EmailIndexerMessage();
				msg.setCollection(collection);
				msg.setiLogger(iLogger);
				msg.setsLogger(sLogger);
				msg.setScannerSettings(collection.getScannerSettings());
				msg.setHeaders(header);
				// The prefixed path is the value indexEmail lowercases to build the document key.
				msg.setFile(STRINGS[81] + file);
				msg.setFolder(folder.getDisplayName());
				msg.setMessageid(msgid);
				msg.setSentDate(senddate);
				msg.setFrom(fromheader);
				msg.setTo(toheader);
				msg.setCc(ccheader);
				msg.setBcc(bccheader);
				msg.setSubject(subject);
				msg.setBody(body1);
				msg.setSize(email.getMessageSize());
				msg.setAttachments(attachmentsnum);

				// Holds the saved paths of the attachments that passed the folder check, in
				// attachment order.
				ArrayList stringArrayList = new ArrayList();
				for (int i=0; i <attachmentsnum; i++){
					PSTAttachment attach = email.getAttachment(i);
					InputStream is2 = attach.getFileInputStream();
					// Prefers the long file name and falls back to the short name when the long
					// one is empty.
					String outputFileName = attach.getLongFilename();
					if (outputFileName.isEmpty())
					{
						outputFileName = attach.getFilename();
					}
					String attDir = CollectionManager.getRealBasePath() + File.separator
							+ STRINGS[44];
					String attName = attDir + File.separator
							+ msgid + "" + outputFileName;
					// A name whose canonical path resolves outside attDir, for example one
					// containing "../", is skipped. A skipped attachment is neither listed on the
					// email nor indexed.
					if (!isInsideFolder(new File(attDir), new File(attName))) {
						sLogger.error("Skipping attachment with a name outside the attachment folder: " + attName);
						if (is2 != null) {
							is2.close();
						}
						continue;
					}
					stringArrayList.add(attName);
					File localFile = new File(attName);
					// An existing file is not overwritten, so an attachment seen in an earlier run
					// keeps that run's contents and modification time.
					if(!localFile.exists() ){
						try (FileOutputStream out = new FileOutputStream(attName)) {
							byte[] buffer1 = new byte[8176];
							int bytesread = 0;
							// Full 8176-byte buffers are written while each read fills the buffer
							// exactly. The bytes of the first shorter read are then written and
							// copying stops. For example, reads of 8176, 8176 and 3648 bytes write
							// 20000 bytes.
							while ((bytesread = is2.read(buffer1)) == 8176){
								out.write(buffer1);
							}
							if (bytesread > 0) {
								byte[] bytebufferlast = new byte[bytesread];
								System.arraycopy(buffer1, 0, bytebufferlast, 0, bytesread);
								out.write(bytebufferlast);
							}
							is2.close();
						}
					}

					AttachmentIndexerMessage attachmentIndexerMessage = new AttachmentIndexerMessage();
					attachmentIndexerMessage.setCollection(collection);
					attachmentIndexerMessage.setFile(file);
					attachmentIndexerMessage.setFolder(folder.getDisplayName());
					attachmentIndexerMessage.setMessageid(msgid);
					attachmentIndexerMessage.setSentDate(senddate);
					attachmentIndexerMessage.setAttName(attName);
					attachmentIndexerMessage.setMime(attach.getMimeTag());
					// The size is taken from the file on disk, which may be the file kept from an
					// earlier run.
					attachmentIndexerMessage.setSize(localFile.length());
					attachmentIndexerMessage.setiLogger(iLogger);
					attachmentIndexerMessage.setsLogger(sLogger);
					attachmentIndexerMessage.setDebug(debug);
					// The charset is detected from the saved file and is used later by the
					// text-based parsers.
					String charSet = IndexerHelper.getCharSet(localFile,collection,codepageDetector);
					attachmentIndexerMessage.setCharset(charSet);
					// Each attachment is indexed synchronously before its email is indexed.
					indexAttachment(attachmentIndexerMessage);
				}
				msg.setAttFiles(stringArrayList);
				indexEmail(msg);
				// A failing fetch is logged and ends this folder's message loop without throwing.
				try {
					email = (PSTMessage)folder.getNextChild();
				}catch(Exception e)
				{
					email = null;
					sLogger.errorWithClassInfo("", e, false, PSTIndexer.class);
				}
			}
		} catch (Exception e) {
			// Any failure ends the processing of this folder.
		}
	}

	/**
	 * Builds one JSON search document per email and adds it to the collection, then, when RAG is
	 * enabled, replaces the email's chunks in the embedding index. It returns early without
	 * indexing when currentIndex holds a date that is not older than the sent date. Every
	 * exception and error is logged here and is not passed to the caller.
	 */
	public void indexEmail(EmailIndexerMessage emailIndexerMessage)
	{
		long startFullTime = System.currentTimeMillis();
		Document xmlDocument = DocumentHelper.createDocument();

		Collection collection = emailIndexerMessage.getCollection();

		Properties settings = collection.getSettings() ;
		// Only the file part is lowercased and trimmed, so "A/Mail.PST" with id "abc@host" gives
		// "a/mail.pst/abc@host" on a Unix separator. The md5 of this key is the document uid.
		String uniqueKey = emailIndexerMessage.getFile().toLowerCase().trim()+File.separatorChar+emailIndexerMessage.getMessageid();
		try {
			XContentBuilder json =  XContentFactory.jsonBuilder().startObject();

			String uniqueKeyUid = DigestUtils.md5Hex(uniqueKey);
			json.field(STRINGS[39], uniqueKeyUid);
			json.field(STRINGS[34] ,uniqueKey);
			json.field(STRINGS[115], collection.getCollectionID());
			json.field(STRINGS[80],collection.getName());

			String permissionId = null;
			// When permission indexing fails, the error is logged and the email is still indexed,
			// just without a permission id field.
			PermissionDocument permissionDocument = getPermissionDocument(uniqueKey, uniqueKeyUid);
			try {
				if (permissionDocument != null) {
					permissionId = PermissionService.getInstance().indexPermission(permissionDocument);
				}
			} catch (Exception e) {
				sLogger.error(collection.getName() + STRINGS[26] + e.getMessage());
			}

			if (permissionId != null) {
				json.field(STRINGS[116], permissionId);
			}
			if (permissionDocument != null) {
				// Access lists that are null are replaced by single-entry default arrays, so the
				// access fields are always written.
				String[] users = (permissionDocument.getUserAccess() != null) ? permissionDocument.getUserAccess().toArray(new String[0]) : new String[]{STRINGS[71]};
				json.field(STRINGS[65], users);
				String[] roles = (permissionDocument.getRoleAccess() != null) ? permissionDocument.getRoleAccess().toArray(new String[0]) : new String[]{STRINGS[177]};
				json.field(STRINGS[171], roles);
				String[] groups = (permissionDocument.getGroupAccess() != null) ? permissionDocument.getGroupAccess().toArray(new String[0]) : new String[]{STRINGS[177]};
				json.field(STRINGS[135], groups);
			} else {
				json.field(STRINGS[166], new String[]{STRINGS[177]});
				json.field(STRINGS[62], new String[]{STRINGS[177]});
				json.field(STRINGS[22], new String[]{STRINGS[177]});
			}
			// The GMT formatter output is used only in log lines; the stored date fields use the
			// ISO format from DateTimeUtils.
			TimeZone gmt = TimeZone.getTimeZone(STRINGS[175]);
			Calendar cal_gmt = GregorianCalendar.getInstance(gmt);
			DateFormat format = new SimpleDateFormat(STRINGS[61], Locale.US);
			format.setCalendar(cal_gmt);
			Date dt = emailIndexerMessage.getSentDate();
			String sentDateIso = DateTimeUtils.formatIso(dt);
			String dts1 = format.format(dt) ;

			// The stored date is removed before the comparison, so a key counts as seen even when
			// the email is skipped. A sent date equal to or earlier than the stored one returns
			// before addDocument and RAG; a later date is reindexed. An unparsable stored date is
			// treated as absent.
			String storedDate = (String) currentIndex.get(uniqueKeyUid);
			if (storedDate != null) {
				currentIndex.remove(uniqueKeyUid);
				ZonedDateTime oldDt = DateTimeUtils.parseIso(storedDate);
				if (oldDt != null && dt.compareTo(DateTimeUtils.toDate(oldDt)) <= 0) {
					iLogger.info(collection.getName() + STRINGS[122] + uniqueKey.toString() + STRINGS[82] + dts1 + "");
					return;
				}
				iLogger.info(collection.getName() + STRINGS[9] + uniqueKey.toString() + STRINGS[126] + dts1 + "");
			}
			json.field(STRINGS[127], sentDateIso);
			json.field(STRINGS[183],  sentDateIso);
			String indexedDate = DateTimeUtils.nowUtcString() ;
			json.field(STRINGS[1],indexedDate);
			json.field(STRINGS[93], emailIndexerMessage.getSize());
			String subject = emailIndexerMessage.getSubject();
			json.field(STRINGS[19],subject);

			String shortdesc  = new String();
			if(subject.length()>35){
				shortdesc = subject.substring( 0 , 35 );
			}

			json.field(STRINGS[118], STRINGS[143]);
			json.field(STRINGS[102], emailIndexerMessage.getFrom());
			json.field(STRINGS[3], emailIndexerMessage.getTo());
			json.field(STRINGS[94], emailIndexerMessage.getHeaders());
			json.field(STRINGS[85], emailIndexerMessage.getMessageid());
			json.field(STRINGS[176], emailIndexerMessage.getFile());
			json.field(STRINGS[0], emailIndexerMessage.getFolder());
			json.field(STRINGS[120], emailIndexerMessage.getBcc());
			json.field(STRINGS[79], emailIndexerMessage.getCc());
			json.field(STRINGS[86], emailIndexerMessage.getAttachments());
			json.field(STRINGS[90], emailIndexerMessage.getSubject());
			
			// Joins the saved attachment paths in list order into one field.
			ArrayList attfiles = emailIndexerMessage.getAttFiles();
			String emailatt = "";
			for(int j=0;j < attfiles.size();j++){
				String attfile =(String) attfiles.get(j);
				if(!emailatt.equals("")){
					emailatt = emailatt + "" + attfile;
				}else{
					emailatt = attfile;
				}
			}  	
			
			json.field(STRINGS[33], emailatt);
			String body = emailIndexerMessage.getBody() ;
			// validateText runs only on a non-blank body and only for the one language code
			// compared here.
			if(body.trim().equals("")==false) {
				if( collection.getLanguageCode().equals(STRINGS[103]) ){
					body = Helper.validateText(body);
				}
			}
			json.field(STRINGS[104],body);
			// Each optional field follows the same pattern: a missing setting falls back to a
			// default table entry, and the field is written only when the setting equals the
			// enabling entry.
			String deepScanValue = settings.getProperty(STRINGS[14]);
			if(deepScanValue == null)
				deepScanValue = STRINGS[105];
			if (deepScanValue.equals(STRINGS[72])) {
				json.field(STRINGS[35], body);
			}

			deepScanValue = settings.getProperty(STRINGS[141]);
			if(deepScanValue == null)
				deepScanValue = STRINGS[53];
			if (deepScanValue.equals(STRINGS[100])) {
				// The md5 hex of the body lets equal bodies be matched by hash.
				String contentHash = DigestUtils.md5Hex(body);
				json.field(STRINGS[60], contentHash);
			}

			deepScanValue = settings.getProperty(STRINGS[101]);
			if (deepScanValue == null) {
				deepScanValue = STRINGS[53];
			}
			if (deepScanValue.equals(STRINGS[100])) {
				Element similarity = xmlDocument.addElement(STRINGS[77]);
				similarity.addAttribute(STRINGS[38], STRINGS[78]).addText(body);
			}

			deepScanValue = settings.getProperty(STRINGS[168]);
			if (deepScanValue == null) {
				deepScanValue = STRINGS[100];
			}
			json.field(STRINGS[123], body);

			String trimmeddesc = "";
			if ((trimmeddesc.trim().equals("") == false && collection.getLanguageCode().equals(STRINGS[182]) )) {
				trimmeddesc = Helper.validateText(trimmeddesc);
			}
			// The description is the body, cut to its first 256 characters plus a suffix entry
			// when longer, so a 300-character body gives 256 characters plus the suffix.
			if (trimmeddesc.equals("")) {
				if (body.length() > 256) {
					trimmeddesc = body.substring(0, 256) + STRINGS[2] ;
				} else {
					trimmeddesc = body;
				}
			}
			json.field(STRINGS[110], trimmeddesc);
			json.field(STRINGS[68], collection.getLanguageCode());

			// A missing setting becomes "", which makes parseInt throw, so the status falls back
			// to 1; any other value that is not a number also gives 1.
			int statusval = 1;
			try {
				String status = collection.getSettings().getProperty(STRINGS[91]);
				if (status == null) {
					status = "";
				}
				statusval = Integer.parseInt(status);
			} catch (Exception e) {
				statusval = 1;
			}
			json.field(STRINGS[7], statusval);
			json.endObject();

			// The body hash is passed along with the uid; result only controls the success log at
			// the end.
			boolean result = collection.addDocument(json, uniqueKeyUid, DigestUtils.md5Hex(body));

			if (collection.isRagEnabled()) {
				// The embedding index name is a prefix, the collection id formatted by the
				// DecimalFormat pattern, and a suffix.
				DecimalFormat myFormatter = new DecimalFormat(STRINGS[107]);
				String collectionId = myFormatter.format(collection.getCollectionID());
				String indexName = STRINGS[83] + collectionId;
				String ragIndexName = indexName + STRINGS[156];
				OpenSearchClient searchClient = OpensearchJavaClient.getInstance().getClient();
				SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
						.openSearchClient(searchClient)
						.indexName(ragIndexName)
						.build();
				EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
				TextDocumentParser textDocumentParser = new TextDocumentParser();

				// Chunks are built either from the structure-preserving normalization or from the
				// body with regex matches removed and whitespace collapsed.
				String chunkText = body;
				if (ChunkingConfig.preserveStructure(collection)) {
					chunkText = ChunkingConfig.normalizeForChunking(body);
				} else {
					chunkText = StringUtils.normalizeSpace(body.replaceAll(STRINGS[45], ""));
				}
				dev.langchain4j.data.document.Document document = textDocumentParser.parse(IOUtils.toInputStream(chunkText, StandardCharsets.UTF_8));
				String docId = uniqueKey;
				// Chunks are owned by the md5 of the uid, which is a hash of a hash, not by the
				// uid itself; deletion and graph events use this same value.
				String ragDocUid = DigestUtils.md5Hex(uniqueKeyUid.trim());
				String indexTime = indexedDate;
				String finalPermissionId = permissionId;

				// Every chunk gets the document key, chunk owner uid, index time, type, collection
				// id and name, plus the permission id when there is one. The segment transformer
				// keeps each segment's text and metadata.
				EmbeddingStoreIngestor embeddingStoreIngestor = EmbeddingStoreIngestor.builder()
			        .documentTransformer(doc -> {
			        	doc.metadata().put(STRINGS[34], docId);
			            doc.metadata().put(STRINGS[39], ragDocUid);
			            doc.metadata().put(STRINGS[1], indexTime);
			            doc.metadata().put(STRINGS[118], STRINGS[134]);
			            doc.metadata().put(STRINGS[115], String.valueOf(collection.getCollectionID()));
			            doc.metadata().put(STRINGS[80], collection.getName());
						if (finalPermissionId != null) {
							doc.metadata().put(STRINGS[116], finalPermissionId);
						}
			            return doc;
			        })
			        .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, STRINGS[143])))
			        .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
			        .embeddingModel(embeddingModel)
			        .embeddingStore(embeddingStore)
			        .build();

				// Old chunks are deleted before ingest so a reindexed email does not leave
				// duplicates. A failure in the graph pre-update is only logged, but a failure
				// after ingest goes to the outer catch after the search document has already been
				// added.
				OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), ragDocUid);
				if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					try {
						ChunkEnrichmentListener.getInstance().onDocumentUpdating(ragDocUid, collection);
					} catch (Exception graphException) {
						sLogger.error(STRINGS[32] + ragDocUid + STRINGS[144] + graphException.getMessage());
					}
				}
				embeddingStoreIngestor.ingest(document);
				if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					ChunkEnrichmentListener.getInstance().onDocumentIndexed(ragDocUid, docId, STRINGS[143], collection, Instant.now());
				}
			}

			long endFullTime = System.currentTimeMillis();
			if (result  == true) {
				emailIndexerMessage.getiLogger().info(collection.getName() + STRINGS[179] + uniqueKeyUid + STRINGS[75] + (endFullTime - startFullTime)  + STRINGS[128]);
			}
		}
		catch (Exception e) {
			sLogger.errorWithClassInfo("", e, false, PSTIndexer.class);
			emailIndexerMessage.getsLogger().error(collection.getName() + STRINGS[69] + uniqueKey, e);
			emailIndexerMessage.getiLogger().error(collection.getName() + STRINGS[158] + uniqueKey, e);
		} catch (Throwable e) {
			sLogger.errorWithClassInfo("", e, false, PSTIndexer.class);
			emailIndexerMessage.getsLogger().error(collection.getName() + STRINGS[158] + uniqueKey, e);
			emailIndexerMessage.getiLogger().error(collection.getName() + STRINGS[158] + uniqueKey, e);
		} finally {
			if (xmlDocument != null) {
				xmlDocument.clearContent();
				xmlDocument = null;
			}
		}
	}

	/**
	 * Chooses a DocumentParser from the format that Helper.getFormat reports and, for some
	 * formats, from the extension. It builds a JSON document from the parser's title, keywords,
	 * metadata, content and description. It passes that document to ImageExtractor for indexing
	 * and then, when RAG is enabled, replaces the attachment's chunks. An unrecognized format
	 * leaves doc_parser null, and then only cleanup runs.
	 */
	public void indexAttachment(AttachmentIndexerMessage attachmentIndexerMessage){

		File attachment = new File(attachmentIndexerMessage.getAttName());
		Collection col = attachmentIndexerMessage.getCollection();
		DocumentParser doc_parser = null;
		URL docURL = null;
		String fileName = attachment.getName();
		String type = Helper.getFormat(attachment);
		Properties settings = col.getSettings();
		Document xmlDocument = DocumentHelper.createDocument();
		try {
			long fullStartTime = System.currentTimeMillis();
			docURL = attachment.toURL();

			if (attachmentIndexerMessage.isDebug()) {
				attachmentIndexerMessage.getiLogger().info(col.getName() + STRINGS[132] + docURL.toString() + STRINGS[161] + (System.currentTimeMillis() - fullStartTime) + STRINGS[124]);
			}
			// The file is read line by line in the detected charset and joined without line
			// breaks. HTMLDocumentParser2 is tried first, and HTMLDocumentParser is used when
			// constructing or configuring it throws.
			if(type.equals(STRINGS[4])){
				StringWriter outstring = new StringWriter();
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(attachment),attachmentIndexerMessage.getCharset()));
				try {
					String buffer1="";
					String read;
					while ((read=in.readLine()) != null) {
						buffer1=read;
						outstring.write(buffer1);
					}
				} finally {
					in.close();
				}
				try{
					doc_parser = new HTMLDocumentParser2(outstring.toString() ,  attachmentIndexerMessage.getCharset() ) ;
					Properties prop = new Properties() ;
					doc_parser.setProperty( prop) ;
				}catch(Exception e){
					doc_parser = new HTMLDocumentParser(outstring.toString() ,  attachmentIndexerMessage.getCharset() ) ;
					Properties prop = new Properties() ;
					doc_parser.setProperty( prop); 
				}
			}else if(type.equals(STRINGS[27])){
				doc_parser = new PDFDocumentParser(docURL,  attachmentIndexerMessage.getCharset());
			}else if(type.equals(STRINGS[28])){
				// Within this format, the listed extensions go to AutoParser and all others to
				// WordDocumentParser; the next two branches do the same with ExcelDocumentParser
				// and PPTDocumentParser.
				if (Helper.getExt(attachment).endsWith(STRINGS[113]) || Helper.getExt(attachment).endsWith(STRINGS[95])
						|| Helper.getExt(attachment).endsWith(STRINGS[42]) || Helper.getExt(attachment).endsWith(STRINGS[139])
						|| Helper.getExt(attachment).endsWith(STRINGS[87]) || Helper.getExt(attachment).endsWith(STRINGS[50])) {
					doc_parser = new AutoParser( docURL );
				}else {
					doc_parser = new WordDocumentParser( docURL , attachmentIndexerMessage.getCharset());
				}
			}else if(type.equals(STRINGS[114])){
				if (Helper.getExt(attachment).endsWith(STRINGS[138]) || Helper.getExt(attachment).endsWith(STRINGS[10])
						|| Helper.getExt(attachment).endsWith(STRINGS[163]) || Helper.getExt(attachment).endsWith(STRINGS[43])
						|| Helper.getExt(attachment).endsWith(STRINGS[40]) || Helper.getExt(attachment).endsWith(STRINGS[36])
						|| Helper.getExt(attachment).endsWith(STRINGS[164]) || Helper.getExt(attachment).endsWith(STRINGS[66])
						|| Helper.getExt(attachment).endsWith(STRINGS[11]) || Helper.getExt(attachment).endsWith(STRINGS[108])) {
					doc_parser = new AutoParser( docURL );
				}else{
					doc_parser = new ExcelDocumentParser( docURL , attachmentIndexerMessage.getCharset());
				}
			}else if(type.equals(STRINGS[145])){
				if (Helper.getExt(attachment).endsWith(STRINGS[54]) || Helper.getExt(attachment).endsWith(STRINGS[174])
						|| Helper.getExt(attachment).endsWith(STRINGS[130]) || Helper.getExt(attachment).endsWith(STRINGS[96])
						|| Helper.getExt(attachment).endsWith(STRINGS[55]) || Helper.getExt(attachment).endsWith(STRINGS[17])
						|| Helper.getExt(attachment).endsWith(STRINGS[24]) || Helper.getExt(attachment).endsWith(STRINGS[151])
						|| Helper.getExt(attachment).endsWith(STRINGS[92])) {
					doc_parser = new AutoParser( docURL );
				}else{
					doc_parser = new PPTDocumentParser( docURL , attachmentIndexerMessage.getCharset());
				}
			}else if(type.equals(STRINGS[121])){
				doc_parser = new RTFDocumentParser( docURL , attachmentIndexerMessage.getCharset());
			}else if(type.equals(STRINGS[57])){
				doc_parser = new TextDocumentProcessor(  docURL , attachmentIndexerMessage.getCharset()	);
			}else if(type.equals(STRINGS[140])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[41])){
				doc_parser = new ApertureAutoParser(docURL);
			}else if(type.equals(STRINGS[49])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[5])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[47])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[142])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[15])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[30])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[112])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[172])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[89])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[67])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[146])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[31])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[88])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[131])){
				doc_parser = new ApertureAutoParser(docURL);
			}else if(type.equals(STRINGS[137])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[20])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[167])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[8])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[13])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[136])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[109])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[97])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[148])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[18])){
				doc_parser = new AutoParser(docURL);
			}else if(type.equals(STRINGS[149])){
				doc_parser = new AutoParser(docURL);
			}

			if (doc_parser != null) {
				XContentBuilder json =  XContentFactory.jsonBuilder().startObject();
				String absolutePath = attachment.getAbsolutePath();
				String docUrlString = docURL.toString();
				docUrlString = docUrlString.trim();
				// The uid field stores the URL string itself. Its md5 is used for the permission
				// document and, with the same value, as the chunk owner in the RAG step.
				String docUidHash = DigestUtils.md5Hex(docUrlString);
				String fileFormat = type;
				json.field(STRINGS[39], docUrlString);
				// The key field is the URL with the text of one table entry removed.
				json.field(STRINGS[34], docURL.toString().replace(STRINGS[58], ""));
				json.field(STRINGS[115], "" + col.getCollectionID());
				json.field(STRINGS[80], "" + col.getName());
				json.field(STRINGS[99], fileName);

				String permissionId = null;
				PermissionDocument permissionDocument = getPermissionDocument(absolutePath, docUidHash);
				try {
					if (permissionDocument != null) {
						permissionId = PermissionService.getInstance().indexPermission(permissionDocument);
					}
				} catch (Exception e) {
					sLogger.error(col.getName() + STRINGS[119] + e.getMessage());
				}
				if (permissionId != null) {
					json.field(STRINGS[116], permissionId);
				}
				
				if (permissionDocument != null) {
					String[] users =(permissionDocument.getUserAccess() != null)?permissionDocument.getUserAccess().toArray(new String[0]):new String[] {STRINGS[177]};
					json.field(STRINGS[166], users);
					String[] roles = (permissionDocument.getRoleAccess() != null)?permissionDocument.getRoleAccess().toArray(new String[0]):new String[] {STRINGS[177]};
					json.field(STRINGS[62], roles);
					String[] groups = (permissionDocument.getGroupAccess() != null)?permissionDocument.getGroupAccess().toArray(new String[0]):new String[] {STRINGS[177]};
					json.field(STRINGS[22], groups);
				}else {
					json.field(STRINGS[166], new String[] {STRINGS[177]});
					json.field(STRINGS[62], new String[] {STRINGS[177]});
					json.field(STRINGS[22], new String[] {STRINGS[177]});
				}
				TimeZone gmt = TimeZone.getTimeZone(STRINGS[73]);
				Calendar cal_gmt = GregorianCalendar.getInstance(gmt);
				DateFormat format = new SimpleDateFormat(STRINGS[150], Locale.US);
				format.setCalendar(cal_gmt);
				// The file's modification time drives the skip check. An attachment file kept from
				// an earlier run keeps that run's time, because processPSTFolder never rewrites
				// it.
				long modDate = attachment.lastModified();
				Date docModDate = new Date(modDate);
				String docModDateString = format.format(docModDate);
				String docModDateIso = DateTimeUtils.formatIso(modDate);

				json.field(STRINGS[37],docModDateIso);
				json.field(STRINGS[29],docModDateIso);
				if (debug) {
					iLogger.info(col.getName() + STRINGS[158] + docURL.toString() + STRINGS[169] + docModDate + STRINGS[161] + (System.currentTimeMillis() - fullStartTime) + STRINGS[52]);
				}
				// Uses the same removal and not-newer rule as indexEmail, keyed by the URL string
				// instead of an md5.
				String storedDate = (String) currentIndex.get(docUrlString);
				if (storedDate != null) {
					currentIndex.remove(docUrlString);
					ZonedDateTime oldDt = DateTimeUtils.parseIso(storedDate);
					if (oldDt != null && docModDate.compareTo(DateTimeUtils.toDate(oldDt)) <= 0) {
						iLogger.info(col.getName() + STRINGS[165] + docURL.toString() + STRINGS[126] + docModDateString + "");
						return;
					}
					iLogger.info(col.getName() + STRINGS[154] + docURL.toString() + STRINGS[126] + docModDateString + "");
				}

				String indexedDate = DateTimeUtils.nowUtcString() ;
				json.field(STRINGS[1],indexedDate);
				long docLength = attachment.length();
				json.field(STRINGS[157], "" + docLength);
				// A blank parsed title falls back to the file name.
				String docTitle = doc_parser.parseTitle();
				if(docTitle.trim().equals("")) {
					docTitle = fileName;
				}
				json.field(STRINGS[117],docTitle);
				// The short description is the title cut to 35 characters.
				String shortdesc  = new String();
				if(docTitle.length()>35){
					shortdesc = docTitle.substring( 0 , 35 );
				}else {
					shortdesc = docTitle;
				}
				json.field(STRINGS[184] , shortdesc);
				json.field(STRINGS[64], doc_parser.parseKeywords());
				json.field(STRINGS[118], fileFormat);

				// Each metadata entry whose key is not reserved becomes a string field. A title
				// entry replaces docTitle after the title field has already been written, so it
				// changes only the combined content field below.
				HashMap hm = doc_parser.parseMetaData();
				if (hm != null) {
					Set set = hm.entrySet() ;
					for (Object item : set) {
						Map.Entry e = (Map.Entry) item;
						String keyString=(String)e.getKey();
						boolean reservedCheck = IndexUtils.isReservedKeywords(keyString);
						if(reservedCheck == false){
							if(Character.isDigit(keyString.charAt(0))){
								keyString = "" + keyString;
							}
							json.field(keyString,(String) e.getValue());
						}
						if(((String)e.getKey()).trim().equals(STRINGS[117])) {
							docTitle = ((String)e.getValue()).trim();
						}
					}
				}

				String body = doc_parser.parseContent();
				if(body.trim().equals("")==false) {
					if(col.getLanguageCode().equals(STRINGS[182])) {
						body = Helper.validateText(body);
					}

				}
				// The content field is the title and body, with the file name added between them
				// when the title differs from it; matches of the regex entry become spaces.
				if(docTitle.equals(fileName)) {
					json.field(STRINGS[123], docTitle + " " + body.replaceAll(STRINGS[46]," "));
				}else {
					json.field(STRINGS[123], docTitle + " " + fileName + " " + body.replaceAll(STRINGS[133], " "));
				}
				String deepScanValue = settings.getProperty(STRINGS[170]);
				if(deepScanValue == null){
					deepScanValue = STRINGS[53];
				}
				if(deepScanValue.equals(STRINGS[100])) {
					json.field(STRINGS[111], body);
				}
				deepScanValue = settings.getProperty(STRINGS[152]);
				if(deepScanValue == null){
					deepScanValue = STRINGS[53];
				}
				if(deepScanValue.equals(STRINGS[100])){
					String contentHash = DigestUtils.md5Hex(body);
					json.field(STRINGS[12], contentHash);
				}

				deepScanValue = settings.getProperty(STRINGS[159]);
				if(deepScanValue == null){
					deepScanValue = STRINGS[53];
				}
				deepScanValue = settings.getProperty(STRINGS[173]);
				if(deepScanValue == null){
					deepScanValue = STRINGS[100];
				}

				// The parser's description is used when it is not empty; otherwise the body gives
				// the same 256-character cut as in indexEmail.
				String trimmeddesc = doc_parser.parseDescription();
				if(trimmeddesc.trim().equals("") == false && col.getLanguageCode().equals(STRINGS[182]) ) {
					trimmeddesc = Helper.validateText(trimmeddesc);
				}
				if(trimmeddesc.equals("")) {

					if(body.length() > 256) {
						trimmeddesc = body.substring(0, 256) + STRINGS[125] ;
					}else {
						trimmeddesc = body;
					}
				}
				json.field(STRINGS[153],trimmeddesc);
				json.field(STRINGS[25], col.getLanguageCode());
				json.endObject();
				// ImageExtractor receives the body's md5 and the flag from the scanner settings,
				// which defaults to the table entry when unset; it also adds the document to the
				// index.
				String md5DocContent = DigestUtils.md5Hex(body);
				Properties colSettings = col.getScannerSettings();
				boolean imageindex = Boolean.parseBoolean(colSettings.getProperty(STRINGS[74], STRINGS[53]));
				ImageExtractor.indexWithOptionalImageDescription(col, json, docUrlString, md5DocContent, fileFormat, absolutePath, imageindex);

				if (col.isRagEnabled()) {
					final Collection collection = col;
					DecimalFormat myFormatter = new DecimalFormat(STRINGS[181]);
					String collectionId = myFormatter.format(collection.getCollectionID());
					String indexName = STRINGS[106] + collectionId;
					String ragIndexName = indexName + STRINGS[147];
					OpenSearchClient searchClient = OpensearchJavaClient.getInstance().getClient();
					SBOpensearchEmbeddingStore embeddingStore = SBOpensearchEmbeddingStore.builder()
							.openSearchClient(searchClient)
							.indexName(ragIndexName)
							.build();
					EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();
					TextDocumentParser textDocumentParser = new TextDocumentParser();

					String chunkText = body;
					if (ChunkingConfig.preserveStructure(collection)) {
						chunkText = ChunkingConfig.normalizeForChunking(body);
					} else {
						chunkText = StringUtils.normalizeSpace(body.replaceAll(STRINGS[160], ""));
					}
					dev.langchain4j.data.document.Document document = textDocumentParser.parse(IOUtils.toInputStream(chunkText, StandardCharsets.UTF_8));
					String md5DocUid = docUidHash;
					// docUrlString was trimmed earlier, so this hash equals docUidHash; deletion,
					// ingest and graph events all use that value.
					String docContentHash = DigestUtils.md5Hex(docUrlString.trim());
					String url = docURL.toString();
					String indexTime = indexedDate;
					String mime = fileFormat;
					String finalPermissionId = permissionId;

					// The metadata keys here are table entries separate from the email ones, and
					// the format string is recorded as the mime type.
					EmbeddingStoreIngestor embeddingStoreIngestor = EmbeddingStoreIngestor.builder()
					        .documentTransformer(doc1 -> {
					        	doc1.metadata().put(STRINGS[51], url);
					            doc1.metadata().put(STRINGS[63], md5DocUid);
					            doc1.metadata().put(STRINGS[6], indexTime);
					            doc1.metadata().put(STRINGS[84], mime);
					            doc1.metadata().put(STRINGS[76], String.valueOf(collection.getCollectionID()));
					            doc1.metadata().put(STRINGS[59], collection.getName());
								if (finalPermissionId != null) {
									doc1.metadata().put(STRINGS[48], finalPermissionId);
								}
					            return doc1;
					        })
					        .documentSplitter(ChunkingConfig.splitter(ChunkContext.of(collection, mime)))
					        .textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
					        .embeddingModel(embeddingModel)
					        .embeddingStore(embeddingStore)
					        .build();

					// Old chunks are cleared first; as in indexEmail, a failure in the graph
					// pre-update is only logged, and one after ingest goes to the catch blocks.
					OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), docContentHash);
					if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
						try {
							ChunkEnrichmentListener.getInstance().onDocumentUpdating(docContentHash, collection);
						} catch (Exception graphException) {
							sLogger.error(STRINGS[70] + docContentHash + STRINGS[98] + graphException.getMessage());
						}
					}
					embeddingStoreIngestor.ingest(document);
					if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
						ChunkEnrichmentListener.getInstance().onDocumentIndexed(docContentHash, url, mime, collection, Instant.now());
					}
				}
				long endFullTime = System.currentTimeMillis();
				doc_parser.close();
				xmlDocument.clearContent();
				xmlDocument = null;
				json.close();
				json = null;
				attachmentIndexerMessage.getiLogger().info(col.getName() + STRINGS[56] + docURL.toString() + STRINGS[161] + (endFullTime - fullStartTime) + STRINGS[155]);
			}
		}catch(IOException e) {
			attachmentIndexerMessage.getsLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
			attachmentIndexerMessage.getiLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
		}catch(Exception e){
			sLogger.errorWithClassInfo("", e, false, PSTIndexer.class);
			attachmentIndexerMessage.getsLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
			attachmentIndexerMessage.getiLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
		}catch(Throwable e){
			sLogger.errorWithClassInfo("", e, false, PSTIndexer.class);
			attachmentIndexerMessage.getsLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
			attachmentIndexerMessage.getiLogger().error(col.getName() + STRINGS[158] + docURL.toString(), e);
		} finally {
			// Closing and clearing in finally also cover the early return taken when the
			// attachment is skipped as not newer.
			if (doc_parser != null)
				doc_parser.close();
			if (xmlDocument != null) {
				xmlDocument.clearContent();
				xmlDocument = null;
			}
		}

	}

		/**
		 * Both paths are resolved to canonical form, which removes ".." and follows links. A
		 * trailing separator is added to the base, so a file in a sibling folder such as
		 * "attachments2" does not pass for "attachments".
		 */
		private static boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		/**
		 * Returns null unless the boolean setting is true, which selects connector type 100. The
		 * adapter maps a one-entry data map holding the path and stamps the given uid on the
		 * result. Any exception is logged at debug level and gives null.
		 */
		private PermissionDocument getPermissionDocument(String absolutePath, String docUid) {
			PermissionDocument document = null;
			Properties settings = collection.getSettings();
			int connectorType = Boolean.parseBoolean(settings.getProperty(STRINGS[23], STRINGS[53])) ? 100 : 0;
			if (connectorType ==0) {
				return null;
			}
			try {
				PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(connectorType);
				if (adapter != null) {
					Map data = new HashMap();
					data.put(STRINGS[180], absolutePath);
					document = adapter.mapPermission(data, absolutePath,
							collection.getCollectionID());
					if (document != null) {
						document.setDocumentUid(docUid);
					}
				}
			} catch (Exception e) {
				sLogger.debug(STRINGS[16] + e.getMessage());
			}
			return document;
		}

}
