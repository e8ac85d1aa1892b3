package com.dalteria.index.formauth;

import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// custom host name verifier class to allow all
// the private certs
class AcceptAllHostnameVerifier implements HostnameVerifier {

	AcceptAllHostnameVerifier(HttpUrlConnectionClient client) {
		Objects.requireNonNull(client);
	}

	/**
	 * Verify that the host name is an acceptable match with
	 * the server's authentication scheme.
	 * @param hostname the host name
	 * @param session SSLSession used on the connection to
	 * the host
	 * @return true if the host name is acceptable
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
