/*
 * Turns a tensor graph into explicit loops by building, for each output element, a scalar
 * expression over symbolic loop variables. run binds the arguments, then emits one loop nest per
 * output whose innermost body stores value(output, coord) at the row-major position. value
 * recurses through the node tree and rewrites the coordinate list on the way down for broadcasts,
 * views and gathers. It appends any reduction loops an element needs to the same statement list,
 * ahead of the store. A Lowering holds the argument map and the counters for buffer ids and names,
 * so each lower call starts fresh and names stay unique within one graph.
 */
package com.dalteria.searchai.inference.core.ir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Util;
import com.dalteria.searchai.inference.core.ir.lir.Block;
import com.dalteria.searchai.inference.core.ir.lir.BufferRef;
import com.dalteria.searchai.inference.core.ir.lir.IBinary;
import com.dalteria.searchai.inference.core.ir.lir.IConst;
import com.dalteria.searchai.inference.core.ir.lir.IFromScalar;
import com.dalteria.searchai.inference.core.ir.lir.IVar;
import com.dalteria.searchai.inference.core.ir.lir.IndexBinaryOp;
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
import com.dalteria.searchai.inference.core.ir.lir.Store;
import com.dalteria.searchai.inference.core.ir.lir.StructuredFor;
import com.dalteria.searchai.inference.core.ir.lir.Yield;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOp;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.CastOp;
import com.dalteria.searchai.inference.core.ir.tir.Contiguous;
import com.dalteria.searchai.inference.core.ir.tir.GatherOp;
import com.dalteria.searchai.inference.core.ir.tir.IotaConstant;
import com.dalteria.searchai.inference.core.ir.tir.ReductionOp;
import com.dalteria.searchai.inference.core.ir.tir.ScalarConstant;
import com.dalteria.searchai.inference.core.ir.tir.ScalarInput;
import com.dalteria.searchai.inference.core.ir.tir.TIRGraph;
import com.dalteria.searchai.inference.core.ir.tir.TIRNode;
import com.dalteria.searchai.inference.core.ir.tir.TensorInput;
import com.dalteria.searchai.inference.core.ir.tir.TernaryOp;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOp;
import com.dalteria.searchai.inference.core.ir.tir.ViewKind;
import com.dalteria.searchai.inference.core.ir.tir.ViewTransform;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lowers a TIR graph to loop IR: one row-major loop nest per output that stores the output's
 * element expression; reductions become inner loops with an accumulator, views and broadcasts
 * become index arithmetic. Tensor inputs become buffer arguments, scalar inputs scalar arguments.
 */
public final class TIRToLIRLowerer {

    /**
     * A new Lowering per call keeps counters and argument bindings from carrying over between
     * graphs.
     */
    public LIRGraph lower(TIRGraph graph) {
        return new Lowering().run(graph);
    }

    private static final class Lowering {
        /**
         * Keyed by node identity, so only the exact input node objects resolve to their arguments.
         */
        private final Map<TIRNode, LIRInput> arguments = new IdentityHashMap<>();
        /**
         * The next buffer id. Inputs take ids first, and outputs continue from where the inputs
         * stopped.
         */
        private int bufferIds;
        /**
         * One counter is shared by loop indices (i), reduction indices (r) and accumulators (acc),
         * so every generated name is distinct.
         */
        private int names;

        LIRGraph run(TIRGraph graph) {
            List<LIRInput> inputs = new ArrayList<>();
            for (TIRNode node : graph.inputs()) {
                LIRInput argument = switch (node) {
                    // The buffer length is the layout's cosize, because strided elements may lie
                    // past the element count.
                    case TensorInput t -> new BufferRef(bufferIds++, t.dataType(), t.layout().cosize());
                    // The scalar id is the argument's position among all arguments, buffers
                    // included, while buffer ids follow their own counter.
                    case ScalarInput s -> new com.dalteria.searchai.inference.core.ir.lir.ScalarInput(inputs.size(), s.dataType());
                    // Other input node kinds get no argument and are left out of the argument
                    // list.
                    default -> null;
                };
                if (argument != null) {
                    arguments.put(node, argument);
                    inputs.add(argument);
                }
            }
            List<BufferRef> outputs = new ArrayList<>();
            List<LIRExprNode> body = new ArrayList<>();
            for (TIRNode output : graph.outputs()) {
                // Outputs are written dense and row-major, so the element count is the buffer
                // length.
                BufferRef buffer = new BufferRef(bufferIds++, output.dataType(), output.shape().size());
                outputs.add(buffer);
                long[] dims = output.shape().toArray();
                // For the first output with dims (2,3), this builds loops i0 and i1 around a store
                // at i0*3+i1. A scalar output with no dims gets no loop and stores at index 0.
                body.addAll(nest(dims, 0, new ArrayList<>(), coord -> {
                    List<LIRExprNode> statements = new ArrayList<>();
                    // value fills statements with any reduction loops first, so the store that
                    // follows can refer to their accumulators.
                    LIRExprNode value = value(output, coord, statements);
                    statements.add(new Store(buffer, linear(coord, dims), value));
                    return statements;
                }));
            }
            return new LIRGraph(inputs, outputs, List.of(), new Block(body));
        }

