/*
 * Supplies JavaMail with the username and password read from the owning AgentNotificationService
 * each time authentication is requested, so changes to those fields apply on the next request.
 */
package com.dalteria.searchai.agents.notification;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import java.util.Objects;

/**
     * SMTP Authenticator for password authentication.
     */
    class SmtpAuthenticator extends Authenticator {
        final AgentNotificationService service;

        SmtpAuthenticator(AgentNotificationService service) {
            Objects.requireNonNull(service);
            this.service = service;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(service.smtpUsername, service.smtpPassword);
        }

    }
