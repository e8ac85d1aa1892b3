/*
 * Immutable record of which text, vision and video modes and which streaming a native backend
 * reports, along with its context, token and in-flight limits.
 */
package com.dalteria.searchai.inference;

public record NativeInferenceCapabilities(boolean textEnabled, boolean visionEnabled, boolean videoEnabled, boolean streaming, int maxContext, int maxTokens, int maxInflight) {
}
