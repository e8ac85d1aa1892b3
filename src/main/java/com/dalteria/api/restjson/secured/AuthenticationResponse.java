/*
 * Carries a sign-in result as a plain bean of two strings. SecuredSearchImpl sends an empty
 * instance, with both fields null, as the body of its 401 answer.
 */
package com.dalteria.api.restjson.secured;

/** Answer of a successful sign-in: the token to send with the next requests and the user it stands for. */
public class AuthenticationResponse {

	private String token;
	private String username;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
