/*
 * Mutable JSON bean of one featured result as the administration UI edits it. It only holds values
 * and has no logic. Dates and keyword lists stay text, so parsing and checking them is left to the
 * code that reads the bean.
 */
package com.dalteria.api.web.ui.featuredresult;

/** A featured result as edited in the administration UI: what is shown, for which keywords or URLs, in which collections, when, how often and with which priority. */
public class FeaturedResultItem {

	private String uid;
	/**
	 * Holds several uids next to the single uid field; the bean itself does not relate the two.
	 */
	private String[] uids;
	private String title;
	private String description;
	private String url;
	private String imageUrl;
	/**
	 * The ad type is free text, and graphic is a separate flag.
	 */
	private String adType;
	private boolean graphic;
	private boolean active;
	private String searchType;
	/**
	 * Keywords are one string rather than a list, and keywordsurl is kept next to them as its own
	 * string.
	 */
	private String keywords;
	private String keywordsurl;
	/**
	 * Collections are also one string rather than a list.
	 */
	private String collections;
	/**
	 * useDates is a separate switch beside the start and expiry date strings; the bean does not
	 * tie them together.
	 */
	private boolean useDates;
	private String startDate;
	private String expiryDate;
	/**
	 * expiryCount and displayCount are ints, so a value missing from the JSON reads as 0.
	 */
	private int expiryCount;
	private int displayCount;
	/**
	 * Priority is an int and is 0 when it is not sent.
	 */
	private int priority;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String[] getUids() {
		return uids;
	}

	public void setUids(String[] uids) {
		this.uids = uids;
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

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public boolean isGraphic() {
		return graphic;
	}

	public void setGraphic(boolean graphic) {
		this.graphic = graphic;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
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

	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

	public boolean isUseDates() {
		return useDates;
	}

	public void setUseDates(boolean useDates) {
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

	public int getDisplayCount() {
		return displayCount;
	}

	public void setDisplayCount(int displayCount) {
		this.displayCount = displayCount;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
