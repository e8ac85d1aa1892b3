/*
 * Caches one SharePoint sign-in per handler. authenticate runs the handshake only when no cookie
 * is held, and schedules the cookie's removal COOKIE_LIFETIME_MINUTES later on the given
 * scheduler. Calls are serialized on the handler's lock, which the removal task also takes.
 */
package com.dalteria.sharepoint;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Claims (SAML) sign-in to SharePoint Online through a {@link LiveAuthenticationHandshakeManager}; the cookies are
 * reused until the scheduler drops them after their lifetime.
 */
public class SamlAuthenticationHandler implements FormsAuthenticationHandler {

	/** How long a sign-in is reused. */
	static final long COOKIE_LIFETIME_MINUTES = 60;

	private final String username;
	private final ScheduledExecutorService scheduler;
	private final LiveAuthenticationHandshakeManager handshakeManager;
	private volatile AuthenticationCookie cookie;

	private SamlAuthenticationHandler(Builder builder) {
		this.username = builder.username;
		this.scheduler = builder.scheduler;
		this.handshakeManager = builder.handshakeManager;
	}

	@Override
	public synchronized AuthenticationCookie authenticate() throws IOException {
		if (cookie == null) {
			// Checked only when a sign-in is needed, so a blank user name fails before any request
			// is sent.
			if (username == null || username.isBlank()) {
				throw new IOException("SharePoint sign-in needs a user name");
			}
			// If the handshake throws, cookie stays null and nothing is scheduled, so the next
			// call tries again.
			AuthenticationCookie signedIn = new AuthenticationCookie(handshakeManager.handshake());
			cookie = signedIn;
			scheduler.schedule(() -> {
				synchronized (this) {
					// The task clears only the cookie it was scheduled for; if a newer sign-in has
					// replaced it in the meantime, that cookie is kept.
					if (cookie == signedIn) {
						cookie = null;
					}
				}
			}, COOKIE_LIFETIME_MINUTES, TimeUnit.MINUTES);
		}
		return cookie;
	}

	/** Builds the handler of a user. */
	public static class Builder {

		private final String username;
		private final ScheduledExecutorService scheduler;
		private final LiveAuthenticationHandshakeManager handshakeManager;

		/** The password is handed to the handshake manager, which signs in with it. */
		public Builder(String username, String password, ScheduledExecutorService scheduler,
				LiveAuthenticationHandshakeManager handshakeManager) {
			this.username = username;
			this.scheduler = scheduler;
			this.handshakeManager = handshakeManager;
		}

		public SamlAuthenticationHandler build() {
			return new SamlAuthenticationHandler(this);
		}
	}
}
