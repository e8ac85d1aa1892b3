package com.dalteria.scanner.akka.business.feed;

import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.rtf.RTFDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.scanner.akka.to.feed.FeedToIndex;
import com.dalteria.scanner.http.GroupAbleAuthenticator;
import com.dalteria.scanner.http.GroupAuthenticator;
import com.dalteria.util.Helper;
import com.sun.syndication.feed.synd.SyndEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.regexp.RE;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Fetches feed entries over HTTP, parses them and adds them to the
 * collection's index.
 */
public class FeedIndexer {

	public static final String URI_HEX_ENCODING = "";

	// string table, stored XOR-encoded and decoded once at class load
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 92;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 5;
				break;
			default:
				key = 109;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	private Collection collection;
	private boolean verbose = false;
	private SimpleHttpConnectionManager connectionManager;

	private Hashtable formatSettings;

	// should the scanner use a proxy
	private String proxyUrl;	

	// used when using a cgi proxy
	private HostConfiguration hostConfig;
	
	// which JVM are we using
	private int jvmType;

	// general log
	private SBLogger logger;

	// used to log errors
	private SBLogger errorLogger;

	private String username;
	private String password;
	
	// for proxy url
	private String proxyUsername;
	private String proxyPassword;

	// the user agent
	private String userAgent;
	private String referer;
	
	// constructor for the feed indexer
	public FeedIndexer(Collection collection, Hashtable formatSettings) {
		this.collection = collection;
		this.formatSettings = formatSettings;

		loadSettings();
	}

	private void loadSettings()
	{
		jvmType = Helper.getJVM();
		logger = LogManager.getLogger(STRINGS[24]);
		errorLogger = LogManager.getLogger(STRINGS[25]);

		// make sure that if there are no root filters, a default one is added
		if (collection.getAllowRootFilters().size() == 0) {
			collection.getAllowRootFilters().add(STRINGS[29]);
		}

		// set the verbosity
		String verboseLogging = collection.getSettings().getProperty(STRINGS[26]);

		// set the verbosity of the logging
		if (verboseLogging == null) {
			verboseLogging = STRINGS[20];
		}

		// set the verbose logging
		if (verboseLogging.equals(STRINGS[18])) {
			verbose = true;
		}

		// get the proxy url for the scanner
		this.proxyUrl = collection.getScannerSettings().getProperty(STRINGS[21]);

		try {
			// if there is a proxy url, process it
			if (!this.proxyUrl.equals("")) {

				// get the url
				URL url = new URL(proxyUrl);
				int port = url.getPort();

				// if there is no port specified
				if (port == -1) {
					// use the default port for this protocol
					port = 80;
				}

				// set up the hosts configuration for making http requests
				// through the cgi
				// proxy
				hostConfig = new HostConfiguration();
				hostConfig.setProxy(url.getHost(), port);
			}
		} catch (MalformedURLException me) {
			// print out an exception
			me.printStackTrace();
		}

		// Create an instance of HttpClient.
		connectionManager = new SimpleHttpConnectionManager();

		// global authentication setup
		Authenticator.setDefault(new GroupAuthenticator()); // listens for and
		// handles 401 Basic
		// + Access
		// authentication
		// requests (from
		// Apache, IIS,
		// ...)

		username = collection.getScannerSettings().getProperty(STRINGS[27]);
		password = collection.getScannerSettings().getProperty(STRINGS[17]);

		// get the username incase it is needed
		proxyUsername = collection.getScannerSettings().getProperty(STRINGS[28]);

		// get the password incase it is needed
		proxyPassword = collection.getScannerSettings().getProperty(STRINGS[19]);
		
		userAgent = collection.getScannerSettings().getProperty(STRINGS[22]);

		referer = collection.getScannerSettings().getProperty(STRINGS[23]);
	}

	public void commit() {
		
	}
	
	/**
	 * Fetches and indexes the given feed entry
	 */
	public Object index(FeedToIndex feedToIndex) {
		fetchFeed(feedToIndex);
		return true;
	}

