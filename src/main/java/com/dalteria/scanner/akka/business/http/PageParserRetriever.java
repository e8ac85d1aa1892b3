/*
 * Builds the crawl start point for a collection's site. It fetches the site's robots.txt and turns
 * its exclusion rules and sitemap entries into a BotExclusion, then builds a Spider from that,
 * adding URLs from the parsed sitemaps when sitemap following is on. The constructor reads all
 * settings once, so call it first, then loadBotExclusion, then getURLsToSpider. One
 * loadBotExclusion overload uses HttpClient 5 and the crawler-commons parser. The other uses
 * commons-httpclient 3 with its own parsing, retries and a probe of a default sitemap path.
 * getURLsToSpider keeps the parsed sitemaps in sitemapsByUrl, keyed by site URL.
 */
package com.dalteria.scanner.akka.business.http;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.to.http.BotExclusion;
import com.dalteria.scanner.akka.to.http.Spider;
import com.dalteria.scanner.http.sitemap.Sitemap;
import com.dalteria.scanner.http.sitemap.SitemapParser;
import com.dalteria.scanner.http.sitemap.SitemapUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class PageParserRetriever {

	/**
	 * Both loggers are obtained in initialize under names taken from STRINGS.
	 */
	private SBLogger logger = null;
	private SBLogger sitemapLogger = null;
	
	private Collection collection;
	private boolean sitemapOnly = false;
	/**
	 * Only ever set to true, when the scanner setting matches STRINGS[26].
	 */
	private boolean useProxy;
	private boolean sitemapFirst;
	private boolean followSitemap = false;
	private boolean robotsSitemapEnabled = true;

	/**
	 * When null, requests go through the client's default host setup. Otherwise its host is reset
	 * to the site's host and port before each request.
	 */
	private HostConfiguration hostConfiguration;
	/**
	 * Parsed with Integer.parseInt, so a missing or non-numeric setting makes construction throw
	 * NumberFormatException.
	 */
	private int maxDepth;
	
	/**
	 * Holds the user-agent and server-user headers, which are sent with the fallback sitemap
	 * probe.
	 */
	private Properties requestHeaders;
	
	/**
	 * Maps a site URL to the parsed sitemaps found for it. Entries are written and read in
	 * getURLsToSpider.
	 */
	private Hashtable<String, ArrayList<Sitemap>> sitemapsByUrl = new Hashtable<String, ArrayList<Sitemap>>();

	/**
	 * Text constants filled once by the static block and used by index throughout the class.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	// Reverses the XOR scrambling of the stored text constants.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			switch (position % 5) {
				case 0:
					key = 63;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 127;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		// intern returns the canonical instance, so equal constants share one String object.
		return new String(chars).intern();
	}
	    

	/**
	 * initialize overwrites this flag from the settings during construction, so the setter only
	 * has effect afterwards.
	 */
	public boolean isFollowsitemap() {
		return followSitemap;
	}

	public void setFollowsitemap(boolean followsitemap) {
		this.followSitemap = followsitemap;
	}

	/**
	 * Construction mutates the collection: initialize may add allow-root filters to it.
	 */
	public PageParserRetriever(Collection collection) {
		this.collection = collection;
		initialize();
	}

	private void initialize() {
		logger = LogManager.getLogger(STRINGS[24]);
		sitemapLogger = LogManager.getLogger(STRINGS[18]);
		// Only when no allow filters exist, one filter is derived per root URL by trimming it and
		// appending STRINGS[21]. Existing filters are left as they are.
		if(collection.getAllowRootFilters().size() == 0) {
			for(int value=0; value < collection.getRootURLs().size(); value++) {				
				String urlRoot = (String) collection.getRootURLs().get(value);
				collection.getAllowRootFilters().add(urlRoot.trim()+STRINGS[21]);
			}
		}
		
		maxDepth = Integer.parseInt(collection.getScannerSettings().getProperty(STRINGS[23]));
		// These three settings must be present, because equals is called on the value getProperty
		// returns. useProxy and sitemapFirst are only ever switched on; followSitemap is set both
		// ways.
		if(collection.getScannerSettings().getProperty(STRINGS[20]).equals(STRINGS[26]))
			useProxy = true;
		if(collection.getScannerSettings().getProperty(STRINGS[16]).equals(STRINGS[26]))
			sitemapFirst = true;
		if(collection.getScannerSettings().getProperty(STRINGS[15]).equals(STRINGS[26]))
			followSitemap = true;
		else
			followSitemap = false;
			
		// Unlike the flags above, a missing value here is tolerated and defaults to STRINGS[22].
		String sitemapOnly = collection.getSettings().getProperty(STRINGS[25]);
		if(sitemapOnly == null)
			sitemapOnly = STRINGS[22];
		if(sitemapOnly.equals(STRINGS[26])){
			this.sitemapOnly = true;
		}
		String user_agent = collection.getScannerSettings().getProperty(STRINGS[8]);
		String server_user = collection.getScannerSettings().getProperty(STRINGS[19]);
		// Properties.setProperty rejects null values, so both settings above must be present.
		requestHeaders = new Properties();
		requestHeaders.setProperty(STRINGS[12], user_agent);
		requestHeaders.setProperty(STRINGS[17], server_user);
	}

	/**
	 * As {@link #loadBotExclusion(String, HttpClient)}, with the crawl's pooled client: reads robots.txt of the site
	 * into robots rules (for the collection's user agent) and its sitemaps.
	 */
	public BotExclusion loadBotExclusion( String theSite, org.apache.hc.client5.http.impl.classic.CloseableHttpClient client ) throws IOException {
		BotExclusion botExclude = new BotExclusion();
		URL base_site = new URL( theSite );
		// The robots URL keeps the site's protocol, host and port (-1 when the site URL has no
		// port, giving the default port) with the path STRINGS[4].
		URL robots_url = new URL( base_site.getProtocol(), base_site.getHost(), base_site.getPort(), STRINGS[4] );
		// Defaults to an empty string, so no user-agent header is sent and the parser matches the
		// "*" group.
		String agent = collection.getScannerSettings().getProperty(STRINGS[8], "");
		org.apache.hc.client5.http.classic.methods.HttpGet get = new org.apache.hc.client5.http.classic.methods.HttpGet( robots_url.toString() );
		if( !agent.isEmpty() ) {
			get.setHeader( STRINGS[12], agent );
		}
		// The handler returns the body only for a 200 with an entity. Any other status yields
		// null, so an empty BotExclusion is returned. Transport errors propagate; there is no
		// retry.
		byte[] content = client.execute( get, response -> response.getCode() == HttpStatus.SC_OK && response.getEntity() != null
				? org.apache.hc.core5.http.io.entity.EntityUtils.toByteArray( response.getEntity() ) : null );
		if( content != null ) {
			crawlercommons.robots.SimpleRobotRules rules = new crawlercommons.robots.SimpleRobotRulesParser()
					.parseContent( robots_url.toString(), content, "text/plain", List.of( agent.isEmpty() ? "*" : agent.toLowerCase() ) );
			botExclude.setBaseRobotRules( rules );
			// Each sitemap from robots.txt is paired with the site URL. A malformed entry throws
			// MalformedURLException, which ends the whole load.
			if( robotsSitemapEnabled && !rules.getSitemaps().isEmpty() ) {
				botExclude.setSiteMap_available( true );
				for( String sitemap : rules.getSitemaps() ) {
					botExclude.addSiteMapURL( new URL( sitemap ), new URL( theSite ) );
				}
			}
		}
		return botExclude;
	}

	/**
	 * Connect to the given site and returns the BotExclusion object
	 */
	public BotExclusion loadBotExclusion( String theSite,HttpClient client ) throws IOException {

		BotExclusion botExclude = new BotExclusion();

		URL base_site = new URL( theSite );
		String robots_url = new URL( base_site.getProtocol(), base_site.getHost(), base_site.getPort(), STRINGS[4] ).toString();

		boolean redirect = true;
		HttpMethod method = new GetMethod( robots_url );
		method.setFollowRedirects( redirect );
		Header h = new Header();
		h.setName(STRINGS[12]);
		h.setValue(collection.getScannerSettings().getProperty(STRINGS[8]));
		method.addRequestHeader(h);
		int statusCode = -1;
		// Up to three attempts, repeated only while statusCode stays -1, meaning an exception. Any
		// HTTP response, even a 404, ends the loop. Example: two IOExceptions and then a 200 leave
		// tries at 2 and statusCode at 200.
		int tries = 0;
		while( statusCode == -1 && tries < 3 ) {
			try {
				if( hostConfiguration == null ) {
					statusCode = client.executeMethod( method );
				} else {
					URL url = new URL( theSite );
					int port = url.getPort();
					hostConfiguration.setHost( url.getHost(), port );
					statusCode = client.executeMethod( hostConfiguration, method );
				}
			} catch (HttpException ex) {
				logger.error( STRINGS[3] );
				logger.error( STRINGS[9] + ex.getMessage() );
			} catch (IOException ex) {
				logger.error( STRINGS[7] );
				logger.error( STRINGS[9] + ex.getMessage() );
			}
			if( statusCode == -1 ) tries++;
		}
		// After three failures the rule parsing is skipped, but the sitemap probe below still
		// runs.
		if (tries == 3) {
			logger.error( STRINGS[2] );
		}

		if( statusCode == HttpStatus.SC_OK ) {
			StringBuilder robotstxtInfo = new StringBuilder();
			// The body is read before releaseConnection, which hands the connection back to the
			// client.
			String contents = (String) method.getResponseBodyAsString();
			StringReader stringReader = new StringReader( contents );
			method.releaseConnection();
			BufferedReader bufferedR = new BufferedReader( stringReader );
			String nextLine;
			while ( ( nextLine = bufferedR.readLine( ) ) != null ) {
				// Every raw line, comments included, is appended with a leading space, so the file
				// becomes one space-separated string for extractRobotsSection.
				robotstxtInfo.append(" " + nextLine);
				nextLine = nextLine.trim();
				if( nextLine.length() < 1 ) continue;
				if ( nextLine.charAt(0) == '#' ) continue;
				// Lines without a colon are ignored. The attribute is the text before the first
				// colon; the value is the trimmed rest.
				int offset = nextLine.indexOf( ':' );
				if ( offset == -1 )continue;

				String attribute = nextLine.substring( 0,offset );
				String value = nextLine.substring( offset + 1 ).trim();

				boolean emptyLine = false;
				if( attribute.equalsIgnoreCase(STRINGS[5]) ) {
					if( value.equals("") ){
						emptyLine = true;
					}
				}

				// A sitemap value is parsed as a URL. A malformed one throws out of the method.
				if( attribute.equalsIgnoreCase(STRINGS[11]) ) {
					if( robotsSitemapEnabled ) {
						botExclude.setSiteMap_available( true );
						botExclude.addSiteMapURL( new URL(value), new URL(theSite));			
					}
				}
	        }
			List robotsSection = extractRobotsSection( robotstxtInfo.toString() );

			Iterator it = robotsSection.iterator();
			while( it.hasNext() ) {
				String disallowedUrl = (String) it.next();
				if( !disallowedUrl.equals( "" ) ) {
					// Each value is resolved against the robots URL, so a path such as /private/
					// becomes an absolute URL on the same host. It is added only if the current
					// exclusions do not already cover it.
					URL url = new URL( new URL( robots_url ), disallowedUrl );
					if( !IndexerHelper.isExcluded( url.toString(),botExclude.getAllExcludedElements() ) )
						botExclude.addExcludeElement( url.toString() );
				}
			}
		}
		if( robotsSitemapEnabled ) {

			// Falls back to probing the default sitemap path STRINGS[6] on the same host when
			// robots.txt named no sitemap.
			if( !botExclude.isSitemap_available() ) {
				URL sitemapURL = new URL( base_site.getProtocol(), base_site.getHost(), base_site.getPort(),STRINGS[6] );
				robots_url = sitemapURL.toString();

				redirect = true;	
				method = new GetMethod( robots_url );
				method.setFollowRedirects( redirect );

				Enumeration e = requestHeaders.propertyNames();
				while( e.hasMoreElements() ) {
					String key = (String) e.nextElement();
					method.addRequestHeader(key, requestHeaders.getProperty(key));
				}
				
				try {

					if (hostConfiguration == null) {
						method.addRequestHeader(STRINGS[12],collection.getScannerSettings().getProperty(STRINGS[8]));
						statusCode = client.executeMethod(method);
					} else {
						URL url = new URL( theSite );
						int port = url.getPort();
						hostConfiguration.setHost( url.getHost(), port );
						statusCode = client.executeMethod( hostConfiguration, method );
					}
				} catch (HttpException ex) {
					logger.error( STRINGS[10] );
					logger.error( STRINGS[9] + ex.getMessage() );
				} catch (IOException ex) {
					logger.error(STRINGS[1]);
					logger.error( STRINGS[9] + ex.getMessage() );
				}
				// A 200 registers the probed URL as the site's sitemap.
				if( statusCode == HttpStatus.SC_OK ) {
					botExclude.setSiteMap_available( true );
					botExclude.addSiteMapURL( sitemapURL, new URL(theSite ));
				}						
			}
		}
		return botExclude;
	}

	

	/**
	 * The Spider gets the site's URL and all exclusions. Only when followSitemap is set are
	 * sitemaps parsed and their URLs queued.
	 */
	public Spider getURLsToSpider( BotExclusion botExclude ) {
		Spider spider = new Spider( botExclude.getUrlToIndex() );
		spider.setAllBotExclusionElements( botExclude.getAllExcludedElements() );		
		if( followSitemap ) {
			if( botExclude.isSitemap_available() ) {
				// Availability is marked true only when at least one sitemap is valid. If none are
				// valid, no flag is recorded for the site, and the queuing step below is skipped.
				if( !botExclude.getSitemapurls_from_robot().isEmpty() ) {
					ArrayList<Sitemap> sitemapList = new ArrayList<Sitemap>();
	            	Iterator it = botExclude.getSitemapurls_from_robot().entrySet().iterator();
    	        	while (it.hasNext()) {
    					Map.Entry pairs = (Map.Entry)it.next();
    					URL sitemapUrl = (URL) pairs.getKey();
    					
    					Sitemap sitemap = new Sitemap(sitemapUrl.toString(), ((URL) pairs.getValue()).toString());
    					if(sitemap.isSitemapValid()){
    						SitemapParser p = new SitemapParser(sitemap);
    						Sitemap parsedSiteMap = p.getParsedSiteMap();
    						spider.addSitemap_availability(botExclude.getUrlToIndex().getURL(), true);
    						sitemapList.add(parsedSiteMap);
    					}
    		        }
					// Stored even when the list is empty, replacing any earlier entry for the same
					// site.
					sitemapsByUrl.put(botExclude.getUrlToIndex().getURL(), sitemapList);
				}
				
			} else {
				spider.addSitemap_availability(botExclude.getUrlToIndex().getURL(), false);
			}
			
          logger.info(STRINGS[29]);
			spider.addSitemap_availability(STRINGS[27], false);
			// The check guards against no availability having been recorded before the Boolean is
			// compared.
			if(spider.getSitemap_availability(botExclude.getUrlToIndex().getURL()) != null) {
				if(spider.getSitemap_availability(botExclude.getUrlToIndex().getURL()) == true) {
					Iterator<Sitemap> sitemapListIterator = sitemapsByUrl.get(botExclude.getUrlToIndex().getURL()).iterator();
					//Loop through initial sitemaps
					while(sitemapListIterator.hasNext()){
						Sitemap siteMap =  sitemapListIterator.next();
						List<SitemapUrl> siteMapList = siteMap.getSitemap_urls();
						for (SitemapUrl siteUrl : siteMapList) {
							// Each sitemap location is queued with the prefix STRINGS[28].
							spider.addUrl(STRINGS[28]+siteUrl.getLocation());
						}
					}
				}
			}
		}
		return spider;
	}

	/**
	 * Cuts the flattened robots text to the section that starts at the first occurrence of the
	 * configured agent and runs to the next STRINGS[13] or the end. If the agent is absent it does
	 * the same from STRINGS[14]. If neither is found, the whole text is kept.
	 */
	private List<String> extractRobotsSection( String info ) {
		int index = info.indexOf( collection.getScannerSettings().getProperty(STRINGS[8]) );
		if( index != -1 ) {
			// The search starts at index+1 so that the section's own start cannot end it.
			int noIndex = info.indexOf( STRINGS[13], index+1 );
			if( noIndex != -1 ) {
				info = info.substring( index, noIndex );
			} else {
				info = info.substring( index, info.length() );
			}
		} else {
			index = info.indexOf( STRINGS[14], index );
			if( index != -1 ) {
				int noIndex = info.indexOf( STRINGS[13], index+1 );
				if( noIndex != -1 ) {
					info = info.substring( index, noIndex );
				} else {
					info = info.substring( index, info.length() );
				}
			}
		}
		return parseDirectiveValues( info );
	}

	/**
	 * Splits on single spaces. Each STRINGS[0] token that follows a non-empty token yields the
	 * next token, or "" when that is STRINGS[0] again. Example, with D standing for STRINGS[0]: x
	 * D /a D D /b gives /a, "", /b. A directive that is the last token yields nothing.
	 */
	private static List<String> parseDirectiveValues( String section ) {
		String tokens[] = section.split(" ");
		List<String> disList = new ArrayList<String>();
		if ( tokens.length > 0 ) {
			for ( int i=0; i < tokens.length; i++ ) {

				if ( i + 1 < tokens.length && tokens[i].equals(STRINGS[0]) && !tokens[i-1].equals("") ) {
					if( !tokens[i+1].equals(STRINGS[0]) ) {
						disList.add( tokens[i+1].trim() );
					} else {
						disList.add( "" );
					}

				}
			}
		}
		return disList;
	}
    }