        /**
         * Receives the loop variables of all enclosing levels, outermost first, and returns the
         * innermost statements.
         */
        private interface BodyBuilder {
            List<LIRExprNode> build(List<LIRExprNode> coord);
        }

        /**
         * Loops over {@code dims[level..]}, innermost body from {@code body}. A body holding only the next
         * loop has no yield, so the whole nest can be run as one parallel loop; the innermost body ends
         * with an empty yield.
         */
        private List<LIRExprNode> nest(long[] dims, int level, List<LIRExprNode> coord, BodyBuilder body) {
            if (level == dims.length) {
                return body.build(coord);
            }
            String index = "i" + names++;
            // Each level works on a fresh list, so the caller's coordinate list stays unchanged.
            List<LIRExprNode> inner = new ArrayList<>(coord);
            inner.add(new IVar(index));
            List<LIRExprNode> statements = new ArrayList<>(nest(dims, level + 1, inner, body));
            if (level == dims.length - 1) {
                statements.add(new Yield(List.of()));
            }
            // The bounds are the constants 0 and dims[level] with step 1. The empty list means no
            // carried values, unlike reductionLoop, which passes an accumulator.
            return List.of(new StructuredFor(index, new IConst(0), new IConst(dims[level]), new IConst(1), List.of(), new Block(statements)));
        }

        /** Scalar expression for element {@code coord} of {@code node}; loops it needs go to {@code statements}. */
        private LIRExprNode value(TIRNode node, List<LIRExprNode> coord, List<LIRExprNode> statements) {
            return switch (node) {
                case TensorInput t -> {
                    // An input node that is not among graph.inputs() has no buffer and fails here.
                    if (!(arguments.get(t) instanceof BufferRef buffer)) {
                        throw new IllegalArgumentException("tensor input " + t.id() + " is not an input of the graph");
                    }
                    // The offset is the dot product of the coordinate and the leaf strides, so the
                    // input is read in place with its own layout. For strides (1,4) and coord
                    // (i,j) it folds to i + j*4.
                    long[] strides = t.layout().stride().toArray();
                    LIRExprNode offset = new IConst(0);
                    for (int k = 0; k < strides.length; k++) {
                        offset = add(offset, mul(coord.get(k), new IConst(strides[k])));
                    }
                    yield new SLoad(buffer, offset, t.dataType());
                }
                case ScalarInput s -> {
                    if (!(arguments.get(s) instanceof com.dalteria.searchai.inference.core.ir.lir.ScalarInput scalar)) {
                        throw new IllegalArgumentException("scalar input " + s.id() + " is not an input of the graph");
                    }
                    yield new SInput(scalar.id(), s.dataType());
                }
                // The constant's raw bit pattern is passed through unchanged.
                case ScalarConstant c -> new SConst(c.rawBits(), c.dataType());
                // Iota takes the first coordinate as its value, or 0 for a scalar.
                case IotaConstant iota -> new SFromIndex(coord.isEmpty() ? new IConst(0) : coord.getFirst(), iota.dataType());
                // Each operand goes through broadcast, so a smaller operand reads its own
                // coordinates.
                case UnaryOp u -> new SUnary(u.op(), value(u.input(), broadcast(coord, node, u.input()), statements), u.dataType());
                case BinaryOp b -> new SBinary(b.op(),
                        value(b.left(), broadcast(coord, node, b.left()), statements),
                        value(b.right(), broadcast(coord, node, b.right()), statements), b.dataType());
                case TernaryOp t -> new STernary(
                        value(t.cond(), broadcast(coord, node, t.cond()), statements),
                        value(t.trueExpr(), broadcast(coord, node, t.trueExpr()), statements),
                        value(t.falseExpr(), broadcast(coord, node, t.falseExpr()), statements), t.dataType());
                // The operand keeps the same coordinate, and no SCast is emitted when the source
                // and target types already match.
                case CastOp c -> {
                    LIRExprNode input = value(c.input(), coord, statements);
                    yield c.input().dataType() == c.targetDataType() ? input : new SCast(input, c.targetDataType());
                }
                // Contiguous changes only the memory placement, so element values are read
                // straight from its input.
                case Contiguous c -> value(c.input(), coord, statements);
                case ViewTransform v -> value(v.input(), viewSource(v, coord), statements);
                case GatherOp g -> {
                    int rank = g.input().shape().flatRank();
                    int axis = Util.wrapAround(g.axis(), rank);
                    int indexRank = g.indices().shape().flatRank();
                    // The indices tensor is read at the output coordinates that cover its own
                    // rank, and its scalar value becomes an index expression.
                    LIRExprNode index = new IFromScalar(value(g.indices(), coord.subList(axis, axis + indexRank), statements));
                    // The source coordinate keeps the dimensions before the axis, puts the
                    // gathered index on the axis, then appends the dimensions after the index
                    // block. For input (5,8), axis 0 and indices of shape (3), output coord (j,k)
                    // reads input (indices[j], k).
                    List<LIRExprNode> source = new ArrayList<>(coord.subList(0, axis));
                    source.add(index);
                    source.addAll(coord.subList(axis + indexRank, coord.size()));
                    yield value(g.input(), source, statements);
                }
                case ReductionOp r -> reduce(r, coord, statements);
                default -> throw new UnsupportedOperationException("cannot lower " + node.getClass().getSimpleName());
            };
        }

