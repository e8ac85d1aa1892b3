/*
 * Describes the execution environment for tensor code: which device is native, which receives new
 * tensors, the default float type, and the registry that maps devices to runtimes. The static
 * helpers all start from current(), which DefaultEnvironment handles. From there they go from a
 * device to its runtime, and from the runtime to its memory domain or compute engine.
 */
package com.dalteria.searchai.inference.core;

import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.runtime.ComputeEngine;
import com.dalteria.searchai.inference.core.runtime.DeviceRuntime;
import com.dalteria.searchai.inference.core.runtime.RuntimeRegistry;

import java.lang.foreign.MemorySegment;
import java.util.function.Supplier;

/**
 * The devices, default float type and device runtimes tensor code runs with. The current environment
 * is the one bound by {@link #callWith}, else the global one, else a default probed from the
 * available runtime providers.
 */
public interface Environment {

    /** Device whose memory is native (MemorySegment backed). */
    Device nativeDevice();

    /** Device new tensors are placed on. */
    Device defaultDevice();

    /** Floating-point type used when none is given. */
    DataType defaultFloat();

    RuntimeRegistry runtimes();

    static Environment current() {
        return DefaultEnvironment.current();
    }

    static void setGlobal(Environment environment) {
        DefaultEnvironment.setGlobal(environment);
    }

    static <T> T callWith(Environment environment, Supplier<T> body) {
        return DefaultEnvironment.callWith(environment, body);
    }

    static DeviceRuntime runtimeFor(Device device) {
        // The lookup happens on every call, against whichever environment is current at that
        // moment.
        return current().runtimes().runtimeFor(device);
    }

    static MemoryDomain<?> memoryDomainFor(Device device) {
        return runtimeFor(device).memoryDomain();
    }

    /** Compute engine of the device's runtime, or null when it has none. */
    static ComputeEngine computeEngineFor(Device device) {
        return runtimeFor(device).computeEngine();
    }

    @SuppressWarnings("unchecked")
    static MemoryDomain<MemorySegment> nativeMemoryDomain() {
        // The cast is unchecked; it relies on the native device's runtime using MemorySegment as
        // its memory type, as the nativeDevice contract states.
        return (MemoryDomain<MemorySegment>) memoryDomainFor(current().nativeDevice());
    }
}
