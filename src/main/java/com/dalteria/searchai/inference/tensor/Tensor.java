/*
 * Public tensor facade. Creation methods delegate to TensorFactory. Arithmetic, reductions and
 * view methods go through the private binary and unary helpers into EagerTensorOps, which tries a
 * device kernel and otherwise traces the IRContext lambda. Methods passing a null op code skip
 * kernel lookup and are always traced.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.impl.ViewTransforms;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.runtime.BinaryOp;
import com.dalteria.searchai.inference.core.runtime.UnaryOp;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * An n-dimensional array on a device. Operations are lazy: outside a trace each one is traced
 * into IR and compiled for the tensor's device when its value is needed ({@link #materialize()});
 * inside a trace they extend the IR being built.
 */
public interface Tensor {

    DataType dataType();

    Layout layout();

    Device device();

    /** The tensor's value in memory, computing it if needed. */
    MemoryView<?> materialize();

    /**
     * The shape always comes from the current layout, so a BufferTensor reports its actual shape
     * once materialised.
     */
    default Shape shape() {
        return layout().shape();
    }

    default boolean isScalar() {
        return shape().isScalar();
    }

    // ----- creation -----

    static Tensor of(MemoryView<?> view) {
        return TensorFactory.fromView(view);
    }

    static Tensor scalar(int value) {
        return TensorFactory.scalar(value);
    }

    static Tensor scalar(long value) {
        return TensorFactory.scalar(value);
    }

    static Tensor scalar(float value) {
        return TensorFactory.scalar(value);
    }

    static Tensor scalar(double value) {
        return TensorFactory.scalar(value);
    }

    static Tensor scalar(double value, DataType dataType) {
        return TensorFactory.scalar(value, dataType);
    }

    static Tensor scalar(long value, DataType dataType) {
        return TensorFactory.scalar(value, dataType);
    }

    static Tensor full(int value, Shape shape) {
        return TensorFactory.full(value, shape);
    }

    static Tensor full(long value, Shape shape) {
        return TensorFactory.full(value, shape);
    }

    static Tensor full(float value, Shape shape) {
        return TensorFactory.full(value, shape);
    }

    static Tensor full(double value, Shape shape) {
        return TensorFactory.full(value, shape);
    }

    /**
     * Takes the data type explicitly instead of inferring it from the value's Java type.
     */
    static Tensor full(Number value, DataType dataType, Shape shape) {
        return TensorFactory.full(value, dataType, shape);
    }

    static Tensor zeros(DataType dataType, Shape shape) {
        return TensorFactory.zeros(dataType, shape);
    }

    static Tensor ones(DataType dataType, Shape shape) {
        return TensorFactory.ones(dataType, shape);
    }

    /** {@code 0 .. end-1} as I64. */
    static Tensor iota(long end) {
        return TensorFactory.iota(end);
    }

    static Tensor iota(long end, DataType dataType) {
        return TensorFactory.iotaOfType(end, dataType);
    }

    static Tensor of(float... values) {
        return TensorFactory.fromFloats(values);
    }

    static Tensor of(float[] values, Shape shape) {
        return TensorFactory.fromFloats(values, shape);
    }

    static Tensor of(double... values) {
        return TensorFactory.fromDoubles(values);
    }

    static Tensor of(int... values) {
        return TensorFactory.fromInts(values);
    }

    static Tensor of(long... values) {
        return TensorFactory.fromLongs(values);
    }

    static Tensor of(boolean... values) {
        return TensorFactory.fromBooleans(values);
    }

    /**
     * The signature requires at least two tensors.
     */
    static Tensor concat(int axis, Tensor first, Tensor second, Tensor... rest) {
        return TensorFactory.concat(axis, first, second, rest);
    }

    static Tensor stack(int axis, Tensor first, Tensor second, Tensor... rest) {
        return TensorFactory.stack(axis, first, second, rest);
    }

    // ----- elementwise -----

    private static IRContext ir() {
        // Fetched afresh each time a lambda runs, so inside a trace the current context is used.
        return EagerTensorOps.createIrBuilder();
    }

    /**
     * A null op skips kernel lookup. The same IR lambda serves both the in-trace and new-trace
     * paths.
     */
    private Tensor binary(Tensor other, BinaryOp op, BiFunction<Tensor, Tensor, Tensor> ir) {
        return op == null
                ? EagerTensorOps.broadcastAndApply(this, other, ir, ir)
                : EagerTensorOps.dispatchBinary(this, other, op, ir, ir);
    }

    private Tensor unary(UnaryOp op, Function<Tensor, Tensor> ir) {
        // With no op code, the lambda is applied directly inside a trace, and otherwise wrapped in
        // a new trace.
        return op == null
                ? (Tracer.isTracing() ? ir.apply(this) : Tracer.trace(this, ir))
                : EagerTensorOps.dispatchUnary(this, op, ir, ir);
    }

    default Tensor add(Tensor other) {
        return binary(other, BinaryOp.ADD, (a, b) -> ir().add(a, b));
    }

