/*
 * Turns a LIR graph into the text of one C-like kernel function. generate() resets the per-run
 * state and lets the subclass bind arguments in emitProlog. It then walks the graph body, either
 * as one flat parallel loop or as serial statements, and wraps the result in the subclass's
 * preamble and declaration. Names registered during the prolog (buffer bindings and scalar input
 * expressions) are what Store, SLoad and SInput rendering look up later, so the prolog must bind
 * everything the body touches. Expressions are rendered recursively into strings, and statements
 * are appended line by line to a shared body at the current indent.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.ir.lir.Block;
import com.dalteria.searchai.inference.core.ir.lir.BufferRef;
import com.dalteria.searchai.inference.core.ir.lir.IBinary;
import com.dalteria.searchai.inference.core.ir.lir.IConst;
import com.dalteria.searchai.inference.core.ir.lir.IFromScalar;
import com.dalteria.searchai.inference.core.ir.lir.IVar;
import com.dalteria.searchai.inference.core.ir.lir.LIRExprNode;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.LIRInput;
import com.dalteria.searchai.inference.core.ir.lir.SBinary;
import com.dalteria.searchai.inference.core.ir.lir.SCast;
import com.dalteria.searchai.inference.core.ir.lir.SConst;
import com.dalteria.searchai.inference.core.ir.lir.SFromIndex;
import com.dalteria.searchai.inference.core.ir.lir.SInput;
import com.dalteria.searchai.inference.core.ir.lir.SLoad;
import com.dalteria.searchai.inference.core.ir.lir.SRef;
import com.dalteria.searchai.inference.core.ir.lir.STernary;
import com.dalteria.searchai.inference.core.ir.lir.SUnary;
import com.dalteria.searchai.inference.core.ir.lir.ScalarInput;
import com.dalteria.searchai.inference.core.ir.lir.Store;
import com.dalteria.searchai.inference.core.ir.lir.StructuredFor;
import com.dalteria.searchai.inference.core.ir.lir.Yield;
import com.dalteria.searchai.inference.core.ir.lir.scratch.ScratchLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Renders an {@link LIRGraph} as one C-like kernel function. Subclasses supply the dialect: type
 * names, literals, casts, buffer access, the kernel declaration and the argument prolog; this class
 * walks the loop nest and renders expressions and statements.
 */
public abstract class CLikeLirSourceGenerator {

    /** A buffer and the name it is reached by inside the kernel. */
    public static final class BufferBinding {
        public final BufferRef buffer;
        public final String name;

        public BufferBinding(BufferRef buffer, String name) {
            this.buffer = buffer;
            this.name = name;
        }
    }

    /** Receives each scratch buffer with its byte offset in the workspace. */
    @FunctionalInterface
    protected interface ScratchBinder {
        /**
         * The index counts scratch buffers from 0 in the order scratchLayout.offsets() iterates,
         * so it can name consecutive kernel arguments.
         */
        void bind(BufferRef buffer, long byteOffset, int index);
    }

    private final LIRGraph graph;
    private final ScratchLayout scratchLayout;
    private final String kernelName;
    /**
     * Filled by registerBuffer during the prolog and read by binding() for every Store and SLoad;
     * it is not cleared between generate calls.
     */
    private final Map<BufferRef, BufferBinding> buffers = new HashMap<>();
    /**
     * Keyed by scalar input id; each value is pasted verbatim wherever an SInput with that id is
     * rendered.
     */
    private final Map<Integer, String> scalarNames = new HashMap<>();
    /**
     * Replaced at the start of every generate call, so one instance can render more than once
     * without output piling up.
     */
    private StringBuilder body = new StringBuilder();
    private int indentLevel;
    /**
     * Counter behind nextTempName; reset per generate, so temp names are unique within one kernel.
     */
    private int temps;

    protected CLikeLirSourceGenerator(LIRGraph graph, ScratchLayout scratchLayout, String kernelName) {
        this.graph = graph;
        // A null layout is treated as empty, so emitScratchBindings then calls its binder zero
        // times.
        this.scratchLayout = scratchLayout == null ? ScratchLayout.empty() : scratchLayout;
        this.kernelName = kernelName;
    }

