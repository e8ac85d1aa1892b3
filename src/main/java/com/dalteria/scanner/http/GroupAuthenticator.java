/*
 * Keeps a process-wide table of GroupAbleAuthenticator objects keyed by protocol, host name and
 * port, and answers the JDK's credential requests by looking up the entry that matches the
 * requesting site. register and remove change the table and getPasswordAuthentication reads it.
 * Every access holds the table's lock, so the three can run on different threads.
 */
package com.dalteria.scanner.http;

import com.dalteria.index.SBLogger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.TreeMap;

public class GroupAuthenticator extends Authenticator {

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		SBLogger[] loggers = PooledHttpClientFactory.getLoggers();
		GroupAbleAuthenticator st = null;
		// For an http request to example.org on port 8080 the key is "httpexample.org8080", the
		// same form register builds from an authenticator.
		String key = getRequestingProtocol() + getRequestingSite().getHostName() + Integer.toString(getRequestingPort());
		synchronized (GroupAuthenticator.authenticators) {
			if (loggers == null) {
				if (GroupAuthenticator.authenticators.containsKey(key))
					st = (GroupAbleAuthenticator) GroupAuthenticator.authenticators.get(key);
			} else {
				st = (GroupAbleAuthenticator) GroupAuthenticator.authenticators.get(key);
			}
		}
		if (loggers == null) {
			if (st == null) {
				// Returning null tells the JDK that no credentials are available for this site.
				return null;
			}
		}
		return st.check();
	}

	static TreeMap authenticators = new TreeMap(new StringKeyComparator());

	public static void register(GroupAbleAuthenticator authenticator) {
		SBLogger[] loggers = PooledHttpClientFactory.getLoggers();
		String key = authenticator.getProtocol() + authenticator.getHost() + authenticator.getPort();
		synchronized (GroupAuthenticator.authenticators) {
			if (loggers == null) {
				if (GroupAuthenticator.authenticators.containsKey(key)) {
					GroupAuthenticator.authenticators.remove(key);
				}
			}
			// A later registration under the same key replaces the earlier one.
			GroupAuthenticator.authenticators.put(key, authenticator);
		}

	}

	public static GroupAbleAuthenticator remove(URL url) {
		GroupAbleAuthenticator st = null;
		// url.getPort() gives -1 when the URL names no port, so such a key ends in "-1".
		String key = url.getProtocol() + url.getHost() + Integer.toString(url.getPort());
		SBLogger[] loggers = PooledHttpClientFactory.getLoggers();
		synchronized (GroupAuthenticator.authenticators) {
			if (loggers == null) {
				if (GroupAuthenticator.authenticators.containsKey(key)) {
					st = (GroupAbleAuthenticator) GroupAuthenticator.authenticators.get(key);
					GroupAuthenticator.authenticators.remove(key);
				}
			} else {
				st = (GroupAbleAuthenticator) GroupAuthenticator.authenticators.get(key);
				GroupAuthenticator.authenticators.remove(key);
			}
		}

		return st;
	}

}
