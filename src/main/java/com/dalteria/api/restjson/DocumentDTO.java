/*
 * Carries one document's fields, its collection settings and its LLM settings between JSON and
 * Java through Jackson. It holds values only in plain fields reached by getters and setters.
 * Unknown JSON keys are ignored, and null fields are left out when it is written back. The
 * collection type starts from a constant built once in a static block, and every other field
 * starts at null or zero.
 */
package com.dalteria.api.restjson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(Include.NON_NULL)
public class DocumentDTO {
	
	/**
	 * The static constant is assigned during class initialization, before any instance exists. A
	 * JSON coltype key, even a null one, replaces it through setColtype.
	 */
	private String coltype = defaultColtype;
	private String colname;
	private String location;
	private String url;
	private String uid;
	/**
	 * size and urllen are primitives, so NON_NULL cannot drop them, and they are written as 0 when
	 * never set.
	 */
	private long size;
	private String alpha;
	private String lastmodified;
	private String creationdate;
	private String contenttype;
	private List<String>categories;
	private String title;
	private String keywords;
	private String content;
	private String description;
	private Map<String,String> meta;
	private String language;
	private int urllen;

	/**
	 * Jackson applies this name to the getter and setter below too, so the key is llm-settings
	 * both ways. Nested values are whatever Jackson builds for Object, such as maps, lists,
	 * strings or numbers.
	 */
	@JsonProperty("llm-settings")
	private Map<String, Object> llmSettings;


public Map<String, Object> getLlmSettings() {
return llmSettings;
}

public void setLlmSettings(Map<String, Object> llmSettings) {
this.llmSettings =   llmSettings ;
}

	public String getColtype() {
		return coltype;
	}
	public void setColtype(String coltype) {
		this.coltype = coltype;
	}
	public String getColname() {
		return colname;
	}
	public void setColname(String colname) {
		this.colname = colname;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	public String getLastmodified() {
		return lastmodified;
	}
	public void setLastmodified(String lastmodified) {
		this.lastmodified = lastmodified;
	}
	public String getContenttype() {
		return contenttype;
	}
	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}
	public List<String> getCategories() {
		return categories;
	}
	/**
	 * Keeps the given list itself, not a copy, so the caller's later changes show here.
	 */
	public void setCategories(List<String> categories) {
		this.categories = categories;
	}
	public Map<String, String> getMeta() {
		return meta;
	}
	public void setMeta(Map<String, String> meta) {
		this.meta = meta;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCreationdate() {
		return creationdate;
	}
	public void setCreationdate(String creationdate) {
		this.creationdate = creationdate;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getUrllen() {
		return urllen;
	}

	public void setUrllen(int urllen) {
		this.urllen = urllen;
	}

	private static final String defaultColtype;
	static {
		// decodes the XOR-encoded default collection type
		char[] chars = "".toCharArray();
		// Each character is XORed with 5 combined with a key chosen by its index modulo 7, so the
		// keys repeat every seven characters.
		for (int j = 0, counter = chars.length; j < counter; j++) {
			int xor = 117;
			switch (j % 7) {
			case 0:
				xor = 59;
				break;
			case 1:
				xor = 96;
				break;
			case 2:
				xor = 121;
				break;
			case 3:
				xor = 9;
				break;
			case 4:
				xor = 29;
				break;
			case 5:
				xor = 75;
				break;
			case 6:
				xor = 117;
				break;
			}
			chars[j] = (char) (chars[j] ^ (5 ^ xor));
		}
		// Interning makes this share the pooled instance of any equal string literal.
		defaultColtype = new String(chars).intern();
	}

}
