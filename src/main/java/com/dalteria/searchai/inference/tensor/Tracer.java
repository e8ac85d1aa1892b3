/*
 * Runs tensor code once under a scoped IR context so that operations record TIR nodes, then wraps
 * the resulting graph in an executor-backed tensor. First, collectInputs lowers each input to a
 * TIR node: a scalar input, an iota, a uniform random op, a broadcast scalar constant or a plain
 * tensor input. It pairs each node with a NodeTensor placeholder. callScoped then binds a fresh
 * TirTensorOps and runs the body on those placeholders, and the output's node plus the input nodes
 * form the graph. trace binds the graph to the given inputs at once, while traceFunction returns a
 * function that binds new input values to the same graph on each call.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.ir.tir.IotaConstant;
import com.dalteria.searchai.inference.core.ir.tir.RandomUniformOp;
import com.dalteria.searchai.inference.core.ir.tir.ScalarConstant;
import com.dalteria.searchai.inference.core.ir.tir.ScalarInput;
import com.dalteria.searchai.inference.core.ir.tir.TIRGraph;
import com.dalteria.searchai.inference.core.ir.tir.TIRNode;
import com.dalteria.searchai.inference.core.ir.tir.TensorInput;
import com.dalteria.searchai.inference.core.random.RandomAlgorithms;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Entry point for lowering eager tensor code into {@link TIRGraph}s.
 *
 * <p>The tracer builds placeholder tensors for the inputs, runs the
 * graph-building closure with {@link TirTensorOps} bound as the current IR
 * context, and wraps the resulting graph in a tensor.
 */
public final class Tracer {
    /**
     * Created last in the static initializer, and bound only while a callScoped body runs.
     */
    private static final ScopedValue<IRContext> scope;

    private Tracer() {}

    /**
     * True only while a callScoped body is running on the current thread.
     */
    public static boolean isTracing() {
        return scope.isBound();
    }

    /**
     * Throws IllegalStateException outside a trace rather than returning null.
     */
    static IRContext currentContext() {
        if (!scope.isBound()) {

            throw new IllegalStateException(sym(7));

        }

        return scope.get();

    }

    /**
     * body is checked before the context, so a null body fails with NullPointerException even
     * outside a trace.
     */
    public static <T> T withRequiredIROps(
            Function<IRContext, T> body
    ) {

        Objects.requireNonNull(body, sym(8));

        return body.apply(currentContext());

    }

    /**
     * Each call binds a new TirTensorOps, so no IR state carries over from one trace to the next.
     * Runtime exceptions pass through unchanged, and checked ones from the scoped call are wrapped
     * in IllegalStateException.
     */
    static <T> T callScoped(Supplier<T> callable) {
        Objects.requireNonNull(callable, sym(0));
        try {
            return ScopedValue.where(scope, new TirTensorOps()).call(callable::get);
        } catch (RuntimeException expected) {
            throw expected;
        } catch (Exception cause) {
            throw new IllegalStateException(sym(3), cause);
        }
    }

    public static Tensor trace(Tensor input, Function<Tensor, Tensor> body) {
        return trace(List.of(input), args -> body.apply(args.get(0)));
    }

    public static Tensor trace(Tensor lhs, Tensor rhs, BiFunction<Tensor, Tensor, Tensor> body) {
        Objects.requireNonNull(lhs, sym(4));
        Objects.requireNonNull(rhs, sym(2));
        Objects.requireNonNull(body, sym(6));
        return trace(List.of(lhs, rhs), args -> body.apply(args.get(0), args.get(1)));
    }

    /**
     * With no inputs, the graph has no input nodes, so the output must come from ops or constants
     * built inside the body.
     */
    public static Tensor trace(Supplier<Tensor> body) {
        return trace(List.of(), args -> body.get());
    }

    /**
     * The body gets a mutable copy of the placeholders, so any changes it makes leave lowered
     * untouched. The result's type, layout and device are taken from the traced output, and the
     * executor is tied to the original inputs by position.
     */
    public static Tensor trace(List<Tensor> inputs, Function<List<Tensor>, Tensor> body) {
        LoweredGraph lowered = collectInputs(inputs);
        List<TIRNode> inputNodes = lowered.nodes();
        Tensor output = callScoped(() -> body.apply(new ArrayList<>(lowered.tensors())));
        TIRNode rendered = TensorViews.toTirNode(output);
        TIRGraph graph = new TIRGraph(inputNodes, List.of(rendered));
        return TensorFactory.fromStorage(new TirGraphExecutor(graph, inputs), output.dataType(), output.layout(), output.device());
    }

    /**
     * The returned supplier reuses the single trace and builds a new executor with an empty input
     * list on each call.
     */
    public static Supplier<Tensor> traceFunction(Supplier<Tensor> body) {
        Function<List<Tensor>, Tensor> traced = traceFunction(List.of(), args -> body.get());
        return () -> traced.apply(List.of());
    }

    public static Function<Tensor, Tensor> traceFunction(Tensor input, Function<Tensor, Tensor> body) {
        Function<List<Tensor>, Tensor> traced = traceFunction(List.of(input), args -> body.apply(args.get(0)));
        return value -> traced.apply(List.of(value));
    }