    /** The complete kernel source. */
    public String generate() {
        // Per-run state is reset here, but the buffer and scalar maps are kept; the prolog
        // re-registers over them.
        body = new StringBuilder();
        // Starts at 1 so body statements sit one level inside the function braces added at the
        // end.
        indentLevel = 1;
        temps = 0;
        // The prolog must run before any body emission, because binding() and SInput rendering
        // throw for names it has not registered.
        emitProlog();
        LIRExprNode root = graph.body();
        // The default hook declines, so unless a subclass emits a parallel form, the whole body is
        // emitted serially.
        if (!tryEmitParallelTopLevel(root)) {
            String guard = serialFallbackGuardCondition();
            // A null or empty guard emits the serial body unwrapped; otherwise it is nested one
            // indent level inside an if block.
            if (guard != null && !guard.isEmpty()) {
                addLine("if (" + guard + ") {");
                indent();
                emitNode(root);
                outdent();
                addLine("}");
            } else {
                emitNode(root);
            }
        }
        // The declaration is requested only after the body is complete. The output is the
        // preamble, then the declaration, then the body in braces.
        StringBuilder source = new StringBuilder();
        appendPreamble(source);
        source.append(kernelDeclaration()).append(" {\n").append(body).append("}\n");
        return source.toString();
    }

    // ----- dialect hooks -----

    protected abstract void appendPreamble(StringBuilder source);

    protected abstract String kernelDeclaration();

    /** Declares argument bindings; see {@link #emitInputs}, {@link #emitOutputs}, {@link #emitScratchBindings}. */
    protected abstract void emitProlog();

    /**
     * Returning true means the subclass has already emitted the whole root, and generate() skips
     * the serial path. Subclasses may implement this with emitParallelTopLevel.
     */
    protected boolean tryEmitParallelTopLevel(LIRExprNode root) {
        return false;
    }

    /** Condition under which the serial body runs (e.g. only the first thread), or null. */
    protected String serialFallbackGuardCondition() {
        return null;
    }

    /**
     * Handed to CLikeParallelLoopSupport by emitParallelTopLevel.
     */
    protected abstract CLikeParallelLoopSupport.LinearIdSpec linearIdSpec();

    protected abstract String indexTypeName();

    protected abstract String indexLiteral(long value);

    protected abstract String renderDataTypeToken(DataType type);

    /**
     * Receives a raw bit pattern in the type's own encoding; for example, FP32 one arrives as
     * Float.floatToRawIntBits(1f), as produced by oneBits.
     */
    protected abstract String renderScalarLiteralFromBits(long bits, DataType type);

    protected abstract String renderCastExpression(DataType sourceType, DataType targetType, String innerExpr);

    protected abstract String renderFloat32ConversionExpression(DataType sourceType, String innerExpr);

    protected abstract String renderFloat64ConversionExpression(DataType sourceType, String innerExpr);

    protected abstract String renderBufferReadExpression(BufferBinding buffer, DataType type, String byteOffsetExpr);

    /**
     * sourceType is the stored value's type and may differ from the buffer's type, so the dialect
     * can convert it, for example with storeValueExpr.
     */
    protected abstract String renderBufferWriteStatement(BufferBinding buffer, DataType type, String byteOffsetExpr,
                                                         String valueExpr, DataType sourceType);

    /**
     * Unsigned right shifts cast the left operand to this carrier type, shift, then cast back to
     * the operand type.
     */
    protected abstract String unsignedShiftCarrierTypeName(DataType type);

    protected abstract String float32MathFunctionName(String baseName);

    protected abstract String float64MathFunctionName(String baseName);

    // ----- helpers for subclasses -----

    protected final LIRGraph graph() {
        return graph;
    }

    protected final String kernelName() {
        return kernelName;
    }

    protected final void addLine(String line) {
        // A negative level is clamped to zero, so an extra outdent cannot make String.repeat
        // throw.
        body.append("    ".repeat(Math.max(indentLevel, 0))).append(line).append('\n');
    }

    protected final void indent() {
        indentLevel++;
    }

    protected final void outdent() {
        indentLevel--;
    }

    protected final String nextTempName() {
        return "t" + temps++;
    }

    protected final void emitInputs(BiConsumer<LIRInput, Integer> binder) {
        for (int i = 0; i < graph.inputs().size(); i++) {
            binder.accept(graph.inputs().get(i), i);
        }
    }

    protected final void emitOutputs(BiConsumer<BufferRef, Integer> binder) {
        for (int i = 0; i < graph.outputs().size(); i++) {
            binder.accept(graph.outputs().get(i), i);
        }
    }

