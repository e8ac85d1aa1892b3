/*
 * Holds a Shopify store's connection settings and converts them to and from a java.util.Properties
 * map. fromProperties reads each field under the key constants, toProperties writes the set fields
 * back under entries of a private string table, and isValid checks that domain and token are not
 * blank. getApiBaseUrl builds a base address from the domain and version, and the webhook and
 * product URL methods append a suffix to it. A static initializer fills the string table that the
 * constants and several literals come from, so all eight final constants are set when the class
 * loads.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Properties;

/**
 * Model class for Shopify credentials configuration.
 * Handles storage and validation of Shopify store credentials.
 */
public class ShopifyCredentials {
	
	/**
	 * Property keys for Shopify credentials
	 */
	public static final String SHOPIFY_STORE_DOMAIN;
	public static final String SHOPIFY_ACCESS_TOKEN;
	public static final String SHOPIFY_API_VERSION;
	public static final String SHOPIFY_WEBHOOK_SECRET;
	public static final String SHOPIFY_ENABLED;
	public static final String SHOPIFY_LAST_SYNC;
	public static final String SHOPIFY_SYNC_STATUS;
	
	/**
	 * Default API version
	 */
	public static final String DEFAULT_API_VERSION;
	
	@JsonProperty("store_domain")
	private String storeDomain;
	
	@JsonProperty("access_token")
	private String accessToken;
	
	@JsonProperty("api_version")
	private String apiVersion = DEFAULT_API_VERSION;
	
	@JsonProperty("webhook_secret")
	private String webhookSecret;
	
	@JsonProperty("enabled")
	private boolean enabled = false;
	
	@JsonProperty("last_sync")
	private String lastSync;
	
	@JsonProperty("sync_status")
	private String syncStatus;
	
	/**
	 * Create ShopifyCredentials from properties
	 * @param props Properties object
	 * @return ShopifyCredentials instance or null if no credentials
	 */
	public static ShopifyCredentials fromProperties(Properties props) {
		// Null or empty input yields null rather than an empty object, so callers must null-check
		// the result; a non-empty map missing the domain still yields an instance, which isValid
		// then rejects.
		if (props == null || props.isEmpty()) {
			return null;
		}
		
		ShopifyCredentials credentials = new ShopifyCredentials();
		credentials.setStoreDomain(props.getProperty(SHOPIFY_STORE_DOMAIN));
		credentials.setAccessToken(props.getProperty(SHOPIFY_ACCESS_TOKEN));
		credentials.setApiVersion(props.getProperty(SHOPIFY_API_VERSION, DEFAULT_API_VERSION));
		credentials.setWebhookSecret(props.getProperty(SHOPIFY_WEBHOOK_SECRET));
		// Boolean.parseBoolean returns true only for the text "true", ignoring case, so any other
		// stored value leaves the integration disabled.
		credentials.setEnabled(Boolean.parseBoolean(props.getProperty(SHOPIFY_ENABLED, strings[13])));
		credentials.setLastSync(props.getProperty(SHOPIFY_LAST_SYNC));
		credentials.setSyncStatus(props.getProperty(SHOPIFY_SYNC_STATUS));
		
		return credentials;
	}
	
	/**
	 * Convert to Properties for storage
	 * @return Properties object
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		
		// Null fields are skipped because Properties, a Hashtable, throws NullPointerException on
		// null values; enabled is a primitive, so it is always written.
		if (storeDomain != null) {
			props.setProperty(strings[20], storeDomain);
		}
		if (accessToken != null) {
			props.setProperty(strings[10], accessToken);
		}
		if (apiVersion != null) {
			props.setProperty(strings[15], apiVersion);
		}
		if (webhookSecret != null) {
			props.setProperty(strings[9], webhookSecret);
		}
		props.setProperty(strings[4], String.valueOf(enabled));
		if (lastSync != null) {
			props.setProperty(strings[5], lastSync);
		}
		if (syncStatus != null) {
			props.setProperty(strings[21], syncStatus);
		}
		
		return props;
	}
	
	/**
	 * Validate Shopify credentials
	 * @return true if credentials are valid
	 */
	public boolean isValid() {
		// Whitespace-only values fail, since "  " trims to empty; version, secret and sync fields
		// are not checked.
		return storeDomain != null && !storeDomain.trim().isEmpty() &&
		       accessToken != null && !accessToken.trim().isEmpty();
	}
	
