package com.dalteria.ecommerce.abtest;

/** The A/B test events webhooks subscribe to. */
public enum ABTestWebhookManager$EventType {
    TEST_STARTED, TEST_STOPPED, TEST_COMPLETED, SIGNIFICANCE_REACHED, WINNER_PROMOTED, REGRESSION_DETECTED
}
