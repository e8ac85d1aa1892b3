package fr.pilato.elasticsearch.river.dropbox.connector;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DropBoxApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Stands in for the DropboxConnector of the Elasticsearch Dropbox river (no Maven Central artifact): the OAuth 1
 * authorization of an app with Dropbox, done by scribe's DropBoxApi.
 */
public class DropboxConnector {

	private final OAuthService service;
	private Token requestToken;
	private Token accessToken;

	public DropboxConnector(String apiKey, String apiSecret) {
		this.service = new ServiceBuilder().provider(DropBoxApi.class).apiKey(apiKey).apiSecret(apiSecret).build();
	}

	/** Asks Dropbox for a request token; the url where the user authorizes it. */
	public String getAuthUrl() {
		requestToken = service.getRequestToken();
		return service.getAuthorizationUrl(requestToken);
	}

	/** Exchanges the authorized request token for an access token. */
	public DropboxConnector computeAccessToken() {
		if (requestToken == null) {
			throw new IllegalStateException("getAuthUrl must be called first");
		}
		accessToken = service.getAccessToken(requestToken, new Verifier(""));
		return this;
	}

	public Token getAccessToken() {
		return accessToken;
	}
}
