/*
 * Carries the ServiceNow connection settings of a collection. Lombok generates accessors for every
 * field except getTokenUrl, which is written here. fromProperties maps stored properties to a new
 * instance. It reads most keys under the servicenow. prefix but takes the client secret, username
 * and password keys from ServiceNowServices. isValid then says whether the values suffice for the
 * chosen authentication, comparing authType with the OAuth type name from ServiceNowApiClient.
 */
package com.dalteria.api.web.ui.collection.configuration;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection settings of a ServiceNow collection: instance, authentication (basic, or OAuth with the password grant
 * of the instance's token endpoint), and the state of the last synchronisation.
 */
@Getter
@Setter
public class ServiceNowCredentials {

	static final String PREFIX = "servicenow.";

	private String instanceUrl;
	/**
	 * Same default that fromProperties uses when the stored key is absent.
	 */
	private String authType = ServiceNowCredentialsServices.getDefaultAuthType();
	private String clientId;
	private String clientSecret;
	private String username;
	private String password;
	private String tokenUrl;
	/**
	 * Also true when fromProperties finds no enabled key.
	 */
	private boolean enabled = true;
	private String lastSync;
	private String syncStatus;

	/** The settings stored for the collection, null when there are none. */
	public static ServiceNowCredentials fromProperties(Properties props) {
		// Null or empty properties give null rather than an object holding defaults.
		if (props == null || props.isEmpty()) {
			return null;
		}
		ServiceNowCredentials c = new ServiceNowCredentials();
		c.instanceUrl = props.getProperty(PREFIX + "instanceUrl");
		c.authType = props.getProperty(PREFIX + "authType", ServiceNowCredentialsServices.getDefaultAuthType());
		c.clientId = props.getProperty(PREFIX + "clientId");
		c.clientSecret = props.getProperty(ServiceNowServices.getClientSecretKey());
		c.username = props.getProperty(ServiceNowServices.getUsernameKey());
		c.password = props.getProperty(ServiceNowServices.getPasswordKey());
		c.tokenUrl = props.getProperty(PREFIX + "tokenUrl");
		// Only true, in any case, enables; any other value disables, and a missing key enables.
		c.enabled = Boolean.parseBoolean(props.getProperty(PREFIX + "enabled", "true"));
		c.lastSync = props.getProperty(PREFIX + "lastSync");
		c.syncStatus = props.getProperty(PREFIX + "syncStatus");
		return c;
	}

	/** The token endpoint: the one set, else the instance's standard OAuth endpoint. */
	public String getTokenUrl() {
		// A blank set value counts as unset. Otherwise trailing slashes are cut from the instance
		// URL before /oauth_token.do is added. With no instance either, the result is null.
		if (tokenUrl != null && !tokenUrl.isBlank()) {
			return tokenUrl;
		}
		return instanceUrl == null ? null : instanceUrl.replaceAll("/+$", "") + "/oauth_token.do";
	}

	/** Whether the settings can authenticate: an instance and the credentials its authentication needs. */
	public boolean isValid() {
		boolean user = present(username) && present(password);
		if (!present(instanceUrl)) {
			return false;
		}
		// OAuth, matched ignoring case, needs a username and password plus the client id and
		// secret. Any other type needs the username and password only.
		return ServiceNowApiClient.getOAuthType().equalsIgnoreCase(authType) ? user && present(clientId) && present(clientSecret)
				: user;
	}

	private static boolean present(String value) {
		return value != null && !value.isBlank();
	}
}
