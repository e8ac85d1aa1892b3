/*
 * Request bean for one facet: its name, its type, a bucket size defaulting to 10 and optional
 * filter, date-interval and range lists. Each string and list setter stores the value returned by
 * RestXSSFilter rather than the raw input, so the getters return the cleaned form. toString joins
 * the name, type, size and filter with labels from a string table that a static block decodes at
 * class load.
 */
package com.dalteria.api.restjson.search;

import java.util.List;

public class FacetRequestItem {

    private String name;
    private String type;
    /**
     * Used when the request gives no size; setSize accepts any int without a range check.
     */
    private int size = 10;
    private List<String> filter;

    private List<String> dateInterval;
    private List<String> range;

    /**
     * Four labels, read only by toString.
     */
    private static final String[] literals;

    // decodes the string table from two encoded blocks of length-prefixed chunks
    static{
        String[] decoded = new String[4];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        // The first chunk is 8 characters and is decoded with key 42; each later chunk length is
        // the character read right after the previous chunk.
        int chunkLength = 8;
        int key = 42;
        boolean lastBlob = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                // Each character is XORed with key ^ mask, the mask picked from seven constants by
                // index mod 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = ""
                    .length();
            // The second blob restarts at position 0 with a first chunk of 23 characters and key
            // 70, and the loop ends once it is used up.
            chunkLength = 23;
            key = 70;
            position = -1;
            lastBlob = true;
        }

        literals = decoded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Both this setter and the list setters below pass input through RestXSSFilter, so
        // whatever it returns, including for null, is what is stored.
        this.name = RestXSSFilter.cleanString(name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = RestXSSFilter.cleanString(type);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<String> getFilter() {
        return filter;
    }

    public void setFilter(List<String> filter) {
        this.filter = RestXSSFilter.cleanList(filter);
    }

    public List<String> getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(List<String> dateInterval) {
        this.dateInterval = RestXSSFilter.cleanList(dateInterval);
    }

    public List<String> getRange() {
        return range;
    }

    public void setRange(List<String> range) {
        this.range = RestXSSFilter.cleanList(range);
    }


    @Override
    public String toString() {
        // Only name, type, size and filter appear; dateInterval and range are left out of the
        // text.
        return literals[2] + name + literals[1] + type + literals[0] + size + literals[3] + filter + "";
    }

    /** Kinds of facets: values of a field, date histogram, numeric ranges. */
    public enum FACETTYPE {
        TERM, DATE, RANGE
    }
}