    default Tensor subtract(Tensor other) {
        return binary(other, BinaryOp.SUBTRACT, (a, b) -> ir().subtract(a, b));
    }

    default Tensor multiply(Tensor other) {
        return binary(other, BinaryOp.MULTIPLY, (a, b) -> ir().multiply(a, b));
    }

    default Tensor divide(Tensor other) {
        return binary(other, BinaryOp.DIVIDE, (a, b) -> ir().divide(a, b));
    }

    default Tensor min(Tensor other) {
        return binary(other, BinaryOp.MIN, (a, b) -> ir().min(a, b));
    }

    default Tensor max(Tensor other) {
        return binary(other, BinaryOp.MAX, (a, b) -> ir().max(a, b));
    }

    /**
     * The number becomes a full tensor of this shape, then goes through add with kernel lookup.
     * For example, t.add(2) adds Tensor.full(2, t.shape()).
     */
    default Tensor add(Number value) {
        return EagerTensorOps.applyWithScalar(this, value, Tensor::add);
    }

    default Tensor subtract(Number value) {
        return EagerTensorOps.applyWithScalar(this, value, Tensor::subtract);
    }

    default Tensor multiply(Number value) {
        return EagerTensorOps.applyWithScalar(this, value, Tensor::multiply);
    }

    default Tensor divide(Number value) {
        return EagerTensorOps.applyWithScalar(this, value, Tensor::divide);
    }

    /** Elements limited to {@code [min, max]}. */
    default Tensor clip(Number min, Number max) {
        // Applies max with min first, then min with max. For 5 and clip(0,3): max(5,0)=5, then
        // min(5,3)=3. When min exceeds max, every element ends at max.
        return EagerTensorOps.applyWithScalar(EagerTensorOps.applyWithScalar(this, min, Tensor::max), max, Tensor::min);
    }

    default Tensor bitwiseAnd(Tensor other) {
        // The operand types are checked as integral or bool, with the name used in error messages,
        // and the right side is coerced to I32.
        return EagerTensorOps.dispatchIntegerBinary(this, other, "bitwiseAnd", BinaryOp.BITWISE_AND, (a, b) -> ir().bitwiseAnd(a, b), (a, b) -> ir().bitwiseAnd(a, b));
    }

    default Tensor bitwiseOr(Tensor other) {
        return EagerTensorOps.dispatchIntegerBinary(this, other, "bitwiseOr", BinaryOp.BITWISE_OR, (a, b) -> ir().bitwiseOr(a, b), (a, b) -> ir().bitwiseOr(a, b));
    }

    default Tensor bitwiseXor(Tensor other) {
        return EagerTensorOps.dispatchIntegerBinary(this, other, "bitwiseXor", BinaryOp.BITWISE_XOR, (a, b) -> ir().bitwiseXor(a, b), (a, b) -> ir().bitwiseXor(a, b));
    }

    default Tensor leftShift(Tensor other) {
        return EagerTensorOps.dispatchIntegerBinary(this, other, "leftShift", BinaryOp.LEFT_SHIFT, (a, b) -> ir().leftShift(a, b), (a, b) -> ir().leftShift(a, b));
    }

    default Tensor rightShift(Tensor other) {
        return EagerTensorOps.dispatchIntegerBinary(this, other, "rightShift", BinaryOp.RIGHT_SHIFT, (a, b) -> ir().rightShift(a, b), (a, b) -> ir().rightShift(a, b));
    }

    default Tensor rightShiftUnsigned(Tensor other) {
        return EagerTensorOps.dispatchIntegerBinary(this, other, "rightShiftUnsigned", BinaryOp.RIGHT_SHIFT_UNSIGNED,
                (a, b) -> ir().rightShiftUnsigned(a, b), (a, b) -> ir().rightShiftUnsigned(a, b));
    }

    default Tensor logicalAnd(Tensor other) {
        // Logical ops pass no op code, so they never use a kernel.
        return binary(other, null, (a, b) -> ir().logicalAnd(a, b));
    }

    default Tensor logicalOr(Tensor other) {
        return binary(other, null, (a, b) -> ir().logicalOr(a, b));
    }

    default Tensor logicalXor(Tensor other) {
        return binary(other, null, (a, b) -> ir().logicalXor(a, b));
    }

    default Tensor equal(Tensor other) {
        return binary(other, null, (a, b) -> ir().equal(a, b));
    }

    default Tensor lessThan(Tensor other) {
        return binary(other, null, (a, b) -> ir().lessThan(a, b));
    }

    default Tensor greaterThanOrEqual(Tensor other) {
        // Defined as the negation of lessThan, so it traces two operations.
        return lessThan(other).logicalNot();
    }

    /** Elementwise {@code this ? trueValue : falseValue}; this tensor must be BOOL. */
    default Tensor where(Tensor trueValue, Tensor falseValue) {
        if (Tracer.isTracing()) {
            return ir().where(this, trueValue, falseValue);
        }
        // All three operands enter one trace through the list overload.
        return Tracer.trace(java.util.List.of(this, trueValue, falseValue), t -> ir().where(t.get(0), t.get(1), t.get(2)));
    }

