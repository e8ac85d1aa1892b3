/*
 * Holds one username and password pair and hands it to JavaMail as a new PasswordAuthentication
 * whenever a session built with this authenticator requests credentials.
 */
package com.dalteria.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator for Google email.
 */
class GoogleAuthenticator extends Authenticator {
    final String username;
    final String password;

    GoogleAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }
}
