package com.dalteria.searchai.inference;

import java.util.List;

public record NativeInferenceMessage(
        String role,
        String content,
        List<NativeInferenceImage> images
) {
    /** Stores an immutable copy of the images; null becomes an empty list. */
    public NativeInferenceMessage {
        images = images == null ? List.of() : List.copyOf(images);
    }

    /** Convenience factory for text-only messages. */
    public static NativeInferenceMessage of(String role, String content) {
        return new NativeInferenceMessage(role, content, List.of());
    }

    public boolean hasImages() {
        return !images.isEmpty();
    }
}
