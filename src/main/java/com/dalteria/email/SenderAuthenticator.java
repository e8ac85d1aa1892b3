package com.dalteria.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator for the email sender.
 */
class SenderAuthenticator extends Authenticator {
	final String password;
	final String username;

	SenderAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** The authenticator of a sender's session, with the sender's SMTP credentials. */
	SenderAuthenticator(EmailSender sender, String username, String password) {
		this(username, password);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
