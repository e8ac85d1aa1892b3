/*
 * Supplies JavaMail with a login built from the username and password fields of the given Emailer,
 * read each time authentication is asked for, so later changes to those fields take effect.
 */
package com.dalteria.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator with the account configured for an {@link Emailer}.
 */
class EmailAuthenticator extends Authenticator {
	private final Emailer emailer;

	EmailAuthenticator(Emailer emailer) {
		this.emailer = emailer;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(emailer.username, emailer.password);
	}
}
