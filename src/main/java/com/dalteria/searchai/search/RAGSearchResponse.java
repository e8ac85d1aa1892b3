package com.dalteria.searchai.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.api.restjson.search.FacetResponseItem;
import com.dalteria.api.restjson.search.SearchResultDocument;

import java.util.List;
import java.util.Map;

/**
 * Response for a RAG search.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RAGSearchResponse {

    private String query;
    private long hits;
    private double time;
    private int start;
    private int end;
    private int currentPage;
    private int lastPage;
    private int pageSize;
    private float maxScore;
    private List<SearchResultDocument> result;
    private String indexdate;
    private String contenttype;
    private String col;
    private String colname;
    private double vectorWeight;
    private int passages;
    private double vectorThreshold;
    private String searchType;
    private Map<String, Object> abTest;  // A/B test info
    private List<FacetResponseItem> facets;
    private static final String[] lookupStrings;

    static {
        // Decodes the text pieces used by toString
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char pieceLength = '\b';
        int position = -1;
        int key = 34;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + pieceLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 19;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += pieceLength) < packedLength) {
                pieceLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            pieceLength = '\u0006';
            position = -1;
            key = 51;
            lastPart = true;
        }
        lookupStrings = decoded;
    }

    // Getters and setters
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

    public List<SearchResultDocument> getResult() {
        return result;
    }

    public void setResult(List<SearchResultDocument> result) {
        this.result = result;
    }

    public String getIndexdate() {
        return indexdate;
    }

    public void setIndexdate(String indexdate) {
        this.indexdate = indexdate;
    }

    public String getContenttype() {
        return contenttype;
    }

    public void setContenttype(String contenttype) {
        this.contenttype = contenttype;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public double getVectorWeight() {
        return vectorWeight;
    }

    public void setVectorWeight(double vectorWeight) {
        this.vectorWeight = vectorWeight;
    }

    public int getPassages() {
        return passages;
    }

    public void setPassages(int passages) {
        this.passages = passages;
    }

    public double getVectorThreshold() {
        return vectorThreshold;
    }

    public void setVectorThreshold(double vectorThreshold) {
        this.vectorThreshold = vectorThreshold;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public Map<String, Object> getAbTest() {
        return abTest;
    }

    public void setAbTest(Map<String, Object> abTest) {
        this.abTest = abTest;
    }

    public List<FacetResponseItem> getFacets() {
        return facets;
    }

    public void setFacets(List<FacetResponseItem> facets) {
        this.facets = facets;
    }

    @Override
    public String toString() {
        return lookupStrings[16] + query + lookupStrings[2] + hits + lookupStrings[9] + time + lookupStrings[3] + start + lookupStrings[17] + end + lookupStrings[15] + currentPage + lookupStrings[7] + lastPage + lookupStrings[4] + pageSize + lookupStrings[5] + maxScore + lookupStrings[14] + String.valueOf(result) + lookupStrings[13] + indexdate + lookupStrings[10] + contenttype + lookupStrings[0] + col + lookupStrings[18] + colname + lookupStrings[6] + vectorWeight + lookupStrings[8] + passages + lookupStrings[1] + vectorThreshold + lookupStrings[12] + searchType + lookupStrings[11];
    }
}
