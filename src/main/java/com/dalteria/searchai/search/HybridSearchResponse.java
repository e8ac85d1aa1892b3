/*
 * Holds one search response as a mutable bean that Jackson turns into JSON, carrying the echoed
 * query and filter, hit count, timing, paging, sort settings, date range, results, ads, facets,
 * FAQ entries and tuning data. Strings and lists start non-null, while abTest and tuning start
 * null, so with the class annotation they are left out of the JSON until set. toString joins
 * labels decoded once in the static block with a subset of the fields.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.api.restjson.search.AdResponseItem;
import com.dalteria.api.restjson.search.FacetResponseItem;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.api.restjson.search.TuneResponseItem;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL drops only null fields: empty strings, empty lists and primitive zeros or false are
 * still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HybridSearchResponse {
    private String query="";
    private String filter="";
    private long hits;
    /**
     * Has no default, so it stays out of the serialized output until setAbTest is called with a
     * non-null map.
     */
    private Map<String, Object> abTest;
    private double time;
    private String sort = "";
    private String sortDir = "";
    private String startdate = "";
    private String enddate = "";
    private String suggest="";
    private int start;
    private int end;
    private int currentPage;
    private int lastPage;
    private int pageSize;
    private float maxScore;
    private boolean highlight = false;
    /**
     * The lists start empty so callers can add to the list from the getter without a null check.
     */
    private List<SearchResultDocument> result=new ArrayList<SearchResultDocument>();
    private List<AdResponseItem> ads=new ArrayList<AdResponseItem>();
    private List<FacetResponseItem> facets = new ArrayList<FacetResponseItem>();
    private List<SmartFaqDto> smartFaq = new ArrayList<>();
    private String sort1 = "";
    private String sort2 = "";
    private String sort3 = "";
    private String sortDir1 = "";
    private String sortDir2 = "";
    private String sortDir3 = "";
    private String pcode = "";
    /**
     * Starts null, unlike the other object fields, so it is omitted from JSON and printed as
     * "null" by toString until set.
     */
    private TuneResponseItem tuning;
    private int pageMark;
    private String pmIdx = "";
    /**
     * Seventeen label pieces filled by the static block and read by toString at indices 0 to 16.
     */
    private static final String[] TO_STRING_PARTS;

    // Decodes the text pieces used by toString from two length-prefixed, XOR-masked segments.
    static {
        // The array has room for exactly seventeen chunks across both segments, and toString reads
        // every slot, so the segments together must yield seventeen chunks.
        String[] parts = new String[17];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\b';
        // Starting at -1 lets the pos++ at the top of the loop land on 0; later that increment
        // steps past the length character that precedes each following chunk.
        int pos = -1;
        int key = 74;
        boolean secondSegment = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                // The mask cycles every seven characters by position within the chunk; for example
                // idx 8 gives 8 % 7 = 1, mask 84, so the character is XORed with 74 ^ 84 = 30.
                switch (idx % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            // Interning makes each label share the pooled String instance for equal text.
            parts[count++] = new String(chars).intern();
            pos += chunkLength;
            // After the chunk, pos points at the character holding the next chunk's length, which
            // is read only while that position is inside the segment.
            if (pos < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // Ending the second segment stops decoding; ending the first falls through to the
            // reset below.
            if (secondSegment) {
                break;
            }
            // The second segment restarts the walk with its own first chunk length of 12 and key
            // 72, reusing the same seven-step mask cycle and continuing to fill parts from the
            // current count.
            secondSegment = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\f';
            pos = -1;
            key = 72;
        }
        TO_STRING_PARTS = parts;
    }

    public String getPcode() {
        return pcode;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    public TuneResponseItem getTuning() {
        return tuning;
    }

    public void setTuning(TuneResponseItem tuning) {
        this.tuning = tuning;
    }

    public String getSort1() {
        return sort1;
    }

    public void setSort1(String sort1) {
        this.sort1 = sort1;
    }

    public String getSort2() {
        return sort2;
    }

    public void setSort2(String sort2) {
        this.sort2 = sort2;
    }

    public String getSort3() {
        return sort3;
    }

    public void setSort3(String sort3) {
        this.sort3 = sort3;
    }

    public String getSortDir1() {
        return sortDir1;
    }

    public void setSortDir1(String sortDir1) {
        this.sortDir1 = sortDir1;
    }

    public String getSortDir2() {
        return sortDir2;
    }

    public void setSortDir2(String sortDir2) {
        this.sortDir2 = sortDir2;
    }

    public String getSortDir3() {
        return sortDir3;
    }

    public void setSortDir3(String sortDir3) {
        this.sortDir3 = sortDir3;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getHits() {
        return hits;
    }

    public void setHits(long hits) {
        this.hits = hits;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * Returns the stored list itself, so changes made through it change this response.
     */
    public List<SearchResultDocument> getResult() {
        return result;
    }

    /**
     * Stores the given reference as is; passing null removes the field from the JSON output.
     */
    public void setResult(List<SearchResultDocument> result) {
        this.result = result;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public List<FacetResponseItem> getFacets() {
        return facets;
    }

    public void setFacets(List<FacetResponseItem> facets) {
        this.facets = facets;
    }

    public List<AdResponseItem> getAds() {
        return ads;
    }

    public void setAds(List<AdResponseItem> ads) {
        this.ads = ads;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(float maxScore) {
        this.maxScore = maxScore;
    }

    /**
     * Serialized with the other lists but not included in toString.
     */
    public List<SmartFaqDto> getSmartFaq() {
        return smartFaq;
    }

    public void setSmartFaq(List<SmartFaqDto> smartFaq) {
        this.smartFaq = smartFaq;
    }

    public int getPageMark() {
        return pageMark;
    }

    public void setPageMark(int pageMark) {
        this.pageMark = pageMark;
    }

    public String getPmIdx() {
        return pmIdx;
    }

    public void setPmIdx(String pmIdx) {
        this.pmIdx = pmIdx;
    }

    /**
     * Returns null until set, which also keeps the field out of the JSON.
     */
    public Map<String, Object> getAbTest() {
        return abTest;
    }

    public void setAbTest(Map<String, Object> abTest) {
        this.abTest = abTest;
    }

    /**
     * The label indices are not in field order, so each value is paired with the label at the
     * index written beside it here. abTest, pageSize, maxScore, highlight, smartFaq, sort1 to
     * sort3, sortDir1 to sortDir3, pcode, pageMark and pmIdx are left out.
     */
    @Override
    public String toString() {
        String[] parts = TO_STRING_PARTS;
        // The lists print through their own toString, and a null tuning prints as "null" through
        // string concatenation instead of throwing.
        return parts[1] + query +
                parts[9] + filter +
                parts[0] + hits +
                parts[14] + time +
                parts[5] + start +
                parts[6] + end +
                parts[4] + currentPage +
                parts[10] + lastPage +
                parts[13] + sort +
                parts[3] + sortDir +
                parts[11] + startdate +
                parts[15] + enddate +
                parts[12] + suggest +
                parts[7] + result +
                parts[2] + ads +
                parts[16] + facets +
                parts[8] + tuning;
    }


}
