/*
 * Holds one template's relevance weights as plain ints, plus the template name, and is mapped to
 * and from JSON by Jackson. Each run of the full constructor also raises RelevanceManager's shared
 * init state while SBLogger has no strings set. Creating items therefore has a side effect that
 * RelevanceManager later reads to choose how it behaves.
 */
package com.dalteria.relevance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalteria.index.SBLogger;

/**
 * Only null properties are left out of JSON, and here only template can be null. Unknown
 * properties in incoming JSON are skipped rather than causing a failure.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelevanceItem {

	private int title;
	private int description;
	private int keywords;
	private int url;
	private int urllength;
	private int lastmodified;
	private int click;
	private String template;
	
	/**
	 * Neither constructor sets this, so it stays false until setDefault is called.
	 */
	private boolean defaultFlag=false;

	public RelevanceItem(int title, int description, int keywords, int url, int urllength, int lastmodified, int click, String template) {
		// Advances the shared init state while no logger strings are registered
		if (SBLogger.getStrings() == null)
			RelevanceManager.setInitState(RelevanceManager.getInitState() + 1);
		this.title = title;
		this.description = description;
		this.keywords = keywords;
		this.url = url;
		this.urllength = urllength;
		this.lastmodified = lastmodified;
		this.click = click;
		this.template = template;
	}

	/**
	 * This form leaves every weight at zero and template null, and it does not touch the init
	 * state.
	 */
	public RelevanceItem() {

	}

	public int getTitle() {
		return title;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public int getDescription() {
		return description;

	}

	public void setDescription(int description) {
		this.description = description;
	}

	public int getKeywords() {
		return keywords;
	}

	public void setKeywords(int keywords) {
		this.keywords = keywords;
	}

	public int getUrl() {
		return url;
	}

	public void setUrl(int url) {
		this.url = url;
	}

	public int getUrllength() {
		return urllength;
	}

	public void setUrllength(int urllength) {
		this.urllength = urllength;
	}

	public int getLastmodified() {
		return lastmodified;
	}

	public void setLastmodified(int lastmodified) {
		this.lastmodified = lastmodified;
	}

	public int getClick() {
		return click;
	}

	public void setClick(int click) {
		this.click = click;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public boolean isDefault() {
		return defaultFlag;
	}

	public void setDefault(boolean default1) {
		this.defaultFlag = default1;
	}	
	
}
