/*
 * Pulls products from a Shopify store through the Admin REST API, writes them into a collection's
 * search index, and registers webhooks. syncAllProducts walks the product list page by page:
 * request fills a header map, nextPage takes the next URL from the Link header, and the loop ends
 * when no next link remains. Each product the mapper accepts becomes a ProductItem, and index
 * turns it into one JSON document added to the collection's bulk. A sync flushes the index once
 * after the last page; indexProduct flushes after each single webhook product.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.XContentBuilder;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.util.DateTimeUtils;

/**
 * Client of the Shopify Admin REST API of a store: shop information, all products (page by page, following the
 * Link header) indexed into a collection, and webhook registration.
 */
public class ShopifyApiClient {

	private static final SBLogger logger = LogManager.getLogger(ShopifyApiClient.class.getName());
	/**
	 * Sent as the limit only on the first URL. Later page URLs are taken whole from the Link
	 * header.
	 */
	static final int PAGE_SIZE = 250;
	/**
	 * Captures the URL inside the angle brackets of the entry marked rel="next". In a header
	 * listing a previous link before a next link, the first entry fails at its rel part and the
	 * search moves on to the next one.
	 */
	private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>;\\s*rel=\"next\"");

	private final ShopifyCredentials credentials;

	public ShopifyApiClient(ShopifyCredentials credentials) {
		this.credentials = credentials;
	}

	/** The shop's settings (name, domain, currency...). */
	public JSONObject getShopInfo() throws IOException {
		return new JSONObject(request("GET", credentials.getApiBaseUrl() + "/shop.json", null, null)).getJSONObject("shop");
	}

	/** Indexes all products the mapper accepts into the collection; returns how many. */
	public int syncAllProducts(int collectionId, Collection collection) throws IOException {
		int count = 0;
		// Joins with & when the products URL already has a query and with ? otherwise. For
		// example, a URL ending in ?status=active gets &limit=250.
		String url = credentials.getProductsUrl() + (credentials.getProductsUrl().contains("?") ? "&" : "?") + "limit="
				+ PAGE_SIZE;
		while (url != null) {
			// A fresh map for each page, so a page without a Link header gives null rather than
			// the previous page's link.
			Map<String, String> headers = new LinkedHashMap<>();
			JSONArray products = new JSONObject(request("GET", url, null, headers)).getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				if (!ShopifyProductMapper.shouldIndex(product)) {
					continue;
				}
				ProductItem item = ShopifyProductMapper.mapToProductItem(product);
				// A product that fails to index is logged and skipped, and it is not counted. A
				// failed page request instead ends the whole sync with an IOException before the
				// flush.
				try {
					index(collection, item);
					count++;
				} catch (IOException | RuntimeException e) {
					logger.error("Cannot index Shopify product " + item.getProductId() + ": " + e.getMessage());
				}
			}
			url = nextPage(headers.get("link"));
		}
		// One flush for the whole sync. The count is the number of products handed to the bulk
		// without an error.
		SearchClientFactory.getClient().flushIndex(collection.getFileName());
		return count;
	}

	/** The URL of the next page named by a Link header, null on the last page. */
	static String nextPage(String linkHeader) {
		if (linkHeader == null) {
			return null;
		}
		Matcher matcher = NEXT_LINK.matcher(linkHeader);
		// Uses find rather than matches, because the header can list several links.
		return matcher.find() ? matcher.group(1) : null;
	}

	/** Subscribes the callback URL to the webhook topic (such as products/update). */
	public JSONObject registerWebhook(String topic, String callbackUrl) throws IOException {
		JSONObject webhook = new JSONObject().put("topic", topic).put("address", callbackUrl).put("format", "json");
		// Posts the body as {"webhook": {...}} and returns Shopify's answer parsed as JSON.
		return new JSONObject(request("POST", credentials.getWebhooksUrl(),
				new JSONObject().put("webhook", webhook).toString(), null));
	}

	/** Indexes the product (a webhook's payload) when the mapper accepts it; false when it does not. */
	public boolean indexProduct(Collection collection, JSONObject product) throws IOException {
		if (!ShopifyProductMapper.shouldIndex(product)) {
			return false;
		}
		index(collection, ShopifyProductMapper.mapToProductItem(product));
		// Flushed at once, because a webhook carries a single product and no later flush follows.
		SearchClientFactory.getClient().flushIndex(collection.getFileName());
		return true;
	}

	private void index(Collection collection, ProductItem item) throws IOException {
		// One timestamp serves as the index, last-modified and sort date.
		String now = DateTimeUtils.nowUtcString();
		StringBuilder content = new StringBuilder();
		// The content is the non-null values among name, description, brand, category and SKU,
		// each followed by a space and then trimmed. For example, name Mug and SKU M1 with the
		// rest null give "Mug M1".
		for (Object value : new Object[] { item.getName(), item.getDescription(), item.getBrand(), item.getCategory(),
				item.getSku() }) {
			if (value != null) {
				content.append(value).append(' ');
			}
		}
		String text = content.toString().trim();
		XContentBuilder doc = XContentFactory.jsonBuilder().startObject();
		doc.field("productId", item.getProductId());
		if (item.getName() != null) {
			doc.field(FieldsEnum.TITLE.toString(), item.getName());
		}
		if (item.getDescription() != null) {
			doc.field(FieldsEnum.DESCRIPTION.toString(), item.getDescription());
		}
		// Written without the null checks that title and description get.
		doc.field("price", item.getPrice()).field("category", item.getCategory()).field("brand", item.getBrand())
				.field("imageUrl", item.getImageUrl()).field("sku", item.getSku());
		// Custom fields go at the top level of the document under their own names.
		if (item.getCustomFields() != null) {
			for (Map.Entry<String, Object> field : item.getCustomFields().entrySet()) {
				doc.field(field.getKey(), field.getValue());
			}
		}
		// The MD5 of the content text goes both into the document and to addDocumentsToBulk along
		// with the product id.
		String hash = DigestUtils.md5Hex(text);
		// UID holds the product id. The webhook delete removes documents by UID.
		doc.field(FieldsEnum.UID.toString(), item.getProductId()).field(FieldsEnum.URL.toString(), item.getUrl())
				.field(FieldsEnum.CONTENT.toString(), text).field(FieldsEnum.CONTEXT.toString(), text)
				.field(FieldsEnum.CONTENTTYPE.toString(), "product").field(FieldsEnum.COLNAME.toString(), collection.getName())
				.field(FieldsEnum.COL.toString(), collection.getCollectionID()).field(FieldsEnum.INDEXDATE.toString(), now)
				.field(FieldsEnum.LASTMODIFIED.toString(), now).field(FieldsEnum.SORTDATE.toString(), now)
				.field(FieldsEnum.MD5.toString(), hash).endObject();
		// Any failure of the bulk add is wrapped in an IOException, which is what lets
		// syncAllProducts log and skip that product.
		try {
			collection.addDocumentsToBulk(doc, item.getProductId(), hash);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The body of the answer; the response headers (lower-case names) go into headers when given. */
	private String request(String method, String url, String body, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
		conn.setRequestMethod(method);
		// Every call is authorised by this token header; there is no separate sign-in step.
		conn.setRequestProperty("X-Shopify-Access-Token", credentials.getAccessToken());
		conn.setRequestProperty("Accept", "application/json");
		conn.setConnectTimeout(15_000);
		conn.setReadTimeout(60_000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// Headers are read before the body and keyed in lower case, which is why syncAllProducts
		// looks up "link". Only the first value of each header is kept.
		if (headers != null) {
			conn.getHeaderFields().forEach((name, values) -> {
				if (name != null && !values.isEmpty()) {
					headers.put(name.toLowerCase(), values.get(0));
				}
			});
		}
		// Status 400 and above reads the error stream, and a null stream gives empty text. The
		// connection is disconnected in every case.
		try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException("Shopify answered " + status + " for " + method + " " + url + ": " + text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}
}
