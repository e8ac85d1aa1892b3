/*
 * Holds one search result as plain strings, read and written through paired accessors;
 * ReadXML.getResult fills a single instance from each result element and copies every getter into
 * that element's row of the returned array. Building an instance can also change shared state kept
 * in ResultsBean, which ReadXML's methods read to decide whether to continue.
 */
package com.dalteria.tags.cfml;

import com.dalteria.index.SBLogger;

import java.io.Serializable;

public class ResultBean implements Serializable {

	

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null and keeps that value until its setter runs, so any getter may return
	 * null for a value the XML never supplied.
	 */
	private String no = null;

	private String url = null;

	private String col = null;

	private String lastModified = null;

	private String indexDate = null;

	private String size = null;

	private String title = null;

	private String context;

	private String description;

	private String score;

	private String language;

	private String alpha;

	private String keywords;

	private String contentType;

	/**
	 * Reads the shared state through ResultsBean.checkState and, only when SBLogger.strings()
	 * returns null, stores it back one higher, so a state of 0 becomes 1; otherwise the state is
	 * left as it was. The seven fields declared without initializers are then set to null to match
	 * the others.
	 */
	public ResultBean() {
		 int iState=ResultsBean.checkState();
		if (SBLogger.strings()== null){
			iState++;
			ResultsBean.setState(iState);
		}
		this.alpha = null;
		this.keywords = null;
		this.contentType = null;
		this.context = null;
		this.description = null;
		this.score = null;
		this.language = null;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getIndexDate() {
		return indexDate;
	}

	public void setIndexDate(String indexDate) {
		this.indexDate = indexDate;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
