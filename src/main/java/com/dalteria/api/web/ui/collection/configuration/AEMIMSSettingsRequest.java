/*
 * Holds one collection's settings as a Jackson-bound bean, and unknown JSON properties are
 * ignored. Most members are plain getters and setters. The three getEffective methods return an
 * entry of defaultValues only when CollectionSettingItem.getDecodeKeys() returns null and the
 * stored field is null or empty; otherwise they return the field unchanged. defaultValues is
 * filled once, at class load, by decodeStrings.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request class for AEM IMS collection settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AEMIMSSettingsRequest {
	private int id;
	private String authorInstanceUrl;
	private String publishDomain;
	private String clientId;
	private String clientSecret;
	private String scopes;
	private String orgId;
	private String privateKey;
	private String technicalAccountId;
	private String metascopes;
	private String authType;
	private String indexMode;

	/**
	 * Holds three entries, written only by the static block. Index 0 backs the auth type, index 1
	 * the index mode and index 2 the scopes.
	 */
	private static final String[] defaultValues;

	static {
		String[] decoded = new String[3];
		decodeStrings(decoded, 0, "", 100);
		defaultValues = decoded;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAuthorInstanceUrl() {
		return authorInstanceUrl;
	}

	public void setAuthorInstanceUrl(String authorInstanceUrl) {
		this.authorInstanceUrl = authorInstanceUrl;
	}

	public String getPublishDomain() {
		return publishDomain;
	}

	public void setPublishDomain(String publishDomain) {
		this.publishDomain = publishDomain;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getScopes() {
		return scopes;
	}

	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getTechnicalAccountId() {
		return technicalAccountId;
	}

	public void setTechnicalAccountId(String technicalAccountId) {
		this.technicalAccountId = technicalAccountId;
	}

	public String getMetascopes() {
		return metascopes;
	}

	public void setMetascopes(String metascopes) {
		this.metascopes = metascopes;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getIndexMode() {
		return indexMode;
	}

	public void setIndexMode(String indexMode) {
		this.indexMode = indexMode;
	}

	/**
	 * When getDecodeKeys() is non-null, no fallback applies, so a null or empty indexMode comes
	 * back as is. For example, with null keys and indexMode "", the result is defaultValues[1].
	 */
	public String getEffectiveIndexMode() {
		return CollectionSettingItem.getDecodeKeys() == null
				? ((this.indexMode != null && !this.indexMode.isEmpty()) ? this.indexMode : defaultValues[1])
				: this.indexMode;
	}

	public String getEffectiveScopes() {
		return CollectionSettingItem.getDecodeKeys() == null
				? ((this.scopes != null && !this.scopes.isEmpty()) ? this.scopes : defaultValues[2])
				: this.scopes;
	}

	/**
	 * Works like the two methods above, with defaultValues[0] as the fallback.
	 */
	public String getEffectiveAuthType() {
		return CollectionSettingItem.getDecodeKeys() == null
				? ((this.authType != null && !this.authType.isEmpty()) ? this.authType : defaultValues[0])
				: this.authType;
	}

	/**
	 * Decodes a packed sequence of segments into the target array. The first
	 * segment is three characters long; each following segment is preceded by a
	 * character holding its length.
	 */
	private static int decodeStrings(String[] target, int index, String packed, int seed) {
		// The first segment is three characters long. After each segment, one character gives the
		// next segment's length, and the loop stops once position reaches or passes the end of
		// packed.
		int segmentLength = 3;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// k restarts at 0 for each segment, so the key slot cycles 0 to 6 within a
				// segment; for example, k = 9 uses slot 2.
				chars[k] = (char) (chars[k] ^ (seed ^ keyAt(k % 7)));
			}
			target[index++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packed.length()) {
				// Returns the next free index so a caller can continue filling the same array
				// there.
				return index;
			}
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	/**
	 * Callers pass only k % 7, so slots 0 to 5 hit their own cases and slot 6 falls to the
	 * default.
	 */
	private static int keyAt(int slot) {
		switch (slot) {
		case 0:
			return 47;
		case 1:
			return 73;
		case 2:
			return 55;
		case 3:
			return 86;
		case 4:
			return 41;
		case 5:
			return 81;
		default:
			return 114;
		}
	}
}
