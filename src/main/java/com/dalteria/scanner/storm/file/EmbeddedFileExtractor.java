/*
 * Hands each embedded document that Tika reports to one of two indexing paths, chosen by the
 * stream type. A TikaInputStream is copied to a file under an extraction folder in the collection
 * base path. A parser is then detected for that file, and FastFileIndexer indexes it. Any other
 * stream is indexed only when the format matches table entry 22. In that case a JSON document is
 * built from the metadata and the stream text and added to the collection's bulk request. Metadata
 * keys and literals come from STRINGS, which the static block fills once, and setUrl should be
 * called before parsing because url feeds every uid hash.
 */
package com.dalteria.scanner.storm.file;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Extracts embedded documents and indexes them into a collection.
 */
public class EmbeddedFileExtractor extends ParsingEmbeddedDocumentExtractor {

	/**
	 * SOURCE_KEY and NAME_KEY alias table entries 17 and 9.
	 */
	private static final String SOURCE_KEY;
	private static final String NAME_KEY;
	private static final String[] STRINGS;

	static {
		// The two segments together must fill indexes 0 to 32, since the code reads as far as
		// STRINGS[32]; the count returned by the second call is not needed.
		String[] decoded = new String[33];
		int count = 0;
		count = decodeSegment("", 6, 119, decoded, count);
		decodeSegment("", 11, 55, decoded, count);
		STRINGS = decoded;
		SOURCE_KEY = STRINGS[17];
		NAME_KEY = STRINGS[9];
	}

	private Detector detector = null;
	private TikaConfig tikaConfig = null;
	private Collection collection;
	private String url = null;
	private String fileFormat = null;
	private SBLogger logger=null;;
	public EmbeddedFileExtractor(ParseContext context, Collection collection,String fileFormat) {
		super(context);
		detector = new DefaultDetector();
		this.collection = collection;
		this.fileFormat = fileFormat;
		// The logger name also comes from the string table.
		logger = LogManager.getLogger(STRINGS[7]);

	}

