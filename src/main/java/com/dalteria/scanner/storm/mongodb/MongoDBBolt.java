/*
 * Turns each incoming MongoDB Document tuple into one JSON index document for the collection whose
 * id was given at construction, and adds it to that collection's bulk batch. prepare must run
 * first, because it looks up the collection and the loggers that execute relies on. execute
 * converts the Document to a map with Gson and derives content, description, keywords, title and
 * boost from it. It then copies the remaining fields, encrypting some when encryption is on, and
 * appends fixed metadata and an MD5 of the content. Field names, settings keys and patterns all
 * come from a string table built by the static initializer.
 */
package com.dalteria.scanner.storm.mongodb;

import com.google.gson.Gson;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.storm.task.OutputCollector;
import org.apache.storm.task.TopologyContext;
import org.apache.storm.topology.OutputFieldsDeclarer;
import org.apache.storm.topology.base.BaseRichBolt;
import org.apache.storm.tuple.Tuple;
import org.bson.Document;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Only the collection id is kept when the bolt is serialized; the collector, loggers and
 * collection are transient and rebuilt in prepare on each worker.
 */
public class MongoDBBolt extends BaseRichBolt {
    private int collectionId;
    private transient OutputCollector collector;
    /**
     * These four hold copies of table entries 11, 30, 21 and 3, assigned at the end of the static
     * initializer.
     */
    private static final String titleKey;
    private static final String title;
    private static final String description;
    private static final String keywords;
    private transient SBLogger errorLogger = null;
    private transient SBLogger infoLogger = null;
    private transient Collection collection = null;
    /**
     * Holds 34 entries filled at class load; execute reads field names, settings keys, regex
     * patterns and fixed values from it by index.
     */
    private static final String[] strings;


    /**
     * The collection is looked up in prepare from this id rather than stored, since that field is
     * transient.
     */
    public MongoDBBolt(int cid){
        this.collectionId=cid;
    }

    /**
     * execute dereferences the collection, collector and both loggers, so they must all be set
     * here before any tuple arrives.
     */
    public void prepare(Map stormConf, TopologyContext context, OutputCollector collector) {
        this.errorLogger = LogManager.getLogger(strings[17]);
        collection = CollectionManager.getInstance().getCollection(this.collectionId);
        this.collector = collector;
        this.infoLogger = LogManager.getLogger(strings[19]);
    }

