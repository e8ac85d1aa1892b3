package com.dalteria.searchai.inference;

/**
 * Callback for receiving tokens during streaming generation from a native inference backend.
 *
 * <p>Implementations receive token pieces as they are generated
 * and are notified when generation completes or encounters an error.</p>
 *
 * @see SearchAINativeInferenceRuntime#generateStream(NativeInferenceRequest, NativeTokenCallback)
 * @see NativeInferenceRequest
 */
public interface NativeTokenCallback {

    /**
     * Called for each generated token piece.
     *
     * @param token generated token text fragment
     */
    void onToken(String token);

    /**
     * Called when generation completes successfully.
     *
     * @param result aggregated result for the completed generation
     */
    void onComplete(NativeInferenceResult result);

    /**
     * Called when generation fails.
     *
     * <p>Default behavior is to re-throw the error wrapped in a {@link RuntimeException}.</p>
     *
     * @param error failure details
     */
    default void onError(Exception error) {
        throw new RuntimeException(error);
    }
}
