/*
 * Defines the SharePoint sign-in contract: authenticate yields an AuthenticationCookie whose value
 * is the cookie header of later requests.
 */
package com.dalteria.sharepoint;

import java.io.IOException;

/** Signs in to a SharePoint site and gives the cookies that authenticate its requests. */
public interface FormsAuthenticationHandler {

	/** Signs in, or reuses a sign-in that is still valid. */
	AuthenticationCookie authenticate() throws IOException;

	/** The cookie header value of a sign-in. */
	record AuthenticationCookie(String cookie) {

		public String getCookie() {
			return cookie;
		}
	}
}