	/**
	 * Fetches a feed and set the content so it can be added to the index
	 * 
	 */
	private void fetchFeed(FeedToIndex feedToIndex) {
		try {
			SyndEntry feed = feedToIndex.getActualFeedToIndex();
			
			String requestUrl = Helper.stripTags(feed.getLink());
			HttpClient client = new HttpClient(connectionManager);

			client.setTimeout(CollectionManager.data_timeout);
			client.setConnectionTimeout(CollectionManager.connection_timeout);

			if (!username.equals("") && !password.equals(""))
			{
				client.getState().setCredentials(null,
						new UsernamePasswordCredentials(username, password));

				// make sure that this has access to this url
				GroupAuthenticator.register(new GroupAbleAuthenticator(username,
						new String(password).toCharArray(), new URL(
								requestUrl)));		
			}
			
			if (feedToIndex.getHttpState() != null)
			{ 
				client.setState(feedToIndex.getHttpState());
			}			

			// if a proxy url is set
			if (!proxyUrl.equals("")) {

				// and there is a username or password
				if (!proxyUsername.equals("") || !proxyPassword.equals("")) {
					// set the credentials
					URL url = new URL(proxyUrl);

					UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
							proxyUsername, proxyPassword);

					client.getState().setProxyCredentials(null, url.getHost(),
							credentials);

					// make sure that this host is authorized
					GroupAuthenticator.register(new GroupAbleAuthenticator(
							proxyUsername, new String(proxyPassword)
									.toCharArray(), new URL(proxyUrl)));
				}
			}

			RE r = new RE(URI_HEX_ENCODING);

			if (!r.match(requestUrl)) {
				URI uri = new URI(requestUrl);
				requestUrl = uri.getEscapedURI();
			}

			HttpMethod method = null;

			int status = -1;
			int tries = 0;
			String lastException = "";

			// keep trying until a status is returned, up to three failed attempts
			while (status == -1 && tries < 3) {

				try {

					method = new GetMethod(requestUrl);

					// set the user agent
					method.addRequestHeader(STRINGS[33], userAgent);
					method.addRequestHeader(STRINGS[36], referer);		

					// should we follow redirects
					method.setFollowRedirects(true);

					method.setDoAuthentication(true);

					// Execute a GET and send the results into an output stream
					if (hostConfig != null) {
						URL url = new URL(requestUrl);
						hostConfig.setHost(url.getHost(), url.getPort());

						status = client.executeMethod(hostConfig, method);
					} else {
						// Execute a GET and send the results into an output
						// stream
						status = client.executeMethod(method);
					}

					// if a redirect is getting returned, capture the new url
					// and retry the request
					if ((status == 301) || (status == 302) || (status == 303)
							|| (status == 307)) {

						Header locationValue = method
								.getResponseHeader(STRINGS[34]);

						if (locationValue != null) {
							requestUrl = locationValue.getValue();
							status = -1;
							feed.setLink(requestUrl);

							continue;
						}

						// redirect without a location
						logger.error(collection.getName() + STRINGS[32]
								+ requestUrl + STRINGS[31] + STRINGS[30]);
					}

				} catch (HttpException e) {
					logger.error(collection.getName() + STRINGS[32]
							+ requestUrl + STRINGS[31]
							+ lastException, e);
					lastException = e.getMessage();

					// count this as a try
					tries++;
					method.releaseConnection();
				} catch (IOException e) {
					logger.error(collection.getName() + STRINGS[32]
							+ requestUrl + STRINGS[31]
							+ lastException, e);

					// count this as a try
					tries++;
					method.releaseConnection();
				}
			}

			// if the request was a success
			if (status == 200) {
				// if request is successful, process data
				processResponse(method, "", feed);
			} else {
				// log an error message
				logger.error(collection.getName() + STRINGS[32]
						+ requestUrl + STRINGS[35]
						+ status);

				method.releaseConnection();

				GroupAuthenticator.remove(new URL(requestUrl));
			}

		} catch (IOException e) {
			// log any IO exceptions
			e.printStackTrace();
		} catch (IllegalArgumentException ex) {

			// log any IllegalArgument exceptions
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * This method will process the data
	 * 
	 * @param method
	 * @param requestUrl
	 * @param feed
	 * @throws IOException
	 */
	private void processResponse(HttpMethod method,
			String requestUrl, SyndEntry feed) throws IOException {
		Header maxContentLen;
		long contentLength = 0;
		long publishDate = 0;

		// by default, assume the default charset
		String charset = STRINGS[15];

		// used to store the markup
		String markup = "";
		String filename = "";

		String contentType = "";

		// get the content type
		Header contentTypeH = method
				.getResponseHeader(STRINGS[9]);

		if (contentTypeH != null) {
			contentType = contentTypeH.getValue().trim();
		} else {
			logger.info(collection.getName() + STRINGS[12] + feed.getLink()
					+ STRINGS[6]);
		}

		// get the format of the file
		String fileFormat = IndexerHelper.getFormat(contentType);
		// if this file format is not in the list of "who to scan", then do
		// not index this file
		if (!collection.getFormatProperties().containsKey(fileFormat)) {
			logger.info(collection.getName() + STRINGS[0]
					+ feed.getLink() + STRINGS[10]);

			return;
		}

		// create a calendar object in the configured time zone
		TimeZone tz = TimeZone
				.getTimeZone(STRINGS[16]);

		Calendar cal = GregorianCalendar.getInstance(tz);

		// used to hold the published date
		Date dateInfo = feed.getPublishedDate();

		if (dateInfo == null) {
			dateInfo = new Date();
		}

		// check the date to see if it is before any valid minimum date
		if (dateInfo != null) {
			cal.setTime(dateInfo);

			int year = cal.get(GregorianCalendar.YEAR);

			if (year < 99) {
				year += 2000;
			}

			// set the year
			cal.set(GregorianCalendar.YEAR, year);

			// get the time in milliseconds
			publishDate = cal.getTime().getTime();

			int maxDaysOld = Integer.parseInt(collection
					.getScannerSettings().getProperty(
							STRINGS[4]));

			// if the max days old is anything but unlimited (-1)
			if (maxDaysOld != -1) {

				// used to hold the date for days before now
				Calendar gc = GregorianCalendar.getInstance(tz);

				// set the time to be how many days old to get back to
				gc.add(GregorianCalendar.DATE, -maxDaysOld);

				// if the entry is older than that, skip it
				if (gc.after(cal)) {
					return;
				}
			}
		}

		// get the length of the document
		maxContentLen = method
				.getResponseHeader(STRINGS[8]);

		if (maxContentLen != null) {
			// get the content length for the document
			contentLength = Long.parseLong(maxContentLen.getValue());

			// get the max file size for the scanner
			String maxFileSize = collection.getScannerSettings()
					.getProperty(STRINGS[5]);

			// if the max file size is not unlimited then check this file

			if (!(maxFileSize.equals(STRINGS[13]))) {

				// convert the maxsize to bytes
				long maxBytes = 1024 * Integer.parseInt(maxFileSize);

				if (contentLength > maxBytes) {
					return; // do not scan this file, it is too big
				}
			}
		}

		// HTML is parsed from the response body directly
		if (fileFormat.equals(STRINGS[14])) {
			// get encoding from the response header
			Header headerEncoding = method
					.getResponseHeader(STRINGS[11]);

			// get the uncompressed content (if compressed)
			if (headerEncoding != null) {
				if (headerEncoding.getValue().equals(STRINGS[3])) {
					markup = Helper.deflateContent(method
							.getResponseBodyAsStream(), charset);
				}
			} else {
				markup = method.getResponseBodyAsString();
			}

			charset = IndexerHelper.getCharset(contentTypeH.getValue()
					.trim());

			// check to see if the charset is empty
			if (charset.equals("")) {
				// get the markup using the default encoding and see if we
				// can
				// extract the charset
				try {
					HTMLDocumentParser2 parser2 = new HTMLDocumentParser2(
							markup, STRINGS[15]);

					charset = parser2.parseCharset();
				} catch (Exception ex) {
					// fall back to HTMLDocumentParser
					HTMLDocumentParser parser = new HTMLDocumentParser(
							markup, STRINGS[15]);

					charset = parser.parseCharset();
				}

				// if no charset was found
				if (charset.equals("")) {
					charset = STRINGS[15];
				}

				// if the charset is not default, then correct the markup.
				if (!charset.equals(STRINGS[15])) {
					// correct the data
					markup = new String(markup
							.getBytes(STRINGS[15]),
							charset);

				}
			}

			if (LanguageManager.getInstance().isCollectionLanguage(collection
					.getLanguageCode(), charset)) {
				// if the scanner found no content length, then use the
				// length of the markup
				if (contentLength == 0) {
					contentLength = markup.length();
				}

				indexDocument(fileFormat, contentType, markup, "",
						requestUrl, feed, publishDate, contentLength,
						charset);
			} else {
				logger
						.info(collection.getName() + STRINGS[0]
								+ feed.getLink()
								+ STRINGS[7] + charset
								+ STRINGS[1]);
			}

			return;
		}

		// download the file and store it locally
		filename = createTempDoc(method.getResponseBodyAsStream());

		// create the uri to the file
		String repositoryPath = CollectionManager.getRealBasePath();

		File f = new File(repositoryPath + File.separator
				+ STRINGS[2] + File.separator + filename);

		indexDocument(fileFormat, contentType, markup, f.toURI().toURL()
				.toString(), requestUrl, feed, publishDate, contentLength,
				charset);

		deleteTempDoc(filename);
	}

	private void indexDocument(String fileFormat, String contentType,
			String markup, String filename, String requestUrl, SyndEntry feed,
			long publishDate, long size, String charset) {
		// used to hold the parser to use
		DocumentParser docparser = null;

		URL url = null;
		Properties appSettings = collection.getSettings();
		Document document = DocumentHelper.createDocument();
		try {
			// used to store the time used to parse the file
			long startTime = System.currentTimeMillis();

			// clean up the url
			String urlDisplay = Helper.stripTags(feed.getLink());
			url = new URL(urlDisplay);

			Properties headers = new Properties();

			headers.setProperty(STRINGS[33], userAgent);
			headers.setProperty(STRINGS[36], referer);

			// if logging has been set to verbose
			if (verbose) {
				// log the url
				logger.info(collection.getName() + STRINGS[82]
						+ url.toString() + STRINGS[71]);
			}

			// pick a parser for the file format
			if (fileFormat.equals(STRINGS[14])) {
				// set the markup of the document
				try {
					docparser = new HTMLDocumentParser2(markup, charset, feed
							.getLink());

					docparser
							.setProperty((Properties) collection
									.getFormatProperties().get(
											STRINGS[14]));

				} catch (Exception e) {
					docparser = new HTMLDocumentParser(markup, charset, feed
							.getLink());

					docparser
							.setProperty((Properties) collection
									.getFormatProperties().get(
											STRINGS[14]));

				}
			} else if (fileFormat.equals(STRINGS[94])) {

				docparser = new PDFDocumentParser(
						new URL(filename), charset, headers);
			} else if (fileFormat.equals(STRINGS[69])) {

				// use the dedicated parser only for the matching content type
				if (contentType.startsWith(STRINGS[95])) {
					docparser = new WordDocumentParser(
							new URL(filename), charset, headers);

				} else {
					docparser = new AutoParser(url);
				}
			} else if (fileFormat.equals(STRINGS[86])) {
				// use the dedicated parser only for the matching content type
				if (contentType.startsWith(STRINGS[54])) {
					docparser = new ExcelDocumentParser(
							new URL(filename), charset, headers);
				} else {
					docparser = new AutoParser(url);
				}
			} else if (fileFormat.equals(STRINGS[66])) {
				// use the dedicated parser only for the matching content type
				if (contentType.startsWith(STRINGS[77])) {
					docparser = new PPTDocumentParser(
							new URL(filename), charset, headers);
				} else {
					docparser = new AutoParser(url);
				}
			} else if (fileFormat.equals(STRINGS[79])) {
				docparser = new RTFDocumentParser(
						new URL(filename), charset, headers);
			} else if (fileFormat.equals(STRINGS[108])) {
				docparser = new TextDocumentProcessor(
						new URL(filename), charset, headers);
			} else if (fileFormat.equals(STRINGS[48])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[57])) {
				docparser = new ApertureAutoParser(
						url);
			} else if (fileFormat.equals(STRINGS[78])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[49])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[105])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[53])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[42])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[112])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[100])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[39])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[46])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[56])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[92])) {
				docparser = new ApertureAutoParser(
						url);
			} else if (fileFormat.equals(STRINGS[83])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[74])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[111])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[41])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[81])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[62])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[109])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[70])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[91])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[76])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[90])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[89])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[75])) {
				docparser = new AutoParser(url);
			} else if (fileFormat.equals(STRINGS[98])) {
				docparser = new AutoParser(url);
			}

			// if a parser was found
			if (docparser != null) {

				XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
				String uriString = url.toString();

				String uriStringLc = uriString.toLowerCase();

				if (uriStringLc.indexOf(STRINGS[59]) > 0)
				{
					url = IndexerHelper.removeSessionID(url);
				}

				uriStringLc = url.toString().toLowerCase().trim();

				builder.field(STRINGS[104], uriStringLc);
				String uri = url.toString();
				builder.field(STRINGS[58], uri);
				// add the id of the collection so we can tell which
				// collection this belongs to
				builder.field(STRINGS[64],
						"" + collection.getCollectionID());
				// add the name of the collection so we can tell which
				// collection this belongs to
				builder
						.field(STRINGS[67], "" + collection.getName());

				String docName = Helper.getFilename(url);
				builder.field(STRINGS[73], docName);

				// create a calendar object in the configured time zone
				TimeZone tz = TimeZone
						.getTimeZone(STRINGS[16]);
				Calendar cal = GregorianCalendar.getInstance(tz);
				DateFormat df = new SimpleDateFormat(
						STRINGS[107], Locale.US);

				df.setCalendar(cal);
				df.setTimeZone(tz);

				Date dateInfo = new Date(publishDate);

				if (publishDate == 0) {
					dateInfo = cal.getTime();
				}

				df.format(dateInfo);

				DateTime dt = new DateTime(publishDate)
						.withZone(DateTimeZone
								.forID(STRINGS[60]));

				builder.field(STRINGS[63], dt.toString());
				builder.field(STRINGS[99], dt.toString());

				// if logging has been set to verbose
				if (verbose) {
					// log the url
					logger.info(collection.getName() + STRINGS[32]
							+ url.toString() + STRINGS[55] + dateInfo);
				}

				// format the current date
				df.format(GregorianCalendar.getInstance(tz).getTime());

				// set the default value to be today
				dt = new DateTime()
						.withZone(DateTimeZone
								.forID(STRINGS[60]));

				builder.field(STRINGS[103], "" + dt.toString());
				builder.field(STRINGS[88], "" + size);

				// set the title
				String title = feed.getTitle();

				// fall back to the parsed title when the feed has none
				if (title.trim().equals("")) {
					title = docparser.parseTitle();
				}

				title = Helper.stripTags(StringEscapeUtils.unescapeHtml(StringEscapeUtils.unescapeXml(title)));

				builder.field(STRINGS[93], title);
				String summary = new String();
				if (title.length() > 35) {
					summary = title.substring(0, 35);
				} else {
					summary = title;
				}
				builder.field(STRINGS[51], summary);

				// get the keywords
				builder.field(STRINGS[52], docparser
						.parseKeywords());

				// record the file format
				builder.field(STRINGS[44], fileFormat);

				// get the content
				String tmpContent = docparser.parseContent();

				// only validate the content if it is not empty
				if (!tmpContent.trim().equals("")) {
					tmpContent = Helper.validateText(tmpContent);
				}

				// are the title and filename the same?
				boolean removeExt = title.equals(docName);

				// create the content
				if (removeExt) {
					builder.field(STRINGS[47], title + " "
							+ tmpContent.replaceAll(STRINGS[80], " "));
				} else {
					builder.field(STRINGS[47], title + " " + docName + " "
							+ tmpContent.replaceAll(STRINGS[80], " "));
				}

				String storeContent = appSettings
						.getProperty(STRINGS[61]);

				// if the store value has not yet been set, use the default
				if (storeContent == null) {
					storeContent = STRINGS[102];
				}

				// should the files content be stored
				if (storeContent.equals(STRINGS[18])) {
					builder.field(STRINGS[45],
							tmpContent);
				}

				String storeSig = appSettings
						.getProperty(STRINGS[110]);

				// if that value has not yet been set, use the default
				if (storeSig == null) {
					storeSig = STRINGS[102];
				}

				// should the signature be created
				if (storeSig.equals(STRINGS[18])) {
					String signature = DigestUtils.md5Hex(tmpContent);

					// Store the MD5 content signature
					builder.field(STRINGS[97],
							signature);
				}

				String storeSecureSig = appSettings
						.getProperty(STRINGS[101]);

				// if that value has not yet been set, use the default
				if (storeSecureSig == null) {
					storeSecureSig = STRINGS[102];
				}

				String cache = appSettings.getProperty(STRINGS[106]);
				// if that value has not yet been set, use the default
				if (cache == null) {
					cache = STRINGS[18];
				}
				// should the cached document be made
				if (storeSecureSig.equals(STRINGS[18])) {
					document.addElement(STRINGS[43])
							.addAttribute(STRINGS[68], STRINGS[85])
							.addText(tmpContent);
				}

				// get the description from the feed, if it does not exist
				// then create the description from the parsed content
				String description = feed.getDescription().getValue();

				if (!description.trim().equals("")) {
					description = Helper.validateText(description);
				}
				if (description.equals("")) {
					// check to see if the length of the content is greater than
					// 256
					if (tmpContent.length() > 256) {
						// if so, then summarize it
						description = tmpContent.substring(0, 256) + STRINGS[65];
					} else {
						description = tmpContent;
					}
				}

				builder.field(STRINGS[72],
						description);
				builder.field(STRINGS[87],
						collection.getLanguageCode());

				boolean markedAsDetailsContent = true;

				int showSizeValue;

				try {
					String showSize = collection.getSettings()
							.getProperty(STRINGS[50]);

					// if not set
					if (showSize == null) {
						showSize = "";
					}

					showSizeValue = Integer.parseInt(showSize);
				} catch (Exception e) {
					// fall back to 1 when the setting is missing or invalid
					showSizeValue = 1;
				}

				builder
						.field(STRINGS[50],
								showSizeValue);

				builder.endObject();
				// now we write it to the index

				// Store the content signature
				String signature = DigestUtils.md5Hex(tmpContent);


				// Call the generic add method to index the doc
				collection.addDocument(builder, uriStringLc,
						signature);

				long endTime = System.currentTimeMillis();
				docparser.close();
				document.clearContent();
				builder.close();
				builder=null;

				logger.info(collection.getName() + STRINGS[96] + url.toString()
						+ STRINGS[84] + (endTime - startTime) + STRINGS[40]);
			}
		} catch (IOException io) {
			errorLogger.error(collection.getName() + STRINGS[32]
					+ feed.getLink(), io);

			logger.error(collection.getName() + STRINGS[32]
					+ feed.getLink(), io);
		} catch (Exception me) {
			me.printStackTrace();
			errorLogger.error(collection.getName() + STRINGS[32]
					+ feed.getLink(), me);

			logger.error(collection.getName() + STRINGS[32]
					+ feed.getLink(), me);
		} finally {
			// if a parser was found
			if (docparser != null) {
				// close the document parser
				docparser.close();
			}
		}
	}

	public String createTempDoc(InputStream docStorage) {
		String testDoc = null;
        try {
            // create the uri to the file
            String repositoryPath = CollectionManager.getRealBasePath();

            File newDir = new File(repositoryPath + File.separator + STRINGS[2]);

            // create the file
            File saveDoc = File.createTempFile(STRINGS[38], STRINGS[37], newDir);

            // get the output stream to the file
            FileOutputStream fo = new FileOutputStream(saveDoc);

            // block of bytes used to read the file
            byte[] buffer = new byte[1024];

            // number of bytes read
            int x = 0;

            while ((x = docStorage.read(buffer)) > 0) {
                fo.write(buffer, 0, x);
            }

            // close all the streams
            docStorage.close();
            fo.close();

            testDoc = saveDoc.getName();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return testDoc;
	}

	public boolean deleteTempDoc(String filename) {
		// create the uri to the file
		String repositoryPath = CollectionManager.getRealBasePath();

		File saveDoc = new File(repositoryPath + File.separator + STRINGS[2]
				+ File.separator + filename);

		return saveDoc.delete();
	}

}
