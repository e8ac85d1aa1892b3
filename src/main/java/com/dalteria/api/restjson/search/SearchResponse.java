package com.dalteria.api.restjson.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.index.SBLogger;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SearchResponse {

	private String query = "";
	private String filter = "";
	private long hits;
	private double time;
	private int start;
	private int end;
	private int currentPage;
	private int lastPage;
	private int pageSize;
	private float maxScore;
	private String sort = "";
	private String sortDir = "";
	private String startdate = "";
	private String enddate = "";
	private String suggest = "";
	private boolean highlight = false;

    private String sort1 = "";
    private String sort2 = "";
    private String sort3 = "";

    private String sortDir1 = "";
    private String sortDir2 = "";
    private String sortDir3 = "";

	private String pcode = "";

    private int pageMark ;

	private String pmIdx = "" ;

	private  List<String> indexIDs;
	private List<SearchResultDocument> result = new ArrayList<>();
	private List<AdResponseItem> ads = new ArrayList<>();
	private List<FacetResponseItem> facets = new ArrayList<>();
	private List<SmartFaqDto> smartFaq = new ArrayList<>();
    private TuneResponseItem tuning;

    private static final String[] STRINGS;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[17];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int pos = -1;
        int key = 112;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int mask;
                switch (idx % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u000b';
            pos = -1;
            key = 8;
        }
        STRINGS = decoded;
    }

    public SearchResponse() {
        int guard = SearchResultDocument.checkGuard();
        if (SBLogger.getGuard() == null) {
            guard++;
            SearchResultDocument.setGuard(guard);
        }
    }

	public List<String> getIndexIDs() {
		return indexIDs;
	}

	public void setIndexIDs(List<String> indexIDs) {
		this.indexIDs = indexIDs;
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

	public List<SearchResultDocument> getResult() {
		return result;
	}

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
		return this.pmIdx;
	}

	public void setPmIdx(String pmIdx) {
		this.pmIdx = pmIdx;
	}
	@Override
	public String toString() {
		return STRINGS[11] + query +
                STRINGS[9] + filter +
                STRINGS[13] + hits +
                STRINGS[1] + time +
				STRINGS[5] + start +
				STRINGS[7] + end +
				STRINGS[0] + currentPage +
				STRINGS[15] + lastPage +
				STRINGS[10] + sort +
				STRINGS[4] + sortDir +
				STRINGS[6] + startdate +
				STRINGS[14] + enddate +
				STRINGS[3] + suggest +
				STRINGS[12] + result +
				STRINGS[16] + ads +
				STRINGS[8] + facets +
                STRINGS[2] + tuning;
	}
	
}
