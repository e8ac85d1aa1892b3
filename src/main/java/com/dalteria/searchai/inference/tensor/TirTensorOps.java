package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.impl.ViewTransforms;
import com.dalteria.searchai.inference.core.impl.ViewTransforms.ViewTransformSpec;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOp;
import com.dalteria.searchai.inference.core.ir.tir.BinaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.CastOp;
import com.dalteria.searchai.inference.core.ir.tir.Contiguous;
import com.dalteria.searchai.inference.core.ir.tir.GatherOp;
import com.dalteria.searchai.inference.core.ir.tir.ReductionOp;
import com.dalteria.searchai.inference.core.ir.tir.ReductionOperator;
import com.dalteria.searchai.inference.core.ir.tir.TIRNode;
import com.dalteria.searchai.inference.core.ir.tir.TernaryOp;
import com.dalteria.searchai.inference.core.ir.tir.TernaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOp;
import com.dalteria.searchai.inference.core.ir.tir.UnaryOperator;
import com.dalteria.searchai.inference.core.ir.tir.ViewTransform;

final class TirTensorOps implements IRContext {
    @Override
    public Tensor add(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.ADD);
    }

    @Override
    public Tensor subtract(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.SUBTRACT);
    }

    @Override
    public Tensor multiply(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.MULTIPLY);
    }

    @Override
    public Tensor divide(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.DIVIDE);
    }

    @Override
    public Tensor min(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.MIN);
    }

    @Override
    public Tensor max(Tensor a, Tensor b) {
        return applyBinary(a, b, BinaryOperator.MAX);
    }

    @Override
    public Tensor negate(Tensor x) {
        return applyUnary(x, UnaryOperator.NEGATE);
    }

    @Override
    public Tensor abs(Tensor x) {
        return applyUnary(x, UnaryOperator.ABS);
    }

    @Override
    public Tensor exp(Tensor x) {
        return applyUnary(x, UnaryOperator.EXP);
    }

    @Override
    public Tensor log(Tensor x) {
        return applyUnary(x, UnaryOperator.LOG);
    }

    @Override
    public Tensor sqrt(Tensor x) {
        DataTypeChecks.requireFloatingPoint(asTirTensor(x).dataType(), strings[10]);
        return applyUnary(x, UnaryOperator.SQRT);
    }

    @Override
    public Tensor sin(Tensor x) {
        DataTypeChecks.requireFloatingPoint(asTirTensor(x).dataType(), strings[30]);
        return applyUnary(x, UnaryOperator.SIN);
    }

    @Override
    public Tensor cos(Tensor x) {
        DataTypeChecks.requireFloatingPoint(asTirTensor(x).dataType(), strings[33]);
        return applyUnary(x, UnaryOperator.COS);
    }

    @Override
    public Tensor tanh(Tensor x) {
        DataTypeChecks.requireFloatingPoint(asTirTensor(x).dataType(), strings[29]);
        return applyUnary(x, UnaryOperator.TANH);
    }

    @Override
    public Tensor reciprocal(Tensor x) {
        return applyUnary(x, UnaryOperator.RECIPROCAL);
    }

    @Override
    public Tensor bitwiseNot(Tensor x) {
        DataTypeChecks.requireIntegral(asTirTensor(x).dataType(), strings[13]);
        return applyUnary(x, UnaryOperator.BITWISE_NOT);
    }

    @Override
    public Tensor bitwiseAnd(Tensor a, Tensor b) {
        return applyBitwise(a, b, BinaryOperator.BITWISE_AND, strings[19]);
    }

    @Override
    public Tensor bitwiseOr(Tensor a, Tensor b) {
        return applyBitwise(a, b, BinaryOperator.BITWISE_OR, strings[12]);
    }

    @Override
    public Tensor bitwiseXor(Tensor a, Tensor b) {
        return applyBitwise(a, b, BinaryOperator.BITWISE_XOR, strings[26]);
    }

    @Override
    public Tensor leftShift(Tensor a, Tensor b) {
        return applyShift(a, b, BinaryOperator.SHIFT_LEFT, strings[25]);
    }

    @Override
    public Tensor rightShift(Tensor a, Tensor b) {
        return applyShift(a, b, BinaryOperator.SHIFT_RIGHT, strings[9]);
    }

    @Override
    public Tensor rightShiftUnsigned(Tensor a, Tensor b) {
        return applyShift(a, b, BinaryOperator.SHIFT_RIGHT_UNSIGNED, strings[1]);
    }

    @Override
    public Tensor logicalNot(Tensor x) {
        return applyUnary(x, UnaryOperator.LOGICAL_NOT);
    }

    @Override
    public Tensor logicalAnd(Tensor a, Tensor b) {
        return applyLogical(a, b, BinaryOperator.LOGICAL_AND, strings[38]);
    }

    @Override
    public Tensor logicalOr(Tensor a, Tensor b) {
        return applyLogical(a, b, BinaryOperator.LOGICAL_OR, strings[34]);
    }

    @Override
    public Tensor logicalXor(Tensor a, Tensor b) {
        return applyLogical(a, b, BinaryOperator.LOGICAL_XOR, strings[11]);
    }

    @Override
    public Tensor equal(Tensor a, Tensor b) {
        return applyComparison(a, b, BinaryOperator.EQUAL);
    }

    @Override
    public Tensor lessThan(Tensor a, Tensor b) {
        return applyComparison(a, b, BinaryOperator.LESS_THAN);
    }

    @Override
    public Tensor where(Tensor condition, Tensor trueValue, Tensor falseValue) {
        NodeTensor conditionTensor = asTirTensor(condition);
        NodeTensor aTensor = asTirTensor(trueValue);
        NodeTensor bTensor = asTirTensor(falseValue);
        DataTypeChecks.requireBool(conditionTensor.dataType(), strings[7]);
        checkSameType(aTensor, bTensor, strings[15]);
        Shape outputShape = ShapeOps.broadcastShape(
                conditionTensor.shape(),
                aTensor.shape(),
                bTensor.shape()
        );
        TernaryOp op = new TernaryOp(
                TernaryOperator.WHERE,
                conditionTensor.c(),
                aTensor.c(),
                bTensor.c(),
                outputShape
        );
        return new NodeTensor(op, aTensor.device());
    }

    @Override
    public Tensor sum(Tensor x, DataType accumulatorType, boolean keepDims, int _axis, int... _axes) {
        return applyReduction(x, ReductionOperator.SUM, _axis, _axes, keepDims, accumulatorType);
    }

    @Override
    public Tensor product(Tensor x, DataType accumulatorType, boolean keepDims, int _axis, int... _axes) {
        return applyReduction(x, ReductionOperator.PROD, _axis, _axes, keepDims, accumulatorType);
    }

    @Override
    public Tensor max(Tensor x, boolean keepDims, int _axis, int... _axes) {
        return applyReduction(x, ReductionOperator.MAX, _axis, _axes, keepDims, null);
    }

    @Override
    public Tensor min(Tensor x, boolean keepDims, int _axis, int... _axes) {
        return applyReduction(x, ReductionOperator.MIN, _axis, _axes, keepDims, null);
    }

    @Override
    public Tensor gather(Tensor input, Tensor indices, int _axis) {
        NodeTensor inputTensor = asTirTensor(input);
        NodeTensor indicesTensor = asTirTensor(indices);
        if (!indicesTensor.dataType().isIntegral()) {
            throw new IllegalArgumentException(strings[27] + indicesTensor.dataType());
        }
        Shape outputShape = GatherOp.computeOutputShape(inputTensor.shape(), indicesTensor.shape(), _axis);
        GatherOp op = new GatherOp(inputTensor.c(), indicesTensor.c(), _axis, outputShape);
        return new NodeTensor(op, inputTensor.device());
    }

    @Override
    public Tensor dot(Tensor a, Tensor b, DataType accumulatorType) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        DataTypeChecks.requireNumeric(aTensor.dataType(), strings[4]);
        DataTypeChecks.requireNumeric(bTensor.dataType(), strings[2]);
        checkSameType(aTensor, bTensor, strings[2]);
        if (aTensor.shape().rank() != 1 || bTensor.shape().rank() != 1) {
            throw new IllegalArgumentException(
                    strings[20] + aTensor.shape() + strings[17] + bTensor.shape()
            );
        }
        long aLength = aTensor.shape().flatAt(0);
        long bLength = bTensor.shape().flatAt(0);
        if (aLength != bLength) {
            throw new IllegalArgumentException(strings[24] + aLength + strings[17] + bLength);
        }
        if (aLength == 0L) {
            throw new IllegalArgumentException(strings[14]);
        }
        DataType resolvedResultType = DataTypeChecks.resolveResultType(
                aTensor.dataType(),
                accumulatorType,
                strings[2]
        );
        return sum(multiply(cast(aTensor, resolvedResultType), cast(bTensor, resolvedResultType)), resolvedResultType);
    }

    @Override
    public Tensor matmul(Tensor a, Tensor b) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        if (aTensor.shape().rank() != 2 || bTensor.shape().rank() != 2) {
            throw new IllegalArgumentException(
                    strings[36] + aTensor.shape() + strings[17] + bTensor.shape()
            );
        }
        long m = aTensor.shape().flatAt(0);
        long k = aTensor.shape().flatAt(1);
        long kBatch = bTensor.shape().flatAt(0);
        long n = bTensor.shape().flatAt(1);
        if (k != kBatch) {
            throw new IllegalArgumentException(strings[22] + k + strings[17] + kBatch);
        }
        DataType dataType = aTensor.dataType();
        if (dataType != bTensor.dataType()) {
            throw new IllegalArgumentException(
                    strings[5] + dataType + strings[17] + bTensor.dataType()
            );
        }
        Tensor aContiguous = contiguous(aTensor);
        Tensor bContiguous = contiguous(bTensor);
        NodeTensor aIr = asTirTensor(aContiguous);
        NodeTensor bIr = asTirTensor(bContiguous);
        Shape outputShape = Shape.of(m, k, n);
        Tensor aExpanded = view(aIr, Shape.of(m, k, 1));
        Tensor bExpanded = view(bIr, Shape.of(1, k, n));
        Tensor broadcasted = multiply(broadcast(aExpanded, outputShape), broadcast(bExpanded, outputShape));
        return sum(broadcasted, dataType, 1);
    }

    @Override
    public Tensor batchedMatmul(Tensor a, Tensor b) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        if (aTensor.shape().rank() != 3 || bTensor.shape().rank() != 3) {
            throw new IllegalArgumentException(
                    strings[16] + aTensor.shape() + strings[6] + bTensor.shape()
            );
        }
        long batch = aTensor.shape().flatAt(0);
        long batchCheck = bTensor.shape().flatAt(0);
        long m = aTensor.shape().flatAt(1);
        long k = aTensor.shape().flatAt(2);
        long kBatch = bTensor.shape().flatAt(1);
        long n = bTensor.shape().flatAt(2);
        if (batch != batchCheck) {
            throw new IllegalArgumentException(strings[35] + batch + strings[17] + batchCheck);
        }
        if (k != kBatch) {
            throw new IllegalArgumentException(strings[8] + k + strings[17] + kBatch);
        }
        DataType dataType = aTensor.dataType();
        if (dataType != bTensor.dataType()) {
            throw new IllegalArgumentException(
                    strings[32] + dataType + strings[17] + bTensor.dataType()
            );
        }
        Tensor aContiguous = contiguous(aTensor);
        Tensor bContiguous = contiguous(bTensor);
        NodeTensor aIr = asTirTensor(aContiguous);
        NodeTensor bIr = asTirTensor(bContiguous);
        Shape outputShape = Shape.of(batch, m, k, n);
        Tensor aExpanded = view(aIr, Shape.of(batch, m, k, 1));
        Tensor bExpanded = view(bIr, Shape.of(batch, 1, k, n));
        Tensor broadcasted = multiply(broadcast(aExpanded, outputShape), broadcast(bExpanded, outputShape));
        return sum(broadcasted, dataType, 2);
    }

    @Override
    public Tensor viewTransform(Tensor input, ViewTransformSpec spec) {
        NodeTensor aTensor = asTirTensor(input);
        ViewTransform op = new ViewTransform(
                aTensor.c(),
                spec.kind(),
                spec.layout(),
                spec.needsLazyIndexing()
        );
        return new NodeTensor(op, aTensor.device());
    }

    @Override
    public Tensor reshape(Tensor input, Shape newShape) {
        NodeTensor aTensor = asTirTensor(input);
        Shape currentShape = aTensor.shape();
        if (currentShape.size() != newShape.size()) {
            throw new IllegalArgumentException(
                    strings[23] + currentShape + strings[3] + newShape + strings[21] + currentShape.size() + strings[37] + newShape.size()
            );
        }
        if (currentShape.isScalar()) {
            return broadcast(aTensor, newShape);
        }
        return viewTransform(aTensor, ViewTransforms.view(aTensor.layout(), newShape));
    }

    @Override
    public Tensor to(Tensor input, Device targetDevice) {
        throw new UnsupportedOperationException(strings[31]);
    }

    @Override
    public Tensor contiguous(Tensor input) {
        NodeTensor aTensor = asTirTensor(input);
        if (aTensor.layout().isSuffixContiguous(0)) {
            return aTensor;
        }
        Contiguous op = new Contiguous(aTensor.c(), aTensor.shape());
        return new NodeTensor(op, aTensor.device());
    }

    @Override
    public Tensor cast(Tensor input, DataType targetType) {
        NodeTensor aTensor = asTirTensor(input);
        CastOp op = new CastOp(aTensor.c(), targetType, aTensor.shape());
        return new NodeTensor(op, aTensor.device());
    }

    private Tensor applyUnary(Tensor a, UnaryOperator operator) {
        NodeTensor aTensor = asTirTensor(a);
        UnaryOp op = new UnaryOp(operator, aTensor.c(), aTensor.shape());
        return new NodeTensor(op, aTensor.device());
    }

    private Tensor applyBinary(Tensor a, Tensor b, BinaryOperator operator) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        Shape outputShape = combineShapes(aTensor, bTensor);
        DataType outputDataType = DataTypeChecks.promoteOrThrow(
                aTensor.dataType(),
                bTensor.dataType(),
                operator.name()
        );
        TIRNode leftNode = castNode(aTensor.c(), outputDataType);
        TIRNode rightNode = castNode(bTensor.c(), outputDataType);
        BinaryOp op = new BinaryOp(operator, leftNode, rightNode, outputShape);
        return new NodeTensor(op, aTensor.device());
    }

    private Tensor applyComparison(Tensor a, Tensor b, BinaryOperator operator) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        Shape outputShape = combineShapes(aTensor, bTensor);
        DataType outputDataType = DataTypeChecks.promoteForComparisonOrThrow(
                aTensor.dataType(),
                bTensor.dataType(),
                operator.name()
        );
        TIRNode leftNode = castNode(aTensor.c(), outputDataType);
        TIRNode rightNode = castNode(bTensor.c(), outputDataType);
        BinaryOp op = new BinaryOp(operator, leftNode, rightNode, outputShape);
        return new NodeTensor(op, aTensor.device());
    }

    private Tensor applyLogical(Tensor a, Tensor b, BinaryOperator operator, String op) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        DataTypeChecks.requireBoolPair(aTensor.dataType(), bTensor.dataType(), op);
        Shape outputShape = combineShapes(aTensor, bTensor);
        TIRNode leftNode = aTensor.c();
        TIRNode rightNode = bTensor.c();
        BinaryOp irOp = new BinaryOp(operator, leftNode, rightNode, outputShape);
        return new NodeTensor(irOp, aTensor.device());
    }

    private Tensor applyReduction(
            Tensor input,
            ReductionOperator operator,
            int axis,
            int[] axes,
            boolean keepDims,
            DataType resultType
    ) {
        NodeTensor inputTensor = asTirTensor(input);
        int[] normalizedAxes = ShapeOps.normalizeAxes(inputTensor.shape().rank(), axis, axes);
        DataType outputType = DataTypeChecks.resolveResultType(
                inputTensor.dataType(),
                resultType,
                operator.name().toLowerCase()
        );
        Shape outputShape = ShapeOps.reduceShape(inputTensor.shape(), normalizedAxes, keepDims);
        ReductionOp op = new ReductionOp(operator, inputTensor.c(), normalizedAxes, keepDims, outputType, outputShape);
        return new NodeTensor(op, inputTensor.device());
    }

    private TIRNode castNode(TIRNode node, DataType dataType) {
        if (node.dataType() == dataType) {
            return node;
        }
        return new CastOp(node, dataType, node.shape());
    }

    private void checkSameType(NodeTensor a, NodeTensor b, String op) {
        if (a.dataType() != b.dataType()) {
            throw new IllegalArgumentException(
                    op + strings[28] + a.dataType() + strings[18] + b.dataType()
            );
        }
    }

    private Shape combineShapes(NodeTensor a, NodeTensor b) {
        return ShapeOps.requireCongruent(a.shape(), b.shape());
    }

    private NodeTensor asTirTensor(Tensor tensor) {
        if (tensor instanceof NodeTensor nodeTensor) {
            return nodeTensor;
        }
        throw new IllegalArgumentException(strings[0] + tensor.getClass());
    }

    private Tensor applyBitwise(Tensor a, Tensor b, BinaryOperator operator, String op) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        DataTypeChecks.requireSameType(aTensor.dataType(), bTensor.dataType(), op);
        Shape outputShape = combineShapes(aTensor, bTensor);
        TIRNode leftNode = aTensor.c();
        TIRNode rightNode = bTensor.c();
        BinaryOp irOp = new BinaryOp(operator, leftNode, rightNode, outputShape);
        return new NodeTensor(irOp, aTensor.device());
    }

    private Tensor applyShift(Tensor a, Tensor b, BinaryOperator operator, String op) {
        NodeTensor aTensor = asTirTensor(a);
        NodeTensor bTensor = asTirTensor(b);
        DataTypeChecks.requireIntegralOrBoolPair(aTensor.dataType(), bTensor.dataType(), op);
        Shape outputShape = combineShapes(aTensor, bTensor);
        TIRNode leftNode = aTensor.c();
        TIRNode rightNode = castNode(bTensor.c(), DataType.I32);
        BinaryOp irOp = new BinaryOp(operator, leftNode, rightNode, outputShape);
        return new NodeTensor(irOp, aTensor.device());
    }
    private static final String[] strings;
    // Decodes the string table from length-prefixed, XOR-masked parts.
    static {
        String[] stringArray = new String[39];
        int stringCounter = 0;
        String flatStringBlob = "";
        int blobLength = "".length();
        char fragmentLength = '\u001c';
        int flatStringOffset = -1;
        outer:
        while (true) {
            int fragmentKey = 13;
            flatStringOffset++;
            String fragment = flatStringBlob.substring(flatStringOffset, flatStringOffset + fragmentLength);
            int mode = -1;
            while (true) {
                char[] chars = fragment.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 61;
                            break;
                        case 1:
                            mask = 11;
                            break;
                        case 2:
                            mask = 119;
                            break;
                        case 3:
                            mask = 76;
                            break;
                        case 4:
                            mask = 82;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 35;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (fragmentKey ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (mode) {
                    case 0:
                        stringArray[stringCounter++] = decoded;
                        if ((flatStringOffset += fragmentLength) < blobLength) {
                            fragmentLength = flatStringBlob.charAt(flatStringOffset);
                            break;
                        }
                        strings = stringArray;
                        break outer;
                    default:
                        stringArray[stringCounter++] = decoded;
                        if ((flatStringOffset += fragmentLength) < blobLength) {
                            fragmentLength = flatStringBlob.charAt(flatStringOffset);
                            continue outer;
                        }
                        flatStringBlob = "";
                        blobLength = "".length();
                        fragmentLength = '\u0004';
                        flatStringOffset = -1;
                        break;
                }
                fragmentKey = 71;
                flatStringOffset++;
                fragment = flatStringBlob.substring(flatStringOffset, flatStringOffset + fragmentLength);
                mode = 0;
            }
        }
    }
}
