package com.dalteria.api.restjson.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchRequest {
	private String query;
	/**
	 * Set pretty param to true to get the output response with line breaks and indentation.
	 */
	private boolean pretty = false;
	/**
	 * Page can be used to navigate to pages of the result set. This starts with a default value of 1
	 */
	private int page = 1;
	/**
	 * The Pagesize attribute can be used to manage the results display on a page. The default setting of 10 returns 10 results per page. Altering this parameter setting to 20 will display 20 results per page.
	 */
	private int pageSize = 10;
	/**
	 * The collection attribute enables you to search for results within a particular collection. By default search is performed across all the collections and results will be displayed. By specifying the collection attribute, results can be restricted to the search in those particular collections. Multiple collections names can be used with separated via comma. For example, you can restrict to search in collection named Blog using the parameter attribute cname=Blog. To restrict your results to more than one collection then this parameter can be used cname=Blog,HelpDocuments.
	 */
	private List<String> cname;
	/**
	 * The document IDs that are within the crawl directories that are to be searched can be specified using this attribute. All the documents that are located the input directory will be searched for.
	 */
	private List<String> col;
	/**
	 * Filter has the ability to enable search on a given set of sub collections instead of searching the whole collection. For example to search for documents with extension as xml then filter can be used filter=extension:xml
	 */
	private String filter;
	/**
	 * The documents within a particular date range of startdate and enddate can be searched using this
	 */
	private String startdate;
	/**
	 * The documents within a particular date range of startdate and enddate can be searched using this
	 */
	private String enddate;
	/**
	 * Order by field to which the search results to be sorted
	 */
	private String sort;
	/**
	 * Order by desc or asc to sort the search results based on the field values specified in the sort attribute
	 */
	private String sortdir;
	/**
	 * The More Like This ID that is to be searched can be passed as parameter using this attribute. When used this parameter will be applied on documents with similarity to the input document ID.
	 */
	@JsonProperty("mlt_id")
	private String mltId;
	/**
	 * Facets are used for the purpose of enabling the auto completion of a search query. For example, enabling the facets attribute will result in building of an index for the auto complete words which is returned as part of the DalteRia search output. So if want to enable the auto suggest functionality in search box, then enabling the facets parameter will help.
	 * facets=field-[field]-string-20(eg:tags or categories)
	 * facets=field-[field]-nu-20(eg:price)
	 * facets=field-[field]-date start-2015/04/01 end-2015/05/01 gap-+1DAY/+8HOURS(eg:createdate)
	 */
	private List<FacetRequestItem> facets;
	/**
	 * If the searched terms has to be matched individually (with a Boolean OR) then the operator to be used can be set as operator=OR. If the documents containing all the searched terms have to be returned as result then operator=AND can be used to set the same as a Boolean AND.
	 */
	private String operator = toStringLabels[10]; 
	/**
	 * tuneTitle is used to set the boost for the field title
	 */	
	private String tuneTitle;
	/**
	 * Boosting factor for the field description
	 */
	private String tuneDesc;
	/**
	 * Boosting factor for the field fulltext
	 */
	private String tuneKey;
	/**
	 * Boosting factor for the field url
	 */
	private String tuneURL;
	/**
	 * Boosting factor for the field _sbdoctype
	 */
	private String tuneDoc;
	/**
	 * Boosting factor for the field url weight
	 */
	private String tuneURLWeight;
	/**
	 * Boosting factor for the field click weight
	 */
	private String tuneClickWeight;
	/**
	 * Weight of vector score in hybrid search
	 */
	private double vectorWeight;
	/**
	 * Minimum cosine similarity threshold for vector results
	 */
	private double vectorThreshold;
    /**
     * Set public param to true to search all users published smartfaq.
     */
	@JsonProperty("public")
	private boolean searchPublic = false;
	/**
	 * facetonly attribute can be used to display only the Facet values and not the search results. 
	 */
	@JsonProperty("facetonly")
	private boolean facetOnly;
	/**
	 * Enables tunewight for interactive which adjusts the boosting factors for fields url,title,description etc based on the clicks for documents for the search terms.
	 */
	private Boolean tune;
	
	private String sort1;
	private String sortdir1;
	private String sort2;
	private String sortdir2;
	private String sort3;
	private String sortdir3;
	/**
	 * The site code of the collection to search
	 */
	private String pcode;

	/**
	 * All arguments passed as part of query will be made available here.
	 */
	private Map<String,Object> queryParams;
	
	private String requestUrl;
	
	private boolean relevancytuning;
	
	
	private ArrayList<String> fields=new ArrayList<String>();
	private boolean smartfaqDisable;
	private boolean ignoreSuppressionList = true;
	private java.util.Set<String> suppressFields;
	private double totalTime;
	
	private Double geoLat;
	private Double geoLon;
	private String geoDistance;
	private Double geoBboxTop;
	private Double geoBboxLeft;
	private Double geoBboxBottom;
	private Double geoBboxRight;
	private boolean geoSort = false;
	private String geoField;

	@JsonIgnore
	private com.dalteria.security.model.UserSecurityContext securityContext;

	@JsonIgnore
	private boolean permissionFilterEnabled = false;

	private static final String[] toStringLabels;
	
	public Map<String, Object> getQueryParams() {
		return queryParams;
	}

	public void setQueryParams(Map<String, Object> queryParams) {
		this.queryParams = queryParams;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = RestXSSFilter.cleanString(query);
	}


	public Integer getPage() {
		return page;
	}
	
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

	public void setSortdir1(String sortdir) {
		this.sortdir1 = RestXSSFilter.cleanString(sortdir);
	}

	public String getSortdir2() {
		return sortdir2;
	}

	public void setSortdir2(String sortdir) {
		this.sortdir2 = RestXSSFilter.cleanString(sortdir);
	}

	public String getSortdir3() {
		return sortdir3;
	}

	public void setSortdir3(String sortdir) {
		this.sortdir3 = RestXSSFilter.cleanString(sortdir);
	}

	public String getSort1() {
		return sort1;
	}

	public void setSort1(String sort) {
		this.sort1 = RestXSSFilter.cleanString(sort);
	}

	public String getSort2() {
		return sort2;
	}

	public void setSort2(String sort) {
		this.sort2 = RestXSSFilter.cleanString(sort);
	}

	public String getSort3() {
		return sort3;
	}

	public void setSort3(String sort) {
		this.sort3 = RestXSSFilter.cleanString(sort);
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
		this.vectorWeight = vectorWeight;
	}

	public double getVectorThreshold() {
		return vectorThreshold;
	}

	public void setVectorThreshold(double vectorThreshold) {
		this.vectorThreshold = vectorThreshold;
	}

	public double getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(double totalTime) {
		this.totalTime = totalTime;
	}
	public boolean isIgnoreSuppressionList() {
		return ignoreSuppressionList;
	}

	public void setIgnoreSuppressionList(boolean ignoreSuppressionList) {
		this.ignoreSuppressionList = ignoreSuppressionList;
	}

	public java.util.Set<String> getSuppressFields() {
		return suppressFields;
	}

	public void setSuppressFields(java.util.Set<String> suppressFields) {
		this.suppressFields = suppressFields;
	}
	public com.dalteria.security.model.UserSecurityContext getSecurityContext() {
		return securityContext;
	}

	public void setSecurityContext(com.dalteria.security.model.UserSecurityContext securityContext) {
		this.securityContext = securityContext;
	}

	public boolean isPermissionFilterEnabled() {
		return permissionFilterEnabled;
	}

	public void setPermissionFilterEnabled(boolean permissionFilterEnabled) {
		this.permissionFilterEnabled = permissionFilterEnabled;
	}

	public Double getGeoLat() {
		return geoLat;
	}

	public void setGeoLat(Double geoLat) {
		this.geoLat = geoLat;
	}

	public Double getGeoLon() {
		return geoLon;
	}

	public void setGeoLon(Double geoLon) {
		this.geoLon = geoLon;
	}

	public String getGeoDistance() {
		return geoDistance;
	}

	public void setGeoDistance(String geoDistance) {
		this.geoDistance = geoDistance;
	}

	public Double getGeoBboxTop() {
		return geoBboxTop;
	}

	public void setGeoBboxTop(Double geoBboxTop) {
		this.geoBboxTop = geoBboxTop;
	}

	public Double getGeoBboxLeft() {
		return geoBboxLeft;
	}

	public void setGeoBboxLeft(Double geoBboxLeft) {
		this.geoBboxLeft = geoBboxLeft;
	}

	public Double getGeoBboxBottom() {
		return geoBboxBottom;
	}

	public void setGeoBboxBottom(Double geoBboxBottom) {
		this.geoBboxBottom = geoBboxBottom;
	}

	public Double getGeoBboxRight() {
		return geoBboxRight;
	}

	public void setGeoBboxRight(Double geoBboxRight) {
		this.geoBboxRight = geoBboxRight;
	}

	public boolean isGeoSort() {
		return geoSort;
	}

	public void setGeoSort(boolean geoSort) {
		this.geoSort = geoSort;
	}

	public String getGeoField() {
		return geoField;
	}

	public void setGeoField(String geoField) {
		this.geoField = geoField;
	}

	public com.dalteria.search.geo.GeoFilterParams toGeoFilterParams() {
		int guard = SearchResultDocument.getGuard();
		// with a zero guard only the latitude and the bounding box top are consulted
		if(geoLat!=null || (guard!=0 && (geoLon!=null || geoDistance!=null)) || geoBboxTop!=null ||
			(guard!=0 && (geoBboxLeft!=null || geoBboxBottom!=null || geoBboxRight!=null)))
		{
			com.dalteria.search.geo.GeoFilterParams params = new com.dalteria.search.geo.GeoFilterParams();
			params.setLat(geoLat);
			params.setLon(geoLon);
			params.setDistance(geoDistance);
			params.setBboxTop(geoBboxTop);
			params.setBboxLeft(geoBboxLeft);
			params.setBboxBottom(geoBboxBottom);
			params.setBboxRight(geoBboxRight);
			params.setGeoSort(geoSort);
			params.setGeoField(geoField);
			return params;
		}
		return null;
	}

	@Override
	public String toString() {
		return toStringLabels[22]+query+ toStringLabels[20]+page+toStringLabels[8]+pageSize+toStringLabels[19]+cname+toStringLabels[1]+col+toStringLabels[23]+filter+toStringLabels[27]+startdate+toStringLabels[28]+enddate+toStringLabels[14]+sort+toStringLabels[17]+sortdir+toStringLabels[15]+mltId+toStringLabels[26]+facets+toStringLabels[2]+operator+toStringLabels[21]+tuneTitle+toStringLabels[7]+tuneDesc+toStringLabels[6]+tuneKey+toStringLabels[0]+tuneURL+toStringLabels[11]+tuneDoc+toStringLabels[4]+tuneURLWeight+toStringLabels[25]+tuneClickWeight+toStringLabels[24]+tune+toStringLabels[9]+geoLat+toStringLabels[18]+geoLon+toStringLabels[16]+geoDistance+toStringLabels[13]+geoBboxTop+toStringLabels[12]+geoBboxLeft+toStringLabels[31]+geoBboxBottom+toStringLabels[3]+geoBboxRight+toStringLabels[29]+geoSort+toStringLabels[5]+geoField+toStringLabels[30];
	}

	// decodes the label strings used by toString and the operator default
	static {
		String[] decoded = new String[32];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\f';
		int position = -1;
		outer: while (true) {
			int key = 81;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int length = chars.length;
				int charIndex = 0;
				while (true) {
					if (length <= charIndex) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								toStringLabels = decoded;
								break outer;
							default:
								decoded[index++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0002';
								position = -1;
								break;
						}
						key = 68;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 69;
							break;
						case 1:
							mask = 57;
							break;
						case 2:
							mask = 112;
							break;
						case 3:
							mask = 47;
							break;
						case 4:
							mask = 79;
							break;
						case 5:
							mask = 123;
							break;
						default:
							mask = 98;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}


}
