/*
 * JSON bean of an ad (featured result) as the REST API receives it, with the API key carried in
 * the body itself. Unlike FeaturedResultItem from the UI, active and useDates are text rather than
 * booleans. Keyword matching is described by two extra text fields, keywordsFieldType and
 * keywordType.
 */
package com.dalteria.api.web.ui.featuredresult.ads;

/** A featured result (ad) as sent to the REST API: API key, content, keywords and how they match, collections, dates, count and priority. */
public class AdItem {

	/**
	 * The API key travels in the body alongside the ad's data, not in a header.
	 */
	private String apikey;
	private String uid;
	private String title;
	private String description;
	private String url;
	private String imageUrl;
	private String type;
	/**
	 * Text, not boolean, so whatever form the caller sends is kept as a string; turning it into a
	 * flag is left to the reader.
	 */
	private String active;
	private String keywords;
	private String keywordsurl;
	/**
	 * keywordsFieldType and keywordType are free text, and this class does not check their values.
	 */
	private String keywordsFieldType;
	private String keywordType;
	private String collections;
	/**
	 * Text, like active, so turning it into a flag is left to the reader.
	 */
	private String useDates;
	private String startDate;
	private String expiryDate;
	/**
	 * expiryCount and priority are ints and read 0 when absent.
	 */
	private int expiryCount;
	private int priority;

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getKeywordsurl() {
		return keywordsurl;
	}

	public void setKeywordsurl(String keywordsurl) {
		this.keywordsurl = keywordsurl;
	}

	public String getKeywordsFieldType() {
		return keywordsFieldType;
	}

	public void setKeywordsFieldType(String keywordsFieldType) {
		this.keywordsFieldType = keywordsFieldType;
	}

	public String getKeywordType() {
		return keywordType;
	}

	public void setKeywordType(String keywordType) {
		this.keywordType = keywordType;
	}

	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

	public String getUseDates() {
		return useDates;
	}

	public void setUseDates(String useDates) {
		this.useDates = useDates;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public int getExpiryCount() {
		return expiryCount;
	}

	public void setExpiryCount(int expiryCount) {
		this.expiryCount = expiryCount;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
