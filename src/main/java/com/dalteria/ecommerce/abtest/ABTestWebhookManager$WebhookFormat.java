package com.dalteria.ecommerce.abtest;

/** Payload format of a webhook. */
public enum ABTestWebhookManager$WebhookFormat {
    JSON, SLACK
}
