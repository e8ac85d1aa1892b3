/*
 * Holds one sitemap entry's location, change frequency, priority and last-modified strings.
 * SitemapParser's url-set pass creates one per accepted entry, and the values may be null. A
 * static string array is shared with SitemapParser: the static initializer clears it,
 * SitemapParser's constructor may set it, the parser reads it to choose branches, and this
 * constructor reads it to decide whether to replace SBLogger's array. toString builds its text
 * from two entries of a string table decoded when the class loads.
 */
package com.dalteria.scanner.http.sitemap;

import com.dalteria.index.SBLogger;

/**
 * Holds a sitemap url entry with its change frequency, priority and
 * last modified values
 */
public class SitemapUrl {

    /**
     * These empty defaults hold only until the constructor, the only one shown, assigns the passed
     * values, which may be null.
     */
    private String location = "";
    private String changeFreq = "";
    private String priority = "";
    private String lastModified = "";

    /**
     * Shared by every instance and by SitemapParser, which sets it to a new two-element array when
     * SBLogger has none.
     */
    private static String[] strings;
    private static final String[] stringTable;

    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public String getChangeFreq() {
        return changeFreq;
    }
    public void setChangeFreq(String changeFreq) {
        this.changeFreq = changeFreq;
    }
    public String getPriority() {
        return priority;
    }
    public void setPriority(String priority) {
        this.priority = priority;
    }
    public String getLastModified() {
        return lastModified;
    }
    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
    public SitemapUrl(String location,String changeFreq,String priority,String lastModified){
        this.location = location;
        this.changeFreq =changeFreq;
        this.priority = priority;
        this.lastModified = lastModified;
        // When the shared array is set, each new entry replaces SBLogger's string array with a new
        // five-element array of nulls.
        if (strings != null)
            SBLogger.setStrings(new String[5]);
    }

    @Override
    public String toString() {
        // With the shared array null, a null location gives an empty middle part and any other
        // location is prefixed by stringTable[0]. With the array set, the location is used alone,
        // and a null location concatenates as the text null.
        String kv = location;
        if (strings == null)
            kv = location != null ? stringTable[0] + location : "";
        return stringTable[1] + kv + "";
    }
    public static void setStrings(String[] strings) {
        SitemapUrl.strings = strings;
    }
    public static String[] getStrings() {
        return strings;
    }

    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Clearing the shared array at class load means SitemapParser sees null until one of its
        // constructors sets it.
        setStrings(null);
        int chunkLength = 11;
        int offset = -1;
        // Decodes the string table: each chunk is xor-ed with a rotating key, the char
        // following a chunk gives the length of the next one.
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 60;
                        break;
                    case 4:
                        key = 67;
                        break;
                    case 5:
                        key = 87;
                        break;
                    default:
                        key = 8;
                        break;
                }
                // Every chunk uses the same constant 42 combined with the rotating key, unlike
                // SitemapParser's two seeds.
                chars[j] = (char) (chars[j] ^ (42 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        stringTable = decoded;
    }

}
