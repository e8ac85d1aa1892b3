/*
 * Describes one device's runtime as its device plus its memory domain, with optional compute
 * support that is absent by default. Implementations override computeEngine only when they can run
 * kernels. The native alias flag stays false unless overridden.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;

/**
 * Runtime serving one {@link Device}: its memory domain and, when it can run kernels, its compute engine.
 */
public interface DeviceRuntime {

    Device device();

    MemoryDomain<?> memoryDomain();

    /** Engine executing TIR graphs on this device, or null when the runtime only holds memory. */
    default ComputeEngine computeEngine() {
        return null;
    }

    /** Whether this runtime may stand as the environment's native device. */
    default boolean supportsNativeRuntimeAlias() {
        return false;
    }
}