        private LIRExprNode reduce(ReductionOp r, List<LIRExprNode> coord, List<LIRExprNode> statements) {
            // Builds the input coordinate for one output element: reduced axes get fresh loop
            // variables, and the other axes take output coordinates in order.
            long[] inDims = r.input().shape().toArray();
            boolean[] reduced = new boolean[inDims.length];
            // Axes may be negative, and a repeated axis marks the same dimension again.
            for (int axis : r.axes()) {
                reduced[Util.wrapAround(axis, inDims.length)] = true;
            }
            List<Long> loopDims = new ArrayList<>();
            List<String> loopNames = new ArrayList<>();
            List<LIRExprNode> source = new ArrayList<>();
            int out = 0;
            for (int d = 0; d < inDims.length; d++) {
                if (reduced[d]) {
                    String name = "r" + names++;
                    loopNames.add(name);
                    loopDims.add(inDims[d]);
                    source.add(new IVar(name));
                    // With kept dims the output still has a size-1 slot at this axis, which is
                    // skipped so that later output coordinates line up. Input (2,3,4) reduced over
                    // axis 1 maps (a,b) to (a,r,b); with kept dims it maps (a,x,c) to (a,r,c).
                    if (r.keepDims()) {
                        out++;
                    }
                } else {
                    source.add(coord.get(out++));
                }
            }
            DataType type = r.accumulatorType();
            LIRExprNode init = identity(r.op(), type);
            // With no reduced axes the element is the input value converted to the accumulator
            // type, and no loop is emitted.
            if (loopNames.isEmpty()) {
                return cast(value(r.input(), source, statements), type);
            }
            // The outermost accumulator names the reduction's result, which enclosing statements
            // then read through SRef.
            String first = "acc" + names++;
            // The loop goes into the caller's statement list ahead of whatever uses its result.
            statements.add(reductionLoop(r, source, loopDims, loopNames, 0, first, init, type));
            return new SRef(first, type);
        }

