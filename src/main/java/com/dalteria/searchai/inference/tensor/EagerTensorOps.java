/*
 * Shared machinery behind Tensor's default methods. Each operation first asks KernelRegistry for a
 * device kernel. If none answers, scalar operands are broadcast and the IR lambda is either
 * applied directly (inside a trace) or wrapped by Tracer.trace. Also moves tensors between
 * devices, builds axis index tensors, and scales nested shape dimensions.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.runtime.BinaryOp;
import com.dalteria.searchai.inference.core.runtime.UnaryOp;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Function;

/// Internal helpers for the eager [Tensor] public facade.
final class EagerTensorOps {
    /**
     * Prefix of the IllegalArgumentException message thrown for unsupported scalar types in
     * applyWithScalar.
     */
    private static final String MESSAGE_PREFIX;

    /// Decoded once at class load.
    static {
        char[] chars = "".toCharArray();
        int key = 116;
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 14;
                    break;
                case 4:
                    mask = 54;
                    break;
                case 5:
                    mask = 20;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        MESSAGE_PREFIX = new String(chars).intern();
    }

    /**
     * Tensor.ir() calls this for every operation. The identity function means the result is
     * whatever IRContext Tracer.withRequiredIROps supplies.
     */
    static IRContext createIrBuilder() {
        return Tracer.withRequiredIROps(context -> context);
    }

    /// Copies this tensor to another device via a memory-domain transfer.
    static Tensor moveToDevice(Tensor tensor, Device device) {
        // Materialising first forces any pending computation to run before the copy.
        MemoryView view = tensor.materialize();
        MemoryDomain srcDomain = Environment.runtimeFor(tensor.device()).memoryDomain();
        MemoryDomain dstDomain = Environment.runtimeFor(device).memoryDomain();
        // The destination is freshly allocated and row-major with the same type and shape, so the
        // copy is contiguous even when the source view was strided.
        MemoryView target = MemoryView.of(
                dstDomain.memoryAllocator().allocateMemory(tensor.dataType(), tensor.shape()),
                tensor.dataType(),
                Layout.rowMajor(tensor.shape()));
        MemoryDomain.copy(srcDomain, view, dstDomain, target);
        return Tensor.of(target);
    }

    /// Broadcasts a scalar operand to the shape of a non-scalar `other`;
    /// constant operands are re-created at the full shape instead.
    private static Tensor broadcastLike(Tensor tensor, Tensor other) {
        // Only a scalar paired with a non-scalar changes. A constant scalar is rebuilt as a full
        // tensor with its value and type; for example, constant 2.0 against shape [3,4] becomes
        // full(2.0,[3,4]). Any other scalar becomes a broadcast view.
        return !tensor.isScalar() || other.isScalar()
                ? tensor
                : TensorViews.findOperation(tensor)
                        .filter(ConstantTensor.class::isInstance)
                        .map(ConstantTensor.class::cast)
                        .map(op -> Tensor.full(op.value(), op.dataType(), other.shape()))
                        .orElseGet(() -> tensor.broadcast(other.shape()));
    }

    /// Index tensor along an axis (0,1,2…) on the given shape.
    static Tensor axisIndices(Shape shape, int axis) {
        // For example, shape [2,3] and axis 1 give dims [1,3], so iota(3) is viewed as [[0,1,2]]
        // and broadcast, making every row 0,1,2.
        long[] dims = new long[shape.rank()];
        Arrays.fill(dims, 1);
        dims[axis] = shape.flatAt(axis);
        return Tensor.iota(shape.flatAt(axis), DataType.I64)
                .view(Shape.flat(dims))
                .broadcast(shape);
    }

    static Tensor toFloat32(Tensor tensor) {
        // Only FP16 and BF16 are widened. Every other type, integers included, is returned
        // unchanged.
        return (tensor.dataType() == DataType.FP16 || tensor.dataType() == DataType.BF16) ? tensor.cast(DataType.FP32)
                : tensor;
    }

    static Tensor broadcastAndApply(Tensor tensor, Tensor other,
            BiFunction<Tensor, Tensor, Tensor> tracingOp,
            BiFunction<Tensor, Tensor, Tensor> tracedOp) {
        // Each side is broadcast against the other, and only a scalar operand actually changes.
        Tensor lhs = broadcastLike(tensor, other);
        Tensor rhs = broadcastLike(other, tensor);
        // Inside a trace the IR op is appended directly. Outside one, Tracer.trace builds and runs
        // a new trace.
        if (Tracer.isTracing()) {
            return tracingOp.apply(lhs, rhs);
        } else {
            return Tracer.trace(lhs, rhs, tracedOp);
        }
    }

    /// Applies `binOp(tensor, scalar-as-tensor)`, dispatching the scalar
    /// widening by each supported `Number` subtype
    static Tensor applyWithScalar(Tensor tensor, Number scalar,
            BiFunction<Tensor, Tensor, Tensor> binOp) {
        // Each supported Number subtype becomes a full tensor of this tensor's shape, using the
        // matching Tensor.full overload. Any other subtype throws.
        Tensor scalarTensor = switch (scalar) {
            case Integer i -> Tensor.full(i.intValue(), tensor.shape());
            case Long l -> Tensor.full(l.longValue(), tensor.shape());
            case Float f -> Tensor.full(f.floatValue(), tensor.shape());
            case Double d -> Tensor.full(d.doubleValue(), tensor.shape());
            default -> throw new IllegalArgumentException(
                    MESSAGE_PREFIX + String.valueOf(scalar.getClass()));
        };
        return binOp.apply(tensor, scalarTensor);
    }

    static Tensor dispatchBinary(Tensor tensor, Tensor other,
            BinaryOp binaryOp, BiFunction<Tensor, Tensor, Tensor> tracingOp,
            BiFunction<Tensor, Tensor, Tensor> tracedOp) {
        // Falls back to tracing when no kernel is registered, when already tracing, when the
        // devices differ, or when the kernel declines by returning null.
        return KernelRegistry.findBinaryKernel(tensor, other, binaryOp)
                .orElseGet(() -> broadcastAndApply(tensor, other, tracingOp, tracedOp));
    }

    static Tensor dispatchBinaryVariant(Tensor tensor, Tensor other,
            BinaryOp variantOp, BiFunction<Tensor, Tensor, Tensor> tracingOp,
            BiFunction<Tensor, Tensor, Tensor> tracedOp) {
        // Same fallback as dispatchBinary, but looks the kernel up in the alternate table.
        return KernelRegistry.findAlternateBinaryKernel(tensor, other, variantOp)
                .orElseGet(() -> broadcastAndApply(tensor, other, tracingOp, tracedOp));
    }

    static Tensor dispatchUnary(Tensor tensor, UnaryOp unaryOp,
            Function<Tensor, Tensor> tracingOp, Function<Tensor, Tensor> tracedOp) {
        return KernelRegistry.findUnaryKernel(tensor, unaryOp)
                .orElseGet(() -> Tracer.isTracing() ? tracingOp.apply(tensor) : Tracer.trace(tensor, tracedOp::apply));
    }

    static Tensor dispatchCast(Tensor tensor, DataType dtype,
            BiFunction<Tensor, DataType, Tensor> tracingOp,
            BiFunction<Tensor, DataType, Tensor> tracedOp) {
        // A same-type cast returns this tensor itself, with no kernel or IR node.
        return tensor.dataType() == dtype ? tensor
                : KernelRegistry.findCastKernel(tensor, dtype)
                        .orElseGet(() -> Tracer.isTracing() ? tracingOp.apply(tensor, dtype)
                                : Tracer.trace(tensor, t -> tracedOp.apply(t, dtype)));
    }

    static Tensor dispatchIntegerBinary(
            Tensor tensor,
            Tensor other,
            String opName,
            BinaryOp binaryOp,
            BiFunction<Tensor, Tensor, Tensor> tracingOp,
            BiFunction<Tensor, Tensor, Tensor> tracedOp) {
        DataTypeChecks.requireIntegralOrBoolPair(tensor.dataType(), other.dataType(), opName);
        // The right operand is coerced to I32 unless it already is.
        Tensor rhs = other.dataType() == DataType.I32 ? other : other.cast(DataType.I32);
        // Kernel lookup happens only when the left side is I32 too. For example, I64 with I64
        // casts the right side to I32, the types then differ, and the call goes straight to
        // broadcastAndApply.
        return tensor.dataType() == rhs.dataType()
                ? dispatchBinary(tensor, rhs, binaryOp, tracingOp, tracedOp)
                : broadcastAndApply(tensor, rhs, tracingOp, tracedOp);
    }

    /// Scales the leading dimension of each mode by the matching source dimension.
    static Shape reshapeDims(Shape shape, long[] sourceDims, long[] targetDims) {
        // A flat shape is replaced wholesale by targetDims. A nested shape keeps its modes and
        // scales each one.
        if (shape.isFlat()) return Shape.flat(targetDims);
        var modes = new Shape[shape.rank()];
        for (int i = 0; i < modes.length; i++)
            modes[i] = expandLeadingDim(shape.modeAt(i), sourceDims[i]);
        return Shape.of(modes);
    }

    private static Shape expandLeadingDim(Shape mode, long previousLeadingDimension) {
        // A factor of 1 returns the mode unchanged.
        if (previousLeadingDimension == 1L) return mode;

        long[] dims = mode.toArray();
        // For example, mode [4,8] with source dimension 3 becomes [12,8]. multiplyExact throws
        // ArithmeticException on long overflow instead of wrapping.
        dims[0] = Math.multiplyExact(dims[0], previousLeadingDimension);
        return mode.isFlat()
                ? Shape.flat(dims)
                : Shape.template(mode, dims);
    }
}
