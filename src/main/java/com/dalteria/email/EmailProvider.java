package com.dalteria.email;

import java.util.List;

/**
 * Interface for pluggable email providers.
 */
public interface EmailProvider {

    /**
     * Sends a plain HTML email.
     *
     * @param to             recipient address (primary)
     * @param subject        email subject
     * @param htmlContent    HTML body of the email
     * @param fromEmail      sender email address
     * @param fromName       sender display name
     * @return {@code true} if the email was sent successfully
     */
    boolean sendEmail(String to, String subject, String htmlContent, String fromEmail, String fromName);

    /**
     * Sends a plain HTML email with optional CC recipients and attachments.
     *
     * @param to              primary recipient
     * @param subject         subject
     * @param htmlContent     HTML body of the email
     * @param fromEmail       sender email address
     * @param fromName        sender display name
     * @param cc              list of CC recipient addresses (may be {@code null})
     * @param attachmentUrls  list of attachment URLs (may be {@code null})
     * @return {@code true} if the email was sent successfully
     */
    boolean sendEmail(String to, String subject, String htmlContent, String fromEmail, String fromName,
                      List<String> cc, List<String> attachmentUrls);

    /**
     * Returns the user-visible name of this provider.
     *
     * @return provider name
     */
    String getProviderName();

    /**
     * Returns {@code true} if this provider has sufficient configuration to send email.
     *
     * @return {@code true} if configured
     */
    boolean isConfigured();
}