    protected final void emitScratchBindings(ScratchBinder binder) {
        int index = 0;
        // Offsets are passed through as given; the index follows the map's iteration order.
        for (Map.Entry<BufferRef, Long> entry : scratchLayout.offsets().entrySet()) {
            binder.bind(entry.getKey(), entry.getValue(), index++);
        }
    }

    protected final BufferBinding registerBuffer(BufferRef buffer, String name) {
        BufferBinding binding = new BufferBinding(buffer, name);
        // Registering the same buffer again replaces its earlier name.
        buffers.put(buffer, binding);
        return binding;
    }

    protected final BufferBinding binding(BufferRef buffer) {
        BufferBinding binding = buffers.get(buffer);
        if (binding == null) {
            // Reached when a Store or SLoad names a buffer that the prolog never registered.
            throw new IllegalStateException("buffer " + buffer.id() + " is not bound");
        }
        return binding;
    }

    protected String inputBufferName(int index) {
        return "in" + index;
    }

    protected String outputBufferName(int index) {
        return "out" + index;
    }

    protected String scratchBufferName(int index) {
        return "scratch" + index;
    }

    protected final void bindReadOnlyInputBuffer(BufferRef buffer, int index) {
        registerBuffer(buffer, inputBufferName(index));
    }

    /** Makes {@link SInput} nodes of {@code input} read {@code expr}. */
    protected final void bindScalarInput(ScalarInput input, int index, String expr) {
        // A later call with the same input id replaces the earlier expression.
        scalarNames.put(input.id(), expr);
    }

    protected static ScalarInput requireScalarInput(LIRInput input) {
        if (input instanceof ScalarInput scalar) {
            return scalar;
        }
        throw new IllegalArgumentException("not a scalar input: " + input);
    }

    /** Emits the top-level loop nest as one flat parallel loop when its shape allows it. */
    protected final boolean emitParallelTopLevel(LIRExprNode root) {
        // Index zero and one are recognised only as literal IConst nodes. Callbacks into this
        // instance let the parallel path share the indent level, temp counter and statement
        // emission with the serial path.
        return CLikeParallelLoopSupport.emitParallelTopLevel(root, CLikeParallelLoopSupport.emitter(
                n -> n instanceof IConst c && c.value() == 0,
                n -> n instanceof IConst c && c.value() == 1,
                this::emitIndexExpr, this::nextTempName, this::addLine, this::indent, this::outdent, this::emitNode),
                linearIdSpec());
    }

    protected static String renderLiteralFromTypeModel(CLikeDataTypeModel model, long bits, DataType type) {
        return model.renderLiteral(bits, type);
    }

    /** C cast; BOOL targets test against zero, half types go through float. */
    protected final String renderStandardCastExpression(DataType sourceType, DataType targetType, String innerExpr) {
        // Identical types return the inner text with no cast at all.
        if (sourceType == targetType) {
            return innerExpr;
        }
        if (targetType == DataType.BOOL) {
            // Non-BOOL sources are compared with zero rather than truncated, so an FP32 value of
            // 0.5 becomes true.
            return "((" + renderDataTypeToken(targetType) + ")((" + innerExpr + ") != 0))";
        }
        // FP16 and BF16 sources bound for any type other than FP32 are first widened with the
        // float32 conversion hook and then cast. For example, FP16 to I32 becomes a cast applied
        // to conv(x).
        if (isHalf(sourceType) && targetType != DataType.FP32) {
            innerExpr = renderFloat32ConversionExpression(sourceType, innerExpr);
        }
        return "((" + renderDataTypeToken(targetType) + ")(" + innerExpr + "))";
    }

    protected static String byteOffsetPointer(String bytePointerType, String bufferName, String byteOffsetExpr) {
        return "((" + bytePointerType + ")" + bufferName + " + (" + byteOffsetExpr + "))";
    }

    protected static String derefRead(String elementType, String pointerExpr) {
        return "(*(" + elementType + "*)" + pointerExpr + ")";
    }

    protected static String derefWrite(String elementType, String pointerExpr, String valueExpr) {
        return "*(" + elementType + "*)" + pointerExpr + " = " + valueExpr + ";";
    }

    /** {@code valueExpr} converted for storing into a buffer of {@code type}. */
    protected final String storeValueExpr(DataType type, String valueExpr, DataType sourceType) {
        if (type == DataType.BOOL) {
            // BOOL destinations delegate to CLikeScalarSupport.boolStoreValue; other types are
            // cast only when source and destination differ.
            return CLikeScalarSupport.boolStoreValue(valueExpr, sourceType);
        }
        return sourceType == type ? valueExpr : renderCastExpression(sourceType, type, valueExpr);
    }