        /**
         * Emits one loop per reduced axis, with level 0 outermost. Each loop carries an
         * accumulator: the outermost one starts at the identity, and each inner one starts from
         * the enclosing accumulator. The innermost loop yields acc combined with the element, and
         * each outer loop yields the inner loop's accumulator, so the running result threads
         * through every level.
         */
        private StructuredFor reductionLoop(ReductionOp r, List<LIRExprNode> source, List<Long> dims, List<String> loopNames,
                                            int level, String acc, LIRExprNode init, DataType type) {
            List<LIRExprNode> body = new ArrayList<>();
            LIRExprNode next;
            if (level == dims.size() - 1) {
                // The element's own statements, such as nested reductions, go inside the innermost
                // body, so they run again for every reduced position.
                LIRExprNode element = cast(value(r.input(), source, body), type);
                // The element is cast to the accumulator type first, so both operands of the
                // combine share that type.
                next = new SBinary(combiner(r.op()), new SRef(acc, type), element, type);
            } else {
                String inner = "acc" + names++;
                body.add(reductionLoop(r, source, dims, loopNames, level + 1, inner, new SRef(acc, type), type));
                next = new SRef(inner, type);
            }
            body.add(new Yield(List.of(next)));
            return new StructuredFor(loopNames.get(level), new IConst(0), new IConst(dims.get(level)), new IConst(1),
                    List.of(new StructuredFor.IterArg(acc, init)), new Block(body));
        }

        private static BinaryOperator combiner(com.dalteria.searchai.inference.core.ir.tir.ReductionOperator op) {
            return switch (op) {
                case SUM -> BinaryOperator.ADD;
                case PROD -> BinaryOperator.MULTIPLY;
                case MIN -> BinaryOperator.MIN;
                case MAX -> BinaryOperator.MAX;
            };
        }

        /**
         * Start values that leave the first element unchanged: 0 for sum, 1 for product, the
         * largest value for min and the smallest for max, with infinities for float types.
         */
        private static LIRExprNode identity(com.dalteria.searchai.inference.core.ir.tir.ReductionOperator op, DataType type) {
            return switch (op) {
                case SUM -> constant(type, 0, 0);
                case PROD -> constant(type, 1, 1);
                case MIN -> constant(type, Double.POSITIVE_INFINITY, maxValue(type));
                // For integers, -max-1 is the type's minimum, for example -128 for I8. BOOL uses 0
                // because its maximum is 1.
                case MAX -> constant(type, Double.NEGATIVE_INFINITY, type == DataType.BOOL ? 0 : -maxValue(type) - 1);
            };
        }

        private static long maxValue(DataType type) {
            return switch (type) {
                case BOOL -> 1;
                case I8 -> Byte.MAX_VALUE;
                case I16 -> Short.MAX_VALUE;
                case I32 -> Integer.MAX_VALUE;
                // Types not listed here fall back to the long maximum. For float types that value
                // is unused, because constant takes the float value for them.
                default -> Long.MAX_VALUE;
            };
        }

        /**
         * Encodes the value as raw bits of the target type: float types take floatValue, and all
         * other types take intValue.
         */
        private static SConst constant(DataType type, double floatValue, long intValue) {
            long bits = switch (type) {
                case FP32 -> Float.floatToRawIntBits((float) floatValue);
                case FP64 -> Double.doubleToRawLongBits(floatValue);
                case FP16 -> Float.floatToFloat16((float) floatValue);
                // BF16 keeps the upper 16 bits of the FP32 encoding, which is exact for 0, 1 and
                // both infinities.
                case BF16 -> Float.floatToRawIntBits((float) floatValue) >>> 16;
                default -> intValue;
            };
            return new SConst(bits, type);
        }

        /**
         * Skips a no-op cast node when the value already has the target type.
         */
        private static LIRExprNode cast(LIRExprNode value, DataType type) {
            return value.dataType() == type ? value : new SCast(value, type);
        }

        /** Coordinates in {@code operand} of element {@code coord} of {@code result} under trailing-axis broadcasting. */
        private static List<LIRExprNode> broadcast(List<LIRExprNode> coord, TIRNode result, TIRNode operand) {
            long[] dims = operand.shape().toArray();
            // Operand dimensions align with the result's trailing ones, and a size-1 operand
            // dimension reads index 0. Operand (3,1) against result (2,3,4) gives lead 1 and maps
            // (a,b,c) to (b,0).
            int lead = result.shape().flatRank() - dims.length;
            // An operand with more dimensions than the result cannot be aligned.
            if (lead < 0) {
                throw new IllegalArgumentException("cannot broadcast " + operand.shape() + " to " + result.shape());
            }
            List<LIRExprNode> mapped = new ArrayList<>(dims.length);
            for (int k = 0; k < dims.length; k++) {
                mapped.add(dims[k] == 1 ? new IConst(0) : coord.get(lead + k));
            }
            return mapped;
        }

