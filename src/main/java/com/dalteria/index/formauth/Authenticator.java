/*
 * Common contract for login strategies that return the session cookies they obtain.
 */
package com.dalteria.index.formauth;

import java.util.List;

import org.apache.hc.client5.http.cookie.Cookie;

public interface Authenticator {
	
	List<Cookie> authenticate();
	
}