    // ----- statements -----

    protected final void emitNode(LIRExprNode node) {
        switch (node) {
            // Statements are emitted in order, and nested blocks recurse.
            case Block block -> block.statements().forEach(this::emitNode);
            // A Yield emits nothing here; emitLoop reads the yielded values separately.
            case Yield ignored -> {
            }
            case StructuredFor loop -> emitLoop(loop);
            case Store store -> {
                DataType type = store.buffer().dataType();
                // The element index is scaled to a byte offset using the buffer's own element
                // size.
                addLine(renderBufferWriteStatement(binding(store.buffer()), type, byteOffset(store.index(), type),
                        emitScalarExpr(store.value()), store.value().dataType()));
            }
            // Pure expression nodes reaching statement position are rejected.
            default -> throw new IllegalArgumentException("not a statement: " + node.kind());
        }
    }

    private void emitLoop(StructuredFor loop) {
        // Iteration arguments are declared and initialised once, before the loop, so they carry
        // values across iterations and stay visible after it.
        for (StructuredFor.IterArg arg : loop.iterArgs()) {
            addLine(renderDataTypeToken(arg.init().dataType()) + " " + arg.name() + " = " + emitScalarExpr(arg.init()) + ";");
        }
        String index = loop.indexName();
        // Renders a half-open range from lower to upper by step; the upper bound sits in the
        // condition, so it is evaluated at every test.
        addLine("for (" + indexTypeName() + " " + index + " = " + emitIndexExpr(loop.lowerBound()) + "; " + index + " < "
                + emitIndexExpr(loop.upperBound()) + "; " + index + " += " + emitIndexExpr(loop.step()) + ") {");
        indent();
        loop.body().statements().forEach(this::emitNode);
        // Only a trailing Yield counts. Without one, values is empty and no iteration argument is
        // updated. The Yield itself was already visited above and emitted nothing.
        List<LIRExprNode> values = CLikeSourceSupport.extractYield(loop.body()).values();
        List<String> staged = new ArrayList<>();
        // Every new value is computed into a temp before any argument is assigned. A yield of (b,
        // a) that swaps two arguments therefore reads the old values; assigning directly would let
        // the second assignment see the already-updated first.
        for (LIRExprNode value : values) {
            String temp = nextTempName();
            addLine(renderDataTypeToken(value.dataType()) + " " + temp + " = " + emitScalarExpr(value) + ";");
            staged.add(temp);
        }
        // The i-th yielded value goes to the i-th iteration argument; a yield with more values
        // than arguments makes get(i) throw.
        for (int i = 0; i < staged.size(); i++) {
            addLine(loop.iterArgs().get(i).name() + " = " + staged.get(i) + ";");
        }
        outdent();
        addLine("}");
    }

    private String byteOffset(LIRExprNode index, DataType type) {
        // Element index times element size; for example, index i into an FP32 buffer becomes (i) *
        // 4, with the size rendered by indexLiteral.
        return "(" + emitIndexExpr(index) + ") * " + indexLiteral(type.byteSize());
    }

    // ----- expressions -----

    protected final String emitIndexExpr(LIRExprNode node) {
        return switch (node) {
            case IConst c -> indexLiteral(c.value());
            case IVar v -> v.name();
            // The scalar is converted to the index type with a plain C cast.
            case IFromScalar s -> "((" + indexTypeName() + ")(" + emitScalarExpr(s.scalar()) + "))";
            case IBinary b -> {
                String l = emitIndexExpr(b.left());
                String r = emitIndexExpr(b.right());
                yield switch (b.op()) {
                    case ADD -> "(" + l + " + " + r + ")";
                    case SUBTRACT -> "(" + l + " - " + r + ")";
                    case MULTIPLY -> "(" + l + " * " + r + ")";
                    case DIVIDE -> "(" + l + " / " + r + ")";
                    case MODULO -> "(" + l + " % " + r + ")";
                    case BITWISE_AND -> "(" + l + " & " + r + ")";
                    case BITWISE_XOR -> "(" + l + " ^ " + r + ")";
                    case SHIFT_LEFT -> "(" + l + " << " + r + ")";
                    case SHIFT_RIGHT -> "(" + l + " >> " + r + ")";
                    // The I64 carrier type is used whatever the index type is, so zeros are
                    // shifted in before the result is cast back to the index type.
                    case UNSIGNED_SHIFT_RIGHT -> "((" + indexTypeName() + ")((" + unsignedShiftCarrierTypeName(DataType.I64)
                            + ")" + l + " >> " + r + "))";
                };
            }
            default -> throw new IllegalArgumentException("not an index expression: " + node.kind());
        };
    }

