package com.dalteria.scanner.archive;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.log.CustomLog;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ArchivePSTParser extends AbstractParser {

	private static final String[] STRINGS;

	// The string table is kept in two length-prefixed, XOR-masked blocks
	static {
		String[] decoded = new String[72];
		int count = 0;
		String data = "";
		int pieceLength = '\u0003';
		int key = 18;
		int index = -1;
		boolean secondPart = false;
		while (true) {
			index++;
			char[] chars = data.substring(index, index + pieceLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 66;
					break;
				case 1:
					mask = 24;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 52;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 85;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			index += pieceLength;
			if (index < data.length()) {
				pieceLength = data.charAt(index);
			} else if (!secondPart) {
				secondPart = true;
				data = "";
				pieceLength = '\t';
				key = 20;
				index = -1;
			} else {
				break;
			}
		}
		STRINGS = decoded;
	}

	private static final long serialVersionUID = 620998217748364063L;

	private static final String ATTRIBUTE_TYPE = STRINGS[54];

	private static final String FAILURE_LOG_SUFFIX = STRINGS[59];

	private static final String FAILURE_MESSAGE = STRINGS[30];

	private static final String LOCATION_KEY = STRINGS[13];
	private static final MediaType MEDIA_TYPE = MediaType
			.application(STRINGS[55]);

	private static final Set<MediaType> SUPPORTED_TYPES = Collections
			.singleton(MEDIA_TYPE);

	private static final String ENTRY_ATTRIBUTE_VALUE = STRINGS[68];

	private static final String MESSAGE_ID_KEY = STRINGS[60];

	private static final String ENTRY_ATTRIBUTE_NAME = STRINGS[66];

	String fileName = "";

	String mailType = "";

	String[] folderFilters;

	String fullPath = "";

	transient CustomLog customLog = null;

	int extractedCount = 0;

	int failureCount = 0;

	private transient SBLogger logger = LogManager
			.getLogger(STRINGS[8]);

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	private static AttributesImpl createAttributes(String name, String value) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", name, name, ATTRIBUTE_TYPE, value);
		return attributes;
	}

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext pc) {
		return SUPPORTED_TYPES;
	}

	public void parse(InputStream in, ContentHandler contentHandler,
			Metadata metadata, ParseContext pc, String filename, String mailtype,
			String folders, CustomLog custom, String fullPath)
					throws IOException, SAXException, TikaException {

		fileName = filename;
		mailType = mailtype;
		if (folders != null) {
			folderFilters = folders.split("");
		} else {
			folderFilters = new String[0];
		}
		customLog = custom;
		this.fullPath = fullPath;
		parse(in, contentHandler, metadata, pc);
	}

	private boolean matchesFolderFilter(String folderName) {
		for (String filter : folderFilters) {
			if (filter.equalsIgnoreCase(STRINGS[45]))
				filter = STRINGS[17];
			if (filter.equalsIgnoreCase(STRINGS[65]))
				filter = STRINGS[11];
			// This filter matches every folder except the five listed names
			if (filter.equalsIgnoreCase(STRINGS[52])) {
				if (!(folderName.equalsIgnoreCase(STRINGS[19])
						|| folderName.equalsIgnoreCase(STRINGS[49])
						|| folderName.equalsIgnoreCase(STRINGS[51])
						|| folderName.equalsIgnoreCase(STRINGS[37])
						|| folderName.equalsIgnoreCase(STRINGS[1]))) {
					return true;
				}
			}
			if (filter.trim().equalsIgnoreCase(folderName.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void parse(InputStream in, ContentHandler contentHandler,
			Metadata metadata, ParseContext context) throws IOException,
			SAXException, TikaException {
		extractedCount = 0;
		failureCount = 0;
		final EmbeddedDocumentExtractor embeddedExtractor = context.get(
				EmbeddedDocumentExtractor.class, new ParsingEmbeddedDocumentExtractor(context));
		metadata.set(STRINGS[16], MEDIA_TYPE.toString());
		XHTMLContentHandler xhtmlContentHandler = new XHTMLContentHandler(
				contentHandler, metadata);

		xhtmlContentHandler.startDocument();

		TikaInputStream tikaInputStream = TikaInputStream.get(in);
		PSTFile pstFile = null;
			try {
				pstFile = new PSTFile(tikaInputStream.getFile().getPath());
				metadata.set(STRINGS[47], String.valueOf(pstFile.getFileHandle().length()));
				boolean isValidPST = pstFile.getFileHandle().getFD().valid();
				metadata.set(STRINGS[62], String.valueOf(isValidPST));
				if (isValidPST) {
					processFolder(xhtmlContentHandler, pstFile.getRootFolder(), embeddedExtractor);
				}
			}catch (Exception e) {
				customLog.log(STRINGS[64]
						+ fullPath);
				File destFile = new File(CollectionManager.getInstance().getPstExtractor().getUnProcessedFolder().getAbsolutePath() + File.separator + FilenameUtils.getName(fullPath));
				FileUtils.copyFile(new File(fullPath), destFile);
				throw new TikaException(e.getMessage(),e);
			} finally {
				if (null != pstFile) {
					if (null != pstFile.getFileHandle()) {
						pstFile.getFileHandle().close();
					}
				}
			}
		xhtmlContentHandler.endDocument();
		if (extractedCount >= 1) {
			extractedCount--;
		}
		int total = extractedCount + failureCount;
		customLog.log(STRINGS[57]+total);
		customLog.log(STRINGS[5]+extractedCount);
		customLog.log(STRINGS[31]+failureCount);
	}

	private void processFolder(XHTMLContentHandler xhtml, PSTFolder pstFolder,
			EmbeddedDocumentExtractor embeddedExtractor) throws Exception {
		if (pstFolder.getContentCount() > 0) {
			if (mailType != null && mailType.equalsIgnoreCase(STRINGS[14])) {
				if (!matchesFolderFilter((pstFolder.getDisplayName()).toLowerCase())) {
					return;
				}
			}
			PSTMessage pstMsg = (PSTMessage) pstFolder.getNextChild();
			while (pstMsg != null) {
				final String message = "";
				AttributesImpl attributes = new AttributesImpl();
				attributes.addAttribute(message, 
						ENTRY_ATTRIBUTE_NAME, ENTRY_ATTRIBUTE_NAME, ATTRIBUTE_TYPE, ENTRY_ATTRIBUTE_VALUE);
				attributes.addAttribute(message, STRINGS[3], STRINGS[3], ATTRIBUTE_TYPE, pstMsg.getInternetMessageId());
				xhtml.startElement(STRINGS[0], attributes);
				xhtml.element(STRINGS[24], pstMsg.getSubject());
				processMessage(xhtml, pstMsg, embeddedExtractor, pstFolder.getDisplayName());
				processAttachmentEntries(xhtml, pstMsg, embeddedExtractor, pstFolder.getDisplayName());
				xhtml.endElement(STRINGS[0]);
				pstMsg = (PSTMessage) pstFolder.getNextChild();
			}
		}
		if (pstFolder.hasSubfolders()) {
			for (PSTFolder childFolder : pstFolder.getSubFolders()) {
				xhtml.startElement(STRINGS[0], createAttributes(
						ENTRY_ATTRIBUTE_NAME, STRINGS[61]));
				xhtml.element(STRINGS[15], childFolder.getDisplayName());
				processFolder(xhtml, childFolder, embeddedExtractor);
				xhtml.endElement(STRINGS[0]);
			}
		}
	}

	private void processMessage(XHTMLContentHandler xhtml, PSTMessage pstMail,
			EmbeddedDocumentExtractor embeddedExtractor,
			String parentFolderName) throws SAXException, IOException {
		Metadata mailMetadata = new Metadata();
		File mailSubItem = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(pstMail.getCreationTime());
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DATE);
		String location = CollectionManager.getInstance().getPstExtractor().getLocation() + File.separator + fileName+ File.separator + year + File.separator + month +  File.separator + day + File.separator +
				parentFolderName+File.separator+DigestUtils.md5Hex(pstMail.getInternetMessageId());
		String filePath = location + File.separator + STRINGS[7];
		mailSubItem = new File(filePath);

		File extractionBase = new File(String.valueOf(CollectionManager.getInstance().getPstExtractor().getLocation()));
		if (!isWithin(extractionBase, mailSubItem)) {
			logger.errorWithClassInfo("", new IOException("Path outside extraction location: " + filePath), false, ArchivePSTParser.class);
			return;
		}

		if (!mailSubItem.exists()) {
			mailSubItem.getParentFile().mkdirs();
		}
		try {
			if (pstMail.getNumberOfAttachments() <= 0) {					
				parseMSGItem(pstMail, location, filePath, embeddedExtractor, mailMetadata, parentFolderName, xhtml);
			} else {
				PSTMessage attach =  pstMail.getAttachment(0).getEmbeddedPSTMessage();
				if(attach != null){
					parseMSGItem(attach, location, filePath, embeddedExtractor, mailMetadata, parentFolderName, xhtml);	
					processAttachments(xhtml, attach, embeddedExtractor, parentFolderName, location);
				} else {
					parseMSGItem(pstMail, location, filePath, embeddedExtractor, mailMetadata, parentFolderName, xhtml);
				}				
			}
		} catch (PSTException e) {
			logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
		}catch (TikaException e) {
			logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
		}   
	}

	public void parseMSGItem(PSTMessage pstMail, String location, String filePath, EmbeddedDocumentExtractor embeddedExtractor, 
							 Metadata mailMetadata, String parentFolderName, XHTMLContentHandler xhtml){	

		String attachmentNames = collectAttachmentNames(pstMail, location);
		try {
			try(Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(filePath), STRINGS[28]))){
				String fromName = pstMail.getSenderName();
				out.write(STRINGS[44] + fromName);
				out.write("\n");

				String toName = pstMail.getDisplayTo();
				out.write(STRINGS[2] + toName);
				out.write("\n");

				String ccName = pstMail.getDisplayCC();
				out.write(STRINGS[21] + ccName);
				out.write("\n");

				String bccName = pstMail.getDisplayBCC();
				out.write(STRINGS[6] + bccName);
				out.write("\n");

				String subject = pstMail.getSubject();
				out.write(STRINGS[18] + subject);
				out.write("\n");

				String attachments = String.valueOf(pstMail.getNumberOfAttachments());
				out.write(STRINGS[53] + attachments); 
				out.write("\n");

				out.write(STRINGS[46] + attachmentNames);
				out.write("\n");

				String headers = pstMail.getTransportMessageHeaders();
				out.write(STRINGS[36] + headers);
				out.write("\n");  
				String body =  pstMail.getBody();
				out.write(body);
			}
			saveAttachments(pstMail, location);
			mailMetadata.set(MESSAGE_ID_KEY, pstMail.getInternetMessageId());
			mailMetadata.set(LOCATION_KEY, location + File.separator + STRINGS[12]);
			mailMetadata.set(STRINGS[29], pstMail.getInternetMessageId());
			mailMetadata.set(STRINGS[40], pstMail.getInternetMessageId());
			mailMetadata.set(TikaCoreProperties.IDENTIFIER, pstMail.getInternetMessageId());
			mailMetadata.set(TikaCoreProperties.TITLE, pstMail.getSubject());
			mailMetadata.set(STRINGS[50], pstMail.getSenderName());
			mailMetadata.set(TikaCoreProperties.CREATOR, pstMail.getSenderName());
			mailMetadata.set(TikaCoreProperties.CREATED, pstMail.getCreationTime());
			mailMetadata.set(TikaCoreProperties.MODIFIED, pstMail.getLastModificationTime());
			mailMetadata.set(TikaCoreProperties.COMMENTS, pstMail.getComment());
			mailMetadata.set(STRINGS[69], String.valueOf(pstMail.getMessageSize()));
			mailMetadata.set(STRINGS[22], pstMail.getTransportMessageHeaders());
			mailMetadata.set(STRINGS[48], String.valueOf(pstMail.getNumberOfAttachments()));
			mailMetadata.set(STRINGS[67], attachmentNames);
			mailMetadata.set(STRINGS[26], String.valueOf(pstMail.getDescriptorNodeId()));
			mailMetadata.set(STRINGS[63], pstMail.getSenderEmailAddress());
			mailMetadata.set(STRINGS[41], pstMail.getRecipientsString());
			mailMetadata.set(STRINGS[56], pstMail.getDisplayTo());
			mailMetadata.set(STRINGS[70], pstMail.getDisplayCC());
			mailMetadata.set(STRINGS[27], pstMail.getDisplayBCC());
			mailMetadata.set(STRINGS[9], String.valueOf(pstMail.getImportance()));
			mailMetadata.set(STRINGS[32], String.valueOf(pstMail.getPriority()));
			mailMetadata.set(STRINGS[38], String.valueOf(pstMail.isFlagged()));
			mailMetadata.set(STRINGS[20], parentFolderName);
			byte[] buf = pstMail.getBody().getBytes(STRINGS[42]);
			extractedCount += 1;
			embeddedExtractor.parseEmbedded(new ByteArrayInputStream(buf) ,xhtml, mailMetadata, true);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
		} catch (SAXException e) {
			logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
		}
	}

	private void saveAttachments(PSTMessage pstMail,final String location){	
		for (int i = 0; i < pstMail.getNumberOfAttachments(); i++) {
			try{
				PSTAttachment attachment = pstMail.getAttachment(i);
				String attFileName = attachment.getLongFilename();
				if (attFileName.isEmpty()) {
					attFileName = attachment.getFilename();
				}
				attFileName = attFileName.replaceAll("", "");

				File attachmentFile = new File(location + File.separator
						+ attFileName);
				if (!isWithin(new File(location), attachmentFile)) {
					throw new IOException("Attachment path outside extraction location: " + attFileName);
				}

				FileUtils.copyInputStreamToFile(attachment.getFileInputStream(),
						attachmentFile);

			} catch(Exception e){
				try {
					throw new TikaException(STRINGS[30], e);
				} catch (TikaException e1) {
					logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
				}
			}
		}            
	}

	private String collectAttachmentNames(PSTMessage pstMail,
			String mailSubItem) {
		String attachmentNames = "";
		StringBuffer atomicStringBuffer = new StringBuffer();
		for (int i = 0; i < pstMail.getNumberOfAttachments(); i++) {
			try{
				PSTAttachment attachment = pstMail.getAttachment(i);
				String attFileName = attachment.getLongFilename();
				if (attFileName.isEmpty()) {
					attFileName = attachment.getFilename();
				}
				atomicStringBuffer.append(attFileName);
				atomicStringBuffer.append("");
			} catch(Exception e){
				try {
					failureCount+=1;
					customLog.log("\n" + mailSubItem+File.separator+fileName+STRINGS[23]);
					throw new TikaException(STRINGS[39], e);
				} catch (TikaException e1) {
					logger.errorWithClassInfo("", e, false, ArchivePSTParser.class);
				}
			}
		}
		attachmentNames = atomicStringBuffer.toString();
		return attachmentNames;
	}

	private void processAttachments(XHTMLContentHandler xhtml,
			PSTMessage pstMail, EmbeddedDocumentExtractor embeddedExtractor,
			String parentFolderName, String location) throws TikaException {
		int numberOfAttachments = pstMail.getNumberOfAttachments();
		for (int i = 0; i < numberOfAttachments; i++) {
			File tempFile = null;
			try {
				PSTAttachment attachment = pstMail.getAttachment(i);
				String fileName = attachment.getLongFilename();
				if (fileName.isEmpty()) {
					fileName = attachment.getFilename();
				}
				xhtml.element("", fileName);
				Metadata msgMetaData = new Metadata();
				msgMetaData.set(STRINGS[29], fileName);
				msgMetaData.set(MESSAGE_ID_KEY, pstMail.getInternetMessageId());
				msgMetaData.set(LOCATION_KEY, location);
				msgMetaData.set(STRINGS[40], fileName);
				AttributesImpl attributes = new AttributesImpl();
				attributes.addAttribute("", ENTRY_ATTRIBUTE_NAME, ENTRY_ATTRIBUTE_NAME, ATTRIBUTE_TYPE, ENTRY_ATTRIBUTE_VALUE);
				attributes.addAttribute("", STRINGS[3], STRINGS[3], ATTRIBUTE_TYPE, fileName);
				
				xhtml.startElement(STRINGS[0], attributes);
				if (embeddedExtractor.shouldParseEmbedded(msgMetaData)) {
					try (TikaInputStream stream = TikaInputStream.get(attachment.getFileInputStream())) {
						embeddedExtractor.parseEmbedded(stream, xhtml,
								msgMetaData, true);
					}
				}
				xhtml.endElement(STRINGS[0]);
				extractedCount += 1;
			} catch (Exception e) {
				failureCount += 1;
				customLog.log("\n" + fileName + STRINGS[59]);
				throw new TikaException(STRINGS[30], e);
			} finally {
				if (tempFile != null) {
					tempFile.delete();
				}
			}
		}
	}



	private void processAttachmentEntries(XHTMLContentHandler xhtml,
			PSTMessage pstMail, EmbeddedDocumentExtractor embeddedExtractor, 
			String parentFolderName) throws TikaException {
		int numberOfAttachments = pstMail.getNumberOfAttachments();
		for (int i = 0; i < numberOfAttachments; i++) {
			File tempFile = null;
			try {
				PSTAttachment attachment = pstMail.getAttachment(i);
			
				String internetId = pstMail.getInternetMessageId();
				Calendar cal = Calendar.getInstance();
				cal.setTime(pstMail.getCreationTime());
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				int day = cal.get(Calendar.DATE);
				String location = CollectionManager.getInstance().getPstExtractor().getLocation() + File.separator + this.fileName+ File.separator + year + File.separator + month +  File.separator + day + File.separator +
						parentFolderName+File.separator+DigestUtils.md5Hex(pstMail.getInternetMessageId());
				String fileName = attachment.getLongFilename();
				if (fileName.isEmpty()) {
					fileName = attachment.getFilename();
				}
				xhtml.element("", fileName);
				Metadata msgMetaData = new Metadata();
				msgMetaData.set(STRINGS[35], fileName);
				msgMetaData.set(STRINGS[58], internetId);
				msgMetaData.set(STRINGS[10], location);
				msgMetaData.set(STRINGS[71], fileName);
				AttributesImpl attributes = new AttributesImpl();
				attributes.addAttribute("", STRINGS[43], ENTRY_ATTRIBUTE_NAME, STRINGS[4], STRINGS[25]);
				attributes.addAttribute("", STRINGS[33], STRINGS[3], ATTRIBUTE_TYPE, fileName);
				xhtml.startElement(STRINGS[34], attributes);
				if (embeddedExtractor.shouldParseEmbedded(msgMetaData)) {
					try (TikaInputStream stream = TikaInputStream.get(attachment.getFileInputStream())) {
						embeddedExtractor.parseEmbedded(stream, xhtml,
								msgMetaData, true);
					}
				}
				xhtml.endElement(STRINGS[0]);
				extractedCount += 1;
			} catch (Exception e) {
				failureCount += 1;
				customLog.log("\n" + fileName + STRINGS[59]);
				throw new TikaException(STRINGS[30], e);
			} finally {
				if (tempFile != null) {
					tempFile.delete();
				}
			}
		}
	}
}
