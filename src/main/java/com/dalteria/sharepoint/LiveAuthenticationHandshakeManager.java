/*
 * Performs the two-step SharePoint Online claims sign-in over java.net.http. handshake first posts
 * a SOAP WS-Trust request with the escaped credentials to the token service and extracts the
 * security token from the reply. It then posts that token to the site's sign-in page and keeps
 * only the FedAuth and rtFa name=value pairs of the Set-Cookie headers. Any failure, including a
 * refusal that the token service reports in its fault text, surfaces as an IOException. Instances
 * are made through Builder and keep the credentials for repeated handshakes.
 */
package com.dalteria.sharepoint;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The claims sign-in of SharePoint Online: asks Microsoft's security token service for a token for the site with the
 * user's credentials, then posts the token to the site's sign-in page, which sets the FedAuth and rtFa cookies.
 */
public class LiveAuthenticationHandshakeManager {

	static final String TOKEN_SERVICE = "https://login.microsoftonline.com/extSTS.srf";
	static final String SIGN_IN_PATH = "/_forms/default.aspx?wa=wsignin1.0";
	/**
	 * Captures the token text between the BinarySecurityToken tags; that text cannot contain '<',
	 * which XML always escapes inside text.
	 */
	private static final Pattern TOKEN = Pattern.compile("<wsse:BinarySecurityToken[^>]*>([^<]+)</wsse:BinarySecurityToken>");
	/**
	 * Text of the fault reason, used only when the answer holds no token.
	 */
	private static final Pattern FAULT = Pattern.compile("<psf:text>([^<]*)</psf:text>");

	private final String siteRoot;
	private final String username;
	private final String password;
	/**
	 * Redirects are never followed, so signIn reads the Set-Cookie headers of the sign-in page's
	 * own response rather than those of a page it redirects to.
	 */
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NEVER).build();

	private LiveAuthenticationHandshakeManager(Builder builder) {
		URI site = URI.create(builder.siteUrl);
		this.siteRoot = site.getScheme() + "://" + site.getAuthority();
		this.username = builder.username;
		this.password = builder.password;
	}

	/** Signs in: the cookie header with the FedAuth and rtFa cookies. */
	public String handshake() throws IOException {
		return signIn(requestToken());
	}

	String requestToken() throws IOException {
		// The answer body is parsed whatever the HTTP status, so an error reply still reaches
		// parseToken and yields its fault text.
		String body = send(HttpRequest.newBuilder(URI.create(TOKEN_SERVICE))
				.header("Content-Type", "application/soap+xml; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(tokenRequest(username, password, siteRoot))).build()).body();
		return parseToken(body);
	}

	/** The security token of the answer of the token service. */
	static String parseToken(String answer) throws IOException {
		Matcher token = TOKEN.matcher(answer);
		if (token.find()) {
			// The token is XML text, so its entities are decoded: an &amp; in the answer becomes &
			// in the token posted to the site.
			return StringEscapeUtils.unescapeXml(token.group(1));
		}
		Matcher fault = FAULT.matcher(answer);
		// When the answer holds neither a token nor fault text, the message ends in "no security
		// token".
		throw new IOException("SharePoint sign-in refused: " + (fault.find() ? fault.group(1) : "no security token"));
	}

	/**
	 * Every inserted value is XML-escaped, so a password such as a<b&c enters the envelope as
	 * a&lt;b&amp;c and cannot break its structure.
	 */
	static String tokenRequest(String username, String password, String appliesTo) {
		return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
				+ " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
				+ "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
				+ "<a:To s:mustUnderstand=\"1\">" + TOKEN_SERVICE + "</a:To>"
				+ "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<o:UsernameToken><o:Username>" + StringEscapeUtils.escapeXml10(username) + "</o:Username><o:Password>"
				+ StringEscapeUtils.escapeXml10(password) + "</o:Password></o:UsernameToken></o:Security></s:Header>"
				+ "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
				+ "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>"
				+ StringEscapeUtils.escapeXml10(appliesTo) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
				+ "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
				+ "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
				+ "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";
	}

	String signIn(String token) throws IOException {
		// The token is posted as the form body exactly as parseToken returned it.
		HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(siteRoot + SIGN_IN_PATH))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(token)).build());
		StringBuilder cookies = new StringBuilder();
		for (String setCookie : response.headers().allValues("Set-Cookie")) {
			// Only the name=value part before the first ';' is kept, so FedAuth=abc; path=/;
			// secure gives FedAuth=abc. Two matching headers join as FedAuth=abc; rtFa=xyz, and
			// all other cookies are dropped.
			String cookie = setCookie.split(";", 2)[0].trim();
			if (cookie.startsWith("FedAuth=") || cookie.startsWith("rtFa=")) {
				cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie);
			}
		}
		// A response without either cookie means the sign-in did not take, so the method fails
		// instead of returning an empty header.
		if (cookies.length() == 0) {
			throw new IOException("SharePoint sign-in at " + siteRoot + " set no authentication cookie");
		}
		return cookies.toString();
	}

	private HttpResponse<String> send(HttpRequest request) throws IOException {
		try {
			return client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interrupt into an IOException for
			// callers.
			Thread.currentThread().interrupt();
			throw new IOException("SharePoint sign-in interrupted", e);
		}
	}

	/** Builds the manager for a site and a user. */
	public static class Builder {

		private final String siteUrl;
		private final String username;
		private final String password;

		public Builder(String siteUrl, String username, String password) {
			this.siteUrl = siteUrl;
			this.username = username;
			this.password = password;
		}

		public LiveAuthenticationHandshakeManager build() {
			return new LiveAuthenticationHandshakeManager(this);
		}
	}
}