    protected final String emitScalarExpr(LIRExprNode node) {
        return switch (node) {
            case SConst c -> renderScalarLiteralFromBits(c.rawBits(), c.dataType());
            case SInput s -> {
                // Set by bindScalarInput during the prolog.
                String name = scalarNames.get(s.inputId());
                if (name == null) {
                    throw new IllegalStateException("scalar input " + s.inputId() + " is not bound");
                }
                yield name;
            }
            case SRef r -> r.name();
            // The index value is treated as I64 when cast to the node's scalar type.
            case SFromIndex f -> renderCastExpression(DataType.I64, f.dataType(), emitIndexExpr(f.index()));
            // The byte offset is scaled by the load's own data type.
            case SLoad l -> renderBufferReadExpression(binding(l.buffer()), l.dataType(), byteOffset(l.index(), l.dataType()));
            case SCast c -> renderCastExpression(c.input().dataType(), c.targetType(), emitScalarExpr(c.input()));
            // The condition's type is passed along with its text, so
            // CLikeScalarSupport.ternaryExpr can handle non-BOOL conditions.
            case STernary t -> CLikeScalarSupport.ternaryExpr(emitScalarExpr(t.cond()), t.cond().dataType(),
                    emitScalarExpr(t.trueValue()), emitScalarExpr(t.falseValue()));
            case SUnary u -> unary(u);
            case SBinary b -> binary(b);
            default -> throw new IllegalArgumentException("not a scalar expression: " + node.kind());
        };
    }

    private static boolean isHalf(DataType type) {
        return type == DataType.FP16 || type == DataType.BF16;
    }

    private String math(String name, DataType type, String... args) {
        String fn = type == DataType.FP64 ? float64MathFunctionName(name) : float32MathFunctionName(name);
        return fn + "(" + String.join(", ", args) + ")";
    }

    private String unary(SUnary u) {
        DataType type = u.input().dataType();
        String a = emitScalarExpr(u.input());
        // Half-type operands are computed in FP32 and cast back to the half type. LOGICAL_NOT is
        // left uncast because its result is a C truth value, not a half number.
        if (isHalf(type)) {
            String wide = unaryFormula(u, DataType.FP32, renderFloat32ConversionExpression(type, a));
            return u.op() == com.dalteria.searchai.inference.core.ir.tir.UnaryOperator.LOGICAL_NOT
                    ? wide : renderCastExpression(DataType.FP32, type, wide);
        }
        return unaryFormula(u, type, a);
    }

    private String unaryFormula(SUnary u, DataType type, String a) {
        boolean floating = type.isFloatingPoint();
        return switch (u.op()) {
            case NEGATE -> narrow(type, "(-" + a + ")");
            // Floating-point ABS calls fabs; integer ABS uses a ternary and is narrowed for I8 and
            // I16.
            case ABS -> floating ? math("fabs", type, a) : narrow(type, "((" + a + ") < 0 ? -(" + a + ") : (" + a + "))");
            case EXP, LOG, SQRT, SIN, COS, TAN, TANH -> {
                String name = u.op().name().toLowerCase(java.util.Locale.ROOT);
                // Integer operands go through the FP64 function and are cast back; for example,
                // SQRT of I32 9 becomes a cast of sqrt64(conv(9)), which is 3.
                yield floating ? math(name, type, a)
                        : renderCastExpression(DataType.FP64, type, math(name, DataType.FP64, renderFloat64ConversionExpression(type, a)));
            }
            // The literal one has the operand's own type, so integer RECIPROCAL uses C integer
            // division; for example, 1 / 3 gives 0.
            case RECIPROCAL -> narrow(type, "(" + renderScalarLiteralFromBits(oneBits(type), type) + " / " + a + ")");
            case LOGICAL_NOT -> "(!(" + a + "))";
            case BITWISE_NOT -> narrow(type, "(~" + a + ")");
        };
    }

