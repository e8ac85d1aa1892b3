/*
 * Holds the fields of one indexed item and turns them into an OpenSearch JSON body. Callers fill
 * the fields through setters. getBuilder then reads them together with a collection's settings and
 * scanner settings to emit the full indexing document: a hashed id, an optional encrypted copy of
 * the content, a configured boost, an optional geo value and the extra columns from the source
 * map. toString emits a shorter JSON view of the core fields that needs no collection. Lookup keys
 * and field names not taken from FieldsEnum come from a static string table that is built once
 * when the class loads.
 */
package com.dalteria.index;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

public class DalteRiaDocument {

    /**
     * Text fields start as empty strings, so a field that is never set is written as "" rather
     * than null. uid must stay non-null because both builders trim and hash it.
     */
    private String title = "", uid = "", keywords = "", description = "", content = "", contentType = "", source = "",
            colname = "";

    /**
     * col is written as set, but getBuilder writes a boost read from collection settings, not this
     * field.
     */
    private int col = 0, boost = 1;
    /**
     * url starts empty; the remaining strings are assigned by the constructor.
     */
    private String url = "", language, alpha, indexDate, createdAt, lastModified, sortDate, autocomplete;

    /**
     * Extra columns for the document. When it is null or empty, getBuilder adds no geo value and
     * no extra fields. The map is held by reference, so caller changes made after setSourceMap are
     * seen when the builder runs.
     */
    private Map<String, String> sourceMap;

    private SBLogger logger;

    /**
     * Filled by the static initializer below; every index used in this class must be below the
     * number of entries it decodes.
     */
    private static final String[] strings;

    // Decodes the packed string table used throughout this class.
    static {
        // The table has room for 30 entries; more decoded segments than that would overflow the
        // array.
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Each segment is preceded by a char holding its length; only the first length is fixed
        // here, at 8.
        char segmentLength = '\b';
        int pos = -1;
        outer: while (true) {
            // The key is 70 for the first packed source and is switched to 20 for the second one
            // further down.
            int key = 70;
            pos++;
            String segment = packed.substring(pos, pos + segmentLength);
            int stage = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                for (int idx = 0; idx < chars.length; idx++) {
                    int mask;
                    // The mask is picked by the char position modulo 7 and XORed with the key. For
                    // example, position 0 with key 70 flips each char by 70 ^ 100 = 34.
                    switch (idx % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 2;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 12;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 106;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                }
                // Interning lets equal decoded strings share one instance.
                String value = new String(chars).intern();
                decoded[count++] = value;
                // stage is -1 while reading the first source and 0 while reading the second; only
                // in stage 0 does reaching the end store the table.
                if (stage == 0) {
                    if ((pos += segmentLength) >= packedLength) {
                        strings = decoded;
                        break outer;
                    }
                    segmentLength = packed.charAt(pos);
                } else {
                    if ((pos += segmentLength) < packedLength) {
                        segmentLength = packed.charAt(pos);
                        continue outer;
                    }
                    // When the first source is used up, the position and length are reset so that
                    // the following steps read the second source.
                    packed = "";
                    packedLength = "".length();
                    segmentLength = '\b';
                    pos = -1;
                }
                key = 20;
                pos++;
                segment = packed.substring(pos, pos + segmentLength);
                stage = 0;
            }
        }
    }

