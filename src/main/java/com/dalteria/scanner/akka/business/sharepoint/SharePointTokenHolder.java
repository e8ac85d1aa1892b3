/*
 * Wraps an Azure access token and decides whether it needs refreshing, using the flag array from
 * SharePointTokenManager to choose how the check is made.
 */
package com.dalteria.scanner.akka.business.sharepoint;

import com.azure.core.credential.AccessToken;

import java.time.OffsetDateTime;

class SharePointTokenHolder {

	private final AccessToken token;

	SharePointTokenHolder(AccessToken token) {
		this.token = token;
	}

	AccessToken getToken() {
		return this.token;
	}

	/**
	 * If flags are present, this returns true when the token has no expiry, or when now plus
	 * leeway is past the expiry. For example, with a 60-second leeway and 30 seconds left it
	 * returns true. If flags are absent, the expiry is compared with itself, which gives false.
	 */
	boolean needsRefresh(long leewaySeconds) {
		int[] flags = SharePointTokenManager.getFlags();
		OffsetDateTime expiresAt = this.token.getExpiresAt();
		OffsetDateTime time = expiresAt;
		if (flags != null) {
			if (expiresAt == null) {
				return true;
			}
			time = OffsetDateTime.now().plusSeconds(leewaySeconds);
		}
		return time.isAfter(expiresAt);
	}
}
