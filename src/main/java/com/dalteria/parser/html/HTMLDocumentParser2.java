package com.dalteria.parser.html;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.ParserUtils;
import com.dalteria.util.SecureXml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class HTMLDocumentParser2 implements DocumentParser {

    private URL sourceUrl;
    private String content = "";
    private String charSet = null;
    private String baseUrl = "";
    private boolean ignoreCharSet = true;
    private HTMLEditorKit.Parser parser;
    private Properties properties = new Properties();
    private BufferedReader reader = null;
    private Document document;
    private HashMap namespaces = new HashMap();
    private boolean namespaced = false;
    private static HTMLParserFactory parserFactory;
    private static String className;
    private static final String contentAttr;
    private static final String whitespacePattern;
    private static SBLogger logger;
    // when set, the parsing methods take their reduced legacy paths
    private static boolean legacyMode = false;
    private static final String[] stringTable;

    // decodes the string table from its packed form
    static {
        String[] table = new String[61];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 77;
        boolean lastBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 30;
            lastBlob = true;
        }
        stringTable = table;
        whitespacePattern = stringTable[38];
        contentAttr = stringTable[43];
        parserFactory = new HTMLParserFactory();
        className = stringTable[47];
        logger = LogManager.getLogger(stringTable[32]);
    }

    public HTMLDocumentParser2(String inContent) {
        this.content = inContent;
        this.parser = parserFactory.getParser();
    }

    public HTMLDocumentParser2(URL inURL) {
        this.sourceUrl = inURL;
        this.parser = parserFactory.getParser();
    }

    public HTMLDocumentParser2(String inContent, String charSet) throws Exception {
        this.content = inContent;
        this.charSet = charSet;
        this.parser = parserFactory.getParser();
        loadDocument();
    }

    public HTMLDocumentParser2(URL inURL, String charSet) throws Exception {
        this.sourceUrl = inURL;
        this.charSet = charSet;
        this.parser = parserFactory.getParser();
        loadDocument();
    }

    public HTMLDocumentParser2(String inContent, String charSet, String rootURL) throws Exception {
        this.content = inContent;
        this.charSet = charSet;
        this.baseUrl = rootURL;
        this.parser = parserFactory.getParser();
        loadDocument();
    }

    public HTMLDocumentParser2(URL inURL, String charSet, String rootURL) throws Exception {
        boolean legacy = isLegacyMode();
        this.sourceUrl = inURL;
        this.charSet = charSet;
        this.baseUrl = rootURL;
        this.parser = parserFactory.getParser();
        loadDocument();
        if (SBLogger.getStrings() != null) {
            return;
        }
        // without the logger's string table the legacy flag is flipped
        setLegacyMode(!legacy);
    }

    private void loadDocument() {
        boolean standard = isStandardMode();
        InputStream input = null;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (!standard || content.equals("")) {
                if (sourceUrl != null) {
                    try {
                        input = new GZIPInputStream(sourceUrl.openStream());
                    } catch (Exception e) {
                        input = sourceUrl.openStream();
                    }
                    int length = 256;
                    byte buffer[] = new byte[length];
                    while (true) {
                        int bytes_read = input.read(buffer);
                        if (bytes_read == -1) {
                            content = output.toString();
                            break;
                        }
                        output.write(buffer, 0, bytes_read);
                        if (!standard) {
                            break;
                        }
                    }
                }
            }
            String pattern = stringTable[25];
            Pattern ptr = Pattern.compile(pattern);
            String replace_string = stringTable[49];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            pattern = stringTable[9];
            ptr = Pattern.compile(pattern);
            replace_string = stringTable[20];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            pattern = stringTable[51];
            ptr = Pattern.compile(pattern);
            replace_string = stringTable[36];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            pattern = stringTable[37];
            ptr = Pattern.compile(pattern);
            replace_string = stringTable[19];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            pattern = stringTable[27];
            ptr = Pattern.compile(pattern);
            replace_string = stringTable[19];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            pattern = stringTable[26];
            ptr = Pattern.compile(pattern);
            replace_string = stringTable[36];
            content = RegExUtils.replaceAll(content, ptr, replace_string);
            XMLReader xmlReader = XMLReaderFactory.createXMLReader(className);
            xmlReader = SecureXml.hardenAllowDoctype(xmlReader);
            SAXReader saxReader = SecureXml.hardenAllowDoctype(new SAXReader(xmlReader));
            saxReader.setValidation(false);
            document = saxReader.read(new StringReader(content));
            Namespace ns = document.getRootElement().getNamespace();
            if (standard && !ns.equals(Namespace.NO_NAMESPACE)) {
                namespaces.put(stringTable[56], ns.getURI());
                namespaced = true;
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            try {
                if (!standard || input != null) {
                    input.close();
                }
            } catch (Exception e) {
                logger.errorWithClassInfo("", e, false, className);
            }
        }
    }

    private BufferedReader openReader() {
        if (isLegacyMode()) {
            return reader;
        }
        if (reader == null) {
            if (!content.equals("")) {
                reader = new BufferedReader(new StringReader(content));
            } else {
                try {
                    if (charSet == null) {
                        reader = new BufferedReader(new InputStreamReader(sourceUrl.openStream()));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(sourceUrl.openStream(), charSet));
                    }
                } catch (IOException e) {
                    logger.errorWithClassInfo("", e, false, className);
                }
            }
        }
        return reader;
    }

    private void closeReader() {
        try {
            if (!isStandardMode() || reader != null) {
                reader.close();
                reader = null;
            }
        } catch (IOException e) {
            logger.errorWithClassInfo("", e, false, className);
        }
    }

    @Override
    public String parseContent() throws IOException {
        String content = "";
        content = parseContentXHTML();
        if (isLegacyMode()) {
            return content.trim();
        }
        if (content.trim().equals("")) {
            content = parseContentHTML5();
        }
        return content;
    }

    public String parseContentXHTML() throws IOException {
        boolean legacy = isLegacyMode();
        String xPathString = "";
        String content = "";
        try {
            if (!legacy && namespaced) {
                xPathString = stringTable[16];
            } else {
                xPathString = stringTable[45];
            }
            XPath path = DocumentHelper.createXPath(xPathString);
            path.setNamespaceURIs(namespaces);
            Element bodyElement = (Element) path.selectSingleNode(document);
            if (legacy) {
                return content;
            }
            if (bodyElement != null) {
                treeWalk(bodyElement);
                content = bodyElement.asXML();
                content = RegExUtils.replaceAll(content, Pattern.compile(stringTable[38]), " ");
                content = StringEscapeUtils.unescapeXml(content);
            }
            content = ParserUtils.extractIndexableContent(content).trim();
        } catch (InvalidXPathException e) {
            logger.errorWithClassInfo("", e, false, className);
            return "";
        } catch (Exception ce) {
            logger.errorWithClassInfo(stringTable[15] + ce.getMessage(), ce, false, className);
            return "";
        }
        return content;
    }

    public String parseContentHTML5() throws IOException {
        boolean legacy = isLegacyMode();
        String xPathString = "";
        String content = "";
        try {
            xPathString = stringTable[60];
            XPath path = DocumentHelper.createXPath(xPathString);
            path.setNamespaceURIs(namespaces);
            Element bodyElement = (Element) path.selectSingleNode(document);
            if (legacy) {
                return content;
            }
            if (bodyElement != null) {
                treeWalk(bodyElement);
                content = bodyElement.asXML();
                content = RegExUtils.replaceAll(content, Pattern.compile(stringTable[50]), " ");
                content = StringEscapeUtils.unescapeXml(content);
            }
            content = ParserUtils.extractIndexableContent(content).trim();
        } catch (InvalidXPathException e) {
            logger.errorWithClassInfo("", e, false, className);
            return "";
        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, className);
            return "";
        }
        return content;
    }

    public void treeWalk(Element element) {
        boolean standard = isStandardMode();
        int nodeCount = element.nodeCount();
        for (int i = 0; i < nodeCount; i++) {
            Node node = element.node(i);
            if (!standard) {
                break;
            }
            if (!(node instanceof Element)) {
                continue;
            }
            if (node.getName().equals(stringTable[0]) || node.getName().equals(stringTable[58])) {
                node.setText("");
            }
            treeWalk((Element) node);
        }
    }

    @Override
    public String parseTitle() throws IOException {
        boolean standard = isStandardMode();
        String title = "";
        String xPathString = "";
        try {
            if (standard && namespaced) {
                xPathString = stringTable[53];
            } else {
                xPathString = stringTable[42];
            }
            XPath path = DocumentHelper.createXPath(xPathString);
            path.setNamespaceURIs(namespaces);
            Element nElement = (Element) path.selectSingleNode(document);
            if (!standard || nElement != null) {
                title = nElement.getTextTrim();
            }
            String titlePattern = title;
            if (standard) {
                if (title.equalsIgnoreCase("")) {
                    title = Jsoup.parse(content, baseUrl).title();
                }
                titlePattern = stringTable[38];
            }
            try {
                title = RegExUtils.replaceAll(title, Pattern.compile(titlePattern), " ");
            } catch (Exception e) {
                // an unusable pattern leaves the title as it is
            }
            return title;
        } catch (Exception e) {
            return "";
        }
    }

    public String parseCharset() throws IOException {
        boolean legacy = isLegacyMode();
        String xPathString = "";
        String charSet = "";
        try {
            if (!legacy && namespaced) {
                xPathString = stringTable[30];
            } else {
                xPathString = stringTable[52];
            }
            XPath path = DocumentHelper.createXPath(xPathString);
            path.setNamespaceURIs(namespaces);
            Element nElement = (Element) path.selectSingleNode(document);
            if (!legacy && nElement == null) {
                return charSet;
            }
            charSet = nElement.attributeValue(stringTable[8]).trim();
            return charSet;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String parseKeywords() throws IOException {
        boolean standard = isStandardMode();
        String xPathString = "";
        String content = "";
        if (standard && namespaced) {
            xPathString = stringTable[11];
        } else {
            xPathString = stringTable[3];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        try {
            Element nElement = (Element) path.selectSingleNode(document);
            if (standard && nElement == null) {
                return content;
            }
            content = nElement.attributeValue(stringTable[43]).trim();
            return content;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String parseCanonicalTags() {
        boolean standard = isStandardMode();
        String xPathString = "";
        String cannonicalUrl = "";
        if (standard && namespaced) {
            xPathString = stringTable[39];
        } else {
            xPathString = stringTable[4];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        try {
            Element nElement = (Element) path.selectSingleNode(document);
            if (!standard || nElement != null) {
                cannonicalUrl = nElement.attributeValue(stringTable[33]).trim();
            }
            return cannonicalUrl.trim();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        boolean standard = isStandardMode();
        String xPathString = "";
        ArrayList<String> robotMetaTags = new ArrayList<>();
        if (standard && namespaced) {
            xPathString = stringTable[40];
        } else {
            xPathString = stringTable[10];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        try {
            Element nElement = (Element) path.selectSingleNode(document);
            if (standard && nElement == null) {
                return robotMetaTags;
            }
            String robotMetaTag = nElement.attributeValue(stringTable[43]);
            if (standard) {
                if (robotMetaTag == null) {
                    return robotMetaTags;
                }
                robotMetaTag = nElement.attributeValue(stringTable[43]).trim();
            }
            for (String metaTag : robotMetaTag.split("")) {
                if (!standard) {
                    return robotMetaTags;
                }
                robotMetaTags.add(metaTag.trim().toLowerCase());
            }
            return robotMetaTags;
        } catch (Exception e) {
            logger.errorWithClassInfo(e.getLocalizedMessage(), e, false, className);
            return robotMetaTags;
        }
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        boolean legacy = isLegacyMode();
        ArrayList categoryList = new ArrayList();
        String xPathString = "";
        if (!legacy && namespaced) {
            xPathString = stringTable[17];
        } else {
            xPathString = stringTable[57];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        List nodes = path.selectNodes(document);
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                Element e = (Element) nodes.get(i);
                if (legacy) {
                    return categoryList;
                }
                categoryList.add(e.attributeValue(stringTable[43]).trim());
            }
        }
        return categoryList;
    }

    public static String clean(String name) {
        boolean standard = isStandardMode();
        String[] garbage = {"", "", "", ""};
        for (String item : garbage) {
            String cleaned = name.replace(item, "");
            if (!standard) {
                return cleaned;
            }
            name = cleaned;
        }
        return name;
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        HashMap map = new HashMap();
        boolean legacy = isLegacyMode();
        String xPathString = "";
        if (!legacy && namespaced) {
            xPathString = stringTable[5];
        } else {
            xPathString = stringTable[6];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        List metaList = path.selectNodes(document);
        if (metaList != null) {
            for (int i = 0; i < metaList.size(); i++) {
                Element nElement = (Element) metaList.get(i);
                String key = nElement.attributeValue(stringTable[24]);
                if (legacy) {
                    break;
                }
                if (key != null) {
                    String metaKey = key.trim();
                    if (metaKey.toUpperCase().equals(stringTable[14]) || metaKey.toUpperCase().equals(stringTable[21])) {
                        continue;
                    }
                    String value = nElement.attributeValue(stringTable[59]);
                    if (value == null) {
                        continue;
                    }
                    value = value.trim();
                    if (value.equals("")) {
                        continue;
                    }
                    String data = (String) map.get(metaKey);
                    if (data == null) {
                        map.put(clean(metaKey), clean(value));
                    } else {
                        map.put(clean(metaKey), clean(data) + " " + clean(value));
                    }
                } else {
                    key = nElement.attributeValue(stringTable[48]);
                    if (key == null) {
                        continue;
                    }
                    String metaKey = key.trim();
                    if (metaKey.toUpperCase().equals(stringTable[7])
                            || metaKey.toUpperCase().equals(stringTable[31])
                            || metaKey.toUpperCase().equals(stringTable[54])) {
                        continue;
                    }
                    String value = nElement.attributeValue(stringTable[43]);
                    if (value == null) {
                        continue;
                    }
                    String metaData = value.trim();
                    if (metaData.equals("")) {
                        continue;
                    }
                    String data = (String) map.get(metaKey);
                    if (data == null) {
                        map.put(clean(metaKey), clean(metaData));
                    } else {
                        map.put(clean(metaKey), clean(data) + " " + clean(metaData));
                    }
                }
            }
        }
        return map;
    }

    @Override
    public String parseDescription() throws IOException {
        boolean legacy = isLegacyMode();
        String description = "";
        String xPathString;
        try {
            String type = properties.getProperty(stringTable[2]);
            if (legacy) {
                xPathString = type;
            } else {
                if (type == null) {
                    type = stringTable[1];
                }
                if (type.equals(stringTable[12])) {
                    xPathString = !namespaced ? stringTable[34] : stringTable[46];
                    XPath path = DocumentHelper.createXPath(xPathString);
                    path.setNamespaceURIs(namespaces);
                    Element metaElement = (Element) path.selectSingleNode(document);
                    if (metaElement != null) {
                        description = metaElement.attributeValue(stringTable[43]).trim();
                    }
                    return description;
                }
                xPathString = stringTable[18] + type;
            }
            Element nElement = (Element) document.selectSingleNode(xPathString);
            if (!legacy && nElement == null) {
                return description;
            }
            description = nElement.getTextTrim();
            return description;
        } catch (Exception e) {
            return "";
        }
    }

    public String oldParseCharset() throws IOException {
        StringWriter objectString = new StringWriter();
        boolean legacy = isLegacyMode();
        boolean repeat = true;
        while (repeat) {
            try {
                MetaTagWriter metaTagWriter = new MetaTagWriter(objectString, stringTable[35]);
                reader = openReader();
                parser.parse(reader, metaTagWriter, ignoreCharSet);
                repeat = false;
            } catch (ChangedCharSetException chce) {
                charSet = getNewCharSet(chce);
                ignoreCharSet = true;
                reader.close();
            } finally {
                closeReader();
            }
            if (legacy) {
                break;
            }
        }
        String str = objectString.toString().toUpperCase();
        int cnt = str.indexOf(stringTable[22]);
        String cs;
        if (legacy || cnt > 0) {
            if (!legacy) {
                str = str.substring(cnt + 8);
                cnt = str.indexOf("");
            }
            cs = str.substring(0, cnt);
            if (!legacy) {
                return cs.trim();
            }
        }
        cs = "";
        return cs.trim();
    }

    @Override
    public void setProperty(Properties prop) {
        this.properties = prop;
    }

    @Override
    public void close() {
        try {
            content = null;
            document = null;
            closeReader();
            parser = null;
        } catch (Exception e) {
            logger.errorWithClassInfo("", e, false, className);
        }
    }

    public HashMap parseLinks() throws IOException {
        boolean legacy = isLegacyMode();
        HashMap map = null;
        boolean parseNotDone = true;
        String site = "";
        String xPathString = "";
        if (!legacy && namespaced) {
            xPathString = stringTable[23];
        } else {
            xPathString = stringTable[28];
        }
        XPath path = DocumentHelper.createXPath(xPathString);
        path.setNamespaceURIs(namespaces);
        Element bodyElement = (Element) path.selectSingleNode(document);
        if (legacy || bodyElement != null) {
            site = bodyElement.attributeValue(stringTable[13]).trim();
        }
        if (!legacy && site.equals("")) {
            site = baseUrl;
        }
        while (parseNotDone) {
            try {
                try {
                    HTMLLinks htmlLinks = new HTMLLinks(site);
                    reader = openReader();
                    parser.parse(reader, htmlLinks, ignoreCharSet);
                    parseNotDone = false;
                    HashMap links = htmlLinks.getLinks();
                    if (legacy) {
                        return links;
                    }
                    map = links;
                } catch (ChangedCharSetException chce) {
                    charSet = getNewCharSet(chce);
                    ignoreCharSet = true;
                    reader.close();
                    logger.errorWithClassInfo("", chce, false, className);
                } catch (StackOverflowError serror) {
                    logger.info(stringTable[55] + site);
                }
            } catch (Throwable t) {
                if (legacy || reader != null) {
                    reader.close();
                }
                throw t;
            }
            if (legacy || reader != null) {
                reader.close();
            }
            if (legacy) {
                break;
            }
        }
        return map;
    }

    protected String getNewCharSet(ChangedCharSetException ex) {
        boolean legacy = isLegacyMode();
        try {
            String spec = ex.getCharSetSpec();
            boolean keyEqualsCharSet = ex.keyEqualsCharSet();
            if (!legacy) {
                if (keyEqualsCharSet) {
                    return spec;
                }
                int index = spec.indexOf("");
                if (index != -1) {
                    spec = spec.substring(index + 1);
                }
                spec = spec.toLowerCase();
            }
            StringTokenizer items = new StringTokenizer(spec, stringTable[41], true);
            boolean foundCharSet = false;
            boolean foundSpace = false;
            while (items.hasMoreTokens()) {
                String item = items.nextToken();
                if (legacy) {
                    return item;
                }
                if (item.equals(" ") || item.equals("\t")) {
                    continue;
                }
                if (!foundCharSet && !foundSpace && item.equals(stringTable[29])) {
                    foundCharSet = true;
                    continue;
                }
                if (!foundSpace && item.equals("")) {
                    foundSpace = true;
                    continue;
                }
                if (foundSpace && foundCharSet) {
                    return item;
                }
                foundCharSet = false;
                foundSpace = false;
            }
            return stringTable[44];
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String parseAuthor() throws IOException {
        return null;
    }

    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    public static void setLegacyMode(boolean legacyMode) {
        HTMLDocumentParser2.legacyMode = legacyMode;
    }

    public static boolean isLegacyMode() {
        return legacyMode;
    }

    /** The alternate paths of the parsers are those of the legacy mode. */
    public static boolean isAlternateMode() {
        return isLegacyMode();
    }

    public static boolean isStandardMode() {
        if (!isLegacyMode())
            return true;
        else
            return false;
    }

}
