/*
 * Downloads and parses a sitemap inside its constructor. open connects with the collection
 * manager's connect and read timeouts and decompresses gzip. parse builds a namespace-aware DOM
 * that refuses any DOCTYPE. A read or parse failure leaves the document null and the type empty;
 * isSitemapValid reports this, and the constructor does not throw for those failures. The parsed
 * document is then handed to a parser, which fills the url list through addSitemapUrl and can use
 * isURLValid to drop urls on other hosts.
 */
package com.dalteria.scanner.http.sitemap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

/**
 * A sitemap (url set or sitemap index) of a site: read from its url when it is made; its type is the name of its root
 * element. It collects the urls its parser finds.
 */
public class Sitemap {

	private final String location;
	private final String base_url;
	private final Collection collection;
	private Document sitemap_doc;
	/**
	 * Stays empty when the document could not be read.
	 */
	private String sitemap_type = "";
	private final ArrayList<SitemapUrl> sitemap_urls = new ArrayList<>();
	private boolean urlsfetched;

	public Sitemap(String location, String baseUrl) {
		this(location, baseUrl, null);
	}

	public Sitemap(String location, String baseUrl, Collection collection) {
		this.location = location;
		this.base_url = baseUrl;
		this.collection = collection;
		// try-with-resources closes the stream, including the gzip wrapper when there is one, once
		// parsing ends.
		try (InputStream in = open(location)) {
			sitemap_doc = parse(in);
			// With a namespace-aware factory the local name is the name without its prefix, e.g.
			// "urlset" for "sm:urlset". getNodeName is the fallback for a null local name.
			sitemap_type = sitemap_doc.getDocumentElement().getLocalName() != null
					? sitemap_doc.getDocumentElement().getLocalName()
					: sitemap_doc.getDocumentElement().getNodeName();
		} catch (IOException | SAXException | ParserConfigurationException | IllegalArgumentException e) {
			// The document is set to null on failure, so isSitemapValid gives false.
			sitemap_doc = null;
		}
	}

	private static InputStream open(String location) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		connection.setConnectTimeout(CollectionManager.connection_timeout);
		connection.setReadTimeout(CollectionManager.data_timeout);
		// HttpURLConnection throws an IOException here for error statuses (400 and above), so such
		// a response ends as an invalid sitemap.
		InputStream in = connection.getInputStream();
		// Either test triggers decompression. Example: sitemap.xml.gz sent without a
		// Content-Encoding header is still unzipped.
		boolean gzip = location.toLowerCase(Locale.ROOT).endsWith(".gz")
				|| "gzip".equalsIgnoreCase(connection.getContentEncoding());
		return gzip ? new GZIPInputStream(in) : in;
	}

	/**
	 * Package-private and static, so it can parse any stream without a network fetch.
	 */
	static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Refuses any DOCTYPE, so the fetched XML can declare neither entities nor an external
		// DTD. The feature name comes from Xerces, which the JDK's built-in parser understands.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Secure processing also applies the parser's limits on entity expansion and resource use.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(in);
	}

	/** True when the sitemap could be read as XML. */
	public boolean isSitemapValid() {
		return sitemap_doc != null;
	}

	/** A url of a sitemap is valid when it is on the host of the site (sitemaps protocol). */
	public static boolean isURLValid(String baseUrl, String url) {
		// A null or blank url is never valid.
		if (url == null || url.isBlank()) {
			return false;
		}
		try {
			// URI.create throws IllegalArgumentException on bad syntax, which is caught below. A
			// relative url has no host, so it is rejected.
			String host = URI.create(url.trim()).getHost();
			String baseHost = URI.create(baseUrl.trim()).getHost();
			return host != null && host.equalsIgnoreCase(baseHost);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public void addSitemapUrl(SitemapUrl url) {
		sitemap_urls.add(url);
	}

	public ArrayList<SitemapUrl> getSitemap_urls() {
		// Returns the list itself, so changes the caller makes go straight into this sitemap.
		return sitemap_urls;
	}

	/** True when no url was collected. */
	public boolean isSitemapEmpty() {
		return sitemap_urls.isEmpty();
	}

	public void setUrlsfetched(boolean urlsfetched) {
		this.urlsfetched = urlsfetched;
	}

	public Document getSitemap_doc() {
		return sitemap_doc;
	}

	public String getSitemap_type() {
		return sitemap_type;
	}

	public String getBase_url() {
		return base_url;
	}

	public Collection getCollection() {
		return collection;
	}
}
