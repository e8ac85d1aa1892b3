/*
 * Constants naming the sign-in options, from built-in accounts to LDAP, OIDC and SAML.
 */
package com.dalteria.api.web.ui.security;

/** Ways the users of the administration UI can sign in. */
public enum SecurityType {
	INTERNAL, LDAP, OKTA, ENTRA, COGNITO, GOOGLE, OIDC, SAML
}
