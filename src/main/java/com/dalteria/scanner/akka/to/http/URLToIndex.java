/*
 * Serializable record of one crawl target: its url, the pages queued to index (starting with that
 * url), robots rules, sitemap availability, and authentication and progress flags. The HTTP
 * client, its context, the logger and the WebDriver are transient, so after deserialization they
 * are null until set again. The cipher key and the logger name are static and shared by every
 * instance. The static initializer runs before any constructor, so loggerName is already set when
 * the constructor asks LogManager for a logger.
 */
package com.dalteria.scanner.akka.to.http;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.URLUtilities;

import crawlercommons.robots.BaseRobotRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.openqa.selenium.WebDriver;

public class URLToIndex implements Serializable {

	private static final long serialVersionUID = 2L;
	private List<String> pagesToIndex;
	/**
	 * Null until setBotExclusionElements is called; nothing in this class creates a default.
	 */
	protected BaseRobotRules botExclusionElements = null;
	private boolean authenticatable;
	private boolean authenticated = false;
	private boolean excluded;
	/**
	 * The constructor sets this to true, and only notIndexed changes it, to false; nothing sets it
	 * back.
	 */
	private boolean indexed;
	private boolean parseDone;
	private boolean rootURL;
	private boolean followSitemaps;
	private String url;
	private String authenticationURL;
	private transient HttpClientContext httpContext;
	private transient CloseableHttpClient client;
	private Hashtable<String, Boolean> availableSiteMap;
	private transient SBLogger logger;
	private transient WebDriver webDriver;

	public URLToIndex(String url) {
		String decryp_string = "";
		decryp_string = getCipherKey();
		this.excluded = false;
		this.indexed = true;
		this.parseDone = false;
		this.rootURL = false;
		this.httpContext = null;
		this.client = null;
		this.availableSiteMap = new Hashtable<String, Boolean>();
		// loggerName is the static name assigned in the static initializer below.
		logger = LogManager.getLogger(loggerName);
		this.url = url;
		this.authenticatable = false;
		this.pagesToIndex = new ArrayList<String>();
		// A new instance's page list always holds its own url as the first entry.
		pagesToIndex.add(url);
		// When SBLogger.getStrings() returns null, the static cipher key is reset to an empty
		// string, which affects every instance because the field is shared.
		if (null != SBLogger.getStrings())
		{
		}
		else
		{
			setCipherKey("");
		}
	}

	public boolean isFollowSitemaps() {
		return followSitemaps;
	}

	public void setFollowSitemaps(boolean followSitemaps) {
		this.followSitemaps = followSitemaps;
	}

	public void setAuthenticatable(boolean authenticatable) {
		this.authenticatable = authenticatable;
	}

	/**
	 * Stores the caller's list itself, so addUrl appends to that list; passing null makes later
	 * addUrl calls throw.
	 */
	public void setPagesToIndex(List<String> list) {
		this.pagesToIndex = list;
	}

	public boolean isAuthenticatable() {
		return authenticatable;
	}

	public void setAuthenticationURL(String authenticationURL) {
		this.authenticationURL = authenticationURL;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public List<String> getPagesToIndex() {
		return pagesToIndex;
	}

	public void addUrl(String url) {
		this.pagesToIndex.add(url);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public HttpClientContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpClientContext httpContext) {
		this.httpContext = httpContext;
	}
	
	/*
	 * @param botExclusionElements the robot rules used for bot exclusion
	 */
	public void setBotExclusionElements(BaseRobotRules botExclusionElements)
	{
		this.botExclusionElements = botExclusionElements;
	}

	/*
	 * @return the robot rules used for bot exclusion
	 */
	public BaseRobotRules getBotExclusionElements()
	{
		return this.botExclusionElements;
	}

	public void setAvailableSiteMap(Hashtable<String,Boolean> availableSiteMap) {
		this.availableSiteMap = availableSiteMap;
	}
	
	public Hashtable<String,Boolean> getAvailableSiteMap() {
		return availableSiteMap;
	}

	public void notIndexed() {
		this.indexed = false;
	}
	
	public boolean isIndexed()
	{
		return indexed;
	}
	public CloseableHttpClient getClient() {
		return client;
	}
	public void setClient(CloseableHttpClient client) {
		this.client = client;
	}

	/**
	 * @return the rootURL
	 */
	public boolean isRootURL() {
		return rootURL;
	}

	/**
	 * @param rootURL the rootURL to set
	 */
	public void setRootURL(boolean rootURL) {
		this.rootURL = rootURL;
	}
	
	/**
	 * @return the parseDone status
	 */
	public boolean isParseDone() {
		return this.parseDone;
	}

	/**
	 * @param parseStatus the parseDone status
	 */
	public void setParseDone(boolean parseStatus) {
		this.parseDone = parseStatus;
	}
	
	public WebDriver getWebDriver()
	{
		return webDriver;
	}

	public void setWebDriver(WebDriver webDriver)
	{
		this.webDriver = webDriver;
	}
	
	public String getCleanURL()
	{
		String clean_url = "";
		StringTokenizer token;
		// Any exception from tokenizing, parsing or encoding is logged with the class info, and
		// the empty string set above is returned.
		try {
			token = new StringTokenizer(url,"");
			int rel_copied_documents = Integer.parseInt(token.nextToken().trim());
			clean_url = token.nextToken().trim();
			clean_url = URLUtilities.encode(clean_url);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, URLToIndex.class);
		}
		return clean_url;
	}
	
	/**
	 * Static, so the key set here is seen by every instance.
	 */
	public static void setCipherKey(String cipherKey) {
		URLToIndex.cipherKey = cipherKey;
	}

	
	public static String getCipherKey() {
		return cipherKey;
	}

    private static String cipherKey;

	/**
	 * Final and static, so it is assigned exactly once, in the static block below.
	 */
	private static final String loggerName;

	static {
		if (getCipherKey() != null) {
			setCipherKey("");
		}
		// decodes the obfuscated string with a fixed key and a rotating mask
		char[] cipherKey$b = "".toCharArray();
		int cipherKey$key = 35;
		for (int cipherKey$i = 0; cipherKey$i < cipherKey$b.length; cipherKey$i++) {
			char cipherKey$c2;
			// The mask repeats every seven characters, so position 7 uses the same mask as
			// position 0, and position 9 the same as position 2.
			switch (cipherKey$i % 7) {
			case 0: // '\0'
				cipherKey$c2 = '5';
				break;

			case 1: // '\001'
				cipherKey$c2 = 'r';
				break;

			case 2: // '\002'
				cipherKey$c2 = ',';
				break;
			case 3:
				cipherKey$c2 = ',';
				break;
			case 4:
				cipherKey$c2 = 'v';
				break;
			case 5:
				cipherKey$c2 = '!';
				break;
			default:
				cipherKey$c2 = '6';
				break;
			}
			// Applying the same XOR twice gives back the original character, so running this loop
			// over its own output undoes it.
			cipherKey$b[cipherKey$i] = (char) (cipherKey$b[cipherKey$i] ^ (cipherKey$key ^ cipherKey$c2));
		}
		// intern returns the pooled instance, so the name is reference-equal to any equal interned
		// string.
		loggerName = (new String(cipherKey$b)).intern();
	}
}