    /**
     * Raw bits of the value one in each encoding. BF16 is the top half of the FP32 pattern:
     * 0x3F800000 >>> 16 gives 0x3F80. Integer types use 1.
     */
    private static long oneBits(DataType type) {
        return switch (type) {
            case FP32 -> Float.floatToRawIntBits(1f);
            case FP64 -> Double.doubleToRawLongBits(1d);
            case FP16 -> Float.floatToFloat16(1f);
            case BF16 -> Float.floatToRawIntBits(1f) >>> 16;
            default -> 1L;
        };
    }

    /** Wraps results of narrow integer arithmetic back to their type (C promotes them to int). */
    private String narrow(DataType type, String expr) {
        // For example, two I8 values are added as int in C, and the result is cast back to the I8
        // type token. Wider types are returned unchanged.
        return type == DataType.I8 || type == DataType.I16 ? "((" + renderDataTypeToken(type) + ")" + expr + ")" : expr;
    }

    private String binary(SBinary b) {
        // The operand type comes from the left side; only comparisons and POW also look at the
        // right operand's type.
        DataType type = b.left().dataType();
        String l = emitScalarExpr(b.left());
        String r = emitScalarExpr(b.right());
        switch (b.op()) {
            // Comparisons skip the half widening below because the helper receives both operand
            // types and the cast and conversion hooks itself.
            case EQUAL, LESS_THAN -> {
                return CLikeScalarSupport.comparisonExpr(b.op() == com.dalteria.searchai.inference.core.ir.tir.BinaryOperator.EQUAL ? "==" : "<",
                        l, type, r, b.right().dataType(), b.dataType(), this::renderCastExpression, this::renderFloat32ConversionExpression);
            }
            // Logical operators yield C truth values directly and are never widened or narrowed.
            case LOGICAL_AND -> {
                return "((" + l + ") && (" + r + "))";
            }
            case LOGICAL_OR -> {
                return "((" + l + ") || (" + r + "))";
            }
            case LOGICAL_XOR -> {
                return "((" + l + ") != (" + r + "))";
            }
            default -> {
            }
        }
        // Half-type arithmetic is computed in FP32 and cast back; for example, FP16 a + b becomes
        // cast(conv(a) + conv(b)).
        if (isHalf(type)) {
            String wide = binaryFormula(b, DataType.FP32, renderFloat32ConversionExpression(type, l),
                    renderFloat32ConversionExpression(type, r));
            return renderCastExpression(DataType.FP32, type, wide);
        }
        return binaryFormula(b, type, l, r);
    }

    private String binaryFormula(SBinary b, DataType type, String l, String r) {
        return switch (b.op()) {
            case ADD -> narrow(type, "(" + l + " + " + r + ")");
            case SUBTRACT -> narrow(type, "(" + l + " - " + r + ")");
            case MULTIPLY -> narrow(type, "(" + l + " * " + r + ")");
            case DIVIDE -> narrow(type, "(" + l + " / " + r + ")");
            // MIN and MAX are not narrowed because the result is one of the operands. Each
            // operand's text appears twice, so it is evaluated twice in the rendered code.
            case MIN -> "((" + l + ") < (" + r + ") ? (" + l + ") : (" + r + "))";
            case MAX -> "((" + l + ") > (" + r + ") ? (" + l + ") : (" + r + "))";
            // Integer POW goes through FP64; each operand is converted using its own type, and the
            // result is cast back to the left type.
            case POW -> type.isFloatingPoint() ? math("pow", type, l, r)
                    : renderCastExpression(DataType.FP64, type, math("pow", DataType.FP64,
                    renderFloat64ConversionExpression(type, l), renderFloat64ConversionExpression(b.right().dataType(), r)));
            case BITWISE_AND -> narrow(type, "(" + l + " & " + r + ")");
            case BITWISE_OR -> narrow(type, "(" + l + " | " + r + ")");
            case BITWISE_XOR -> narrow(type, "(" + l + " ^ " + r + ")");
            case SHIFT_LEFT -> narrow(type, "(" + l + " << " + r + ")");
            case SHIFT_RIGHT -> narrow(type, "(" + l + " >> " + r + ")");
            case SHIFT_RIGHT_UNSIGNED -> "((" + renderDataTypeToken(type) + ")((" + unsignedShiftCarrierTypeName(type) + ")" + l
                    + " >> " + r + "))";
            // Any operator without a formula above throws, including ones the caller already
            // handled, if they reach this method directly.
            default -> throw new IllegalArgumentException("unexpected operator " + b.op());
        };
    }
}
