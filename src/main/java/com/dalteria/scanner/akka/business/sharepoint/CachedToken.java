/*
 * Wraps an access token for the token cache, exposing the holder's refresh check and stored token
 * under names the cache uses.
 */
package com.dalteria.scanner.akka.business.sharepoint;

import com.azure.core.credential.AccessToken;

/** A token of the SharePoint token cache; expiry is judged as {@link SharePointTokenHolder} does. */
class CachedToken extends SharePointTokenHolder {

	CachedToken(AccessToken token) {
		super(token);
	}

	/** True when the token expires within the margin. */
	boolean isExpiredOrAboutToExpire(long marginSeconds) {
		// Delegates with the same margin, so the cache and the holder always agree on expiry.
		return needsRefresh(marginSeconds);
	}

	AccessToken toAccessToken() {
		return getToken();
	}
}
