package com.dalteria.ecommerce.abtest;

public enum ABTestWebhookManager$DeliveryStatus {
    PENDING, SUCCESS, FAILED, PENDING_RETRY, EXHAUSTED
}
