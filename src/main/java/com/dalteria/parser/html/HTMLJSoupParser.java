/*
 * Parses an HTML string once with jsoup in the constructor, and every parse method then reads the
 * same shared Document to pull out body text, title, keywords, canonical link, robots values,
 * description, categories, meta tags and collection-specific fields. Body text goes through a
 * fixed chain of regex replacements and a tag-stripping clean, while the other methods select
 * elements and read one attribute or their text. Several methods branch on modes reported by
 * HTMLDocumentParser2 on each call. setProperty must come before parseDescription for its settings
 * to apply, and close must come last because it drops the Document.
 */
package com.dalteria.parser.html;

import com.dalteria.DalteRiaException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.ParserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;

public class HTMLJSoupParser implements DocumentParser {
    /**
     * Every selector, attribute name, regex, path piece, logger name and message in the class is
     * looked up by index into this table, so the static block must finish before any of them is
     * used.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string table; every entry is preceded by its length
        final String[] decoded = new String[50];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk length is 30; after each chunk, the character at the next position gives
        // the length of the following chunk.
        char chunkLength = '\u001e';
        int position = -1;
        int key = 22;
        // Two packed blocks are read in turn; once the first runs out, the second is loaded with
        // key 102 and a first chunk length of 20, and lastBlock stops the loop after it.
        boolean lastBlock = false;
        while (true) {
            // Moves past the length character so the substring starts at the chunk's first data
            // character; from the start value -1 the first chunk begins at 0.
            ++position;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; ++index) {
                final int shift;
                // Each character is XORed with key ^ shift, and shift cycles through seven
                // constants by position; for example index 9 gives 9 % 7 = 2, shift 7, so with key
                // 22 the mask is 22 ^ 7 = 17.
                switch (index % 7) {
                    case 0:
                        shift = 47;
                        break;
                    case 1:
                        shift = 94;
                        break;
                    case 2:
                        shift = 7;
                        break;
                    case 3:
                        shift = 36;
                        break;
                    case 4:
                        shift = 49;
                        break;
                    case 5:
                        shift = 118;
                        break;
                    default:
                        shift = 8;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ shift));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0014';
            position = -1;
            key = 102;
            lastBlock = true;
        }
        strings = decoded;
        // These finals depend on the table, so they can only be assigned after it is built.
        contentAttrName = strings[26];
        descriptionKey = strings[8];
        descriptionMetaSelector = strings[20];
        logger = LogManager.getLogger(strings[6]);
        errorLogger = LogManager.getLogger(strings[37]);
    }

    private String content;
    private String charSet;
    private String rootUrl;
    private Document document;
    private Properties properties;
    private static SBLogger logger;
    private static SBLogger errorLogger;
    private static final String contentAttrName;
    private static final String descriptionKey;
    private static final String descriptionMetaSelector;

    /**
     * The fields are reset and then overwritten with the arguments; rootUrl is passed as jsoup's
     * base URI so relative links in the markup resolve against it.
     */
    public HTMLJSoupParser(final String content, final String charSet, final String rootUrl) throws Exception {
        this.content = "";
        this.charSet = null;
        this.rootUrl = "";
        this.document = null;
        this.properties = new Properties();
        this.content = content;
        this.charSet = charSet;
        this.rootUrl = rootUrl;
        this.document = Jsoup.parse(content, rootUrl);
    }

    @Override
    public String parseContent() throws IOException {
        // Only the body's markup is used, so head content never reaches the indexed text.
        final String html = this.document.body().outerHtml();
        final boolean standardMode = HTMLDocumentParser2.isStandardMode();
        // Six regex replacements run in a fixed order, each on the previous output, and then
        // Safelist.none removes every tag; prettyPrint(false) stops jsoup from adding line breaks
        // and indentation.
        final String cleanHTML = Jsoup.clean(RegExUtils.replaceAll(RegExUtils.replaceAll(RegExUtils.replaceAll(RegExUtils.replaceAll(RegExUtils.replaceAll(RegExUtils.replaceAll(html, Pattern.compile(strings[14]), strings[32]), Pattern.compile(strings[36]), strings[18]), Pattern.compile(strings[22]), strings[2]), Pattern.compile(strings[0]), strings[11]), Pattern.compile(strings[1]), strings[11]), Pattern.compile(strings[15]), strings[2]), "", Safelist.none(), new Document.OutputSettings().prettyPrint(false));
        // Entities are unescaped only after the tags are gone and the indexable text has been
        // extracted and trimmed.
        final String unescapeEntities = Parser.unescapeEntities(ParserUtils.extractIndexableContent(cleanHTML).trim(), true);
        final String content = RegExUtils.replaceAll(unescapeEntities, Pattern.compile(strings[42]), "");
        // Outside standard mode, SBLogger's shared string table is replaced with a two-slot array
        // whose entries are null.
        if (!standardMode) {
            SBLogger.setStrings(new String[2]);
        }
        return content;
    }