    /**
     * Sets the default language from the table and empties the remaining text fields, so none of
     * them is null.
     */
    public DalteRiaDocument() {
        language = strings[15];

        alpha = "";

        indexDate = "";

        createdAt = "";

        lastModified = "";

        sortDate = "";

        autocomplete = "";

        // Each instance gets a logger named by a table entry.
        logger = LogManager.getLogger(strings[24]);
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getCol() {
        return col;
    }

    public String getAutocomplete() {
        return autocomplete;
    }

    public void setAutocomplete(String autocomplete) {
        this.autocomplete = autocomplete;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public int getBoost() {
        return boost;
    }

    public void setBoost(int boost) {
        this.boost = boost;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAlpha() {
        return alpha;
    }

    public void setAlpha(String alpha) {
        this.alpha = alpha;
    }

    public String getIndexDate() {
        return indexDate;
    }

    public void setIndexDate(String indexDate) {
        this.indexDate = indexDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getSortDate() {
        return sortDate;
    }

    public void setSortDate(String sortDate) {
        this.sortDate = sortDate;
    }

    public Map<String, String> getSourceMap() {
        return sourceMap;
    }

    public void setSourceMap(Map<String, String> sourceMap) {
        this.sourceMap = sourceMap;
    }

    /**
     * Errors inside the try are logged, and the method returns whatever builder exists at that
     * point. That is null if jsonBuilder itself failed.
     */
    @SuppressWarnings({ "unchecked" })
    public XContentBuilder getBuilder(Collection collection) {
        XContentBuilder builder = null;
        // This line is outside the try. If the scanner settings lack the key, get returns null and
        // toString throws a NullPointerException to the caller.
        Properties settings = collection.getScannerSettings();
        String fetchContent = settings
                .get(DalteRiaDocument.strings[7])
                .toString();
        boolean encrptionEnabled = false;
        try {
            builder = XContentFactory.jsonBuilder().startObject();

            builder.field(FieldsEnum.TITLE.toString(), getTitle());

            // The uid field holds the MD5 hex of the trimmed uid, which is always 32 characters.
            // The untrimmed raw value follows under OLD_UID.
            builder.field(FieldsEnum.UID.toString(), DigestUtils.md5Hex(getUid().trim()).toLowerCase());
            builder.field(FieldsEnum.OLD_UID.toString(), getUid());
            builder.field(FieldsEnum.KEYWORDS.toString(), getKeywords());
            builder.field(FieldsEnum.DESCRIPTION.toString(), getDescription());
            builder.field(FieldsEnum.CONTENT.toString(), getContent());
            String content = getContent();
            // A second copy of the plain content is written only when this collection setting
            // equals one particular table value. A missing setting yields null, which skips it.
            String company = (String) collection.getSettings().getOrDefault(DalteRiaDocument.strings[23], null);
            if (company != null && company.equals(DalteRiaDocument.strings[10])) {
                builder.field(DalteRiaDocument.strings[5], content);
            }
            // Encryption needs both the global switch on CollectionManager and the collection's
            // own flag.
            encrptionEnabled = CollectionManager.getInstance().isEncryptionEnabled();
            if (encrptionEnabled) {
                encrptionEnabled = collection.isEncryptedCollection();
                if (encrptionEnabled) {
                    // Matches of a table pattern are replaced by spaces, and the result is
                    // encrypted with the collection's access key. The plain CONTENT field written
                    // above remains in the output.
                    content = getContent().replaceAll(DalteRiaDocument.strings[16], " ");
                    content = CollectionManager.getInstance().getAESAlgorithm().encrypt2(content,
                            collection.getAccesskey());
                    builder.field(FieldsEnum.ENCRYPT_CONTEXT.toString(), content);
                }
            }

            builder.field(DalteRiaDocument.strings[21], fetchContent);

            builder.field(FieldsEnum.CONTENTTYPE.toString(), getContentType());

            // Defaults to 1 and is replaced by the collection's setting when that setting parses
            // as an integer.
            int boostValue = 1;
            builder.field(FieldsEnum.SOURCE.toString(), getSource());
            builder.field(FieldsEnum.COLNAME.toString(), getColname());
            builder.field(FieldsEnum.COL.toString(), getCol());
            builder.field(FieldsEnum.URL.toString(), getUrl());
            builder.field(FieldsEnum.LANGUAGE.toString(), getLanguage());
            builder.field(FieldsEnum.ALPHA.toString(), getAlpha());
            builder.field(FieldsEnum.INDEXDATE.toString(), getIndexDate());
            try {
                // A missing key gives null, and parseInt(null) throws NumberFormatException, which
                // is caught. For example, "3" gives a boost of 3, while "abc" or no setting keeps
                // 1.
                boostValue = Integer.parseInt(collection.getSettings().getProperty(DalteRiaDocument.strings[28]));
            } catch (Exception ex) {
                // missing or invalid setting keeps the default boost of 1
            }
            builder.field(DalteRiaDocument.strings[1], boostValue);
            builder.field(FieldsEnum.LASTMODIFIED.toString(), getLastModified());
            builder.field(FieldsEnum.SORTDATE.toString(), getSortDate());

            // The geo value comes from the first key if it is non-blank. Only when that value is
            // absent or blank are the second and third keys used.
            if (getSourceMap() != null && getSourceMap().size() > 0) {
                String latValue = getSourceMap().get(DalteRiaDocument.strings[13]);
                String lonValue = getSourceMap().get(DalteRiaDocument.strings[25]);
                String locValue = getSourceMap().get(DalteRiaDocument.strings[8]);

                if (latValue != null && !latValue.isBlank()) {
                    String[] latSplit = latValue.split("");
                    // The first key's value is written unchanged, and only when the split gives
                    // exactly two parts that both parse as doubles. A parse failure is logged; a
                    // different part count is skipped silently.
                    if (latSplit.length == 2) {
                        try {
                            Double.parseDouble(latSplit[0].trim());
                            Double.parseDouble(latSplit[1].trim());
                            builder.field(DalteRiaDocument.strings[18], latValue);
                        } catch (NumberFormatException ne) {
                            logger.error(DalteRiaDocument.strings[12] + latValue);
                        }
                    }
                } else if (lonValue != null && !lonValue.isBlank() && locValue != null && !locValue.isBlank()) {
                    // The second key's value goes into the first sub-field and the third key's
                    // value into the second, inside one object under the same geo field name. If
                    // either fails to parse, both raw values are logged and no geo field is added.
                    try {
                        double lat = Double.parseDouble(lonValue.trim());
                        double lon = Double.parseDouble(locValue.trim());
                        builder.startObject(DalteRiaDocument.strings[18]);
                        builder.field(DalteRiaDocument.strings[4], lat);
                        builder.field(DalteRiaDocument.strings[27], lon);
                        builder.endObject();
                    } catch (NumberFormatException ne) {
                        logger.error(DalteRiaDocument.strings[3] + lonValue + DalteRiaDocument.strings[14] + locValue);
                    }
                }

                // Each remaining map entry becomes its own top-level field. Names equal, ignoring
                // case, to any of ten table entries are skipped, and these include the geo field
                // name.
                for (String column : getSourceMap().keySet()) {
                    // Lookups use the trimmed name. A key stored with surrounding spaces therefore
                    // finds no value and is written as "".
                    String colname = column.trim();
                    if (colname.equalsIgnoreCase(DalteRiaDocument.strings[11]) || colname.equalsIgnoreCase(DalteRiaDocument.strings[19])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[26])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[17])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[20])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[22])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[2])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[18])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[0])
                            || colname.equalsIgnoreCase(DalteRiaDocument.strings[6])) {
                        continue;
                    }
                    // val is "" for a missing or null value. value comes from String.valueOf, so
                    // null becomes "null", and value is only used on the encryption path.
                    String val = "";
                    if (getSourceMap().get(colname) != null) {
                        val = (String) getSourceMap().get(colname);
                    }
                    String value = String.valueOf(getSourceMap().get(colname));
                    encrptionEnabled = CollectionManager.getInstance().isEncryptionEnabled();
                    if (encrptionEnabled) {
                        encrptionEnabled = collection.isEncryptedCollection();
                        if (encrptionEnabled) {
                            // Only columns whose names start with a table prefix are encrypted;
                            // all other columns keep their plain value.
                            if (colname.startsWith(DalteRiaDocument.strings[29])) {
                                try {
                                    builder.field(colname,
                                            CollectionManager.getInstance().getAESAlgorithm().encrypt2(value,
                                                    collection.getAccesskey()));
                                    builder.field("" + colname, value);
                                } catch (Exception ex) {
                                    // If encryption fails, the column is logged and left out of
                                    // the document.
                                    logger.error(DalteRiaDocument.strings[9] + colname, ex);
                                }
                            } else {
                                builder.field(colname.toString().trim(), val);
                            }
                        } else {
                            builder.field(colname, val);
                        }
                    } else {
                        builder.field(colname, val);
                    }

                }
            }

            // Closes the root object opened at the start; nested geo objects were closed where
            // they were opened.
            builder.endObject();
            builder.close();

        } catch (IOException ex) {
            logger.errorWithClassInfo("", ex, false, DalteRiaDocument.class);
        } catch (Exception ex) {
            logger.errorWithClassInfo("", ex, false, DalteRiaDocument.class);
        }

        return builder;

    }

    /**
     * Emits only the core fields. It leaves out OLD_UID, source, boost, geo, source-map columns
     * and anything encrypted, so it needs no collection. On IOException it returns an empty
     * string.
     */
    @Override
    public String toString() {
        XContentBuilder builder = null;
        String jsonString = "";
        try {
            builder = XContentFactory.jsonBuilder().startObject();

            builder.field(FieldsEnum.TITLE.toString(), getTitle());
            // Uses the same trimmed MD5 hash as getBuilder, so the uid here matches the one that
            // is indexed.
            builder.field(FieldsEnum.UID.toString(), DigestUtils.md5Hex(getUid().trim()).toLowerCase());
            builder.field(FieldsEnum.KEYWORDS.toString(), getKeywords());
            builder.field(FieldsEnum.DESCRIPTION.toString(), getDescription());

            builder.field(FieldsEnum.CONTENT.toString(), getContent());
            builder.field(FieldsEnum.CONTENTTYPE.toString(), getContentType());
            builder.field(FieldsEnum.COLNAME.toString(), getColname());
            builder.field(FieldsEnum.COL.toString(), getCol());

            builder.field(FieldsEnum.URL.toString(), getUrl());
            builder.field(FieldsEnum.LANGUAGE.toString(), getLanguage());
            builder.field(FieldsEnum.ALPHA.toString(), getAlpha());
            builder.field(FieldsEnum.INDEXDATE.toString(), getIndexDate());
            builder.field(FieldsEnum.LASTMODIFIED.toString(), getLastModified());
            builder.field(FieldsEnum.SORTDATE.toString(), getSortDate());


            builder.endObject();
            builder.close();
            jsonString = builder.toString();
        } catch (IOException ex) {
            logger.errorWithClassInfo("", ex, false, DalteRiaDocument.class);
        }
        return jsonString;
    }
}
