/*
 * Wraps another Tika parser so that each parsed file becomes a JSON document in a collection,
 * unless the file is hidden, has no resource name, or has not changed since it was last indexed.
 * parse sends the body text to its own unlimited handler and keeps the metadata for the two
 * private lookup helpers. It then collects ACL entries, path, URL, dates, size, title, language
 * and settings-driven fields into one builder. It checks the shared currentIndex table for a
 * previous timestamp before handing the builder, a path-based key and a body hash to the
 * collection. Names, setting keys and log texts all come from a string table that a static
 * initializer builds once.
 */
package com.dalteria.parser;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.filesystem.FileSystemIndexer;
import com.dalteria.scanner.akka.business.filesystem.IndexerHelper;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.xerces.util.XMLChar;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses a file with the wrapped <code>Parser</code> and adds its text,
 * metadata and file permissions as a document to a collection.
 */
public class RecursiveMetadataParser extends ParserDecorator{

    /**
     * Holds the metadata of the latest parse call; getTitle and getMetadataIgnoreCase read it, so
     * they only work after parse has stored it.
     */
    private Metadata metadata = null;
    private File file = null;
    private transient Collection collection = null;
    private transient SBLogger infoLogger = null;
    private transient SBLogger errorLogger = null;
    private boolean verbose = false;
    /**
     * Maps a document key to the ISO timestamp string of its last indexing; parse removes each key
     * it finds here.
     */
    private Hashtable currentIndex = null;
    private String format = null; // document format
    private String domain; // collection domain

    /**
     * Logger names are entries of the static string table, so the static initializer has already
     * run when this executes.
     */
    public RecursiveMetadataParser(Parser parser,File file,Collection col,Hashtable currentIndex,
    								String documentFormat,String domain){
        super(parser);
        this.domain = null;
        this.file = file;
        this.collection = col;
        this.currentIndex = currentIndex;
        this.format = documentFormat;
        this.domain = domain;
        this.infoLogger = LogManager.getLogger(_str[30]);
    	this.errorLogger = LogManager.getLogger(_str[12]);
    }

