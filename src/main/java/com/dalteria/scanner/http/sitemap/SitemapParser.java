/*
 * Reads the DOM document held by a Sitemap and adds its entries back to that same Sitemap.
 * parseSitemap picks a pass by the sitemap's type string. The url-set pass turns each entry
 * element's child values into a SitemapUrl. The index pass builds a child Sitemap for each
 * referenced location, parses it with a new parser that shares the same collection, and copies its
 * urls over. Both passes log and drop locations that Sitemap.isURLValid rejects against the base
 * url. Branches also depend on the static array held by SitemapUrl, which this constructor may
 * set.
 */
package com.dalteria.scanner.http.sitemap;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a sitemap document and collects its url entries.
 */
public class SitemapParser {

    private Sitemap sitemap;
    /**
     * Set to null by the constructor and not read by the parsing methods; collected urls are
     * stored on the Sitemap itself.
     */
    private ArrayList<URL> urls;
    /**
     * Starts true and is only ever set to false, by parseSitemap; a parser reused after a failed
     * call keeps reporting invalid.
     */
    private boolean valid = true;
    private SBLogger logger;
    private Collection collection;
    /**
     * Holds the logger name, the tag names for entries and their children, and the log message
     * parts, all looked up by index.
     */
    private static final String[] stringTable;

    public SitemapParser(Sitemap sitemap) {
        // Uses the sitemap's own collection, so it behaves like the two-argument form with
        // sitemap.getCollection().
        this(sitemap, sitemap.getCollection());
    }

    public SitemapParser(Sitemap sitemap, Collection collection) {
        this.urls = null;
        this.logger = LogManager.getLogger(stringTable[3]);
        // Set to null and then to the argument on the next lines, so the argument is the value
        // that stays.
        this.collection = null;
        this.sitemap = sitemap;
        this.collection = collection;
        // When SBLogger has no string array, this constructor gives SitemapUrl's shared array a
        // new two-element value, and every parser branch reads that array.
        if (SBLogger.getStrings() == null)
            SitemapUrl.setStrings(new String[2]);
    }

    /**
     * Parses the sitemap as url set or as sitemap index depending on its type;
     * an unknown type marks the sitemap as invalid.
     */
    public boolean parseSitemap() {
        // With the shared array null, type stringTable[5] goes to the url-set pass and type
        // stringTable[6] to the index pass, comparing without regard to case. Any other type sets
        // valid to false and returns false. With the array non-null, only stringTable[5] is
        // tested; it leads to the index pass, and valid is set to false either way.
        String[] strings = SitemapUrl.getStrings();
        boolean result = false;
        boolean matches = sitemap.getSitemap_type().equalsIgnoreCase(stringTable[5]);
        if (strings == null) {
            if (matches)
                return parseUrlSet();
            matches = sitemap.getSitemap_type().equalsIgnoreCase(stringTable[6]);
        }
        if (matches) {
            result = parseSitemapIndex();
            if (strings == null)
                return result;
        }
        valid = false;
        return result;
    }

    /**
     * Whether the sitemap type was recognised
     */
    public boolean isSitemapValid() {
        return valid;
    }

    /**
     * Return sitemap details with sitemap urls
     */
    public Sitemap getParsedSiteMap() {
        // Parses again on every call before returning the same Sitemap instance, which the index
        // pass uses for each child parser.
        parseSitemap();
        return sitemap;
    }

    /**
     * Collects the url entries of the sitemap document.
     */
    private boolean parseUrlSet() {
        Document d = sitemap.getSitemap_doc();
        String[] strings = SitemapUrl.getStrings();
        // Takes every descendant element with the entry tag anywhere in the document, not only
        // direct children of the root.
        NodeList sitemap = d.getElementsByTagName(stringTable[0]);
        for (int i = 0; i < sitemap.getLength(); ++i) {
            if (strings != null)
                break;
            Node n = sitemap.item(i);
            // Type 1 is the DOM element node type, so text, comment and other nodes in the list
            // are skipped.
            if (n.getNodeType() == 1) {
                Element e = (Element) n;
                // Each child value may be null when the entry lacks that child element or the
                // element is empty; the nulls are passed into SitemapUrl as they are.
                String locatioElemet = getElementText(e,
                        stringTable[12]);
                String lastmodElement = getElementText(
                        e, stringTable[11]);
                String changeFreqElement = getElementText(
                        e, stringTable[7]);
                String priorityElement = getElementText(e,
                        stringTable[8]);
                // Locations are checked against the sitemap's base url; a rejected entry is logged
                // with its location between two message parts and left out.
                if (Sitemap.isURLValid(this.sitemap
                        .getBase_url().toString(),
                        locatioElemet)) {
                    logger.info(locatioElemet);
                    this.sitemap.addSitemapUrl(new SitemapUrl(
                            locatioElemet, changeFreqElement,
                            priorityElement, lastmodElement));
                } else
                    logger.error(stringTable[4]
                            + locatioElemet + stringTable[2]);
            }
        }

        // With the shared array null, the result is always true, and the fetched flag is set only
        // when at least one entry element was found. With the array set, the result is the lowest
        // bit of the node count, for example 3 nodes give true and 4 give false.
        int step = sitemap.getLength();
        if (strings == null) {
            if (step > 0) {
                this.sitemap.setUrlsfetched(true);
                this.sitemap.isSitemapEmpty();
            }
            step = 1;
        }
        return (step & 1) != 0;
    }

