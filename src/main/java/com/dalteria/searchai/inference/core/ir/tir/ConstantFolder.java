/*
 * Rewrites a TIR tree bottom-up, replacing operations whose inputs resolve to scalar constants
 * with a single precomputed ScalarConstant. Each visit method first rewrites its children, then
 * tries a fold, and otherwise returns the original node or a copy built from the rewritten
 * children. Constants are stored as raw bits in a long and reinterpreted per DataType in every
 * arithmetic helper, so FP32 values live in the low 32 bits. The set passed to the constructor
 * names constants that must stay in the tree; every fold path checks it through containsConstant,
 * either directly or via findConstant.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Shape;

import java.util.Optional;
import java.util.Set;

/**
 * Evaluates operations whose inputs are all constants at compile time.
 *
 * <p>Handles these cases:
 * <ol>
 *   <li>Binary and unary operations on scalar constants (e.g. {@code 3.0 + 4.0 → 7.0}) → folded
 *       to a single {@link ScalarConstant} broadcast to the output shape.</li>
 *   <li>Reductions over a scalar constant or over an iota that covers the whole tensor.</li>
 *   <li>Sum reductions of a product of two constants.</li>
 * </ol>
 *
 * <p>Supports the FP32/I32/FP64/I64 element types.
 */
final class ConstantFolder extends TIRRewriter {