    /**
     * Extracts the body text and metadata of the file and adds it to the collection
     * when the file is new or was modified since it was last indexed.
     */
    @Override
    public void parse(
    		final InputStream stream, 
    		final ContentHandler discardHandler, 
    		final Metadata metadata, 
    		final ParseContext context)
            throws IOException, SAXException, TikaException {
    	// A limit of -1 turns off the write limit, so the whole body text is buffered; the handler
    	// passed in to parse receives nothing.
    	BodyContentHandler embedHandler = new BodyContentHandler(-1);
        super.parse(stream, embedHandler, metadata, context);           
        // Stored only after the wrapped parse has filled the metadata, which the lookups further
        // down depend on.
        this.metadata = metadata;
        String resourceName = this.metadata.get(resourceNameKey);        
        Document document = DocumentHelper.createDocument();
        
        // These early returns add no document and leave currentIndex unchanged.
        if(resourceName==null)
            return;
        if(file.isHidden()){
            return;
        }
        if(file.getAbsolutePath() == null){
            return;
        }	
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        Properties settings = collection.getSettings();
        AclFileAttributeView permissionsView = null;            
        // getFileAttributeView returns null on file systems without ACL support, and then no
        // permission fields are written.
        permissionsView = Files.getFileAttributeView(Paths.get(this.file.getAbsolutePath()),AclFileAttributeView.class);            
        try {
        	if(permissionsView != null){
        		 for (AclEntry aclEntry : permissionsView.getAcl()) {
                     // The field name is the principal's text followed by the entry type, e.g.
                     // "alice" and "ALLOW" give "aliceALLOW"; names that are not valid XML names
                     // are escaped. If reading the ACL throws IOException, it is logged and
                     // indexing continues without permissions.
                     String key = aclEntry.principal().toString().trim()+"" +aclEntry.type().toString().trim() ;
                     if(!XMLChar.isValidName(key)){
                         key = FileSystemIndexer.escapeXml(key);
                     }
                     
                     FileSystemIndexer.displayEntryFlags(aclEntry.flags());
                     
                     builder.field(key ,aclEntry.permissions());
                     
                 }
        	}                                                               
        } catch (IOException e) {
            errorLogger.errorWithClassInfo("", e, false, RecursiveMetadataParser.class);
        }                                             
        long start = System.currentTimeMillis();           
        String mapped_url = FileSystemIndexer.getMappedUrl(file,this.domain,this.collection);    	                                
    	String abPath = file.toURI().normalize().toString();
    	String file_name = file.getName();        	        	        	
    	
    	// The key is the MD5 hex of the lowercased, trimmed file URI, a separator and one metadata
    	// value ("" when absent). The same file gives the same key on every run, which is how it
    	// is matched against currentIndex. Paths that differ only by case share a key.
    	String key = DigestUtils.md5Hex(abPath.toString().toLowerCase().trim()+File.separator + getMetadataIgnoreCase(_str[39]));
        builder.field(_str[20],key);
        builder.field(_str[9],abPath.toString().toLowerCase().trim() + File.separator + getMetadataIgnoreCase(_str[39]));
        builder.field(_str[49],mapped_url);
        builder.field(_str[45],""+collection.getCollectionID());
        builder.field(_str[26],""+collection.getName());
        builder.field(_str[21],file_name);
        
        // This formatter only produces the text for log messages; the stored date fields use the
        // ISO format from DateTimeUtils.
        TimeZone timeZone = TimeZone.getTimeZone(_str[15]);
        Calendar calendar = Calendar.getInstance(timeZone);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(_str[44], Locale.US);
        simpleDateFormat.setCalendar(calendar);
        long filetime = file.lastModified();
        Date d = new Date(filetime);
        String last_modified = simpleDateFormat.format(d);
        String last_modified_actual_iso  = DateTimeUtils.formatIso(new Date(filetime));            
        builder.field(_str[41],last_modified_actual_iso);   
        builder.field(_str[50],last_modified_actual_iso);
        if(verbose){
            long end = System.currentTimeMillis();
            infoLogger.info(collection.getName()+ _str[53]
            		+ abPath.toString() +_str[36] +String.valueOf(d)
                    +_str[0]+ (end-start) +_str[31]);
        }
                    
        String now = DateTimeUtils.nowUtcString();
        
        // The key is removed before the comparison, so both branches drop it. If the modification
        // time is not after the last indexing, parse returns without adding anything. For example,
        // a file modified at 10:00 and indexed at 10:05 is skipped, while one modified at 10:10 is
        // indexed again.
        String value = (String)currentIndex.get(key);

        // a file already in the index is only re-indexed when it changed since then
        if(value != null){
            currentIndex.remove(key);
            ZonedDateTime last_indexed_date_iso = DateTimeUtils.parseIso(value);
            if(d.compareTo(Date.from(last_indexed_date_iso.toInstant())) <= 0){
                infoLogger.info(collection.getName() + _str[29] + abPath.toString()
                                + _str[47]+ last_modified +"");
                return;
            }else{
                infoLogger.info(collection.getName() + _str[19] + abPath.toString()
                                + _str[23]+ last_modified +"");
            }
        }
        simpleDateFormat.format(Calendar.getInstance(timeZone).getTime());
        builder.field(_str[7], "" +now);                              
        long length = file.length();
        builder.field(_str[57], "" + length);
        String title = "";
        String content = "";
        builder.field(_str[24], getMetadataIgnoreCase(_str[40]));
        builder.field(_str[2],format);
        builder.field(_str[3],getMetadataIgnoreCase(_str[52]));
    	builder.field(_str[32],getMetadataIgnoreCase(_str[35]));
    	
    	if(title.equals(file_name)){
    		builder.field(_str[43],  title + " " + embedHandler.toString());
    	}
    	else{
    		// The body text has the table regex replaced by spaces and is HTML-encoded, then
    		// stored after the title and the file name.
    		builder.field(_str[46],title + " " + file_name +" "+IndexerHelper.encodeHTML(embedHandler.toString().replaceAll(_str[28]," ")));	                    		
    	}
    	
    	// The title comes from the metadata through getTitle, or else from the file name, and is
    	// trimmed. The full value is stored first, then a copy cut to 35 characters, so a
    	// 50-character title yields its first 35 characters.
    	if(title == null || title.trim().equals(""))
    		title = getTitle();
        if(title==null || title.trim().equals("")){
            title = file_name;
        }
        title = title.trim();
        builder.field(_str[34], title);
        String strTitle = new String();
        strTitle = title;            
        if(strTitle.length() > 35){
        	title = title.substring(0, 35);
        }
        builder.field(_str[27], title);                        
        embedHandler.toString();
        // A missing setting falls back to a default from the table; the body is copied into a
        // separate field only for one mode value.
        String indexing_mode = settings.getProperty(_str[56]);
        if(indexing_mode == null)
            indexing_mode = _str[13];
        if(indexing_mode.equals(_str[42])){
        	builder.field(_str[33], embedHandler.toString());
        }
        // This setting decides whether the MD5 of the body text is stored as a field.
        String default_language = settings.getProperty(_str[48]);
        if(default_language == null)
    		default_language = _str[6];
        if(default_language.equals(_str[10])){
        	String docHash = DigestUtils.md5Hex(embedHandler.toString());
        	builder.field(_str[5], docHash);
        }
        // This setting decides whether the body text is added as an element of the dom4j document.
        String contentSetting = settings.getProperty(_str[1]);
        if(contentSetting == null)
            contentSetting = _str[6];
        if(contentSetting.equals(_str[10])){
            document.addElement(_str[4]).addAttribute(_str[16], _str[14]).addText(embedHandler.toString());
        }
        String lang = settings.getProperty(_str[18]);
        if(lang == null)
            lang = _str[10];
        String langCode = getMetadataIgnoreCase(_str[8]);            
        boolean langDetectionFlag = false;

        // A non-blank language code is passed through Helper.validateText only when the
        // collection's language code equals one table value.
        if(!langCode.trim().equals("") && collection.getLanguageCode().equals(_str[25])){
                langCode = Helper.validateText(langCode);
        }
        // When no language code is available, the body text is stored in its place: at most its
        // first 256 characters plus a suffix. A 1000-character body therefore gives 256 characters
        // and the suffix, while a 200-character body is stored whole.
        if(langCode.equals(""))
            langDetectionFlag = true;
        // without a usable language code the start of the content is stored for detection
        if(langDetectionFlag){                
            if(embedHandler.toString().length() > 256){
                langCode = embedHandler.toString().substring(0, 256)+_str[51];
            }
            else
                langCode = embedHandler.toString();
        }        
        builder.field(_str[54], langCode);
        builder.field(_str[37], collection.getLanguageCode());
        int db_type;
        // A missing setting becomes "", so parseInt throws; any unparsable value gives db_type 1.
        try{
        	String dbName = collection.getSettings().getProperty(_str[38]);
            if(dbName == null) dbName = "";
            db_type = Integer.parseInt(dbName);
        }catch(Exception e){
            db_type = 1;
        }
        builder.field(_str[22],db_type);
        builder.endObject();
        // The hash covers the whole body text and goes to addDocument along with the key. A
        // CollectionException is logged and parse still returns normally.
        String doc = embedHandler.toString();
        String doc_hash = DigestUtils.md5Hex(doc);
        try {
            collection.addDocument(builder,key,doc_hash);
        } catch (CollectionException e) {
        	errorLogger.errorWithClassInfo("", e, false, RecursiveMetadataParser.class);
        }
        document.clearContent();
        builder.close();

    }    
    /**
     * Returns null when both metadata keys are missing; parse then falls back to the file name.
     */
    private String getTitle(){    	    	
        // falls back to a second metadata key when the first is missing or empty
        String title = metadata.get(_str[17]);
        if(title == null || title.equals(""))
            title = metadata.get(_str[55]);
        return title;
    }
    /**
     * Does a linear scan of the metadata names and returns the value of the first name that
     * matches the key case-insensitively, or "" when none matches.
     */
    private String getMetadataIgnoreCase(String key){
    	
        String[] metas = metadata.names();
        String keyTxt = "";

        for (String meta : metas) {
            if (meta.toLowerCase().equalsIgnoreCase(key)) {
                keyTxt = metadata.get(meta);
                break;
            }
        }
        return keyTxt;
    }
    
