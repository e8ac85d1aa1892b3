/*
 * Holds one set of credentials with the protocol, host and port taken from a URL, so
 * GroupAuthenticator can file it under a key built from those three values and return its username
 * and password on request.
 */
package com.dalteria.scanner.http;

import com.dalteria.index.SBLogger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

public class GroupAbleAuthenticator extends Authenticator {

	String userName;
	char[] password;
	String host;
	int port;
	String protocol;

	public GroupAbleAuthenticator(String iuserName, char[] ipassWord, URL url) {
		super();
		SBLogger[] loggers = PooledHttpClientFactory.getLoggers();
		this.userName = iuserName;
		this.password = ipassWord;
		host = url.getHost();
		port = url.getPort();
		// When the factory reports no loggers, a URL without an explicit port, which URL reports
		// as -1, is stored as port 80.
		if (loggers == null) {
			if (port <= 0)
				port = 80;
		}
		protocol = url.getProtocol();
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return Integer.toString(port);
	}

	public String getProtocol() {
		return protocol;
	}

	public PasswordAuthentication check() {
		return this.getPasswordAuthentication();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}

}