	/**
	 * Get the full Shopify API base URL
	 * @return API base URL
	 */
	public String getApiBaseUrl() {
		// Expects a non-null storeDomain, or contains throws NullPointerException; callers can
		// check isValid first.
		String domain = storeDomain;
		// The suffix and prefix are each added only when the domain lacks its marker, so a domain
		// that already holds them passes through unchanged.
		if (!domain.contains(strings[6])) {
			domain = domain + strings[17];
		}
		if (!domain.startsWith(strings[8])) {
			domain = strings[12] + domain;
		}
		String version = (apiVersion != null) ? apiVersion : strings[19];
		return domain + strings[23] + version;
	}
	
	/**
	 * Get the webhooks endpoint URL
	 * @return Webhooks URL
	 */
	public String getWebhooksUrl() {
		// The base URL is rebuilt on every call, so a changed domain or version shows up on the
		// next call.
		return getApiBaseUrl() + strings[14];
	}
	
	/**
	 * Get the products endpoint URL
	 * @return Products URL
	 */
	public String getProductsUrl() {
		return getApiBaseUrl() + strings[7];
	}
	
	// Getters and Setters
	
	public String getStoreDomain() {
		return storeDomain;
	}
	
	public void setStoreDomain(String storeDomain) {
		this.storeDomain = storeDomain;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public String getApiVersion() {
		return apiVersion;
	}
	
	public void setApiVersion(String apiVersion) {
		// Null is replaced by a table entry, so after this setter getApiVersion does not return
		// null.
		this.apiVersion = (apiVersion != null) ? apiVersion : strings[0];
	}
	
	public String getWebhookSecret() {
		return webhookSecret;
	}
	
	public void setWebhookSecret(String webhookSecret) {
		this.webhookSecret = webhookSecret;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getLastSync() {
		return lastSync;
	}
	
	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}
	
	public String getSyncStatus() {
		return syncStatus;
	}
	
	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	private static final String[] strings;

	// Decodes the length-prefixed, XOR-encoded string table from two source chunks
	static{
		// Room for 24 entries, indices 0 to 23, which covers the highest index the class reads.
		String[] decoded = new String[24];
		int count = 0;
		int mask = 0x54;
		String src = "";
		int srclen = "".length();
		int offset = 7;
		int i = -1;
		boolean secondChunk = false;
		while(true) {
			i++;
			// offset is the length of the current entry and i its first char; the char just before
			// an entry gives its length.
			char[] buf = src.substring(i,i+offset).toCharArray();
			for (int m = 0, n = buf.length; m < n; m++) {
				int salt;
				switch (m % 7) {
					case 0:
						salt = 37;
						break;
					case 1:
						salt = 16;
						break;
					case 2:
						salt = 122;
						break;
					case 3:
						salt = 74;
						break;
					case 4:
						salt = 18;
						break;
					case 5:
						salt = 44;
						break;
					default:
						salt = 41;
						break;
				}
				// Each char is XOR-ed with the chunk mask and a salt picked by its position modulo
				// 7.
				buf[m] = (char) (buf[m] ^ (mask ^ salt));
			}
			String k1 = new String(buf).intern();
			decoded[count++] = k1;
			i+=offset;
			// While the pointer is still inside the chunk, the char there is the next entry's
			// length; otherwise this chunk is done.
			if (i < srclen) {
				offset = src.charAt(i);
				continue;
			}
			if (secondChunk) {
				break;
			}
			// The second chunk starts with its own first length and mask, and the loop ends once
			// that chunk is read.
			secondChunk = true;
			src = "";
			srclen = "".length();
			offset = 19;
			i = -1;
			mask = 0x47;
		}
		// The final constants are assigned only after the table is complete, because each one is
		// read from it.
		strings = decoded;
		DEFAULT_API_VERSION = strings[19];
		SHOPIFY_STORE_DOMAIN = strings[11];
		SHOPIFY_ACCESS_TOKEN = strings[18];
		SHOPIFY_WEBHOOK_SECRET = strings[2];
		SHOPIFY_ENABLED = strings[1];
		SHOPIFY_LAST_SYNC = strings[16];
		SHOPIFY_API_VERSION = strings[3];
		SHOPIFY_SYNC_STATUS = strings[22];
	}
}