        /** Coordinates in the view's input of element {@code coord} of the view. */
        private List<LIRExprNode> viewSource(ViewTransform view, List<LIRExprNode> coord) {
            long[] inDims = view.input().shape().toArray();
            return switch (view.kind()) {
                case ViewKind.Transpose t -> {
                    LIRExprNode[] source = new LIRExprNode[coord.size()];
                    int[] perm = t.permutation();
                    if (perm.length != coord.size()) {
                        throw new UnsupportedOperationException("transpose of nested shape " + view.input().shape());
                    }
                    // Output axis i is input axis perm[i], so each output coordinate is scattered
                    // back to its input axis: perm (1,0) maps (a,b) to (b,a).
                    for (int i = 0; i < perm.length; i++) {
                        source[Util.wrapAround(perm[i], perm.length)] = coord.get(i);
                    }
                    yield List.of(source);
                }
                // Reshape keeps row-major order: the view coordinate is linearized over the view's
                // dims, then split again over the input's dims.
                case ViewKind.Reshape r -> delinearize(linear(coord, view.shape().toArray()), inDims);
                // Both broadcast kinds reuse trailing-axis alignment against the input.
                case ViewKind.Broadcast b -> broadcast(coord, view, view.input());
                case ViewKind.Expand e -> broadcast(coord, view, view.input());
                case ViewKind.Slice s -> {
                    List<LIRExprNode> source = new ArrayList<>(coord);
                    // Element c on the slice axis is input element start + c*step; the other axes
                    // pass through unchanged.
                    source.set(s.axis(), add(new IConst(s.start()), mul(coord.get(s.axis()), new IConst(s.step()))));
                    yield source;
                }
            };
        }

        /**
         * Horner form ((c0*d1)+c1)*d2+c2 and so on. The first dimension's size is multiplied into
         * 0 and folds away, so it never appears.
         */
        private static LIRExprNode linear(List<LIRExprNode> coord, long[] dims) {
            LIRExprNode linear = new IConst(0);
            for (int k = 0; k < dims.length; k++) {
                linear = add(mul(linear, new IConst(dims[k])), coord.get(k));
            }
            return linear;
        }

        /**
         * Rebuilds coordinates starting from the last dimension: for dims (2,3) it yields
         * (linear/3, linear%3). The outermost coordinate takes the quotient with no modulo, and
         * the first divisor of 1 is skipped.
         */
        private static List<LIRExprNode> delinearize(LIRExprNode linear, long[] dims) {
            List<LIRExprNode> coord = new ArrayList<>(dims.length);
            long inner = 1;
            LIRExprNode[] out = new LIRExprNode[dims.length];
            for (int k = dims.length - 1; k >= 0; k--) {
                LIRExprNode quotient = inner == 1 ? linear : new IBinary(IndexBinaryOp.DIVIDE, linear, new IConst(inner));
                out[k] = k == 0 ? quotient : new IBinary(IndexBinaryOp.MODULO, quotient, new IConst(dims[k]));
                inner *= dims[k];
            }
            coord.addAll(List.of(out));
            return coord;
        }

        /**
         * Folds constant index arithmetic so generated offsets stay small: adding 0 returns the
         * other operand, and two constants are added during lowering.
         */
        private static LIRExprNode add(LIRExprNode a, LIRExprNode b) {
            if (a instanceof IConst ca && ca.value() == 0) {
                return b;
            }
            if (b instanceof IConst cb && cb.value() == 0) {
                return a;
            }
            if (a instanceof IConst ca && b instanceof IConst cb) {
                return new IConst(ca.value() + cb.value());
            }
            return new IBinary(IndexBinaryOp.ADD, a, b);
        }

        /**
         * Multiplying by constant 0 returns that zero, multiplying by 1 returns the other side,
         * and two constants are multiplied during lowering.
         */
        private static LIRExprNode mul(LIRExprNode a, LIRExprNode b) {
            if (a instanceof IConst ca && (ca.value() == 0 || ca.value() == 1)) {
                return ca.value() == 0 ? a : b;
            }
            if (b instanceof IConst cb && (cb.value() == 0 || cb.value() == 1)) {
                return cb.value() == 0 ? b : a;
            }
            if (a instanceof IConst ca && b instanceof IConst cb) {
                return new IConst(ca.value() * cb.value());
            }
            return new IBinary(IndexBinaryOp.MULTIPLY, a, b);
        }
    }
}
