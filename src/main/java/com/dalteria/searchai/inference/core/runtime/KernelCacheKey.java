/*
 * Value type for kernel cache keys, either wrapped directly from a string or derived by hashing
 * identifying text with SHA-256.
 */
package com.dalteria.searchai.inference.core.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Cache key of a kernel: the lower-case hex SHA-256 of what identifies it.
 */
public record KernelCacheKey(String value) {
    public KernelCacheKey {
        Objects.requireNonNull(value, "value");
        // Keys under 16 characters are rejected. Keys built by of always have 64 characters: 32
        // digest bytes at two hex digits each.
        if (value.length() < 16) {
            throw new IllegalArgumentException("cache key too short: " + value);
        }
    }

    /** Key of the given identifying text (e.g. kernel source plus options). */
    public static KernelCacheKey of(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
            return new KernelCacheKey(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
