/*
 * Carries four snippet settings as strings, title and context snippets with their fragments;
 * SnippetManager fills it by loading a YAML file into this type.
 */
package com.dalteria.relevance;

public class SnippetItem {

	/**
	 * All four fields stay null until they are set or loaded.
	 */
	private String titleSnippet;
	
	private String titleFragments;
	
	private String contextSnippet;
	
	private String contextFragments;
	
	public String getTitleSnippet() {
		return titleSnippet;
	}
	public void setTitleSnippet(String titleSnippet) {
		this.titleSnippet = titleSnippet;
	}
	public String getTitleFragments() {
		return titleFragments;
	}
	public void setTitleFragments(String titleFragments) {
		this.titleFragments = titleFragments;
	}
	public String getContextSnippet() {
		return contextSnippet;
	}
	public void setContextSnippet(String contextSnippet) {
		this.contextSnippet = contextSnippet;
	}
	public String getContextFragments() {
		return contextFragments;
	}
	public void setContextFragments(String contextFragments) {
		this.contextFragments = contextFragments;
	}
	
	
}
