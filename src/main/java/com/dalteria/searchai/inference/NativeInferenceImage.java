/*
 * Describes an image attachment given either as a URL or as raw bytes with a MIME type. Each
 * factory fills one form and leaves the other fields null.
 */
package com.dalteria.searchai.inference;

public record NativeInferenceImage(
        String url, byte[] bytes, String mimeType) {

    public static NativeInferenceImage ofUrl(String url) {
        return new NativeInferenceImage(url, null, null);
    }

    public static NativeInferenceImage ofBytes(byte[] bytes, String mimeType) {
        return new NativeInferenceImage(null, bytes, mimeType);
    }

    public boolean hasBytes() {
        // A zero-length array counts the same as no bytes, so both a URL-only image and empty data
        // return false.
        return bytes != null && bytes.length > 0;
    }
}
