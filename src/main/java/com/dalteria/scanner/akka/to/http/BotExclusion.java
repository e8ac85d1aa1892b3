/*
 * Holds one site's robots.txt state for a crawl: a rule set of disallowed paths, the sitemap URLs
 * found, a flag for whether a sitemap exists, and the URLToIndex it belongs to. addExcludeElement
 * goes through getAllExcludedElements, so the first call creates the rule set before any rule is
 * added. If setBaseRobotRules installs another kind of BaseRobotRules, addExcludeElement adds
 * nothing.
 */
package com.dalteria.scanner.akka.to.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class BotExclusion
{
	private boolean sitemapAvailable = false;
	private BaseRobotRules baseRobotRules = null;
	/**
	 * Hashtable rejects null keys and values, and a repeated key replaces the earlier entry.
	 */
	private Hashtable<URL, URL> sitemapUrls = new Hashtable<URL, URL>(); 
	private URLToIndex urlToIndex;

	/** The robots rules: the url paths robots.txt disallows. */
	public BaseRobotRules getAllExcludedElements() {
		if (baseRobotRules == null) {
			// In ALLOW_SOME mode a path is allowed unless a rule disallows it.
			baseRobotRules = new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_SOME);
		}
		return baseRobotRules;
	}

	/** Adds a disallow rule for the path (and query) of the url. */
	public void addExcludeElement(String url) {
		if (getAllExcludedElements() instanceof SimpleRobotRules) {
			SimpleRobotRules rules = (SimpleRobotRules) baseRobotRules;
			String path = url;
			try {
				URL parsed = new URL(url);
				path = parsed.getFile().isEmpty() ? "/" : parsed.getFile();
			} catch (MalformedURLException e) {
				// already a path
			}
			// A string that does not parse as a URL, such as "/private", is used as the path
			// unchanged.
			rules.addRule(path, false);
			// Sorts again after every addition, so the rules stay ordered for matching.
			rules.sortRules();
		}
	}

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
