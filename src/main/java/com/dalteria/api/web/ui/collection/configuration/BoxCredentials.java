/*
 * A holder for Box client credentials, OAuth tokens, an enterprise id and the folder to start
 * from, bound by Jackson with unknown keys ignored. Only rootFolderId has a default value; every
 * other field starts as null.
 */
package com.dalteria.api.web.ui.collection.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class BoxCredentials {
	private String clientId;
	private String clientSecret;
	private String accessToken;
	private String refreshToken;
	private String enterpriseId;
	/**
	 * When the JSON leaves this key out, the initial value "0" stays in place. An explicit null in
	 * the JSON, or a call to setRootFolderId(null), replaces it with null.
	 */
	private String rootFolderId = "0";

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

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public String getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolderId(String rootFolderId) {
		this.rootFolderId = rootFolderId;
	}
}
