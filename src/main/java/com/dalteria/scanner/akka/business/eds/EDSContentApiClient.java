/*
 * Reads a site's query index, sitemaps and page HTML through one shared HttpClient, against a
 * content url whose trailing slashes are stripped at construction. discoverPagesModifiedSince
 * walks the index in batches of PAGE_SIZE rows and turns each row into an EDSPageInfo through
 * toPage. discoverViaSitemap parses sitemap XML and recurses into nested sitemaps. fetchPage
 * returns the HTML of one page. Every request goes through get, which adds the token header when a
 * key is set, and close shuts the shared client.
 */
package com.dalteria.scanner.akka.business.eds;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.dalteria.scanner.akka.to.eds.EDSPageInfo;
import com.dalteria.util.SecureXml;

/**
 * Reads an Edge Delivery Services site: its query index ({@code <root>/query-index.json}), its sitemap and its pages;
 * requests carry the site's API key when it has one.
 */
public class EDSContentApiClient implements AutoCloseable {

	static final String QUERY_INDEX = "query-index.json";
	/**
	 * Rows asked for per request, and also the size below which a batch counts as the last one.
	 */
	static final int PAGE_SIZE = 500;

	private final String contentUrl;
	private final String apiKey;
	/**
	 * One client serves every request of this instance. Redirect.NORMAL follows redirects except
	 * from https to http.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	public EDSContentApiClient(String contentUrl, String apiKey) {
		// Trailing slashes are removed so that appending a path that starts with "/" gives exactly
		// one slash. A null url becomes empty.
		this.contentUrl = contentUrl == null ? "" : contentUrl.replaceAll("/+$", "");
		this.apiKey = apiKey;
	}

	/** The path of a page url (or path): no host, query, fragment or .html suffix; "/" for the home page. */
	public static String canonicalPath(String pageUrl) {
		String path = pageUrl == null ? "" : pageUrl.trim();
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		// The query and fragment are cut first, then a .html or .plain.html suffix, so
		// "/a/b.plain.html#t" becomes "/a/b".
		path = path.replaceAll("[?#].*$", "").replaceAll("\\.(plain\\.)?html$", "");
		// A trailing index page maps to its folder: "/docs/index" becomes "/docs/" and "/index"
		// becomes "/".
		if (path.endsWith("/index")) {
			path = path.substring(0, path.length() - "index".length());
		}
		// Relative input gains a leading slash, so "about" becomes "/about". Null or empty input
		// gives "/".
		return path.startsWith("/") ? path : "/" + path;
	}

	/** Reads the first entries of the query index of the root: whether it answered, its status, its total. */
	public JSONObject testConnection(String rootPath) throws IOException {
		// One row at offset 0 is enough to learn whether the index answers and how many rows it
		// has.
		HttpResponse<String> response = get(indexUrl(rootPath, 0, 1));
		JSONObject probe = new JSONObject().put("reachable", response.statusCode() == 200).put("status", response.statusCode())
				.put("url", indexUrl(rootPath, 0, 1));
		if (response.statusCode() == 200) {
			// A body without a total reports -1.
			probe.put("total", new JSONObject(response.body()).optInt("total", -1));
		} else {
			throw new IOException("Query index of " + contentUrl + rootPath + " answered HTTP " + response.statusCode());
		}
		return probe;
	}

	/** All pages of the query index of the root. */
	public List<EDSPageInfo> discoverPages(String rootPath) throws IOException {
		return discoverPagesModifiedSince(rootPath, -1);
	}