    // to get value of any element in sitemap document
    private String getElementText(Element parent, String element_name) {
        NodeList nl = parent.getElementsByTagName(element_name);
        Element data = (Element) nl.item(0);
        if (SitemapUrl.getStrings() != null || data != null) {
            nl = data.getChildNodes();
            Node x = nl.item(0);
            if (SitemapUrl.getStrings() != null || x != null) {
                String value = nl.item(0).getNodeValue()
                        .trim();
                return value;
            }
        }
        return null;
    }

    /**
     * Parses each sitemap referenced by the index and collects its urls.
     */
    private boolean parseSitemapIndex() {
        Document d = sitemap.getSitemap_doc();
        String[] strings = SitemapUrl.getStrings();
        // Collects every element with the index-entry tag; each names one child sitemap by its
        // location element.
        NodeList sitemap = d.getElementsByTagName(stringTable[9]);
        for (int i = 0; i < sitemap.getLength(); ++i) {
            if (strings != null)
                break;
            Node n = sitemap.item(i);
            if (n.getNodeType() == 1) {
                Element e = (Element) n;
                String locatioElemet = getElementText(e,
                        stringTable[1]);
                if (Sitemap.isURLValid(this.sitemap.getBase_url()
                        .toString(), locatioElemet)) {
                    // Each child sitemap gets this sitemap's base url and the same collection, so
                    // nested indexes are resolved against the top-level base and index into one
                    // collection.
                    Sitemap csitemap = new Sitemap(
                            locatioElemet, this.sitemap
                            .getBase_url()
                            .toString(), collection);
                    SitemapParser parser = new SitemapParser(
                            csitemap, collection);
                    // Recurses through getParsedSiteMap, so an index that points to further
                    // indexes is followed until url sets are reached.
                    Sitemap cpsitemap = parser.getParsedSiteMap();
                    ArrayList<SitemapUrl> pUrls = cpsitemap
                            .getSitemap_urls();
                    // Child urls are appended to this sitemap in the child's order; with the
                    // shared array set, the loop stops after the first one.
                    for (SitemapUrl u : pUrls) {
                        this.sitemap.addSitemapUrl(u);
                        if (strings != null)
                            break;
                    }
                } else {
                    logger.error(stringTable[13] + locatioElemet
                            + stringTable[10]);
                }
            }
        }

        // Same result rule as the url-set pass: always true while the shared array is null, and
        // the fetched flag is set only if the index listed at least one entry.
        int step = sitemap.getLength();
        if (strings == null) {
            if (step > 0) {
                this.sitemap.setUrlsfetched(true);
                this.sitemap.isSitemapEmpty();
            }

            step = 1;
        }
        return (step & 1) != 0;
    }

    static {
        String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 3;
        int offset = -1;
        // The two parts use different seeds in the key, 41 for the first and 73 for the second,
        // and are written into one table of 14 entries.
        int seed = 41;
        boolean secondPart = false;
        // Decodes the string table from two encoded parts: each chunk is xor-ed with a
        // rotating key, the char following a chunk gives the length of the next one.
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 43;
                        break;
                    case 4:
                        key = 105;
                        break;
                    case 5:
                        key = 100;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // After the first part ends, the state is reset for the second part; the end of the
            // second part ends the loop.
            if (secondPart)
                break;
            encoded = "";
            encodedLength = "".length();
            chunkLength = 3;
            offset = -1;
            seed = 73;
            secondPart = true;
        }
        stringTable = decoded;
    }

}