    public static BiFunction<Tensor, Tensor, Tensor> traceFunction(Tensor lhs, Tensor rhs, BiFunction<Tensor, Tensor, Tensor> body) {

        Objects.requireNonNull(lhs, sym(5));
        Objects.requireNonNull(rhs, sym(1));
        Objects.requireNonNull(body, sym(8));
        Function<List<Tensor>, Tensor> traced = traceFunction(List.of(lhs, rhs), args -> body.apply(args.get(0), args.get(1)));
        return (leftValue, rightValue) -> traced.apply(List.of(leftValue, rightValue));
    }

    /**
     * The body runs only once, here. Each call of the returned function builds a new executor over
     * the same graph. Later values take the positions of the traced inputs, while the graph's
     * nodes keep the types and layouts seen at trace time.
     */
    public static Function<List<Tensor>, Tensor> traceFunction(List<Tensor> inputs, Function<List<Tensor>, Tensor> body) {
        LoweredGraph lowered = collectInputs(inputs);
        List<TIRNode> inputNodes = lowered.nodes();
        Tensor output = callScoped(() -> body.apply(new ArrayList<>(lowered.tensors())));
        TIRNode rendered = TensorViews.toTirNode(output);
        TIRGraph graph = new TIRGraph(inputNodes, List.of(rendered));
        DataType outputDataType = output.dataType();
        Layout outputLayout = output.layout();
        Device outputDevice = output.device();
        return inputValues -> TensorFactory.fromStorage(new TirGraphExecutor(graph, inputValues), outputDataType, outputLayout, outputDevice);
    }

    /**
     * Every input, whatever node it becomes, keeps its list index. That keeps TensorInput and
     * ScalarInput indices aligned with the executor's input list.
     */
    private static LoweredGraph collectInputs(List<Tensor> tensors) {
        List<TIRNode> nodes = new ArrayList<>();
        List<Tensor> rebuilt = new ArrayList<>();
        for (int index = 0; index < tensors.size(); index++) {
            Tensor tensor = tensors.get(index);
            TIRNode node;
            // An all-zero stride means one value repeated across the shape; a [3, 4] tensor with
            // strides [0, 0] is an example. Such a tensor becomes a ScalarInput only when the
            // device's runtime reports native alias support.
            if (tensor.layout().stride().isAllZeros()
                    && Environment.runtimeFor(tensor.device()).supportsNativeRuntimeAlias()) {
                node = new ScalarInput(index, tensor.dataType(), tensor.shape());
            } else if (!TensorViews.isConstant(tensor) && TensorViews.findOperation(tensor).isPresent()) {
                Operation constant = TensorViews.findOperation(tensor).orElseThrow();
                if (constant instanceof ArangeOp arange) {
                    // An arange of count 5 becomes an iota with flat shape [5], whatever the
                    // tensor's layout.
                    node = new IotaConstant(arange.count(), tensor.dataType(), Shape.flat(arange.count()));
                } else if (constant instanceof ShapedRandomTensor random) {
                    // The random key is passed as the two values that key0 and key1 derive from
                    // it, together with the recorded shape and type.
                    node = new RandomUniformOp(
                            random.getShape(),
                            random.getDataType(),
                            RandomAlgorithms.key0(random.getRandomKey()),
                            RandomAlgorithms.key1(random.getRandomKey())
                    );
                } else if (constant instanceof ConstantTensor scalarTensor) {
                    // The scalar's raw bits are broadcast over the tensor's layout shape.
                    node = ScalarConstant.broadcast(scalarTensor.rawBits(), scalarTensor.dataType(), tensor.layout().shape());
                } else {
                    node = new TensorInput(index, tensor.dataType(), tensor.layout());
                }
            } else {
                node = new TensorInput(index, tensor.dataType(), tensor.layout());
            }
            nodes.add(node);
            // The placeholder reports the original tensor's device, so ops traced on it see the
            // same device.
            rebuilt.add(new NodeTensor(node, tensor.device()));
        }
        return new LoweredGraph(nodes, rebuilt);
    }

    /**
     * Valid indices run from 0 to 8, matching the nine-entry table.
     */
    private static String sym(int index) {
        return parts[index];
    }

    /**
     * Public and static, so any caller replaces the value returned by getMarker and traceId for
     * all later readers.
     */
    public static void setMarker(String marker) {
        Tracer.marker = marker;
    }

    public static String getMarker() {
        return marker;
    }

    /** Identifier of the tracing session the shape helpers check; set when this class loads. */
    static String traceId() {
        return marker;
    }

    /**
     * Set first by the static initializer, then replaced by any call to setMarker.
     */
    private static String marker;
    private static final String[] parts;

    // Message texts are stored masked in two length-prefixed tables and unmasked at class load.
    static {
        String[] temp = new String[9];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\b';
        // The marker is set before the message tables are read.
        setMarker("");
        int key = 23;
        boolean secondBlob = false;
        int position = -1;
        // Reads length-prefixed chunks exactly as in MemoryTensor: the first table uses key 23 and
        // a first length of 8, and the second uses key 108 and its own first length.
        while (true) {
            position++;
            temp[count++] = decode(blob.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            chunkLength = '#';
            position = -1;
            key = 108;
            secondBlob = true;
        }
        parts = temp;
        // Created after the message table, so every failure message is ready before any trace can
        // be bound.
        scope = ScopedValue.newInstance();
    }

    /**
     * Uses the same XOR scheme with Tracer's own masks. With key 23, index 0 uses mask 125 and
     * XORs with 23 ^ 125 = 106.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 76;
                    break;
                case 4:
                    mask = 54;
                    break;
                case 5:
                    mask = 33;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
