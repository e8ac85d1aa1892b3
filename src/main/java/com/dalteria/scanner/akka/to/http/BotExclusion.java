package com.dalteria.scanner.akka.to.http;

import crawlercommons.robots.BaseRobotRules;

import java.net.URL;
import java.util.Hashtable;

public class BotExclusion
{
	private boolean sitemapAvailable = false;
	private BaseRobotRules baseRobotRules = null;
	private Hashtable<URL, URL> sitemapUrls = new Hashtable<URL, URL>(); 
	private URLToIndex urlToIndex;

	public void setUrlToIndex(URLToIndex urlToIndex) {
		this.urlToIndex = urlToIndex;
	}

	public URLToIndex getUrlToIndex() {
		return urlToIndex;
	}

	public Hashtable<URL, URL> getSitemapurls_from_robot() {
		return sitemapUrls;
	}
	
	public void addSiteMapURL(URL k, URL url) {
		this.sitemapUrls.put(k, url);
	}
	
	public boolean isSitemap_available() {
		return sitemapAvailable;
	}

	public void setSiteMap_available(boolean sitemap_available) {
		this.sitemapAvailable = sitemap_available;
	}

	public BaseRobotRules getBaseRobotRules() {
		return baseRobotRules;
	}

	public void setBaseRobotRules(BaseRobotRules baseRobotRules) {
		this.baseRobotRules = baseRobotRules;
	}
	
}