    default Tensor negate() {
        return unary(UnaryOp.NEGATE, x -> ir().negate(x));
    }

    default Tensor abs() {
        return unary(UnaryOp.ABS, x -> ir().abs(x));
    }

    default Tensor exp() {
        return unary(UnaryOp.EXP, x -> ir().exp(x));
    }

    default Tensor log() {
        return unary(UnaryOp.LOG, x -> ir().log(x));
    }

    default Tensor sqrt() {
        return unary(UnaryOp.SQRT, x -> ir().sqrt(x));
    }

    default Tensor sin() {
        return unary(UnaryOp.SIN, x -> ir().sin(x));
    }

    default Tensor cos() {
        return unary(UnaryOp.COS, x -> ir().cos(x));
    }

    default Tensor tanh() {
        return unary(UnaryOp.TANH, x -> ir().tanh(x));
    }

    default Tensor reciprocal() {
        return unary(UnaryOp.RECIPROCAL, x -> ir().reciprocal(x));
    }

    default Tensor bitwiseNot() {
        return unary(UnaryOp.BITWISE_NOT, x -> ir().bitwiseNot(x));
    }

    default Tensor logicalNot() {
        return unary(null, x -> ir().logicalNot(x));
    }

    default Tensor cast(DataType dataType) {
        // Casting to the current type returns this tensor unchanged.
        return EagerTensorOps.dispatchCast(this, dataType, (x, t) -> ir().cast(x, t), (x, t) -> ir().cast(x, t));
    }

    // ----- reductions -----

    default Tensor sum(int axis, int... axes) {
        // No accumulator type is given, and reduced axes are dropped.
        return sum(null, false, axis, axes);
    }

    default Tensor sum(DataType accumulatorType, boolean keepDims, int axis, int... axes) {
        return unary(null, x -> ir().sum(x, accumulatorType, keepDims, axis, axes));
    }

    /** Sum of all elements. */
    default Tensor sum() {
        // Passes the tensor's own type as the accumulator.
        return unary(null, x -> ir().sum(x, x.dataType()));
    }

    default Tensor product(DataType accumulatorType, boolean keepDims, int axis, int... axes) {
        return unary(null, x -> ir().product(x, accumulatorType, keepDims, axis, axes));
    }

    default Tensor max(boolean keepDims, int axis, int... axes) {
        return unary(null, x -> ir().max(x, keepDims, axis, axes));
    }

    default Tensor min(boolean keepDims, int axis, int... axes) {
        return unary(null, x -> ir().min(x, keepDims, axis, axes));
    }

    default Tensor dot(Tensor other) {
        // No accumulator type is given to the IR dot.
        return binary(other, null, (a, b) -> ir().dot(a, b, null));
    }

    default Tensor matmul(Tensor other) {
        return binary(other, null, (a, b) -> ir().matmul(a, b));
    }

    default Tensor batchedMatmul(Tensor other) {
        return binary(other, null, (a, b) -> ir().batchedMatmul(a, b));
    }

    default Tensor gather(Tensor indices, int axis) {
        if (Tracer.isTracing()) {
            return ir().gather(this, indices, axis);
        }
        // The indices are traced as the second operand, and the axis is captured by the lambda.
        return Tracer.trace(this, indices, (a, b) -> ir().gather(a, b, axis));
    }

    // ----- views and movement -----

    default Tensor view(Shape shape) {
        return unary(null, x -> ir().reshape(x, shape));
    }

    default Tensor broadcast(Shape shape) {
        // Equal shapes add no node, because IRContext.broadcast returns its input then.
        return unary(null, x -> ir().broadcast(x, shape));
    }

    default Tensor expand(Shape shape) {
        return unary(null, x -> ir().viewTransform(x, ViewTransforms.expand(x.layout(), shape)));
    }

    default Tensor permute(int... order) {
        return unary(null, x -> ir().viewTransform(x, ViewTransforms.permute(x.layout(), order)));
    }

    default Tensor transpose(int axis0, int axis1) {
        return unary(null, x -> ir().viewTransform(x, ViewTransforms.transpose(x.layout(), axis0, axis1)));
    }

    default Tensor unsqueeze(int axis) {
        return unary(null, x -> ir().viewTransform(x, ViewTransforms.unsqueeze(x.layout(), axis)));
    }

    default Tensor slice(int axis, long from, long to) {
        // Step 1 takes every element from from up to to.
        return slice(axis, from, to, 1);
    }

    default Tensor slice(int axis, long from, long to, long step) {
        return unary(null, x -> ir().viewTransform(x, ViewTransforms.slice(x.layout(), x.dataType(), axis, from, to, step)));
    }

    default Tensor contiguous() {
        return unary(null, x -> ir().contiguous(x));
    }

    /** Copy of this tensor on {@code device} (this tensor when already there). */
    default Tensor to(Device device) {
        // On the same device this tensor itself is returned with no copy. Otherwise it is
        // materialised and copied into fresh row-major memory.
        return device().equals(device) ? this : EagerTensorOps.moveToDevice(this, device);
    }
}
