/*
 * Per-device-type kernel tables that EagerTensorOps consults before falling back to tracing. Each
 * lookup returns an empty Optional when tracing, when no kernel exists, or when the kernel
 * declines. Otherwise it returns the kernel's result tensor.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.runtime.BinaryOp;
import com.dalteria.searchai.inference.core.runtime.UnaryOp;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Dedicated kernels per device type (no runtime registers one); operations without one are traced and
 * compiled instead. A kernel may decline an invocation by returning null.
 */
final class KernelRegistry {
    private static final Map<DeviceType, Map<BinaryOp, BiFunction<Tensor, Tensor, Tensor>>> BINARY = new ConcurrentHashMap<>();
    /**
     * Separate table for the variant binary ops that dispatchBinaryVariant looks up.
     */
    private static final Map<DeviceType, Map<BinaryOp, BiFunction<Tensor, Tensor, Tensor>>> ALTERNATE = new ConcurrentHashMap<>();
    private static final Map<DeviceType, Map<UnaryOp, Function<Tensor, Tensor>>> UNARY = new ConcurrentHashMap<>();
    /**
     * One cast function per device type, handling every target type itself.
     */
    private static final Map<DeviceType, BiFunction<Tensor, DataType, Tensor>> CAST = new ConcurrentHashMap<>();

    private KernelRegistry() {
    }

    static Optional<Tensor> findBinaryKernel(Tensor a, Tensor b, BinaryOp op) {
        return binary(BINARY, a, b, op);
    }

    static Optional<Tensor> findAlternateBinaryKernel(Tensor a, Tensor b, BinaryOp op) {
        return binary(ALTERNATE, a, b, op);
    }

    private static Optional<Tensor> binary(Map<DeviceType, Map<BinaryOp, BiFunction<Tensor, Tensor, Tensor>>> table,
                                           Tensor a, Tensor b, BinaryOp op) {
        // Kernels are never used while tracing, so traced code always becomes IR. Operands on
        // different devices never reach a kernel.
        if (Tracer.isTracing() || !a.device().equals(b.device())) {
            return Optional.empty();
        }
        // An unknown device type falls back to an empty map instead of null.
        var kernel = table.getOrDefault(a.device().type(), Map.of()).get(op);
        // A kernel returning null becomes an empty Optional, which makes the caller trace instead.
        return kernel == null ? Optional.empty() : Optional.ofNullable(kernel.apply(a, b));
    }

    static Optional<Tensor> findUnaryKernel(Tensor a, UnaryOp op) {
        if (Tracer.isTracing()) {
            return Optional.empty();
        }
        var kernel = UNARY.getOrDefault(a.device().type(), Map.of()).get(op);
        return kernel == null ? Optional.empty() : Optional.ofNullable(kernel.apply(a));
    }

    static Optional<Tensor> findCastKernel(Tensor a, DataType target) {
        if (Tracer.isTracing()) {
            return Optional.empty();
        }
        var kernel = CAST.get(a.device().type());
        return kernel == null ? Optional.empty() : Optional.ofNullable(kernel.apply(a, target));
    }
}