    @Override
    public String parseTitle() throws IOException {
        // jsoup returns the first title element's text, or an empty string when the page has none.
        return this.document.title();
    }

    @Override
    public String parseKeywords() throws IOException {
        final boolean standardMode = HTMLDocumentParser2.isStandardMode();
        // In standard mode an empty first selection returns "", otherwise the attribute is read
        // from the first match of a second selector.
        Object found = this.document.select(strings[29]);
        if (standardMode) {
            if (((Elements) found).size() <= 0) {
                return "";
            }
            found = this.document.select(strings[12]).get(0);
        }
        return ((Element) found).attr(strings[26]);
    }

    @Override
    public String parseCanonicalTags() {
        // Elements.attr gives the attribute of the first matched element that has it, or "" when
        // none does.
        return this.document.select(strings[10]).attr(strings[9]);
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        final boolean standardMode = HTMLDocumentParser2.isStandardMode();
        final ArrayList<String> list = new ArrayList<String>();
        // Outside standard mode the list comes back empty, because the check fires on the first
        // matched element; with no matches it is empty in either mode.
        final Elements elements = this.document.select(strings[35]);
        for (final Element element : elements) {
            if (!standardMode) {
                return list;
            }
            list.add(element.attr(strings[4]));
        }
        return list;
    }

    @Override
    public String parseDescription() {
        // Which element supplies the description depends on the mode and on the Properties given
        // through setProperty.
        final boolean alternateMode = HTMLDocumentParser2.isAlternateMode();
        String property = null;
        if (alternateMode) {
            property = this.properties.getProperty(strings[46]);
        }
        else if (this.properties != null && this.properties.getProperty(strings[46]) != null) {
            property = this.properties.getProperty(strings[8]);
        }
        if (alternateMode) {
            if (!property.equalsIgnoreCase(strings[24])) {
                return "";
            }
            return this.document.select(property).get(0).text();
        }
        // With no configured value, the description meta element's attribute is used.
        if (property == null) {
            if (this.document.select(strings[21]).size() <= 0) {
                return "";
            }
            return this.document.select(strings[20]).get(0).attr(strings[26]);
        }
        // A configured value equal to the marker string, ignoring case, also falls back to the
        // description meta element.
        if (property.equalsIgnoreCase(strings[24])) {
            if (this.document.select(strings[20]).size() <= 0) {
                return "";
            }
            return this.document.select(strings[20]).get(0).attr(strings[26]);
        }
        // Any other configured value is used as a CSS selector, and the first match's text is
        // returned, or "" when nothing matches.
        final Elements elements = this.document.select(property);
        if (elements.size() <= 0) {
            return "";
        }
        return this.document.select(property).get(0).text();
    }

    @Override
    public ArrayList parseCategory() {
        final ArrayList<String> list = new ArrayList<String>();
        final Elements elements = this.document.select(strings[44]);
        final boolean alternateMode = HTMLDocumentParser2.isAlternateMode();
        // In alternate mode the list comes back empty, because the loop returns on the first
        // element.
        for (final Element element : elements) {
            if (alternateMode) {
                return list;
            }
            list.add(element.attr(strings[26]));
        }
        return list;
    }

    @Override
    public HashMap parseMetaData() {
        final boolean alternateMode = HTMLDocumentParser2.isAlternateMode();
        final HashMap<String, String> metaData = new HashMap<String, String>();
        final Iterator<Element> iterator = this.document.select(strings[33]).iterator();
        while (iterator.hasNext()) {
            final Element element = iterator.next();
            if (alternateMode) {
                break;
            }
            // The key comes from one attribute, with a second attribute as fallback; elements with
            // neither are skipped.
            String name = element.attr(strings[45]).trim();
            if (name.isEmpty()) {
                name = element.attr(strings[27]).trim();
            }
            if (name.isEmpty()) {
                continue;
            }
            if (name.equalsIgnoreCase(strings[8]) && name.equalsIgnoreCase(strings[17])) {
                continue;
            }
            // A repeated name gets the new value appended after a space to a non-empty existing
            // value; when the existing value is empty it is left as is.
            if (metaData.get(name) != null) {
                final String existing = metaData.get(name);
                if (!existing.isEmpty()) {
                    metaData.put(HTMLDocumentParser2.clean(name), existing + " " + HTMLDocumentParser2.clean(element.attr(strings[26]).trim()));
                }
            }
            else {
                metaData.put(HTMLDocumentParser2.clean(name), HTMLDocumentParser2.clean(element.attr(strings[26]).trim()));
            }
        }
        return metaData;
    }

