/*
 * Implements the runtime interface for a CUDA backend that never runs. health reports it
 * unavailable with a reason, and capabilities advertise no features. start and both generate
 * methods always throw NativeInferenceException. config and availability are read only to fill in
 * health and capabilities.
 */
package com.dalteria.searchai.inference.runtime.cuda;

import com.dalteria.searchai.inference.NativeInferenceBackend;
import com.dalteria.searchai.inference.NativeInferenceCapabilities;
import com.dalteria.searchai.inference.NativeInferenceException;
import com.dalteria.searchai.inference.NativeInferenceHealth;
import com.dalteria.searchai.inference.NativeInferenceRequest;
import com.dalteria.searchai.inference.NativeInferenceResult;
import com.dalteria.searchai.inference.NativeTokenCallback;
import com.dalteria.searchai.inference.SearchAINativeInferenceRuntime;
import com.dalteria.searchai.inference.config.NativeInferenceConfig;
import com.dalteria.searchai.inference.hardware.NativeInferenceAvailability;

/**
 * Stand-in for the CUDA runtime, as no GPU is present. It never starts, as no CUDA driver is bound,
 * so {@code SearchAINativeInferenceRuntimeFactory} falls back to the CPU runtime when the backend is AUTO.
 */
public final class CudaNativeInferenceRuntime implements SearchAINativeInferenceRuntime {
    private static final String UNAVAILABLE = "CUDA runtime is not available in this build";
    private final NativeInferenceConfig config;
    private final NativeInferenceAvailability availability;

    public CudaNativeInferenceRuntime(NativeInferenceConfig config, NativeInferenceAvailability availability) {
        this.config = config;
        this.availability = availability;
    }

    @Override
    public NativeInferenceHealth health() {
        // Device and model come from availability and config, so the report still names what the
        // backend would have used.
        return NativeInferenceHealth.builder().available(false).backend(NativeInferenceBackend.CUDA.wire())
                .device(availability.device()).model(config.model()).reason(UNAVAILABLE).build();
    }

    @Override
    public NativeInferenceCapabilities capabilities() {
        // All four feature flags are false, the context and token limits echo the config, and the
        // last figure is 0.
        return new NativeInferenceCapabilities(false, false, false, false, config.maxContext(), config.maxTokens(), 0);
    }

    @Override
    public void start() throws NativeInferenceException {
        throw new NativeInferenceException(UNAVAILABLE);
    }

    @Override
    public NativeInferenceResult generate(NativeInferenceRequest request) throws NativeInferenceException {
        throw new NativeInferenceException(UNAVAILABLE);
    }

    @Override
    public void generateStream(NativeInferenceRequest request, NativeTokenCallback callback) throws NativeInferenceException {
        throw new NativeInferenceException(UNAVAILABLE);
    }

    /**
     * Nothing is ever started, so shutdown has nothing to release.
     */
    @Override
    public void shutdown() {
    }
}
