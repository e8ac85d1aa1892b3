package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;

import java.util.List;
import java.util.Set;

/**
 * Registry of available {@link DeviceRuntime} providers that
 * exposes hardware capability diagnostics.
 */
public interface RuntimeRegistry {

    /**
     * Returns the runtime for the given device.
     *
     * @param device the target device
     * @return the runtime that handles this device
     */
    DeviceRuntime runtimeFor(Device device);

    /**
     * Returns whether a runtime is registered for the given device.
     *
     * @param device the target device
     * @return {@code true} if a runtime is registered for this device
     */
    boolean hasRuntimeFor(Device device);

    /**
     * Returns the set of all devices that have registered runtimes.
     *
     * @return set of devices
     */
    Set<Device> devices();

    /**
     * Returns diagnostic information for all registered runtimes.
     *
     * @return provider diagnostics
     */
    List<RuntimeDiagnostic> diagnostics();
}
