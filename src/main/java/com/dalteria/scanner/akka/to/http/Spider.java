/*
 * Acts as a thin facade over one URLToIndex: the page list, the robots rules and the HTTP client
 * all live in that object, so a change made through either object shows in both. Only the
 * sitemap-availability table, keyed by string, is kept here. The constructor appends the
 * URLToIndex's own url to its page list.
 */
package com.dalteria.scanner.akka.to.http;

import crawlercommons.robots.BaseRobotRules;

import java.util.Hashtable;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class Spider
{
	
	private URLToIndex urlToIndex;
	/**
	 * Hashtable rejects null, so addSitemap_availability with a null key or value throws.
	 */
	private Hashtable<String,Boolean> sitemapAvailability = new Hashtable<String,Boolean>();
	
	public Spider(URLToIndex urlToIndex) {
		this.urlToIndex = urlToIndex;
		// A null urlToIndex throws NullPointerException here, before any state is set.
		this.urlToIndex.addUrl(this.urlToIndex.getURL());
	}
	
	public List<String> getUrls() {
		return urlToIndex.getPagesToIndex();
	}
	
	public void setUrls(List<String> urls) {
		urlToIndex.setPagesToIndex(urls);
	}
	
	public void setSitemap_availability(Hashtable<String, Boolean> sitemap_availability) {
		// Keeps the caller's table rather than a copy, so later puts go into that table.
		this.sitemapAvailability = sitemap_availability;
	}
	
	public void addUrl(String url) {
		this.urlToIndex.addUrl(url);
	}

	public void addSitemap_availability(String k, Boolean v) {
		this.sitemapAvailability.put(k, v);
	}

	public Boolean getSitemap_availability(String key) {
		return sitemapAvailability.get(key);
	}
	
	public Hashtable<String, Boolean> getSitemapAvailability()
	{
		return sitemapAvailability;
	}
	
	/**
	 * @param allExcludedElements - This object contains all bot exclusion elements
	 */
	public void setAllBotExclusionElements(BaseRobotRules allExcludedElements)
	{
		this.urlToIndex.setBotExclusionElements(allExcludedElements);
	}
	
	/**
	 * @return botExclusionElements - This object contains all bot exclusion elements
	 */
	public BaseRobotRules getBoElements()
	{
		return this.urlToIndex.getBotExclusionElements();
	}
	
	public CloseableHttpClient getHttpClient() {
		return urlToIndex.getClient();
	}
	
}