    /**
     * Reads a per-collection JSON rule file and fills one map entry per rule from the elements its
     * selector matches.
     */
    public HashMap<String, String> parseSpecialMetaData(final int collectionID) throws DalteRiaException {
        final boolean alternateMode = HTMLDocumentParser2.isAlternateMode();
        final HashMap<String, String> metaData = new HashMap<String, String>();
        final Document document = this.document;
        final String pattern = strings[30];
        final DecimalFormat decimalFormat = new DecimalFormat(pattern);
        try {
            final String realBasePath = CollectionManager.getRealBasePath();
            // The path joins the real base path, the web-inf path, a fixed folder and a file name
            // built from the collection ID in the decimal pattern; Files.readString decodes it as
            // UTF-8.
            final String json = Files.readString(Paths.get(realBasePath + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[34] + File.separator + strings[40] + decimalFormat.format(collectionID) + strings[39]));
            final JSONArray jsonArray = new JSONObject(json).getJSONArray(strings[28]);
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Field names are lowercased and stripped of spaces, so a later rule whose name
                // normalizes to the same key overwrites an earlier one.
                final String field = jsonObject.getString(strings[25]).toLowerCase().replace(" ", "");
                final Elements elements = document.select(jsonObject.getString(strings[43]));
                final StringBuilder sb = new StringBuilder();
                // In alternate mode the first rule returns the map before anything is stored, so
                // it comes back empty.
                if (alternateMode) {
                    return metaData;
                }
                for (final Element element : elements) {
                    // Values from several matched elements are joined with the table's separator;
                    // with no matches an empty string is stored.
                    if (sb.length() > 0) {
                        sb.append(strings[7]);
                    }
                    // Rules are checked in this order: attribute read, masked text, reformatted
                    // date, then plain text.
                    if (jsonObject.has(strings[16])) {
                        final String attribute = jsonObject.getString(strings[41]);
                        sb.append(element.attr(attribute));
                    }
                    else if (jsonObject.has(strings[13])) {
                        final String mask = jsonObject.getString(strings[31]);
                        sb.append(maskString(element.text(), mask));
                    }
                    else if (jsonObject.has(strings[19])) {
                        final String dateFormat = jsonObject.getString(strings[38]);
                        sb.append(reformatDate(element.text(), dateFormat));
                    }
                    else {
                        sb.append(element.text());
                    }
                }
                metaData.put(field, sb.toString());
            }
        }
        catch (final IOException thr) {
            HTMLJSoupParser.errorLogger.error(strings[47] + decimalFormat.format(collectionID) + strings[49] + thr.getMessage(), thr);
            throw new DalteRiaException(strings[5] + decimalFormat.format(collectionID) + strings[48]);
        }
        return metaData;
    }

    /**
     * Walks the value and the mask together: '*' consumes a value character with no output, '#'
     * copies it, and any other mask character is emitted while it consumes a value character
     * without advancing the mask. The walk stops when either runs out, so value "abcdef" with mask
     * "#*#" gives "a", then skips "b", gives "c", and stops at "ac".
     */
    public static String maskString(final String value, final String mask) {
        final StringBuilder sb = new StringBuilder();
        final boolean alternateMode = HTMLDocumentParser2.isAlternateMode();
        int maskIndex = 0;
        int valueIndex = 0;
        while (valueIndex < value.length()) {
            // In alternate mode one pass writes output from the first mask character and the loop
            // ends; an empty value skips the loop.
            if (alternateMode) {
                final char maskChar = mask.charAt(maskIndex);
                if (maskChar == '*') {
                    sb.append((char) maskIndex);
                    sb.append(maskChar);
                }
                else {
                    sb.append(maskChar);
                }
                break;
            }
            if (maskIndex >= mask.length()) {
                break;
            }
            final char valueChar = value.charAt(valueIndex);
            final char maskChar = mask.charAt(maskIndex);
            if (maskChar == '*') {
                // hidden position: the value character is dropped
                ++maskIndex;
            }
            else if (maskChar == '#') {
                sb.append(valueChar);
                ++maskIndex;
            }
            else {
                sb.append(maskChar);
            }
            ++valueIndex;
        }
        return sb.toString();
    }

    /**
     * Parses the text with the rule's pattern and formats it with the fixed output pattern;
     * unparseable text is logged and returned unchanged, while a malformed pattern throws
     * IllegalArgumentException, which is not caught.
     */
    private String reformatDate(final String text, final String pattern) {
        try {
            final SimpleDateFormat sourceFormat = new SimpleDateFormat(pattern);
            return new SimpleDateFormat(strings[23]).format(sourceFormat.parse(text));
        }
        catch (ParseException ex) {
            HTMLJSoupParser.errorLogger.error(strings[3]);
            return text;
        }
    }

    @Override
    public String parseAuthor() throws IOException {
        // Callers get null here rather than an empty string.
        return null;
    }

    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    @Override
    public void setProperty(final Properties properties) {
        // Replaces the whole Properties object; parseDescription handles a null value outside
        // alternate mode.
        this.properties = properties;
    }

    @Override
    public void close() {
        // Any parse method called after this dereferences a null Document.
        this.document = null;
    }
}
