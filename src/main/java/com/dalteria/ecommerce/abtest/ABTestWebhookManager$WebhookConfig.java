package com.dalteria.ecommerce.abtest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Webhook configuration options.
 */
public class ABTestWebhookManager$WebhookConfig {
    public String secret;          // Signing secret
    public int maxRetries = 3;     // Retry attempts
    public int timeoutSeconds = 30; // HTTP timeout
    public ABTestWebhookManager$WebhookFormat format = ABTestWebhookManager$WebhookFormat.JSON;
    public Map<String, String> headers = new LinkedHashMap<>(); // Custom headers
}
