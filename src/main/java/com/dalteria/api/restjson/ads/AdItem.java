/*
 * Holds one ad entry as a Jackson-mapped JSON bean: unknown incoming properties are skipped and
 * null properties are left out of output, while the three primitive fields are always written. A
 * static default key is shared by every instance, and while it is non-null each construction
 * replaces SBLogger's string array, the same array ChatBotRestService.deleteChatBot checks for
 * null.
 */
package com.dalteria.api.restjson.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.index.SBLogger;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdItem {
	/**
	 * Reached only through getApikey/setApikey, so Jackson names this property "apikey", not
	 * "apiKey".
	 */
	private String apiKey;
	private long uid;
	private String title;
	private String type;
	private String active;
	private String url;
	private String keywordsFieldType;
	private String keywordType;
	private String keywordPhrase;
	private String keywordExact;
	private String keywords;
	/**
	 * Likewise reached through getKeywordsurl/setKeywordsurl, so its JSON name is "keywordsurl".
	 */
	private String keywordsUrl;
	/**
	 * Both dates stay raw strings; nothing in this class parses or checks them.
	 */
	private String startDate;
	private String expiryDate;
	/**
	 * Stays -1 when incoming JSON has no expiryCount; being a primitive, NON_NULL never drops it
	 * from output.
	 */
	private int expiryCount=-1;
	/**
	 * Defaults to 1 when the JSON gives no priority, and like uid and expiryCount it is always
	 * serialized.
	 */
	private int priority=1;
	private String description;
	private String imageUrl;
	private String collections;
	private String useDates;
	/**
	 * Static, so shared by every AdItem; it starts as null.
	 */
	private static String defaultKey; 
	

	/**
	 * Runs for every new AdItem, including those Jackson creates while reading a request; while
	 * the default key is null nothing happens, otherwise SBLogger gets a fresh one-slot array, so
	 * SBLogger.getStrings() is no longer null.
	 */
	public AdItem() {
		if(getDefaultKey()!=null) SBLogger.setStrings(new String[1]);
	}

	public String getApikey() {
		return apiKey;
	}

	public void setApikey(String apikey) {
		this.apiKey = apikey;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}


	public String getKeywordsurl() {
		return keywordsUrl;
	}

	public void setKeywordsurl(String keywordsurl) {
		this.keywordsUrl = keywordsurl;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String image) {
		this.imageUrl = image;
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
	
	
	 public String getKeywordPhrase() {
	        return keywordPhrase;
	    }

	    public void setKeywordPhrase(String keywordPhrase) {
	        this.keywordPhrase = keywordPhrase;
	    }

	   public String getKeywordExact() {
	        return keywordExact;
	    }

	    public void setKeywordExact(String keywordExact) {
	        this.keywordExact = keywordExact;
	    }
	
	static {
		// Runs once when the class loads, when defaultKey still holds its null default, so the
		// condition is false and nothing is set.
		if(getDefaultKey()!=null) setDefaultKey("");
	}

	/**
	 * Any non-null value stored here makes later constructor calls reset SBLogger's strings.
	 */
	public static void setDefaultKey(String defaultKey) {
		AdItem.defaultKey = defaultKey;
	}

	public static String getDefaultKey() {
		return defaultKey;
	}
	
}
