package com.dalteria.scanner.akka.business.http;

import com.dalteria.api.restjson.mrank.MRankServiceImpl;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LanguageManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;
import com.dalteria.index.rag.SBOpensearchEmbeddingStore;
import com.dalteria.kg.integration.ChunkEnrichmentListener;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.html.HTMLJSoupParser;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.wordprefect.WordPerfectDocumentParser;
import com.dalteria.scanner.akka.URLUtilities;
import com.dalteria.scanner.akka.to.http.URLToIndex;
import com.dalteria.searchai.search.EmbeddingModelSingleton;
import com.dalteria.security.adapter.PermissionAdapter;
import com.dalteria.security.adapter.PermissionAdapterFactory;
import com.dalteria.security.model.PermissionDocument;
import com.dalteria.security.service.PermissionService;
import com.dalteria.util.DateTimeUtils;
import com.dalteria.util.Helper;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * PageIndexer - fetches a url over HTTP, parses it and adds it to the
 * collection's index.
 */
public class PageIndexer2 {

	private static final String[] stringTable;

	private static final String defaultSetting;

	private static final String keyPrefix;

	private static final String separator;

	public static final String URI_HEX_ENCODING;

	private Collection collection;
	private boolean verboseLogging = false;
	private Hashtable currentIndexEntries;
	private boolean sizeLimitEnabled;
	private int delayMillis;
	private boolean botExclusionEnabled;
	private boolean reindexExisting;
	private boolean skipExisting = false;
	private int maxDepth;
	private SBLogger logger = null;
	SBLogger errorLogger = null;
	HttpURLConnection connection = null;
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	// decodes the packed string table
	static {
		String[] table = new String[193];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0003';
		int position = -1;
		boolean lastPart = false;
		while (true) {
			char[] chars = packed.substring(++position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 108;
						break;
					case 2:
						mask = 39;
						break;
					case 3:
						mask = 10;
						break;
					case 4:
						mask = 118;
						break;
					case 5:
						mask = 2;
						break;
					default:
						mask = 35;
						break;
				}
				chars[k] = (char) (chars[k] ^ (34 ^ mask));
			}
			table[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
			} else if (lastPart) {
				break;
			} else {
				packed = "";
				packedLength = packed.length();
				chunkLength = '\u001a';
				position = -1;
				lastPart = true;
			}
		}
		stringTable = table;
		keyPrefix = table[43];
		URI_HEX_ENCODING = table[30];
		separator = table[98];
		defaultSetting = table[96];
	}

	public PageIndexer2(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		this.currentIndexEntries = currentIndex;
		this.loadSettings();
		try {
			initSslContext();
		} catch (Exception e) {
			errorLogger.error(stringTable[69], e);
		}
	}

	private void initSslContext() throws Exception {
		SSLContext ctx = SSLContext.getInstance(stringTable[132]);
		ctx.init(null, new TrustManager[] { new IndexerTrustManager(this) }, new SecureRandom());
		sslSocketFactory = ctx.getSocketFactory();
		hostnameVerifier = new IndexerHostnameVerifier(this);
	}

	private void loadSettings() {

		this.logger = LogManager.getLogger(stringTable[83]);

		this.errorLogger = LogManager.getLogger(stringTable[120]);

		if (this.collection.getAllowRootFilters().size() == 0) {
			for (int i = 0; i < this.collection.getRootURLs().size(); i++) {
				String url = (String) this.collection.getRootURLs().get(i);
				// build the allow filter from each root url
				this.collection.getAllowRootFilters().add(url.trim() + stringTable[8]);
			}
		}
		this.maxDepth = Integer.parseInt(this.collection.getScannerSettings().getProperty(stringTable[58]));

		this.sizeLimitEnabled = this.collection.getScannerSettings().getProperty(stringTable[10])
				.equals(stringTable[139]);

		this.botExclusionEnabled = this.collection.getScannerSettings().getProperty(stringTable[91])
				.equals(stringTable[139]);
		this.reindexExisting = this.collection.getScannerSettings().getProperty(stringTable[152])
				.equals(stringTable[139]);
		this.delayMillis = Integer.parseInt(this.collection.getScannerSettings().getProperty(stringTable[41]));

		String logLevel = this.collection.getSettings().getProperty(stringTable[95]);
		logLevel = logLevel == null ? stringTable[148] : logLevel;
		if (logLevel.equals(stringTable[139])) {
			this.verboseLogging = true;
		}

	}

	public void commit() {
		this.errorLogger.info(stringTable[4]);
	}

	public Object index(URLToIndex urlToIndex) {
		return indexUrl(urlToIndex);
	}

	public Collection getCollection() {
		return this.collection;
	}

	private Object indexUrl(URLToIndex urlToIndex) {
		boolean indexed = false;
		try {
			Thread.currentThread().sleep(this.delayMillis);

			String decodeurl = URLDecoder.decode(urlToIndex.getURL(), StandardCharsets.UTF_8.name());
			// start redirects with label
			int levelnum;
			if (decodeurl.indexOf(stringTable[21]) >= 0) {
				StringTokenizer st = new StringTokenizer(decodeurl, "");
				levelnum = Integer.parseInt(st.nextToken().trim()) + 1;
				decodeurl = st.nextToken().trim().substring(12);
				URL url2 = new URL(decodeurl);
				String path = url2.getFile();
				if (path.indexOf("") <= 0) {
					decodeurl += "";
				}
			} else {
				StringTokenizer st = new StringTokenizer(decodeurl, "");
				levelnum = Integer.parseInt(st.nextToken().trim()) + 1;
				decodeurl = st.nextToken().trim();
				if (!IndexerHelper.isAlphaNumeric(decodeurl)) {
					decodeurl = URLUtilities.encode(decodeurl);
				}
			}

			if (this.verboseLogging)
				this.logger.info(this.collection.getName() + stringTable[61] + decodeurl);

			if (!IndexerHelper.isURLIndexable(decodeurl, this.collection, this.botExclusionEnabled,
					urlToIndex.getBotExclusionElements())) {
				this.logger.info(collection.getName() + stringTable[98] + decodeurl);
				if (this.verboseLogging) {
					this.logger.info(collection.getName() + stringTable[18] + decodeurl);
				}
				return false;
			}

			String format = this.collection.getScannerSettings().getProperty(stringTable[39]);
			this.collection.getScannerSettings().getProperty(stringTable[102]);
			this.collection.getScannerSettings().getProperty(stringTable[103]);
			String userAgent = this.collection.getScannerSettings().getProperty(stringTable[6]);
			String cookies = this.collection.getScannerSettings().getProperty(stringTable[153]);

			int status1 = -1;
			int retry = 0;
			String exceptionMsg = "";

			while (status1 == -1 && retry < 3) {
				try {
					if (decodeurl.endsWith(stringTable[94])) {
						decodeurl = decodeurl.replaceAll(" ", stringTable[1]);
					}
					connection = (HttpURLConnection) new URL(decodeurl).openConnection();
					if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
						((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
						((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
					}
					HttpURLConnection.setFollowRedirects(false);
					connection.setRequestProperty(stringTable[82], userAgent);
					connection.setRequestProperty(stringTable[158], stringTable[185]);
					connection.setRequestProperty(stringTable[72], cookies);
					Map headers = this.collection.getAdditionalHeaders();
					Iterator intIt = headers.entrySet().iterator();
					while (intIt.hasNext()) {
						Map.Entry pair = (Map.Entry) intIt.next();
						String headerName = (String) pair.getKey();
						String headerValue = (String) pair.getValue();
						connection.setRequestProperty(headerName, headerValue);
					}
					errorLogger.info(stringTable[86] + headers);
					status1 = connection.getResponseCode();
					if (status1 == HttpURLConnection.HTTP_MOVED_PERM
							|| status1 == HttpURLConnection.HTTP_MOVED_TEMP
							|| status1 == HttpURLConnection.HTTP_SEE_OTHER
							|| status1 == 307) {
						if (this.sizeLimitEnabled) {
							String newUrl = connection.getHeaderField(stringTable[192]);
							if (newUrl != null) {
								decodeurl = newUrl;
								boolean isURLIndexble = IndexerHelper.isURLIndexable(newUrl, this.collection,
										this.botExclusionEnabled, urlToIndex.getBotExclusionElements());
								if (isURLIndexble) {
									// follow the redirect on the next pass
									status1 = -1;
								} else {
									this.logger.info(collection.getName() + stringTable[98] + decodeurl);
									retry = 4;
								}
							} else {
								this.logger.error(collection.getName() + stringTable[166] + decodeurl
										+ stringTable[175]);
							}
						}
					}

				} catch (SocketTimeoutException timeout) {
					this.logger.error(collection.getName() + stringTable[166] + decodeurl
							+ stringTable[150] + exceptionMsg);
					retry++;
					errorLogger.errorWithClassInfo("", timeout, false, PageIndexer.class);
				} catch (IOException io) {
					this.logger.error(collection.getName() + stringTable[166] + decodeurl
							+ stringTable[149] + exceptionMsg);
					retry++;
					this.errorLogger.errorWithClassInfo("", io, false, PageIndexer.class);
				} catch (Exception e) {
					this.logger.error(collection.getName() + stringTable[166] + decodeurl
							+ stringTable[149] + exceptionMsg);
					this.errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
					retry++;
				}
			}
			if (status1 == HttpURLConnection.HTTP_OK) {
				boolean indexable = IndexerHelper.isURLIndexable(decodeurl, this.collection, this.botExclusionEnabled,
						urlToIndex.getBotExclusionElements());
				if (!indexable) {
					this.logger.info(collection.getName() + stringTable[98] + decodeurl);
					return false;
				}
				return this.handleResponse(connection, decodeurl, levelnum, urlToIndex);
			}
			this.logger.error(collection.getName() + stringTable[166] + decodeurl
					+ stringTable[167] + status1);
			return false;
		} catch (IOException e) {
			this.errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
			return indexed;
		} catch (IllegalArgumentException e) {
			this.errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
			return indexed;
		} catch (Exception e) {
			this.errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
			Thread.currentThread().interrupt();
			return indexed;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private URLToIndex handleResponse(HttpURLConnection myconnection, String url, int levelnum,
			URLToIndex msg) throws IOException {
		boolean noFollow = false;
		long docSize = 0L;
		long lastModified = 0L;
		String charsetType = stringTable[161];
		String content = "";
		try {
			String contentType = "";
			String contentTypeHeader = myconnection.getHeaderField(stringTable[99]);
			if (contentTypeHeader != null) {
				contentType = contentTypeHeader;
			} else {
				this.logger.info(collection.getName() + stringTable[184] + url + stringTable[171]);
			}

			String encodingType = IndexerHelper.getFormat(contentType);
			// retrieves the format from the file extension if the server doesn't return one
			if (encodingType.isEmpty()) {
				encodingType = IndexerHelper.getFormatFromFileExtenstion(new File(url).getName());
			}
			if (encodingType.equals("") && url.lastIndexOf("") != url.length() - 1) {
				encodingType = url.substring(url.lastIndexOf("") + 1).toUpperCase();
			}

			if (this.collection.getFormatProperties().containsKey(encodingType)) {
				String hServer = myconnection.getHeaderField(stringTable[137]);
				if (hServer != null) {
					String age = hServer;
					TimeZone gmtTimeZone = TimeZone.getTimeZone(stringTable[113]);
					Calendar currentCal = Calendar.getInstance(gmtTimeZone);

					SimpleDateFormat formatter = new SimpleDateFormat(stringTable[144], Locale.US);
					formatter.setLenient(false);
					formatter.setCalendar(currentCal);

					try {
						Date resultdate;
						try {
							resultdate = formatter.parse(age);
						} catch (Exception e) {
							SimpleDateFormat formatter1 = new SimpleDateFormat(stringTable[40], Locale.US);
							formatter1.setLenient(false);
							formatter1.setCalendar(currentCal);
							resultdate = formatter1.parse(age);
						}
						lastModified = resultdate.getTime();
						ZonedDateTime modifiedDate = ZonedDateTime.ofInstant(resultdate.toInstant(), DateTimeUtils.UTC);
						if (modifiedDate.toLocalDate().equals(LocalDate.now(DateTimeUtils.UTC)))
							lastModified = age != null ? age.trim().equals("") ? 0 : formatter.parse(age).getTime() : 0;
						int filterDays = Integer.parseInt(collection.getScannerSettings()
								.getProperty(stringTable[154]));
						if (filterDays != -1) {
							Calendar todaysCal = Calendar.getInstance(gmtTimeZone);
							todaysCal.add(Calendar.DAY_OF_MONTH, -filterDays);
							if (todaysCal.after(currentCal)) {
								msg.notIndexed();
								return msg;
							}
						}

					} catch (ParseException e) {
						errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
					}
				} else {
					TimeZone gmtTimeZone = TimeZone.getTimeZone(stringTable[113]);
					Calendar currentCal = Calendar.getInstance(gmtTimeZone);

					SimpleDateFormat formatter = new SimpleDateFormat(stringTable[191], Locale.US);
					formatter.setLenient(false);
					formatter.setCalendar(currentCal);
					String crawledDate = null;

					if (crawledDate == null)
						crawledDate = formatter.format(new Date());
					try {

						lastModified = formatter.parse(crawledDate).getTime();

						int filterDays = Integer.parseInt(collection.getScannerSettings()
								.getProperty(stringTable[48]));
						if (filterDays != -1) {
							Calendar todaysCal = Calendar.getInstance(gmtTimeZone);
							todaysCal.add(Calendar.DAY_OF_MONTH, -filterDays);
							if (todaysCal.after(currentCal)) {
								msg.notIndexed();
								return msg;
							}
						}

					} catch (ParseException e) {
						errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
					}
				}

				String contentLenght = myconnection.getHeaderField(stringTable[119]);
				if (contentLenght != null) {
					// getting size of page to indexed
					docSize = Long.parseLong(contentLenght);
					String maxSizeSetting = this.collection.getScannerSettings().getProperty(stringTable[56]);
					if (!maxSizeSetting.equals(stringTable[164])) {
						long maximumSize = 1024 * Integer.parseInt(maxSizeSetting);
						if (docSize > maximumSize) {
							msg.notIndexed();
							return msg;
						}
					}
				}

				if (contentTypeHeader != null) {
					charsetType = IndexerHelper.getCharset(contentTypeHeader);
				}

				if (encodingType.equals(stringTable[3])) {
					String contentEncoding = myconnection.getHeaderField(stringTable[16]);
					contentEncoding = (contentEncoding != null) ? contentEncoding : "";
					if (contentEncoding.equalsIgnoreCase(stringTable[108])) {
						try (InputStream is = new BufferedInputStream(
								new GZIPInputStream(myconnection.getInputStream()))) {
							byte[] byteArray = IOUtils.toByteArray(is);
							charsetType = detectCharset(byteArray);
							content = new String(byteArray, charsetType);
						} catch (Exception e) {
							logger.info(collection.getName() + stringTable[109] + url.toString());
						}
					} else {
						try (InputStream is = new BufferedInputStream(myconnection.getInputStream())) {
							byte[] targetArray = IOUtils.toByteArray(is);
							charsetType = detectCharset(targetArray);
							content = new String(targetArray, charsetType);
						}
					}

					if (content != null) {
						noFollow = indexHtmlDocument(url, noFollow, docSize, lastModified, charsetType, content,
								contentType, encodingType);
					} else {
						this.logger.info(collection.getName() + stringTable[50] + url
								+ stringTable[93]);
					}
				} else {
					indexFetchedPage(myconnection, url, docSize, lastModified, charsetType, content,
							contentType, encodingType);
				}
			} else {
				this.logger.info(collection.getName() + stringTable[98] + url
						+ stringTable[66]);
			}

			boolean matches = msg.getAvailableSiteMap().containsKey(msg.getURL());
			if (matches && this.reindexExisting) {
				return msg;
			}
			this.extractLinks(url, levelnum, msg, noFollow, charsetType, content, encodingType);
			return msg;
		} catch (Exception e) {
			return msg;
		}
	}

	private void extractLinks(String url, int levelnum, URLToIndex msg, boolean noFollow, String charsetType,
			String content, String encodingType) {
		if (levelnum > maxDepth) {
			return;
		}
		if (!encodingType.equals(stringTable[3])) {
			return;
		}
		if (!noFollow) {
			try {
				Iterator link = null;
				try {
					link = new HTMLDocumentParser2(content, charsetType, url).parseLinks().keySet().iterator();
				} catch (Exception e) {
					try {
						link = new HTMLDocumentParser(content, charsetType, url).parseLinks().keySet().iterator();
					} catch (Exception e1) {
					}
				}
				if (this.verboseLogging) {
					this.logger.info(collection.getName() + stringTable[122]);
				}
				if (link == null) {
					return;
				}
				while (link.hasNext()) {
					String linkU = (String) link.next();
					if (linkU.startsWith(stringTable[174])) {
						linkU = linkU.substring(12, linkU.length());
					}
					if (this.verboseLogging) {
						this.logger.info(collection.getName() + stringTable[54] + linkU);
					}
					msg.addUrl(levelnum + stringTable[49] + linkU);
				}
			} catch (Exception e) {
				errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
			}
		} else {
			this.logger.info(collection.getName() + stringTable[68] + url
					+ stringTable[11]);
		}
	}

	private void indexFetchedPage(HttpURLConnection myconnection, String url, long docSize, long lastModified,
			String charsetType, String content, String contentType, String encodingType)
			throws IOException, MalformedURLException {
		String tempDocName = IndexerHelper.createTempDoc(myconnection.getInputStream());
		String fileUrl = new File(CollectionManager.getRealBasePath() + File.separator
				+ stringTable[20] + File.separator + tempDocName).toURI()
						.toURL().toString();
		parseAndIndexDocument(encodingType, contentType, content, url, fileUrl, lastModified,
				docSize, charsetType);

		IndexerHelper.deleteTempDoc(tempDocName);
	}

	private boolean indexHtmlDocument(String url, boolean noFollow, long docSize, long lastModified,
			String charsetType, String content, String contentType, String encodingType)
			throws IOException {
		boolean noIndex = false;

		try {
			ArrayList robotMetaTags = new HTMLDocumentParser2(content, charsetType, url).parseRobotMetaTags();
			if (robotMetaTags.contains(stringTable[147])) {
				noIndex = true;
			}
			if (robotMetaTags.contains(stringTable[187])) {
				noFollow = true;
			}
			if (robotMetaTags.contains(stringTable[81])) {
				noFollow = true;
				noIndex = true;
			}
		} catch (Exception e) {
			this.errorLogger.errorWithClassInfo("", e, false, PageIndexer.class);
		}

		if (!noIndex) {
			if (LanguageManager.getInstance().isCollectionLanguage(collection.getLanguageCode(), charsetType)) {
				if (docSize == 0) {
					docSize = content.length();
				}
				parseAndIndexDocument(encodingType, contentType, content, url, "", lastModified, docSize,
						charsetType);
			} else {
				this.logger.info(collection.getName() + stringTable[98] + url
						+ stringTable[2] + charsetType + stringTable[189]);
			}
		} else {
			this.logger.info(collection.getName() + stringTable[98] + url
					+ stringTable[24]);
		}
		return noFollow;
	}

	private String detectCharset(byte[] byteArray) throws IOException, TikaException {
		AutoDetectReader autoReader = new AutoDetectReader(new ByteArrayInputStream(byteArray));
		String charsetType = autoReader.getCharset().name();
		if (charsetType == null || charsetType.equals("")) {
			charsetType = stringTable[181];
		}
		return charsetType;
	}

	private void parseAndIndexDocument(String encodingType, String contentType, String content, String pageUrl,
			String fileUrl, long lastModified, long docSize, String charsetType) {
		DocumentParser parser = null;
		boolean indexed = false;
		Properties indexSettings = this.collection.getSettings();
		Properties crawlerSettings = this.collection.getScannerSettings();
		String mailid = crawlerSettings.getProperty(stringTable[186]);
		String expirydate = this.collection.getScannerSettings().getProperty(stringTable[124]);
		try {
			long s_time = System.currentTimeMillis();
			URL url = new URL(pageUrl);
			Properties p = new Properties();
			p.setProperty(stringTable[159], mailid);
			p.setProperty(stringTable[90], expirydate);
			if (this.verboseLogging)
				this.logger.info(collection.getName() + stringTable[105] + url.toString() + stringTable[17]);
			if (encodingType.equals(stringTable[31])) {
				try {
					if (IndexerHelper.isHTML5(content))
						parser = new HTMLJSoupParser(content, charsetType, pageUrl);
					else
						parser = new HTMLDocumentParser2(content, charsetType, pageUrl);
					parser.setProperty((Properties) this.collection.getFormatProperties().get(stringTable[3]));
				} catch (Exception e) {
					parser = new HTMLDocumentParser(content, charsetType, pageUrl);
					parser.setProperty((Properties) this.collection.getFormatProperties().get(stringTable[3]));
				}
			} else if (encodingType.equals(stringTable[190])) {
				parser = new PDFDocumentParser(new URL(fileUrl), charsetType, p);
			} else if (encodingType.equals(stringTable[12])
					|| encodingType.equals(stringTable[145])
					|| encodingType.equals(stringTable[23])
					|| encodingType.equals(stringTable[29])
					|| encodingType.equals(stringTable[22])
					|| encodingType.equals(stringTable[46])) {
				parser = new AutoParser(new URL(fileUrl));
			} else if (encodingType.equals(stringTable[32])) {
				parser = new WordPerfectDocumentParser(new URL(fileUrl));
			} else if (encodingType.equals(stringTable[160])
					|| encodingType.equals(stringTable[76])
					|| encodingType.equals(stringTable[151])
					|| encodingType.equals(stringTable[107])
					|| encodingType.equals(stringTable[121])
					|| encodingType.equals(stringTable[26])
					|| encodingType.equals(stringTable[134])
					|| encodingType.equals(stringTable[35])
					|| encodingType.equals(stringTable[28])
					|| encodingType.equals(stringTable[178])) {
				parser = new AutoParser(new URL(fileUrl));
			} else if (encodingType.equals(stringTable[116])) {
				parser = new ApertureAutoParser(new URL(fileUrl));
			} else if (encodingType.equals(stringTable[36])
					|| encodingType.equals(stringTable[177])
					|| encodingType.equals(stringTable[118])
					|| encodingType.equals(stringTable[44])
					|| encodingType.equals(stringTable[114])
					|| encodingType.equals(stringTable[110])
					|| encodingType.equals(stringTable[112])
					|| encodingType.equals(stringTable[188])
					|| encodingType.equals(stringTable[70])
					|| encodingType.equals(stringTable[97])
					|| encodingType.equals(stringTable[74])
					|| encodingType.equals(stringTable[100])
					|| encodingType.equals(stringTable[0])
					|| encodingType.equals(stringTable[130])) {
				parser = new AutoParser(new URL(fileUrl));
			}

			if (parser == null) {
				return;
			}

			String canonicalTagValue = "";
			if (collection.getScannerSettings().getProperty(stringTable[115], stringTable[163])
					.equalsIgnoreCase(stringTable[7])) {
				canonicalTagValue = parser.parseCanonicalTags();
				if (canonicalTagValue != null && !canonicalTagValue.equals("")) {
					String canonicalKey = canonicalTagValue.toString().toLowerCase().trim();
					Map indexFlags = collection.getDocumentStatus(canonicalKey);
					if (indexFlags != null) {
						String parentUrl = (String) indexFlags.get(stringTable[136]);
						if (!canonicalKey.trim().equalsIgnoreCase(parentUrl.trim())) {
							IndexerHelper.indexCanonicalData(canonicalTagValue, parser, indexFlags, lastModified,
									this.collection);
							return;
						}
					}
				}
			}

			XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
			if (url.toString().toLowerCase().indexOf(stringTable[135]) >= 0) {
				url = IndexerHelper.removeSessionID(url);
			}

			jsonBuilder.field(stringTable[92], "" + collection.getCollectionID());
			jsonBuilder.field(stringTable[45], "" + collection.getName());

			String dtitle = Helper.getFilename(url);

			jsonBuilder.field(stringTable[33], dtitle.toLowerCase());
			TimeZone gmtTimeZone = TimeZone.getTimeZone(stringTable[157]);
			Calendar todays = Calendar.getInstance(gmtTimeZone);
			SimpleDateFormat formatterSingle = new SimpleDateFormat(stringTable[65], Locale.US);
			formatterSingle.setCalendar(todays);
			Date crawledDate = new Date(lastModified);
			if (lastModified == 0L) {
				crawledDate = todays.getTime();
			}
			String sda = formatterSingle.format(crawledDate);
			String parsedDate = DateTimeUtils.formatIso(crawledDate);

			jsonBuilder.field(stringTable[62], parsedDate);
			jsonBuilder.field(stringTable[37], parsedDate);

			if (this.verboseLogging)
				this.logger.info(collection.getName() + stringTable[71] + url.toString() + stringTable[179] + crawledDate);

			String uniqueCompName = url.toString().toLowerCase().trim();
			if (canonicalTagValue != null && !canonicalTagValue.trim().equals(""))
				uniqueCompName = canonicalTagValue.toString().toLowerCase().trim();

			String docStatus = (String) currentIndexEntries.get(uniqueCompName);
			if (docStatus != null) {
				currentIndexEntries.remove(uniqueCompName);
				ZonedDateTime datetime = DateTimeUtils.parseIso(docStatus);
				if (datetime != null && crawledDate.compareTo(DateTimeUtils.toDate(datetime)) <= 0) {
					// unchanged since the last crawl
					this.logger.info(collection.getName() + stringTable[129] + url.toString()
							+ stringTable[77] + sda + "");
					return;
				}
				this.logger.info(collection.getName() + stringTable[111] + url.toString() + stringTable[138] + sda + "");
			}
			String indexDate = DateTimeUtils.nowUtcString();

			jsonBuilder.field(stringTable[165], indexDate);
			jsonBuilder.field(stringTable[27], indexDate);

			String siteName = "";

			jsonBuilder.field(stringTable[79], parser.parseKeywords().trim());
			if (parser.parseAuthor() != null && !parser.parseAuthor().equalsIgnoreCase("")) {
				jsonBuilder.field(stringTable[168], parser.parseAuthor());
			}

			jsonBuilder.field(stringTable[169], encodingType);

			HashMap metaData = parser.parseMetaData();
			if (metaData != null) {
				for (Iterator iterator = metaData.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					String key = (String) entry.getKey();
					if (!key.equalsIgnoreCase(stringTable[47]) && !key.equalsIgnoreCase(stringTable[142])) {
						jsonBuilder.field(key, (String) entry.getValue());
						if (((String) entry.getKey()).trim().equals(stringTable[182])) {
							siteName = ((String) entry.getValue()).trim();
						}
					}
				}
			}

			if (canonicalTagValue != null
					&& (!canonicalTagValue.startsWith(stringTable[13]) || !canonicalTagValue.startsWith(stringTable[131]))) {
				if (canonicalTagValue.startsWith("")) {
					canonicalTagValue = url.getProtocol() + stringTable[53] + url.getHost() + canonicalTagValue;
				}
			}

			String sanatized;
			if (canonicalTagValue != null && !canonicalTagValue.trim().equals("")) {
				sanatized = DigestUtils.md5Hex(canonicalTagValue);
			} else {
				sanatized = DigestUtils.md5Hex(uniqueCompName);
			}
			jsonBuilder.field(stringTable[9], sanatized);

			if (canonicalTagValue != null && !canonicalTagValue.trim().equals("")) {
				jsonBuilder.field(stringTable[117], canonicalTagValue);
			} else {
				jsonBuilder.field(stringTable[60], url.toString());
			}

			jsonBuilder.field(stringTable[101], url.toString().length());

			if (collection.isPermissionsEnabled()) {
				PermissionDocument mappedDocument = buildPermissionDocument(url.toString(), sanatized);
				String spid = null;
				if (mappedDocument != null) {
					try {
						spid = PermissionService.getInstance().indexPermission(mappedDocument);
					} catch (Exception e) {
						errorLogger.error(collection.getName() + stringTable[84] + e.getMessage());
					}
					if (spid != null)
						jsonBuilder.field(stringTable[87], spid);

					List userAccess = mappedDocument.getUserAccess();
					jsonBuilder.field(stringTable[63],
							(userAccess != null) ? (String[]) mappedDocument.getUserAccess().toArray(new String[0])
									: new String[] { stringTable[51] });
					List roleAccess = mappedDocument.getRoleAccess();
					jsonBuilder.field(stringTable[59],
							(roleAccess != null) ? (String[]) mappedDocument.getRoleAccess().toArray(new String[0])
									: new String[] { stringTable[173] });
					List groupAccess = mappedDocument.getGroupAccess();
					jsonBuilder.field(stringTable[106],
							(groupAccess != null) ? (String[]) mappedDocument.getGroupAccess().toArray(new String[0])
									: new String[] { stringTable[89] });
				} else {
					jsonBuilder.field(stringTable[172], new String[] { stringTable[78] });
					jsonBuilder.field(stringTable[64], new String[] { stringTable[89] });
					jsonBuilder.field(stringTable[170], new String[] { stringTable[89] });
				}
			} else {
				jsonBuilder.field(stringTable[172], new String[] { stringTable[89] });
				jsonBuilder.field(stringTable[64], new String[] { stringTable[89] });
				jsonBuilder.field(stringTable[170], new String[] { stringTable[89] });
			}

			// fall back to the parsed title, then the url, when the metadata has no title
			if (siteName == null || siteName.trim().equals("")) {
				siteName = parser.parseTitle();
				if (siteName.trim().equals("")) {
					siteName = pageUrl;
				}
				siteName = siteName.trim();
				if (siteName.startsWith("")) {
					siteName = siteName.replaceAll("", "");
				}
				if (siteName.endsWith("")) {
					siteName = siteName.replaceAll("", "");
				}
				jsonBuilder.field(stringTable[5], siteName);
			}

			String title = new String();
			if (siteName.length() > 35) {
				title = siteName.substring(0, 35);
			} else
				title = siteName;
			jsonBuilder.field(stringTable[88], title);

			String curl = parser.parseContent();
			String siteContent = curl;
			docSize = (docSize == 0) ? curl.length() : docSize;
			docSize = docSize == 0 ? 1 : docSize;

			jsonBuilder.field(stringTable[125], "" + docSize);
			String indexType = indexSettings.getProperty(stringTable[146]);

			indexType = (indexType == null) ? stringTable[96] : indexType;

			if (indexType.equals(stringTable[139])) {
				String digestTitle = DigestUtils.md5Hex(siteContent);
				jsonBuilder.field(stringTable[85], digestTitle);
			}

			if (!siteContent.trim().equals("")) {
				if (collection.getLanguageCode().equals(stringTable[176])) {
					siteContent = Helper.validateText(siteContent)
							.replaceAll(stringTable[34], " ");
				}
			}

			jsonBuilder.field(stringTable[75], siteContent.replaceAll(stringTable[55], " "));

			indexType = indexSettings.getProperty(stringTable[162]);
			indexType = (indexType == null) ? stringTable[96] : indexType;

			if (indexType.equals(stringTable[139])) {
				jsonBuilder.field(stringTable[73], StringEscapeUtils.escapeXml(siteContent));
			}

			indexType = indexSettings.getProperty(stringTable[155]);
			indexType = (indexType == null) ? stringTable[96] : indexType;

			indexType = indexSettings.getProperty(stringTable[57]);
			indexType = (indexType == null) ? stringTable[139] : indexType;

			String metaDescription = parser.parseDescription();
			if (!metaDescription.trim().equals("") && collection.getLanguageCode().equals(stringTable[140])) {
				metaDescription = Helper.validateText(metaDescription);
			}
			boolean isMetaEmpty = metaDescription.equals("");

			// an empty description is filled from the page content
			if (isMetaEmpty) {
				if (siteContent.length() > 256) {
					metaDescription = siteContent.substring(0, 256) + stringTable[80];
				} else {
					metaDescription = siteContent;
				}
			}
			jsonBuilder.field(stringTable[156], metaDescription);
			jsonBuilder.field(stringTable[52], collection.getLanguageCode());

			int parsedSetting;
			try {
				String settingValue = collection.getSettings().getProperty(stringTable[104]);
				if (settingValue == null) {
					settingValue = "";
				}
				parsedSetting = Integer.parseInt(settingValue);
			} catch (Exception e) {
				parsedSetting = 1;
			}
			jsonBuilder.field(stringTable[67], parsedSetting);
			jsonBuilder.endObject();

			String contentDigest = DigestUtils.md5Hex(curl);
			boolean urlIndexable = IndexerHelper.isURLIndexable(pageUrl, collection, false, null);
			indexed = collection.addDocument(jsonBuilder, uniqueCompName, contentDigest);
			if (urlIndexable && indexed) {
				MRankServiceImpl.getInstance().restoreMRankForDoc(pageUrl, collection.getName(),
						collection.getFileName());
			}

			if (collection.isRagEnabled()) {
				// Index the content into the collection's RAG index
				String collectionIdString = new DecimalFormat(stringTable[19]).format(this.collection.getCollectionID());
				String ragIndexName = stringTable[128] + collectionIdString + stringTable[14];

				OpenSearchClient openSearchClient = OpensearchJavaClient.getInstance().getClient();
				SBOpensearchEmbeddingStore embeddingStore =
						SBOpensearchEmbeddingStore.builder()
								.openSearchClient(openSearchClient)
								.indexName(ragIndexName)
								.build();

				// Reuse shared EmbeddingModel singleton
				EmbeddingModel embeddingModel = EmbeddingModelSingleton.getInstance();

				Document ragDoc = new TextDocumentParser()
						.parse(IOUtils.toInputStream(
								StringUtils.normalizeSpace(curl.replaceAll(stringTable[25], "")),
								StandardCharsets.UTF_8));

				String documentUrl = url.toString();
				String documentUId = DigestUtils.md5Hex(uniqueCompName.trim());
				String documentFormat = encodingType;

				// Document transformer: attach URL / UID / dates / collection
				EmbeddingStoreIngestor storeIngestor = EmbeddingStoreIngestor.builder()
						.documentTransformer(given -> {
							Metadata documentMetadata = given.metadata();
							documentMetadata.put(stringTable[60], documentUrl);
							given.metadata().put(stringTable[9], documentUId);
							given.metadata().put(stringTable[143], indexDate);
							given.metadata().put(stringTable[141], documentFormat);
							given.metadata().put(stringTable[183], String.valueOf(collection.getCollectionID()));
							given.metadata().put(stringTable[15], collection.getName());
							return given;
						})
						.documentSplitter(DocumentSplitters.recursive(500, 100))
						.textSegmentTransformer(segment -> TextSegment.from(segment.text(), segment.metadata()))
						.embeddingModel(embeddingModel)
						.embeddingStore(embeddingStore)
						.build();

				// Remove any existing chunks for this document before re-chunking
				OpensearchJavaClient.deleteChunksForDocument(collection.getCollectionID(), documentUId);

				if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					try {
						ChunkEnrichmentListener.getInstance().onDocumentUpdating(documentUId, collection);
					} catch (Exception e) {
						errorLogger.error(stringTable[38] + documentUId + stringTable[133] + e.getMessage());
					}
				}

				storeIngestor.ingest(ragDoc);

				// Post-index KG enrichment
				if (KnowledgeGraphConfig.isAvailable() && KnowledgeGraphConfig.isEnabledForCollection(collection)) {
					ChunkEnrichmentListener.getInstance()
							.onDocumentIndexed(documentUId, documentUrl, documentFormat, collection, Instant.now());
				}
			}

			long e_time = System.currentTimeMillis();

			parser.close();

			if (indexed) {
				this.logger.info(collection.getName() + stringTable[127] + url.toString() + stringTable[123] + (e_time - s_time)
						+ stringTable[126]);
			}
		} catch (IOException io) {
			this.errorLogger.error(collection.getName() + stringTable[166] + pageUrl);
			this.logger.error(collection.getName() + stringTable[166] + pageUrl);
		} catch (Exception ioe) {
			this.errorLogger.error(collection.getName() + stringTable[166] + pageUrl);
			this.logger.error(collection.getName() + stringTable[166] + pageUrl);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

	private PermissionDocument buildPermissionDocument(String documentUrl, String documentUid) {
		try {
			PermissionAdapter adapter = PermissionAdapterFactory.getAdapter(101);
			if (adapter != null) {
				Map document = new HashMap<>();
				document.put(stringTable[60], documentUrl);
				PermissionDocument permissionDoc = adapter.mapPermission(document, documentUrl,
						collection.getCollectionID());
				if (permissionDoc != null) {
					permissionDoc.setDocumentUid(documentUid);
					return permissionDoc;
				}
			}
		} catch (Exception e) {
			errorLogger.debug(stringTable[180] + e.getMessage());
		}

		int collectionId = collection.getCollectionID();
		int hashCode = (documentUid != null) ? documentUid.hashCode() : documentUrl.hashCode();

		String spid = stringTable[42] + collectionId + "" + hashCode;

		PermissionDocument build = PermissionDocument.builder().spid(spid)
				.collectionId(collection.getCollectionID())
				.collectionType(101)
				.documentUid(documentUid)
				.userAccess(Arrays.asList(new String[] { stringTable[89] }))
				.roleAccess(Arrays.asList(new String[] { stringTable[89] }))
				.groupAccess(Arrays.asList(new String[] { stringTable[89] })).build();

		return build;
	}

}
