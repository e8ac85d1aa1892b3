/*
 * Holds the parameters of one search request, filled through property setters and read back
 * through getters, with Jackson names fixed on several fields. Most String and List setters pass
 * values through RestXSSFilter before storing them, while the maps, facets, fields, searchType,
 * requestUrl, pcode and geo values are stored as given. The two vector settings are clamped into
 * 0..1 when set. toGeoFilterParams copies the geo values into a GeoFilterParams or returns null.
 * toString joins every field using separators from a string table that is built once at class load
 * by unpacking and XOR-decoding packed chunks.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalteria.api.restjson.search.FacetRequestItem;
import com.dalteria.api.restjson.search.RestXSSFilter;
import com.dalteria.search.geo.GeoFilterParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RAGSearchRequest {

    /**
     * Returns the stored map itself, so a caller's changes to it are seen by this request.
     */
    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, Object> queryParams) {
        this.queryParams = queryParams;
    }

    public String getPcode() {
        return pcode;
    }

    /**
     * Unlike most string setters, pcode is stored without going through RestXSSFilter.
     */
    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    private String query;

    private boolean pretty = false;

    private int page = 1;

    private int pageSize = 10;

    private List<String> cname;

    private List<String> col;

    private String filter;

    private String startdate;

    private String enddate;

    private String sort;

    private String sortdir;

    private String searchType;

    @JsonProperty("mlt_id")
    private String mltId;

    private List<FacetRequestItem> facets;

    /**
     * The default comes from the decoded string table; this works because the static initializer
     * fills lookupStrings during class initialization, before any instance field initializer runs.
     */
    private String operator = lookup(22);

    private String tuneTitle;

    private String tuneDesc;

    private String tuneKey;

    private String tuneURL;

    private String tuneDoc;

    private String tuneURLWeight;

    private String tuneClickWeight;

    /**
     * Assigned directly, so it skips the clamp in setVectorWeight, but 0.2 already lies inside
     * 0..1.
     */
    private double vectorWeight = 0.2;

    @JsonProperty("public")
    private boolean searchPublic = false;

    @JsonProperty("facetonly")
    private boolean facetOnly;

    private Boolean tune;

    private String sort1;
    private String sortdir1;
    private String sort2;
    private String sortdir2;
    private String sort3;
    private String sortdir3;
    private String pcode;
    private Map<String,Object> queryParams;
    private String requestUrl;
    private boolean relevancytuning;
    /**
     * Starts as an empty list, so getFields returns non-null unless setFields was handed null.
     */
    private ArrayList<String> fields=new ArrayList<>();
    private boolean smartfaqDisable;
    /**
     * Stays 0.0 until set, and the setter keeps it within 0..1.
     */
    private double vectorSearchThreshold;

    // Geo search fields
    private Double geoLat;
    private Double geoLon;
    private String geoDistance;
    private Double geoBboxTop;
    private Double geoBboxLeft;
    private Double geoBboxBottom;
    private Double geoBboxRight;
    private boolean geoSort = false;
    private String geoField;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = RestXSSFilter.cleanString(query);
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Integer getPage() {
        return page;
    }
    /**
     * Both overloads write the same int field; passing a null Integer here throws
     * NullPointerException on unboxing.
     */
    public void setPage(Integer page) {
        this.page = page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }


    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = RestXSSFilter.cleanString(filter);
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = RestXSSFilter.cleanString(startdate);
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = RestXSSFilter.cleanString(enddate);
    }

    public String getSortdir() {
        return sortdir;
    }

    public void setSortdir(String sortdir) {
        this.sortdir = RestXSSFilter.cleanString(sortdir);
    }

    public List<String> getCol() {
        return col;
    }

    public void setCol(List<String> col) {
        // Lists go through cleanList rather than cleanString; setCname does the same.
        this.col = RestXSSFilter.cleanList(col);
    }

    public String getMltID() {
        return mltId;
    }

    public void setMltID(String mltID) {
        this.mltId = RestXSSFilter.cleanString(mltID);
    }

    public List<FacetRequestItem> getFacets() {
        return facets;
    }

    public void setFacets(List<FacetRequestItem> facets) {
        // Facet items are stored as given, with no RestXSSFilter pass.
        this.facets = facets;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = RestXSSFilter.cleanString(sort);
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = RestXSSFilter.cleanString(operator);
    }

    public Boolean getTune() {
        return tune;
    }

    public void setTune(Boolean tune) {
        this.tune = tune;
    }

    public List<String> getCname() {
        return cname;
    }

    public void setCname(List<String> cname) {
        this.cname = RestXSSFilter.cleanList(cname);
    }

    public String getTuneTitle() {
        return tuneTitle;
    }

    public void setTuneTitle(String tuneTitle) {
        this.tuneTitle = RestXSSFilter.cleanString(tuneTitle);
    }

    public String getTuneDesc() {
        return tuneDesc;
    }

    public void setTuneDesc(String tuneDesc) {
        this.tuneDesc = RestXSSFilter.cleanString(tuneDesc);
    }

    public String getTuneKey() {
        return tuneKey;
    }

    public void setTuneKey(String tuneKey) {
        this.tuneKey = RestXSSFilter.cleanString(tuneKey);
    }

    public String getTuneURL() {
        return tuneURL;
    }

    public void setTuneURL(String tuneURL) {
        this.tuneURL = RestXSSFilter.cleanString(tuneURL);
    }

    public String getTuneDoc() {
        return tuneDoc;
    }

    public void setTuneDoc(String tuneDoc) {
        this.tuneDoc = RestXSSFilter.cleanString(tuneDoc);
    }

    public String getTuneURLWeight() {
        return tuneURLWeight;
    }

    public void setTuneURLWeight(String tuneURLWeight) {
        this.tuneURLWeight = RestXSSFilter.cleanString(tuneURLWeight);
    }

    public String getTuneClickWeight() {
        return tuneClickWeight;
    }

    public void setTuneClickWeight(String tuneClickWeight) {
        this.tuneClickWeight = RestXSSFilter.cleanString(tuneClickWeight);
    }

    public boolean isPretty() {
        return pretty;
    }

    public void setPretty(boolean pretty) {
        this.pretty = pretty;
    }

    public boolean isSearchPublic() {
        return searchPublic;
    }

    public void setSearchPublic(boolean searchPublic) {
        this.searchPublic = searchPublic;
    }

    public String getSortdir1() {
        return sortdir1;
    }

    public void setSortdir1(String sortdir1) {
        this.sortdir1 = RestXSSFilter.cleanString(sortdir1);
    }

    public String getSortdir2() {
        return sortdir2;
    }

    public void setSortdir2(String sortdir2) {
        this.sortdir2 = RestXSSFilter.cleanString(sortdir2);
    }

    public String getSortdir3() {
        return sortdir3;
    }

    public void setSortdir3(String sortdir3) {
        this.sortdir3 = RestXSSFilter.cleanString(sortdir3);
    }

    public String getSort1() {
        return sort1;
    }

    public void setSort1(String sort1) {
        this.sort1 = RestXSSFilter.cleanString(sort1);
    }

    public String getSort2() {
        return sort2;
    }

    public void setSort2(String sort2) {
        this.sort2 = RestXSSFilter.cleanString(sort2);
    }

    public String getSort3() {
        return sort3;
    }

    public void setSort3(String sort3) {
        this.sort3 = RestXSSFilter.cleanString(sort3);
    }

    public boolean isFacetOnly() {
        return facetOnly;
    }

    public void setFacetOnly(boolean facetOnly) {
        this.facetOnly = facetOnly;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public boolean isRelevancytuning() {
        return relevancytuning;
    }

    public void setRelevancytuning(boolean relevancytuning) {
        this.relevancytuning = relevancytuning;
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    public void setFields(ArrayList<String> fields) {
        // Replaces the whole list, including the empty default.
        this.fields = fields;
    }

    public boolean isSmartfaqDisable() {
        return smartfaqDisable;
    }

    public void setSmartfaqDisable(boolean smartfaqDisable) {
        this.smartfaqDisable = smartfaqDisable;
    }

    public double getVectorWeight() {
        return vectorWeight;
    }

    public void setVectorWeight(double vectorWeight) {
        // Clamps into 0..1: 1.5 gives min 1.0 then max 1.0, -0.3 gives min -0.3 then max 0.0, and
        // 0.7 stays 0.7; NaN stays NaN because Math.min and Math.max both return NaN for it.
        this.vectorWeight = Math.max(0.0, Math.min(1.0, vectorWeight));
    }

    public double getVectorSearchThreshold() {
        return vectorSearchThreshold;
    }

    public void setVectorSearchThreshold(double vectorSearchThreshold) {
        // Same clamp as setVectorWeight, so for example 2.0 is stored as 1.0.
        this.vectorSearchThreshold = Math.max(0.0, Math.min(1.0, vectorSearchThreshold));
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        // Stored without RestXSSFilter, unlike sort, filter and the other string fields above.
        this.searchType = searchType;
    }

    public Double getGeoLat() { return geoLat; }
    public void setGeoLat(Double geoLat) { this.geoLat = geoLat; }
    public Double getGeoLon() { return geoLon; }
    public void setGeoLon(Double geoLon) { this.geoLon = geoLon; }
    public String getGeoDistance() { return geoDistance; }
    public void setGeoDistance(String geoDistance) { this.geoDistance = geoDistance; }
    public Double getGeoBboxTop() { return geoBboxTop; }
    public void setGeoBboxTop(Double geoBboxTop) { this.geoBboxTop = geoBboxTop; }
    public Double getGeoBboxLeft() { return geoBboxLeft; }
    public void setGeoBboxLeft(Double geoBboxLeft) { this.geoBboxLeft = geoBboxLeft; }
    public Double getGeoBboxBottom() { return geoBboxBottom; }
    public void setGeoBboxBottom(Double geoBboxBottom) { this.geoBboxBottom = geoBboxBottom; }
    public Double getGeoBboxRight() { return geoBboxRight; }
    public void setGeoBboxRight(Double geoBboxRight) { this.geoBboxRight = geoBboxRight; }
    public boolean isGeoSort() { return geoSort; }
    public void setGeoSort(boolean geoSort) { this.geoSort = geoSort; }
    public String getGeoField() { return geoField; }
    public void setGeoField(String geoField) { this.geoField = geoField; }

    /**
     * Returns null when the request carries no usable geo input, otherwise a new GeoFilterParams
     * with all nine geo values copied. Which fields count as input depends on
     * EmbeddingModelSingleton.getModeFlag(). geoSort and geoField never affect whether null is
     * returned.
     */
    public GeoFilterParams toGeoFilterParams() {
        // With a nonzero flag, null comes back only if all seven coordinate, distance and bounds
        // values are null, so a request holding only geoDistance still produces an object.
        if (EmbeddingModelSingleton.getModeFlag()!=0) {
            if (geoLat == null && geoLon == null && geoDistance == null && geoBboxTop == null && geoBboxLeft == null && geoBboxBottom == null && geoBboxRight == null) {
                return null;
            }
        } else if (geoLat == null && geoBboxTop == null) {
            // with the flag cleared only latitude and the top bound are checked
            return null;
        }
        // From here on, every value is copied as-is, nulls included. With the flag cleared, a
        // request holding only geoLon gets null, while one holding only geoBboxTop gets an object
        // whose lat, lon and other bounds are null.
        GeoFilterParams gfp = new GeoFilterParams();
        gfp.setLat(geoLat);
        gfp.setLon(geoLon);
        gfp.setDistance(geoDistance);
        gfp.setBboxTop(geoBboxTop);
        gfp.setBboxLeft(geoBboxLeft);
        gfp.setBboxBottom(geoBboxBottom);
        gfp.setBboxRight(geoBboxRight);
        gfp.setGeoSort(geoSort);
        gfp.setGeoField(geoField);
        return gfp;
    }

    @Override
    public String toString() {
        // Separators come from fixed table indexes between the field values. String concatenation
        // prints null fields as "null" and uses each list's or map's own toString.
        return lookup(9) + query + lookup(31) + pretty + lookup(37) + page + lookup(42) + pageSize + lookup(47) + cname + lookup(4) + col + lookup(0) + filter + lookup(45) + startdate + lookup(23) + enddate + lookup(5) + sort + lookup(20) + sortdir + lookup(48) + searchType + lookup(46) + mltId + lookup(6) + facets + lookup(11) + operator + lookup(2) + tuneTitle + lookup(39) + tuneDesc + lookup(32) + tuneKey + lookup(38) + tuneURL + lookup(27) + tuneDoc + lookup(34) + tuneURLWeight + lookup(18) + tuneClickWeight + lookup(49) + vectorWeight + lookup(44) + searchPublic + lookup(16) + facetOnly + lookup(41) + tune + lookup(3) + sort1 + lookup(19) + sortdir1 + lookup(28) + sort2 + lookup(25) + sortdir2 + lookup(15) + sort3 + lookup(24) + sortdir3 + lookup(10) + pcode + lookup(7) + queryParams + lookup(13) + requestUrl + lookup(35) + relevancytuning + lookup(14) + fields + lookup(1) + smartfaqDisable + lookup(40) + vectorSearchThreshold + lookup(26) + geoLat + lookup(33) + geoLon + lookup(29) + geoDistance + lookup(43) + geoBboxTop + lookup(12) + geoBboxLeft + lookup(30) + geoBboxBottom + lookup(17) + geoBboxRight + lookup(21) + geoSort + lookup(36) + geoField + lookup(8);
    }

    private static final String[] lookupStrings;

    static {
        // Fixed size of 50 matches the highest index used by lookup, 49; slots that no chunk fills
        // stay null.
        String[] table = new String[50];
        int count = 0;
        // count is threaded through both calls, so the second group, decoded with its own first
        // length and key, fills the slots right after the first.
        count = unpackStrings(table, count, "", 10, 23);
        count = unpackStrings(table, count, "", 15, 75);
        lookupStrings = table;
    }

    // Each packed chunk is followed by a char holding the length of the next chunk.
    private static int unpackStrings(String[] table, int count, String packed, int firstLength, int key) {
        // The first chunk's length is passed in because no length char precedes it; every later
        // length is read from the packed string itself.
        int length = firstLength;
        int pos = 0;
        while (true) {
            // substring throws StringIndexOutOfBoundsException if a length runs past the end of
            // packed.
            table[count++] = decodeString(packed.substring(pos, pos + length), key);
            pos += length;
            // Stops once the read position reaches the end, so the chunk just decoded is the last
            // one and the returned count is the next free slot.
            if (pos >= packed.length()) {
                return count;
            }
            // The char's numeric value is used directly as the next chunk length, then the
            // position steps past it.
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String decodeString(String s, int key) {
        char[] chars = s.toCharArray();
        for (int i = 0;i < chars.length;i++) {
            char c = chars[i];
            // Each char is XORed with the key combined with a value picked by the position modulo
            // 7, so the pattern repeats every seven chars; applying the same XOR again would give
            // back the input.
            chars[i] = (char) (c ^ (key ^ (i % 7 == 0 ? 93 : i % 7 == 1 ? 23 : i % 7 == 2 ? 47 : i % 7 == 3 ? 47 : i % 7 == 4 ? 29 : i % 7 == 5 ? 80 : 19)));
        }
        // Interning makes equal decoded strings share one instance in the JVM string pool.
        return new String(chars).intern();
    }

    private static String lookup(int n) {
        // An index at or above 50 throws ArrayIndexOutOfBoundsException, and an index that no
        // chunk filled returns null.
        return lookupStrings[n];
    }
}
