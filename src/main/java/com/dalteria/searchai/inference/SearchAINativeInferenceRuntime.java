package com.dalteria.searchai.inference;

/**
 * SearchAI-owned public runtime contract for native local model inference.
 *
 * @see NativeInferenceRequest
 * @see NativeInferenceResult
 * @see NativeInferenceHealth
 * @see NativeInferenceCapabilities
 */
public interface SearchAINativeInferenceRuntime {

    /**
     * Current health status of this backend runtime.
     *
     * @return health assessment
     */
    NativeInferenceHealth health();

    /**
     * Capability descriptor for this backend.
     *
     * @return backend capabilities
     */
    NativeInferenceCapabilities capabilities();

    /**
     * Initialize and start the backend runtime.
     *
     * @throws NativeInferenceException when backend initialization fails
     */
    void start() throws NativeInferenceException;

    /**
     * Synchronously generate a complete response.
     *
     * @param request inference request
     * @return synchronous result
     * @throws NativeInferenceException when generation fails
     */
    NativeInferenceResult generate(NativeInferenceRequest request) throws NativeInferenceException;

    /**
     * Generate streamed tokens through callback.
     *
     * @param request inference request
     * @param callback receives token pieces and completion/failure signaling
     * @throws NativeInferenceException for immediate setup errors
     */
    void generateStream(NativeInferenceRequest request, NativeTokenCallback callback) throws NativeInferenceException;

    /**
     * Stop the backend and release resources.
     */
    void shutdown();
}