	/** The pages of the query index modified after the time (epoch seconds); all of them for a negative time. */
	public List<EDSPageInfo> discoverPagesModifiedSince(String rootPath, long since) throws IOException {
		List<EDSPageInfo> pages = new ArrayList<>();
		// The loop has no end condition of its own. It ends at the return below, or when a request
		// or the JSON parsing throws.
		for (int offset = 0;; offset += PAGE_SIZE) {
			HttpResponse<String> response = get(indexUrl(rootPath, offset, PAGE_SIZE));
			if (response.statusCode() != 200) {
				throw new IOException("Query index of " + contentUrl + rootPath + " answered HTTP " + response.statusCode());
			}
			JSONObject index = new JSONObject(response.body());
			JSONArray rows = index.optJSONArray("data");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				EDSPageInfo page = toPage(rows.getJSONObject(i));
				// lastModified is compared as epoch seconds. A missing or non-numeric value parses
				// to 0, so when since is 0 or more such rows are dropped, while a negative since
				// keeps every row.
				if (since < 0 || parseLong(page.getLastModified()) > since) {
					pages.add(page);
				}
			}
			// With total 1200, requests run at offsets 0, 500 and 1000, and the third returns 200
			// rows, which ends paging. A missing total counts as 0, so the first full batch then
			// ends paging.
			if (rows == null || rows.length() < PAGE_SIZE || offset + rows.length() >= index.optInt("total", 0)) {
				return pages;
			}
		}
	}

	/** The pages the sitemap (or sitemap index) at the url lists. */
	public List<EDSPageInfo> discoverViaSitemap(String sitemapUrl) throws IOException {
		// An absolute url is fetched as given. Anything else is read as a path on the site with
		// .xml appended, so "/sitemap" fetches <content url>/sitemap.xml.
		HttpResponse<String> response = get(sitemapUrl.startsWith("http") ? sitemapUrl : contentUrl + canonicalPath(sitemapUrl) + ".xml");
		List<EDSPageInfo> pages = new ArrayList<>();
		try {
			DocumentBuilderFactory factory = SecureXml.harden(DocumentBuilderFactory.newInstance());
			// Namespace awareness lets getElementsByTagNameNS("*", "loc") find loc elements
			// whatever namespace the sitemap declares.
			factory.setNamespaceAware(true);
			NodeList locations = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(response.body()))).getElementsByTagNameNS("*", "loc");
			for (int i = 0; i < locations.getLength(); i++) {
				String location = locations.item(i).getTextContent().trim();
				// A loc ending in .xml is taken as a nested sitemap, as in a sitemap index, and
				// read by a recursive call. Other locs become pages keyed by their canonical path,
				// without any index fields.
				if (location.endsWith(".xml")) {
					pages.addAll(discoverViaSitemap(location));
				} else {
					pages.add(new EDSPageInfo(canonicalPath(location)));
				}
			}
		} catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new IOException("Sitemap " + sitemapUrl + " could not be read", e);
		}
		return pages;
	}

	/** The HTML of the page at the path. */
	public String fetchPage(String path) throws IOException {
		// The path is appended as given, so callers pass a canonical path with its leading slash.
		HttpResponse<String> response = get(contentUrl + path);
		if (response.statusCode() != 200) {
			throw new IOException(contentUrl + path + " answered HTTP " + response.statusCode());
		}
		return response.body();
	}

	/**
	 * Fields absent from the row stay null, except path, which becomes empty, so callers can fall
	 * back to values from the HTML. The whole row is also kept on the page.
	 */
	static EDSPageInfo toPage(JSONObject row) {
		EDSPageInfo page = new EDSPageInfo(row.optString("path"));
		page.setTitle(row.optString("title", null));
		page.setDescription(row.optString("description", null));
		page.setImage(row.optString("image", null));
		page.setLastModified(row.optString("lastModified", null));
		page.setRobots(row.optString("robots", null));
		page.setIndexRow(row);
		return page;
	}

	private String indexUrl(String rootPath, int offset, int limit) {
		// A blank root reads the site-wide index, and so does "/". Otherwise "/blog/" and "blog"
		// both give <content url>/blog/query-index.json?offset=0&limit=500.
		String root = rootPath == null || rootPath.isBlank() ? "" : canonicalPath(rootPath).replaceAll("/+$", "");
		return contentUrl + root + "/" + QUERY_INDEX + "?offset=" + offset + "&limit=" + limit;
	}

	private HttpResponse<String> get(String url) throws IOException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).GET();
		// The key travels as "token <key>" in the Authorization header. A null or blank key sends
		// no header.
		if (apiKey != null && !apiKey.isBlank()) {
			request.header("Authorization", "token " + apiKey);
		}
		try {
			return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is rethrown as an
			// IOException, so callers see one exception type and the thread still reports that it
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}

	private static long parseLong(String value) {
		try {
			// Null and unparsable text both give 0.
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void close() {
		// Shuts the client that every request of this instance shares, so no request should follow
		// this call.
		http.close();
	}
}