	// Decodes a packed run of length-prefixed strings into the string table.
	private static int decodeSegment(String packed, int firstLength, int key, String[] out, int count) {
		// Each entry is followed by one char that holds the next entry's length, and only the
		// first length is passed in. pos starts at -1 so the first increment lands on 0, and each
		// later increment skips the length char. For example, an entry of length 6 spans 0 to 5,
		// charAt(6) gives the next length, and that entry starts at 7. The mask index restarts at
		// 0 for every entry, and the returned count lets the next segment append after this one.
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
		}
	}

	/**
	 * The mask repeats every 7 chars, and positions 1 and 6 share the same value.
	 */
	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 47;
			case 1:
				return 20;
			case 2:
				return 108;
			case 3:
				return 97;
			case 4:
				return 61;
			case 5:
				return 5;
			default:
				return 20;
		}
	}

	/**
	 * Because this always returns true, every embedded document reaches parseEmbedded.
	 */
	@Override
	public boolean shouldParseEmbedded(Metadata metadata) {
			return true;
	}

	/**
	 * Drops the first and last char, so "<a>" becomes "a", and an empty string stays empty.
	 */
	private String stripEnclosingChars(String str) {
		if(str.isEmpty())
			return "";
		else
			return str.substring(1,str.length()-1);
	}

	/**
	 * Returns "" unless key 14 is present. Otherwise it checks the trimmed NAME_KEY value, and if
	 * that is non-blank it returns the untrimmed value without its first and last char, e.g.
	 * "<x@y>" gives "x@y".
	 */
	private String getTrimmedName(Metadata metadata) {
		String temp = "";

		if (metadata.get(STRINGS[14]) != null) {
			temp = metadata.get(NAME_KEY).trim();
			if (!temp.isEmpty()) {
				temp = metadata.get(NAME_KEY);
				temp = temp.substring(1, temp.length() - 1);
			}
		}
		return temp;
	}

	@Override
	public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
			throws SAXException, IOException {

			String fileName = metadata.get(STRINGS[21]);

			if(stream instanceof TikaInputStream)
			{
				String newuID;
				// For format entry 5 the key is the md5 hex of the trimmed name followed by the
				// trimmed file name, so equal file names under different parents get distinct
				// files. Otherwise the raw file name is used.
				if(fileFormat.equals(STRINGS[5]))
				{
					newuID = DigestUtils.md5Hex(getTrimmedName(metadata))+"" +
							fileName.trim();
				}
				else
				{
					newuID = fileName;
				}
					String rootDir = CollectionManager.getRealBasePath()+File.separator+ STRINGS[31];
					// The regex in entry 24 is removed from the id before it becomes a relative
					// path.
					String fileKey = newuID.replaceAll(STRINGS[24],"");
					File driveFile = new File(rootDir+"", fileKey);
					// Canonical paths make a key such as "../x", which resolves outside rootDir,
					// fail here before anything is written.
					if (!isInsideDirectory(new File(rootDir), driveFile)) {
						throw new IOException("Embedded file path is outside the extraction folder: " + fileKey);
					}
					File dirs = driveFile.getParentFile();

						if (!dirs.exists()) {

							// If mkdirs returns false, the failure becomes an IOException with the
							// entry 16 prefix.
							boolean created = dirs.mkdirs();

								if (!created) {
									throw new IOException(STRINGS[16] + dirs + "");
								}
						}

					// An existing file is kept rather than overwritten, so re-extracting the same
					// key indexes the bytes stored earlier.
					if (!driveFile.exists()) {
						try (FileOutputStream outputStream = new FileOutputStream(driveFile)) {
							IOUtils.copy(stream,outputStream);
						}
					}

		        	FastFileParserDetector fastFileParserDetector = new FastFileParserDetector(driveFile,collection.getFormatProperties());
		        	if(fastFileParserDetector!=null) {
		            DocumentParser documentParser = fastFileParserDetector.getDocumentParser();
		            FastFileIndexer fastFileIndexer = new FastFileIndexer(documentParser, driveFile, collection);
					// The index uid is the hash of url plus the trimmed name, so an unset url
					// contributes the text "null".
					String md5 = DigestUtils.md5Hex(url + "" + getTrimmedName(metadata));
		            fastFileIndexer.index(md5,
							metadata.get(STRINGS[11]), fileName);
		        }
			}

				if(!(stream instanceof TikaInputStream)) {

				// Non-Tika streams are indexed only for format entry 22; any other format falls
				// through without action.
				if (fileFormat.equals(STRINGS[22])) {

						long startTime = System.currentTimeMillis();
						// The hashed string is url, with the file name (first and last char
						// removed) appended when that leaves non-blank text. The URL field stores
						// this string behind the entry 13 prefix.
						String md5string = url;
							if (!stripEnclosingChars(fileName).trim().isEmpty()) {
								md5string = url + "" + stripEnclosingChars(fileName);
							}
						XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject();
						String uid = DigestUtils.md5Hex(md5string);
						contentBuilder.field(FieldsEnum.UID.toString(), uid);
						contentBuilder.field(FieldsEnum.URL.toString(), STRINGS[13] + md5string);
						contentBuilder.field(FieldsEnum.COL.toString(), collection.getCollectionID());
						String source = getTrimmedName(metadata);

							// source is never null here, since getTrimmedName returns at least "",
							// so entry 0 gets the uid whenever a name is present.
							if (source != null) {
								source = getTrimmedName(metadata);
								if (!source.equalsIgnoreCase("")) {
									contentBuilder.field(STRINGS[0], uid);
								}
							}
								source = metadata.get(SOURCE_KEY);
								if (source != null) {
									contentBuilder.field(STRINGS[2], metadata.get(SOURCE_KEY));
								}
							contentBuilder.field(FieldsEnum.COLNAME.toString(), collection.getName());
							// A missing or non-numeric size throws NumberFormatException, which
							// propagates out of this method.
							contentBuilder.field(FieldsEnum.SIZE.toString(), Long.parseLong(metadata.get(STRINGS[30])));
							contentBuilder.field(FieldsEnum.TITLE.toString(), metadata.get(TikaCoreProperties.TITLE));
							contentBuilder.field(FieldsEnum.CONTENTTYPE.toString(), STRINGS[6]);
							contentBuilder.field(FieldsEnum.FROM.toString(), metadata.get(STRINGS[29]));
							contentBuilder.field(FieldsEnum.TO.toString(), metadata.get(STRINGS[10]));
							contentBuilder.field(FieldsEnum.HEADERS.toString(), metadata.get(STRINGS[15]));
							contentBuilder.field(FieldsEnum.MESSAGEID.toString(), metadata.get(STRINGS[28]));
							contentBuilder.field(FieldsEnum.FILENAME.toString(), fileName);
							contentBuilder.field(FieldsEnum.FOLDER.toString(), metadata.get(STRINGS[3]));
							contentBuilder.field(FieldsEnum.BCC.toString(), metadata.get(STRINGS[12]));
							contentBuilder.field(FieldsEnum.CC.toString(), metadata.get(STRINGS[8]));
							contentBuilder.field(FieldsEnum.ATTACHMENTS.toString(), metadata.get(STRINGS[1]));
							contentBuilder.field(STRINGS[26], metadata.get(STRINGS[23]));
							contentBuilder.field(FieldsEnum.SUBJECT.toString(), metadata.get(TikaCoreProperties.TITLE));
							String content = IOUtils.toString(stream);
							contentBuilder.field(FieldsEnum.CONTENT.toString(), content);
							// The encrypted copy is stored only when both global and collection
							// encryption are on. If encryption throws, the error is logged and
							// null is stored.
							if (CollectionManager.getInstance().isEncryptionEnabled() && collection.isEncryptedCollection()) {
								String text = null;
								try {
									text = CollectionManager.getInstance().getAESAlgorithm().
											encrypt2(content, collection.getAccesskey());
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}

								contentBuilder.field(STRINGS[32], text);
							}
							contentBuilder.field(FieldsEnum.MD5.toString(), uid);
							contentBuilder.field(FieldsEnum.INDEXDATE.toString(), Helper.getCurrentDate());
							String description = Helper.getDescription(IOUtils.toString(stream));
							boolean caption = true;
							// A fallback description is built only when the extracted one is empty
							// and neither encryption flag is set. For example, 300 chars of
							// content give the first 256 chars plus the entry 18 suffix, while 100
							// chars are used whole.
							if (!CollectionManager.getInstance().isEncryptionEnabled() && !collection.isEncryptedCollection() && description.equals("")) {
									if (caption) {
										if (content.length() > 256) {
											description = content.substring(0, 256) + STRINGS[18];
										} else {
											description = content;
										}
									}
							}
							contentBuilder.field(FieldsEnum.DESCRIPTION.toString(), description);
							// Both the last-modified and the sort date come from the CREATED
							// metadata value.
							contentBuilder.field(FieldsEnum.LASTMODIFIED.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));
							contentBuilder.field(FieldsEnum.SORTDATE.toString(), formatDate(metadata.getDate(TikaCoreProperties.CREATED)));

						// The default is 1. A null setting becomes "", which makes parseInt throw,
						// so the catch restores 1, and any non-numeric value does the same.
						int robotsInd = 1;
						try {
							String robots = collection.getSettings().getProperty(STRINGS[25]);
								if (robots == null) {
									robots = "";
								}
							robotsInd = Integer.parseInt(robots);
						} catch (Exception e) {
							robotsInd = 1;
						}

						contentBuilder.field(STRINGS[4], robotsInd);
						long endTime;
						// The object is closed before the builder is handed to the bulk request.
						contentBuilder.endObject();
						try {

							boolean success = false;

									// The uid is passed as both id arguments. Timing is logged
									// only on success, and a CollectionException is logged rather
									// than rethrown.
									success = collection.addDocumentsToBulk(contentBuilder, uid,
											uid);

									endTime = System.currentTimeMillis();
									if (success) {
										logger.info(collection.getName() + STRINGS[20] + url + STRINGS[19] + (endTime - startTime) + STRINGS[27]);
									}

						} catch (CollectionException e) {
							logger.error(e.getMessage(), e);
						}
				}
			}
	}

	private String formatDate(Date date){
		return DateTimeUtils.formatIso(date);
	}

	/**
	 * Appending the separator stops "/base2/x" from matching base "/base". The base directory
	 * itself does not match either.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