	/**
	 * This value is static, so it is shared by every instance; the static initializer sets it to
	 * "".
	 */
	private static String sharedValue;
	/**
	 * Set the shared String value
	 * @param value java.lang.String The shared String value.
	 */
	public static void setSharedValue(String value) {
		sharedValue = value;
	}

	/**
	 * Return the shared String value
	 * @return java.lang.String The shared String value.
	 */
	public static String getSharedValue() {
		return sharedValue;
	}

	/**
	 * These constants are fixed positions in the string table and are set once in the static
	 * initializer.
	 */
	private static final String sourceKey;
	private static final String resourceNameKey;
	private static final String defaultValue;

	/**
	 * Holds 58 strings decoded once at class load. Every field name, setting key and log text in
	 * this class is looked up here by index.
	 */
	private static final String[] _str;
	static{
		setSharedValue("");

		String[] temp = new String[58];
		// two encoded segments, each with its own first entry length and base key;
		// every entry is followed by the length of the next one
		String[] partsInfo = new String[]{"", ""};
		int[] firstLengths = new int[]{8, 4};
		int[] baseKeys = new int[]{0xB, 0x75};
		int index = 0;
		for(int part = 0; part < partsInfo.length; part++){
			String tempString = partsInfo[part];
			int tempLength = tempString.length();
			int start = firstLengths[part];
			int tempFlag = -1;
			while(true){
				tempFlag++;
				// Takes the next entry of start characters. Each character is XORed with the
				// segment's base key XOR a key chosen by its position modulo 7, so position 8 uses
				// the same key as position 1.
				char[] bArray = tempString.substring(tempFlag, tempFlag+start).toCharArray();
				int length = bArray.length;
				for(int index1=0; index1<length; index1++){
					int key;
					switch(index1%7){
					case 0:
						key = 0x2A;
						break;
					case 1:
						key = 0x65;
						break;
					case 2:
						key = 0x55;
						break;
					case 3:
						key = 0x5B;
						break;
					case 4:
						key = 0x56;
						break;
					case 5:
						key = 0x4C;
						break;
					default:
						key = 0x59;
						break;
					}
					bArray[index1] = (char)(bArray[index1] ^ (baseKeys[part] ^ key));
				}
				// Entries are interned, so equal strings from the table share one instance.
				temp[index++] = new String(bArray).intern();

				// tempFlag now points at the length character of the next entry; the increment at
				// the top of the loop steps past it. The segment ends once tempFlag reaches its
				// length.
				tempFlag += start;
				if(tempFlag >= tempLength){
					break;
				}
				start = tempString.charAt(tempFlag);
			}
		}
		_str = temp;
		sourceKey = _str[0x0B];
		resourceNameKey = _str[0x27];
		defaultValue = _str[0x06];
	}
}