    public void execute(Tuple tuple) {
        // The cast requires the tuple field to hold a Document; any other type throws
        // ClassCastException.
        Document docobj=(Document)tuple.getValueByField(strings[14]);
        // A missing document, or one without the required key, ends processing here without an ack
        // or fail call.
        if(docobj==null || !docobj.containsKey(strings[27]))
        {
            return;
        }
        else
        {
            // The Document's own toString of this value is used as uid, old uid, default title and
            // the bulk key.
            String strid = docobj.get(strings[5]).toString();
            String jsondoc =docobj.toJson();
            Gson gson =new Gson();
            // Gson parses into a raw Map, so JSON numbers become doubles: a stored 5 is later
            // copied out as 5.0.
            Map<String, Object> map =gson.fromJson(jsondoc,Map.class);
            String tval = "";
            String _titleval = "";
            String content = "";
            String titlefieldname="";
            Properties props  = this.collection.getScannerSettings();
            // This scanner setting is read with toString directly, so it must be present; its
            // value is written to the output under table entry 12.
            titlefieldname = props.get(strings[9]).toString();
            // Content comes from a single field when it is present, otherwise from all fields joined together.
            if(map.containsKey(strings[22]) && map.get(strings[30])!=null)
            {
                // The cast requires a JSON string here; it sits before the try block below.
                content = (String)map.get(strings[30]);
            }
            else
            {
                // Every field except the id is appended after a space in map order, and a null
                // value appends the text null, so a=x, b=null gives " x null".
                for(Object field : map.keySet())
                {
                    String fieldname = field.toString().trim();
                    if(!fieldname.equalsIgnoreCase(strings[5]))
                    {
                        Object fieldobj = null;
                        if(map.get(field) != null)
                        {
                            fieldobj = map.get(field);
                        }
                        content+=" "+fieldobj;
                    }
                }

                // Both regex removals apply only to this joined fallback text, not to content
                // taken from a single field.
                content = content.replaceAll(strings[18], "");
                content = content.replaceAll(strings[2], "");
            }

            if(map.containsKey(strings[24]) && map.get(strings[21]) != null)
            {
                Object var = map.get(strings[21]);
                _titleval = (String)var;
            }
            else if(!CollectionManager.getInstance().isEncryptionEnabled())
            {
                // Without encryption the description falls back to the start of the content.
                if(!this.collection.isEncryptedCollection()) {
                    // Over 256 characters the text is cut to its first 256 plus a table suffix:
                    // 300 characters give 256 plus the suffix, while 200 are kept whole. With
                    // encryption enabled, the description stays empty.
                    if (content.length() > 256) {
                        _titleval = content.substring(0, 256) + strings[4];

                    } else {
                        _titleval = content;
                    }
                }
            }
            // description confirmation done
            if(map.containsKey(strings[0]))
            {
                // Keywords stay empty unless the key exists and its value is non-null; the cast
                // again requires a string.
                if(map.get(strings[3]) != null)
                {
                    Object var = map.get(strings[3]);
                    tval = (String)var;
                }

            }
            int boostval = 1;
            String boostvalue = "";
            // A missing, empty or non-numeric boost setting makes parseInt throw, so boostval
            // falls back to 1, whereas "3" gives 3.
            try {
                boostvalue = this.collection.getSettings().getProperty(strings[33]);
                if(boostvalue == null || boostvalue.isEmpty())
                {
                    boostvalue = "";
                }
                boostval = Integer.parseInt(boostvalue);
            } catch (Exception e1) {
                boostval=1;
            }
            // The title defaults to the id and is replaced only by a non-null value from the map.
            String doctitle = strid;
            if(map.containsKey(strings[6]) && map.get(strings[11]) != null)
            {
                doctitle = (String)map.get(strings[11]);
            }
            DateTime dt = new DateTime();
            // The current time is shifted to the zone named in the table, and its ISO text serves
            // as the index, modified and sort dates.
            dt = dt.withZone(DateTimeZone.forID(strings[26]));
            Object doc = null;
            try {
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();

                if(map != null && map.size() > 0)
                {

                    // Copies every remaining field, skipping the seven names that already feed the
                    // fixed fields below and skipping null values.
                    for(Object field : map.keySet())
                    {
                        String fieldname = field.toString().trim();
                        if(fieldname.equalsIgnoreCase(strings[29]) || fieldname.equalsIgnoreCase(strings[7])
                                || fieldname.equalsIgnoreCase(strings[30]) || fieldname.equalsIgnoreCase(strings[5])
                                || fieldname.equalsIgnoreCase(strings[11]) || fieldname.equalsIgnoreCase(strings[21])
                                || fieldname.equalsIgnoreCase(strings[3])){
                            continue;
                        }
                        Object fieldobj = null;
                        if(map.get(field) != null)
                        {
                            fieldobj = map.get(field);
                        }
                        if(fieldobj == null || field.toString().equalsIgnoreCase(strings[5])){
                            continue;
                        }
                        String value = String.valueOf(fieldobj);
                        // Encryption with the collection access key happens only when it is
                        // enabled both globally and for this collection. If encrypt2 throws, the
                        // stack trace is printed and the loop moves on to the next field.
                        if(fieldname.startsWith(strings[32]) && CollectionManager.getInstance().isEncryptionEnabled()
                                && this.collection.isEncryptedCollection())
                        {
                            try {
                                String encrypted = CollectionManager.getInstance().getAESAlgorithm()
                                        .encrypt2(value, this.collection.getAccesskey());
                                builder.field(fieldname, encrypted);
                                builder.field("" + fieldname, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Values keep their Gson types, so nested maps and lists are written
                            // as JSON structures.
                            builder.field(fieldname, fieldobj);
                        }
                    }
                }
                // The fixed fields are written after the copied ones; the id feeds both the uid
                // and old uid fields.
                builder.field(FieldsEnum.TITLE.toString(), doctitle);
                builder.field(FieldsEnum.UID.toString(), strid);
                builder.field(FieldsEnum.OLD_UID.toString(), strid);
                builder.field(FieldsEnum.KEYWORDS.toString(), tval);
                builder.field(FieldsEnum.DESCRIPTION.toString(), _titleval);
                if(CollectionManager.getInstance().isEncryptionEnabled() && this.collection.isEncryptedCollection())
                {
                    // The pattern replacement changes content itself, so the plain content,
                    // context and MD5 below all use the modified text.
                    content = content.replaceAll(strings[8], " ");
                    String encryptedContent = CollectionManager.getInstance().getAESAlgorithm()
                            .encrypt2(content, this.collection.getAccesskey());
                    builder.field(strings[1], encryptedContent);
                }
                builder.field(FieldsEnum.CONTENT.toString(), content);
                // An extra copy of content is written only when this collection setting equals the
                // table value in entry 15.
                String contentsetting = (String) this.collection.getSettings().getOrDefault(strings[25], null);
                if(contentsetting != null && contentsetting.equals(strings[15]))
                {
                    builder.field(strings[16], content);
                }
                builder.field(FieldsEnum.CONTEXT.toString(), content);
                builder.field(FieldsEnum.CONTENTTYPE.toString(), strings[13]);
                builder.field(strings[12], titlefieldname);
                builder.field(FieldsEnum.COLNAME.toString(), this.collection.getName());
                builder.field(FieldsEnum.COL.toString(), this.collectionId);
                builder.field(FieldsEnum.URL.toString(), strings[31]);
                builder.field(FieldsEnum.FILENAME.toString(), "");
                builder.field(FieldsEnum.LANGUAGE.toString(), strings[23]);
                builder.field(FieldsEnum.SB_BOOST.toString(), boostval);
                builder.field(FieldsEnum.INDEXDATE.toString(), dt.toString());
                builder.field(FieldsEnum.LASTMODIFIED.toString(), dt.toString());
                builder.field(FieldsEnum.SORTDATE.toString(), dt.toString());
                // The 32-character hex digest of the final content is passed with the document to
                // the bulk add.
                String md5 = DigestUtils.md5Hex(content);
                builder.endObject();
                builder.close();
                try {
                    // The collection name and id are logged at info level only when this setting
                    // equals the table value in entry 20.
                    String logsetting = this.collection.getSettings().getProperty(strings[10]);
                    if(logsetting.equals(strings[20])) {
                        this.infoLogger.info(this.collection.getName() + strings[28] + strid);
                    }
                    // The trimmed id is the bulk key; a CollectionException fails the tuple and is
                    // logged with the class.
                    this.collection.addDocumentsToBulk(builder, strid.trim(), md5);
                    this.collector.ack(tuple);
                } catch (CollectionException e) {
                    this.collector.fail(tuple);
                    this.errorLogger.errorWithClassInfo("", e, false, MongoDBBolt.class);
                }
            } catch (IOException e1) {
                // An IOException from the builder fails the tuple and is logged before returning.
                this.collector.fail(tuple);
                this.errorLogger.errorWithClassInfo("", e1, false, MongoDBBolt.class);
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            } finally {
                // A finally block runs on every exit from the try, including both return
                // statements above.
                this.collector.ack(tuple);
            }
        }
    }

    /**
     * No output fields are declared, so the bolt emits nothing downstream; its only output goes to
     * the collection's bulk batch.
     */
    public void declareOutputFields(OutputFieldsDeclarer ofd) {

    }

    static {
        // Fills the table at class load by walking a source text in segments. Each character is
        // XORed with a key combined with a seven-character cycle chosen by its position modulo 7,
        // and each result is interned as the next entry.
        String[] ss=new String[34];
        int n=0;
        String decryptedtext ="";
        int textlengthval=decryptedtext.length();
        int pos=-1;
        char segLen=8;
        outer:
        for(;;)
        {
            // The first segment uses key 36 and a length of 8; later segments use key 35 and take
            // their length from the character just before them.
            int key=36;
            int k=-1;
            pos++;
            String seg=decryptedtext.substring(pos,pos+segLen);
            for(;;)
            {
                char[] decryptedbuffer=seg.toCharArray();
                int len=decryptedbuffer.length;

                for(int c=0;len>c;c++)
                {
                    decryptedbuffer[c]=(char)(decryptedbuffer[c]^(key^((c%7==0) ? (char)'%':((c%7==1) ? (char)'D':((c%7==2) ? (char)'a':((c%7==3) ? (char)'\017':((c%7==4) ? (char)'K':((c%7==5) ? '\177':';'))))))));
                }
                String decrypted = new String(decryptedbuffer).intern();
                ss[n++]=decrypted;
                switch (k)
                {
                    default:
                        if ((pos+=segLen)<textlengthval)
                        {
                            segLen=decryptedtext.charAt(pos);
                            continue outer;
                        }
                        decryptedtext="";
                        textlengthval=decryptedtext.length();
                        segLen=5;
                        pos=-1;
                        break;
                    case 0:
                        if ((pos+=segLen)>=textlengthval)
                        {
                            break outer;
                        }

                        segLen=decryptedtext.charAt(pos);
                        break;
                }
                key=35;
                pos++;
                seg=decryptedtext.substring(pos,pos+segLen);
                k=0;
            }
        }
        // The table and the four named copies are assigned only once every entry has been built.
        strings = ss;
        titleKey = strings[11];
        title = strings[30];
        description = strings[21];
        keywords = strings[3];
    }

}
