/*
 * Stores a fixed username and password and returns them as a new PasswordAuthentication each time
 * a JavaMail session using it asks for login credentials.
 */
package com.dalteria.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator for SMTP email.
 */
class SmtpAuthenticator extends Authenticator {
    final String password;
    final String username;

    SmtpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
