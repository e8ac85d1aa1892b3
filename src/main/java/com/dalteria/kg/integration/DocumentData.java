package com.dalteria.kg.integration;

/**
 * Shared data record for document content and metadata.
 */
public record DocumentData(
    String uid,
    String url,
    String title,
    String content,
    String sourceType,
    String format
) {
}
