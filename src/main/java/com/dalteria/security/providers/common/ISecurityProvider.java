package com.dalteria.security.providers.common;

import com.dalteria.security.model.UserSecurityContext;

import java.util.List;
import java.util.Map;

/**
 * Common interface for all security providers.
 *
 * Provides unified access to authentication and authorization operations.
 */
public interface ISecurityProvider {
	/**
	 * Authenticates a token against the provider's identity source.
	 *
	 * @param token the authentication token
	 * @return true if token is valid
	 */
	boolean authenticateToken(String token);

	/**
	 * Extracts username from authentication credentials.
	 *
	 * @param credentials the authentication credentials (token/username)
	 * @return the authenticated username
	 */
	String extractUsername(String credentials);

	/**
	 * Extracts user email address from authentication credentials.
	 *
	 * @param credentials the authentication credentials
	 * @return the user's email address
	 */
	String extractEmail(String credentials);

	/**
	 * Extracts user groups from authentication credentials.
	 *
	 * @param credentials the authentication credentials
	 * @return list of group names/roles
	 */
	List<String> extractGroups(String credentials);

	/**
	 * Resolves the security group from authentication credentials.
	 *
	 * @param credentials the authentication credentials
	 * @return the resolved SecurityGroup
	 */
	SecurityGroup resolveSecurityGroup(String credentials);

	/**
	 * Builds complete security context from authentication credentials.
	 *
	 * @param credentials the authentication credentials (token or username)
	 * @return UserSecurityContext with all security attributes
	 */
	UserSecurityContext buildSecurityContext(String credentials);

	/**
	 * Gets the provider type this instance handles.
	 *
	 * @return the SecurityProviderType
	 */
	SecurityProviderType getProviderType();

	/**
	 * Tests connectivity to the provider's identity service.
	 *
	 * @return true if connectivity successful
	 */
	boolean testConnection();

	/**
	 * Gets provider configuration.
	 *
	 * @return configuration values by name
	 */
	Map<String, Object> getConfiguration();

	/**
	 * Reloads provider configuration.
	 */
	void reloadConfiguration();

	/**
	 * Checks if provider is enabled.
	 *
	 * @return true if enabled
	 */
	boolean isEnabled();

	/**
	 * Gets provider display name.
	 *
	 * @return human-readable provider name
	 */
	default String getDisplayName() {
		// The display name is taken from the provider type, so providers sharing a type show the
		// same name unless an implementation overrides this method. If getProviderType returns
		// null, this call throws a NullPointerException.
		return getProviderType().getDisplayName();
	}

	/**
	 * Gets provider protocol.
	 *
	 * @return the provider protocol
	 */
	default SecurityProviderType.ProviderProtocol getProtocol() {
		// The protocol is derived from the provider type, just like the display name. It changes
		// only when getProviderType returns a different type or an implementation overrides this
		// method, and a null type throws here as well.
		return getProviderType().getProtocol();
	}
}
