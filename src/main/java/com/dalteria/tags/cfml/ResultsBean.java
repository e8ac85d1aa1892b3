/*
 * Holds one page of search results as plain strings (hit count, time, query, suggestion, filter,
 * sort, start and end, current and last page, date range, stylesheet and page size), each with a
 * getter and setter and each starting as null. A static integer, kept apart from the instance
 * fields, is set by a static block guarded by checkState.
 */
package com.dalteria.tags.cfml;

import java.io.Serializable;

public class ResultsBean implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable while the field names and types
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String hits = null;
	private String time = null;
	private String query = null;
	private String suggest = null;
	private String filter = null;
	private String sort = null;
	private String start = null;
	private String end = null;
	private String currentPage = null;
	private String lastPage = null;
	private String startDate = null;
	private String endDate = null;
	private String xsl = null;
	private String pageSize = null;

	public String getHits() {
		return hits;
	}

	public void setHits(String hits) {
		this.hits = hits;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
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

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public String getLastPage() {
		return lastPage;
	}

	public void setLastPage(String lastPage) {
		this.lastPage = lastPage;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getXSL() {
		return xsl;
	}

	public void setXSL(String xsl) {
		this.xsl = xsl;
	}

	public String getPageSize() {
		return pageSize;
	}

	/**
	 * The parameter is spelled in lower case but is stored into pageSize.
	 */
	public void setPageSize(String pagesize) {
		this.pageSize = pagesize;
	}
	/**
	 * Being static, this is shared by every instance and is not serialized; like any static int it
	 * starts at 0.
	 */
	private static int state;
	static{
		// When the class loads, state is still 0, so checkState returns 45 and this guard is
		// false; setState(65) runs only if state were already nonzero here.
		if(checkState()==0){
			setState(65);
		}
	}
	public static void setState(int n){
		state = n;
	}
	
	public static int getState(){
		return state;
	}
	
	/**
	 * Returns 45 when state is 0 and 0 for any other value, including negative ones.
	 */
	public static int checkState(){
		if(getState()==0){
			return 45;
		}
		else{
			return 0;
		}
	}
}