    /**
     * Two text pieces placed before and after the first shape in the incompatible-shape exception
     * thrown by broadcastShapes.
     */
    private final static String[] errorMessages;
    static {
        String[] ss = new String[2];
        int index = 0;
        String toDecode = "";
        int length = "".length();
        char chunkLength = '\u001a';
        int offset = -1;
        // Each pass copies chunkLength chars and XORs each one with a key that repeats every seven
        // positions. It interns the result and then reads the next chunk's length from the char
        // that follows, stopping once the offset reaches the total length.
        while (true) {
            offset++;
            char[] chars = toDecode.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= (char) (13 ^ (switch (i % 7) {
                    case 0 -> 62;
                    case 1 -> 103;
                    case 2 -> 110;
                    case 3 -> 50;
                    case 4 -> 41;
                    case 5 -> 112;
                    default -> 76;
                }));
            }
            ss[index++] = new String(chars).intern();
            if ((offset += chunkLength) >= length) {
                break;
            }
            chunkLength = toDecode.charAt(offset);
        }
        errorMessages = ss;
    }

    /**
     * Constants listed here are excluded from folding, so a node that resolves only to one of them
     * is rebuilt rather than replaced.
     */
    private final Set<ScalarConstant> constants;

    /**
     * The set is stored as given and read on every fold check, so it must not change while a
     * rewrite is running.
     */
    ConstantFolder(Set<ScalarConstant> constants) {
        this.constants = constants;
    }

    // Only constants outside the set may be folded.
    private boolean containsConstant(ScalarConstant c) {
        return !this.constants.contains(c);
    }

    @Override
    public TIRNode visitBinaryOp(BinaryOp op) {
        // Children are rewritten first, so a nested expression such as (1 + 2) * 3 folds its inner
        // sum to 3 before this node sees two constants and folds to 9.
        TIRNode left = rewriteChild(op.left());
        TIRNode right = rewriteChild(op.right());

        // Both sides are foldable constants? Fold to a single constant.
        if (left instanceof ScalarConstant lc
                && right instanceof ScalarConstant rc
                && this.containsConstant(lc) && this.containsConstant(rc)) {
            // A null result, which foldBinary returns when the two data types differ, leaves the
            // operation in place.
            ScalarConstant folded = foldBinary(op.op(), lc, rc);
            if (folded != null)
                return folded;
        }

        // Returning the same instance when neither child changed lets callers detect "no rewrite"
        // by reference comparison.
        return left == op.left() && right == op.right()
                ? op
                : new BinaryOp(op.op(), left, right, op.shape());
    }

    @Override
    public TIRNode visitUnaryOp(UnaryOp op) {
        // Same pattern as visitBinaryOp. A foldable child is replaced by one constant that keeps
        // the input's shape.
        TIRNode input = rewriteChild(op.input());
        if (input instanceof ScalarConstant c && this.containsConstant(c)) {
            ScalarConstant folded = foldUnary(op.op(), c);
            if (folded != null) return folded;
        }
        return input == op.input() ? op : new UnaryOp(op.op(), input, op.shape());
    }

    @Override
    public TIRNode visitReductionOp(ReductionOp op) {
        // The three fold strategies below are tried in order, and the first one that produces a
        // value wins. Each result is re-broadcast to op.shape(), so keepDims is respected without
        // separate handling.
        TIRNode input = rewriteChild(op.input());
        if (input instanceof ScalarConstant c && this.containsConstant(c)) {
            ScalarConstant folded = foldReduction(op.op(), c, op.axes());
            if (folded != null) {
                // foldReduction returns a shapeless scalar. Broadcasting restores the reduction's
                // output shape, for example [3,1] with keepDims or [3] without.
                return ScalarConstant.broadcast(folded.rawBits(), folded.dataType(), op.shape());
            }
        }

        // Fold reductions over a full iota analytically, since its values are known.
        if ((input instanceof IotaConstant) && input instanceof IotaConstant ic) {
            // Returns null unless the iota spans the whole tensor and every axis is reduced. In
            // that case the code falls through to the next strategy.
            ScalarConstant folded = foldIotaReduction(op.op(), ic, op.axes());
            if (folded != null) {
                return ScalarConstant.broadcast(folded.rawBits(), folded.dataType(), op.shape());
            }
        }

        // Fold sum(a * b) over constants a and b -> a * b * n,
        //   with n = product of reduced lanes, shaped as op.shape()
        if (op.op() == ReductionOperator.SUM && input instanceof BinaryOp bop && bop.op() == BinaryOperator.MULTIPLY) {
            // Operands are resolved through view wrappers, so a broadcast scalar on either side of
            // the multiply still counts as a constant.
            Optional<ScalarConstant> lc = findConstant(bop.left());
            Optional<ScalarConstant> rc = findConstant(bop.right());
            if (lc.isPresent() && rc.isPresent()) {
                // The reduced lane count comes from the multiply's own shape, not from the
                // constants' shapes, because the constants may be broadcast views.
                ScalarConstant folded = foldBroadcastOp(lc.get(), rc.get(), bop, op.axes());
                if (folded != null) {
                    return ScalarConstant.broadcast(folded.rawBits(), folded.dataType(), op.shape());
                }
            }
        }
        // The rebuild copies every reduction attribute unchanged and swaps only the input.
        return input == op.input() ? op : new ReductionOp(op.op(), input, op.axes(), op.keepDims(), op.accumulatorType(), op.shape());
    }

    // #-- Binary fold ------------------------------------------------------------------

    private ScalarConstant foldBinary(BinaryOperator op, ScalarConstant left, ScalarConstant right) {
        // Mixed-type operands are never folded. The caller then keeps the BinaryOp.
        if (left.dataType() != right.dataType()) return null;
        var dt = left.dataType();
        // Use broadcast shape for the result — when folding broadcasted scalars,
        // the output shape should reflect the broadcast, not the scalar shapes.
        Shape resultShape = broadcastShapes(left.shape(), right.shape());

        // broadcastShapes runs before the arithmetic and throws IllegalArgumentException when the
        // shapes are incompatible, so an invalid pair aborts the rewrite instead of folding.
        long result = applyBinary(op, left.rawBits(), right.rawBits(), dt);
        return ScalarConstant.broadcast(result, dt, resultShape);
    }

    /**
     * Operands arrive as raw bits. Each branch reinterprets them for dt, computes in that type,
     * and packs the result back into a long.
     */
    private long applyBinary(BinaryOperator op, long l, long r, DataType dt) {
        return switch (dt) {
            case FP32 -> {
                float a = Float.intBitsToFloat((int) l);
                float b = Float.intBitsToFloat((int) r);
                float res = switch (op) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> a / b;
                    case MAX -> Math.max(a, b);
                    case MIN -> Math.min(a, b);
                    case POW -> (float) Math.pow(a, b);
                    // Operators without a float meaning, such as the bitwise ones, fold to NaN
                    // here. The integer branches give 0 instead.
                    default -> Float.NaN;
                };
                // Raw bit conversion keeps the exact NaN payload of the result rather than
                // canonicalising it.
                yield Float.floatToRawIntBits(res);
            }
            case FP64 -> {
                double a = Double.longBitsToDouble(l);
                double b = Double.longBitsToDouble(r);
                double res = switch (op) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> a / b;
                    case MAX -> Math.max(a, b);
                    case MIN -> Math.min(a, b);
                    case POW -> Math.pow(a, b);
                    default -> Double.NaN;
                };
                yield Double.doubleToRawLongBits(res);
            }
            case I32 -> {
                int a = (int) l;
                int b = (int) r;
                int res = switch (op) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    // Integer division by zero throws ArithmeticException out of the visitor,
                    // whereas the float branches yield infinity or NaN.
                    case DIVIDE -> a / b;
                    case MAX -> Math.max(a, b);
                    case MIN -> Math.min(a, b);
                    case BITWISE_AND -> a & b;
                    case BITWISE_OR -> a | b;
                    case BITWISE_XOR -> a ^ b;
                    // The shift count is masked to 0..31, matching Java's own rule for int shifts.
                    // For example, a shift by 33 behaves as a shift by 1.
                    case SHIFT_LEFT -> a << (b & 31);
                    case SHIFT_RIGHT -> a >> (b & 31);
                    case SHIFT_RIGHT_UNSIGNED -> a >>> (b & 31);
                    default -> 0;
                };
                // Widening sign-extends, so -1 becomes all 64 bits set. Readers must take the low
                // 32 bits for I32.
                yield (long) res;
            }
            case I64 -> switch (op) {
                case ADD -> l + r;
                case SUBTRACT -> l - r;
                case MULTIPLY -> l * r;
                case DIVIDE -> l / r;
                case MAX -> Math.max(l, r);
                case MIN -> Math.min(l, r);
                case BITWISE_AND -> l & r;
                case BITWISE_OR -> l | r;
                case BITWISE_XOR -> l ^ r;
                case SHIFT_LEFT -> l << (r & 63);
                case SHIFT_RIGHT -> l >> (r & 63);
                case SHIFT_RIGHT_UNSIGNED -> l >>> (r & 63);
                default -> 0L;
            };
            default -> 0L;
        };
    }

    // #-- Unary fold -------------------------------------------------------------------

    private ScalarConstant foldUnary(UnaryOperator op, ScalarConstant input) {
        // Unlike the binary and reduction paths, the result uses the constructor with the input's
        // own shape rather than a broadcast.
        var dt = input.dataType();
        long bits = applyUnary(op, input.rawBits(), dt);
        return new ScalarConstant(bits, dt, input.shape());
    }

    /**
     * For floats, the transcendental functions run in double and are narrowed back for FP32.
     */
    private long applyUnary(UnaryOperator op, long bits, DataType dt) {
        return switch (dt) {
            case FP32 -> {
                float v = Float.intBitsToFloat((int) bits);
                float res = switch (op) {
                    case NEGATE -> -v;
                    case ABS -> Math.abs(v);
                    case SQRT -> (float) Math.sqrt(v);
                    case EXP -> (float) Math.exp(v);
                    case LOG -> (float) Math.log(v);
                    case SIN -> (float) Math.sin(v);
                    case COS -> (float) Math.cos(v);
                    case TAN -> (float) Math.tan(v);
                    case TANH -> (float) Math.tanh(v);
                    // BITWISE_NOT on a float flips its raw bit pattern, so 1.0f becomes the float
                    // whose bits are ~0x3F800000.
                    case BITWISE_NOT -> Float.intBitsToFloat(~Float.floatToRawIntBits(v));
                    case RECIPROCAL -> 1.0f / v;
                    // LOGICAL_NOT maps zero to 1 and any other value to 0. Since -0.0f == 0.0f,
                    // negative zero also maps to 1.
                    case LOGICAL_NOT -> v == 0.0f ? 1.0f : 0.0f;
                };
                yield Float.floatToRawIntBits(res);
            }
            case FP64 -> {
                double v = Double.longBitsToDouble(bits);
                double res = switch (op) {
                    case NEGATE -> -v;
                    case ABS -> Math.abs(v);
                    case SQRT -> Math.sqrt(v);
                    case EXP -> Math.exp(v);
                    case LOG -> Math.log(v);
                    case SIN -> Math.sin(v);
                    case COS -> Math.cos(v);
                    case TAN -> Math.tan(v);
                    case TANH -> Math.tanh(v);
                    case BITWISE_NOT -> Double.longBitsToDouble(~Double.doubleToRawLongBits(v));
                    case RECIPROCAL -> 1.0 / v;
                    case LOGICAL_NOT -> v == 0.0 ? 1.0 : 0.0;
                };
                yield Double.doubleToRawLongBits(res);
            }
            case I32 -> {
                int v = (int) bits;
                int res = switch (op) {
                    case NEGATE -> -v;
                    case ABS -> Math.abs(v);
                    case BITWISE_NOT -> ~v;
                    case LOGICAL_NOT -> v == 0 ? 1 : 0;
                    // Integer operators not listed here, such as SQRT or EXP, return the input
                    // unchanged.
                    default -> v;
                };
                yield (long) res;
            }
            case I64 -> switch (op) {
                case NEGATE -> -bits;
                case ABS -> Math.abs(bits);
                case BITWISE_NOT -> ~bits;
                case LOGICAL_NOT -> bits == 0 ? 1 : 0;
                default -> bits;
            };
            default -> bits;
        };
    }

    // #-- Reduction fold ---------------------------------------------------------------

    private ScalarConstant foldReduction(ReductionOperator op, ScalarConstant input, int[] axes) {
        // Calculate the number of elements being reduced
        Shape inputShape = input.shape();
        // n is the number of elements combined per output lane. For example, shape [3,4] reduced
        // over axis 1 gives n = 4.
        long n = 1;
        for (int ax : axes) {
            n *= inputShape.flatAt(ax);
        }

        var dt = input.dataType();
        long bits = input.rawBits();

        // Every lane of a scalar constant holds the same value v, so SUM becomes v*n and PROD
        // becomes v^n. With v = 2.0 and n = 4, SUM folds to 8.0 and PROD to 16.0.
        long result = switch (op) {
            case SUM -> scaleBits(bits, n, dt);
            case PROD -> {
                // PROD of N identical elements = value^N
                long powBits = powerBits(bits, n, dt);
                yield powBits;
            }
            case MIN, MAX -> bits; // min/max of identical = the value
        };

        // The result carries no shape. visitReductionOp broadcasts it to the reduction's output
        // shape.
        return ScalarConstant.of(result, dt);
    }

    /**
     * Folds a reduction over an iota [0..N-1] into an analytic formula.
     */
    private ScalarConstant foldIotaReduction(ReductionOperator op, IotaConstant iota, int[] axes) {
        // The analytic formulas below assume the iota values are exactly 0..n-1, which holds only
        // when its count equals the tensor size.
        long n = iota.count();

        // The iota must cover the whole tensor so that each lane has a unique value.
        Shape shape = iota.shape();
        long totalElements = shape.size();
        if (n != totalElements) return null; // partial iota — can't fold

        // Only fold when reducing over all axes
        long axesSize = 1;
        // The product of the reduced dims equals the total size only when every non-reduced dim is
        // 1. Otherwise each output lane would see a different slice of the iota.
        for (int ax : axes) axesSize *= shape.flatAt(ax);
        if (axesSize != totalElements) {
            return null; // partial reduction — skip to safer path
        }
        DataType dt = iota.dataType();

        return switch (op) {
            case SUM -> {
                // sum(0..N-1) = N*(N-1)/2
                long sum = n * (n - 1) / 2;
                // The integer result is turned into the float bit pattern when dt is floating, for
                // example 10 becomes the bits of 10.0f.
                long bits = toRawBits(sum, dt);
                yield ScalarConstant.of(bits, dt);
            }
            case PROD -> {
                // prod(0..N-1) = 0
                long bits = toRawBits(0L, dt);
                yield ScalarConstant.of(bits, dt);
            }
            case MIN -> {
                // min(0..N-1) = 0
                long bits = toRawBits(0L, dt);
                yield ScalarConstant.of(bits, dt);
            }
            case MAX -> {
                // max(0..N-1) = N-1
                long bits = toRawBits(n - 1, dt);
                yield ScalarConstant.of(bits, dt);
            }
        };
    }

    // #-- Helpers ----------------------------------------------------------------------

    /** bits * n — works for both integer and float */
    private long scaleBits(long bits, long n, DataType dt) {
        // For floats, n is converted to the float type before multiplying, so very large counts
        // lose precision.
        return switch (dt) {
            case FP32 -> {
                float v = Float.intBitsToFloat((int) bits);
                yield Float.floatToRawIntBits(v * n);
            }
            case FP64 -> {
                double v = Double.longBitsToDouble(bits);
                yield Double.doubleToRawLongBits(v * n);
            }
            case I32 -> {
                int v = (int) bits;
                // Because n is a long, the product is computed in 64-bit arithmetic and the result
                // is not narrowed back to int.
                yield v * n;
            }
            case I64 -> bits * n;
            default -> bits;
        };
    }

    /** bits ^ n — works for both integer and float (float is a double pow). */
    private long powerBits(long bits, long n, DataType dt) {
        // All branches go through Math.pow in double. The integer results are truncated back to
        // long, and the FP32 result is narrowed to float.
        return switch (dt) {
            case FP32 -> {
                float v = Float.intBitsToFloat((int) bits);
                yield Float.floatToRawIntBits((float) Math.pow(v, n));
            }
            case FP64 -> {
                double v = Double.longBitsToDouble(bits);
                yield Double.doubleToRawLongBits(Math.pow(v, n));
            }
            case I32 -> (long) Math.pow((int) bits, n);
            case I64 -> (long) Math.pow(bits, n);
            default -> bits;
        };
    }

    /** Converts a pure long value to the bit representation matching dt. */
    private long toRawBits(long value, DataType dt) {
        // The numeric value is converted, not reinterpreted. 3 becomes 3.0 and is then packed as
        // raw bits.
        return switch (dt) {
            case FP32 -> Float.floatToRawIntBits(value);
            case FP64 -> Double.doubleToRawLongBits(value);
            default -> value;
        };
    }

    /**
     * Computes the broadcast of two shapes, aligned from the trailing dimension.
     * Returns the shape with the maximum rank; equal dims stay, and a dim of 1
     * takes the other side's dim.
     */
    private Shape broadcastShapes(Shape a, Shape b) {
        // Dims are compared from the last one backwards, and the missing leading dims of the
        // shorter shape count as 1.
        int rankA = a.flatRank();
        int rankB = b.flatRank();
        int maxRank = Math.max(rankA, rankB);
        long[] dims = new long[maxRank];

        for (int i = 0; i < maxRank; i++) {
            // Example: a = [3,1] and b = [4]. At i = 0 the dims are 1 and 4, giving 4. At i = 1
            // they are 3 and an implicit 1, giving 3. The result is [3,4].
            long dimA = i < rankA ? a.flatAt(rankA - 1 - i) : 1;
            long dimB = i < rankB ? b.flatAt(rankB - 1 - i) : 1;
            // Equal dims, including two 1s, pass straight through. A 1 on either side takes the
            // other side's dim.
            if (dimA == dimB) {
                dims[maxRank - 1 - i] = dimA;
            } else if (dimA == 1) {
                dims[maxRank - 1 - i] = dimB;
            } else if (dimB == 1) {
                dims[maxRank - 1 - i] = dimA;
            } else {
                // Two different dims that are both greater than 1, such as [3] and [4], cannot be
                // broadcast.
                throw new IllegalArgumentException(
                        errorMessages[0]
                        + a + errorMessages[1] + b);
            }
        }
        return Shape.flat(dims);
    }

    // #-- Constant resolution through views --------------------------------------------------

    /**
     * Resolves a TIR node to a ScalarConstant, seeing through ViewTransform wrappers.
     */
    private Optional<ScalarConstant> asScalarConstant(TIRNode node) {
        // The lookup recurses through view chains until it reaches a ScalarConstant or fails. The
        // returned constant keeps its own shape, not the view's.
        if (node instanceof ScalarConstant sc) return Optional.of(sc);
        if (node instanceof ViewTransform vt) return constantThroughView(vt);
        if (node instanceof TensorInput ti) return constantFromInput(ti);
        return Optional.empty();
    }

    /**
     * Resolves a TIR node to a ScalarConstant that may be folded.
     */
    private Optional<ScalarConstant> findConstant(TIRNode node) {
        // Constants in the protected set are dropped here, so sum(a*b) is not folded when either
        // factor is one of them.
        return asScalarConstant(node).filter(this::containsConstant);
    }

    /**
     * Broadcast and Expand both look through to their input. When the input resolves to nothing,
     * none of the later checks match those kinds, so the result is empty.
     */
    private Optional<ScalarConstant> constantThroughView(ViewTransform vt) {
        // Broadcast/expand of a scalar input → scalar constant
        if (vt.kind() instanceof ViewKind.Broadcast bc) {
            if (bc.fromShape().isScalar()) return asScalarConstant(vt.input());
            Optional<ScalarConstant> r = asScalarConstant(vt.input());
            if (r.isPresent()) return r;
        }
        if (vt.kind() instanceof ViewKind.Expand exp) {
            if (exp.fromShape().isScalar()) return asScalarConstant(vt.input());
            Optional<ScalarConstant> r = asScalarConstant(vt.input());
            if (r.isPresent()) return r;
        }
        // Reshape of scalar → shape changes, constant value same
        if (vt.kind() instanceof ViewKind.Reshape) return asScalarConstant(vt.input());
        // A transpose only reorders lanes, and a scalar constant has the same value in every lane.
        if (vt.kind() instanceof ViewKind.Transpose) return asScalarConstant(vt.input());
        return Optional.empty();
    }

    /**
     * Checks whether a TensorInput refers to a broadcasted address (all strides zero).
     * The layout carries no constant value, so no constant is produced.
     */
    private Optional<ScalarConstant> constantFromInput(TensorInput ti) {
        // The stride scan finds broadcast layouts, but the layout holds no element value, so the
        // result is empty in both cases.
        long[] strides = ti.layout().stride().toArray();
        boolean allZero = true;
        for (long s : strides) {
            if (s != 0) {
                allZero = false;
                break;
            }
        }
        if (!allZero) return Optional.empty();
        // No constant value metadata — can't reconstruct the value
        return Optional.empty();
    }

    /**
     * This folds sum(a*b) as a*b*n. For example, a = 2, b = 3, multiply shape [2,5] and axes {1}
     * give n = 5 and a result of 30.
     */
    private ScalarConstant foldBroadcastOp(ScalarConstant a, ScalarConstant b, BinaryOp bop, int[] axes) {
        if (a.dataType() != b.dataType()) return null;

        // The loop multiplies the sizes of the reduced dims of the multiply's shape, which is the
        // number of terms summed per output lane.
        long n = 1;
        Shape shape = bop.shape();
        for (int ax : axes) {
            // Axes outside 0..rank-1 are skipped rather than rejected, so an out-of-range axis
            // adds no factor to n.
            if (ax >= 0 && ax < shape.rank()) n *= shape.flatAt(ax);
        }
        // Mixed types were rejected above, so both bit patterns are read with the same data type.
        long result = scaleProduct(a.rawBits(), b.rawBits(), n, a.dataType());
        return ScalarConstant.of(result, a.dataType());
    }

    /**
     * Raw bits are unpacked per dt, and a*b*n is evaluated left to right in that type.
     */
    private long scaleProduct(long aBits, long bBits, long n, DataType dt) {
        return switch (dt) {
            case FP32 -> {
                float a = Float.intBitsToFloat((int) aBits);
                float b = Float.intBitsToFloat((int) bBits);
                // The product a*b is rounded to float first, and only then multiplied by n
                // converted to float.
                yield Float.floatToRawIntBits(a * b * n);
            }
            case FP64 -> {
                double a = Double.longBitsToDouble(aBits);
                double b = Double.longBitsToDouble(bBits);
                yield Double.doubleToRawLongBits(a * b * n);
            }
            // The int product of the two factors can wrap before it is widened and multiplied by
            // the long n.
            case I32 -> (int) aBits * (int) bBits * n;
            case I64 -> aBits * bBits * n;
            default -> 0;
        };
    }
}
