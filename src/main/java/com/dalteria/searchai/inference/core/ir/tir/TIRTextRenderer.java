package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.ir.TextRenderUtils;

import java.util.IdentityHashMap;
import java.util.Map;

public class TIRTextRenderer implements TIRVisitor<String> {

    private final StringBuilder output = new StringBuilder();

    private final int indentSize;

    private int indentLevel;

    private int tempCounter;

    private int inputCounter;

    private int outputCounter;

    private final Map<TIRNode, String> names;

    private boolean rendering;

    private final boolean showViews;

    public TIRTextRenderer() {
        this(2, false);
    }

    public TIRTextRenderer(int indentSize) {
        this(indentSize, false);
    }

    public TIRTextRenderer(int indentSize, boolean showViews) {
        this.indentSize = indentSize;
        this.indentLevel = 0;
        this.tempCounter = 0;
        this.names = new IdentityHashMap<>();
        this.rendering = false;
        this.showViews = showViews;
    }

    public String render(TIRGraph graph) {
        output.setLength(0);
        indentLevel = 0;
        tempCounter = 0;
        inputCounter = 0;
        outputCounter = 0;
        names.clear();
        rendering = true;

        StringBuilder sigBuilder = new StringBuilder();
        for (int i = 0; i < graph.inputs().size(); i++) {
            TIRNode input = graph.inputs().get(i);
            if (!names.containsKey(input)) {
                assignInputName(input);
            }
            String name = names.get(input);

            sigBuilder.append(name).append(literals[7]);
            sigBuilder.append(inputTypeText(input, i));
            if (i < graph.inputs().size() - 1 || !graph.outputs().isEmpty()) {
                sigBuilder.append(literals[24]);
            }
        }
        for (int i = 0; i < graph.outputs().size(); i++) {
            TIRNode out = graph.outputs().get(i);
            if (!names.containsKey(out)) {
                assignOutputName(out);
            }
            String name = names.get(out);
            sigBuilder.append(name).append(literals[50]);
            sigBuilder.append(outputTypeText(out, i));
            if (i < graph.outputs().size() - 1) {
                sigBuilder.append(literals[24]);
            }
        }

        writeLine(literals[45]);
        indent();
        writeLine(literals[61] + sigBuilder + literals[0]);
        indent();

        for (TIRNode out : graph.outputs()) {
            emitNode(out);
        }

        outdent();
        writeLine("");
        outdent();
        writeLine("");

        rendering = false;

        return output.toString();
    }

    private void emitNode(TIRNode node) {
        boolean inNames;
        inNames = names.containsKey(node);
        if (!inNames) {
            assignIndex(node);
        }

        boolean isTensorInput;
        isTensorInput = node instanceof TensorInput;
        if (isTensorInput) {
            emitTensorInput((TensorInput) node);
            return;
        }

        boolean isScalarConstant;
        isScalarConstant = node instanceof ScalarConstant;
        if (isScalarConstant) {
            emitScalarConstant((ScalarConstant) node);
            return;
        }

        boolean isIotaConstant;
        isIotaConstant = node instanceof IotaConstant;
        if (isIotaConstant) {
            emitIotaConstant((IotaConstant) node);
            return;
        }

        boolean isUnaryOp;
        isUnaryOp = node instanceof UnaryOp;
        if (isUnaryOp) {
            emitUnaryOp((UnaryOp) node);
            return;
        }

        boolean isBinaryOp;
        isBinaryOp = node instanceof BinaryOp;
        if (isBinaryOp) {
            emitBinaryOp((BinaryOp) node);
            return;
        }

        boolean isTernaryOp;
        isTernaryOp = node instanceof TernaryOp;
        if (isTernaryOp) {
            emitTernaryOp((TernaryOp) node);
            return;
        }

        boolean isCastOp;
        isCastOp = node instanceof CastOp;
        if (isCastOp) {
            emitCastOp((CastOp) node);
            return;
        }

        boolean isReductionOp;
        isReductionOp = node instanceof ReductionOp;
        if (isReductionOp) {
            emitReductionOp((ReductionOp) node);
            return;
        }

        boolean isViewTransform;
        isViewTransform = node instanceof ViewTransform;
        if (isViewTransform) {
            emitViewTransform((ViewTransform) node);
            return;
        }

        boolean isContiguous;
        isContiguous = node instanceof Contiguous;
        if (isContiguous) {
            emitContiguous((Contiguous) node);
        }
    }

    private void emitTensorInput(TensorInput input) {
        return;
    }

    private void emitScalarConstant(ScalarConstant constant) {
        String name = names.get(constant);
        String formatted = TextRenderUtils.formatScalarValue(constant.rawBits(), constant.dataType());
        String suffix = TextRenderUtils.formatOpTypeSuffix(constant.dataType());
        writeLine(name + literals[36] + formatted + suffix);
    }

    private void emitIotaConstant(IotaConstant constant) {
        String name = names.get(constant);
        String dt = dataTypeText(constant.dataType());
        long count = constant.count();
        String dt2 = dataTypeText(constant.dataType());
        writeLine(name + literals[16] + dt + literals[67] + count + "" + dt2 + "");
    }

    private void emitUnaryOp(UnaryOp op) {
        boolean hasInput;
        hasInput = names.containsKey(op.input());
        if (!hasInput) {
            emitNode(op.input());
        }
        String inputName = names.get(op.input());
        String opName = unaryOpName(op.op());
        String outName = names.get(op);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(op.dataType());

        writeLine(outName + literals[25] + opName + " " + inputName + typeSuffix);
    }

    private void emitBinaryOp(BinaryOp op) {
        boolean hasLeft;
        hasLeft = names.containsKey(op.left());
        if (!hasLeft) {
            emitNode(op.left());
        }
        boolean hasRight;
        hasRight = names.containsKey(op.right());
        if (!hasRight) {
            emitNode(op.right());
        }

        String leftName = names.get(op.left());
        String rightName = names.get(op.right());
        String opName = binaryOpName(op.op());
        String outName = names.get(op);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(op.dataType());

        writeLine(outName + literals[25] + opName + " " + leftName + literals[24] + rightName + typeSuffix);
    }

    private void emitTernaryOp(TernaryOp op) {
        boolean hasCond;
        hasCond = names.containsKey(op.cond());
        if (!hasCond) {
            emitNode(op.cond());
        }
        boolean hasTrue;
        hasTrue = names.containsKey(op.trueExpr());
        if (!hasTrue) {
            emitNode(op.trueExpr());
        }
        boolean hasFalse;
        hasFalse = names.containsKey(op.falseExpr());
        if (!hasFalse) {
            emitNode(op.falseExpr());
        }

        String condName = names.get(op.cond());
        String trueName = names.get(op.trueExpr());
        String falseName = names.get(op.falseExpr());
        String outName = names.get(op);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(op.dataType());

        writeLine(outName + literals[18] + condName + literals[12] + trueName + literals[24] + falseName + typeSuffix);
    }

    private void emitCastOp(CastOp op) {
        boolean hasInput;
        hasInput = names.containsKey(op.input());
        if (!hasInput) {
            emitNode(op.input());
        }
        String inputName = names.get(op.input());
        String outName = names.get(op);
        String convName = conversionName(op.input().dataType(), op.targetDataType());
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(op.targetDataType());

        writeLine(outName + literals[25] + convName + " " + inputName + typeSuffix);
    }

    private void emitReductionOp(ReductionOp op) {
        boolean hasInput;
        hasInput = names.containsKey(op.input());
        if (!hasInput) {
            emitNode(op.input());
        }
        String inputName = names.get(op.input());
        String opName = reductionOpName(op.op());
        String outName = names.get(op);
        StringBuilder axesBuilder = new StringBuilder();
        for (int i = 0; i < op.axes().length; i++) {
            if (i > 0) {
                axesBuilder.append(literals[24]);
            }
            axesBuilder.append(op.axes()[i]);
        }
        String axesStr = axesBuilder.toString();
        boolean keepDims = op.keepDims();

        writeLine(outName + literals[25] + opName + " " + inputName + literals[20] + axesStr + literals[37] + keepDims);
    }

    private String unaryOpName(UnaryOperator op) {
        switch (op) {
            case NEGATE: return literals[3];
            case ABS: return literals[47];
            case SQRT: return literals[51];
            case EXP: return literals[8];
            case LOG: return literals[13];
            case SIN: return literals[39];
            case COS: return literals[30];
            default: return literals[23] + op.name().toLowerCase();
        }
    }

    private String binaryOpName(BinaryOperator op) {
        switch (op) {
            case ADD: return literals[66];
            case SUBTRACT: return literals[55];
            case MULTIPLY: return literals[31];
            case DIVIDE: return literals[60];
            case MAX: return literals[62];
            case MIN: return literals[35];
            case POW: return literals[15];
            default: return literals[32] + op.name().toLowerCase();
        }
    }

    private String conversionName(DataType from, DataType to) {
        boolean fromFloat;
        fromFloat = from.isFloatingPoint();
        if (fromFloat) {
            boolean toIntegral;
            toIntegral = to.isIntegral();
            if (toIntegral) {
                return literals[14];
            }
        }
        boolean fromIntegral;
        fromIntegral = from.isIntegral();
        if (fromIntegral) {
            boolean toFloat;
            toFloat = to.isFloatingPoint();
            if (toFloat) {
                return literals[63];
            }
        }
        int cmp;
        cmp = Long.compare(from.byteSize(), to.byteSize());
        if (cmp == 0) {
            return literals[42];
        }
        return literals[21];
    }

    private String reductionOpName(ReductionOperator op) {
        return literals[2] + op.name().toLowerCase();
    }

    private void emitViewTransform(ViewTransform vt) {
        boolean inNames;
        inNames = names.containsKey(vt.input());
        if (!inNames) {
            emitNode(vt.input());
        }

        // Without view rendering the view reuses its input's name.
        if (!showViews) {
            boolean hasName;
            hasName = names.containsKey(vt);
            if (!hasName) {
                names.put(vt, names.get(vt.input()));
            }
            return;
        }

        String inputName = names.get(vt.input());
        String outName = names.get(vt);
        String text = viewTransformText(vt, inputName, outName);
        writeLine(text);
    }

    private void emitContiguous(Contiguous contiguous) {
        boolean inNames;
        inNames = names.containsKey(contiguous.input());
        if (!inNames) {
            emitNode(contiguous.input());
        }

        // Without view rendering the node reuses its input's name.
        if (!showViews) {
            boolean hasName;
            hasName = names.containsKey(contiguous);
            if (!hasName) {
                names.put(contiguous, names.get(contiguous.input()));
            }
            return;
        }

        String inputName = names.get(contiguous.input());
        String outName = names.get(contiguous);
        String text = contiguousText(contiguous, inputName, outName);
        writeLine(text);
    }

    public String renderNode(TIRNode node) {
        output.setLength(0);
        indentLevel = 0;
        tempCounter = 0;
        names.clear();
        rendering = false;

        node.accept(this);
        return output.toString().trim();
    }

    private String inputTypeText(TIRNode node, int index) {
        boolean isTensorInput;
        isTensorInput = node instanceof TensorInput;
        if (isTensorInput) {
            TensorInput ti = (TensorInput) node;
            long[] shape = ti.layout().shape().toArray();
            long[] strides = ti.layout().stride().toArray();
            boolean isContiguous;
            isContiguous = TextRenderUtils.isContiguous(shape, strides);
            return TextRenderUtils.formatTensorType(ti.dataType(), shape, strides, isContiguous);
        }
        return tensorTypeOfNode(node);
    }

    private String outputTypeText(TIRNode node, int index) {
        return tensorTypeText(node);
    }

    private String tensorTypeOfNode(TIRNode node) {
        return tensorTypeText(node);
    }

    private String layoutTypeText(Layout layout, DataType dataType) {
        long[] shape = layout.shape().toArray();
        long[] strides = layout.stride().toArray();
        boolean isContiguous;
        isContiguous = TextRenderUtils.isContiguous(shape, strides);
        return TextRenderUtils.formatTensorType(dataType, shape, strides, isContiguous);
    }

    private String tensorTypeText(TIRNode node) {
        boolean isTensorInput;
        isTensorInput = node instanceof TensorInput;
        if (isTensorInput) {
            TensorInput ti = (TensorInput) node;
            return layoutTypeText(ti.layout(), ti.dataType());
        }
        boolean isViewTransform;
        isViewTransform = node instanceof ViewTransform;
        if (isViewTransform) {
            ViewTransform vt = (ViewTransform) node;
            return layoutTypeText(vt.layout(), vt.dataType());
        }
        long[] shape = node.shape().toArray();
        return TextRenderUtils.formatTensorType(node.dataType(), shape, null, true);
    }

    private Layout layoutOf(TIRNode node) {
        boolean isTensorInput;
        isTensorInput = node instanceof TensorInput;
        if (isTensorInput) {
            return ((TensorInput) node).layout();
        }
        boolean isViewTransform;
        isViewTransform = node instanceof ViewTransform;
        if (isViewTransform) {
            return ((ViewTransform) node).layout();
        }
        return Layout.rowMajor(node.shape());
    }

    private String viewTransformText(ViewTransform vt, String inputName, String outName) {
        String inType = layoutTypeText(layoutOf(vt.input()), vt.dataType());
        String outType = layoutTypeText(vt.layout(), vt.dataType());
        String kindStr = switch (vt.kind()) {
            case ViewKind.Transpose t -> {
                String perm = intsText(t.permutation());
                yield literals[4] + inputName + literals[26] + perm + "";
            }
            case ViewKind.Reshape r -> {
                yield literals[54] + inputName;
            }
            case ViewKind.Broadcast b -> {
                yield literals[43] + inputName;
            }
            case ViewKind.Expand e -> {
                yield literals[17] + inputName;
            }
            case ViewKind.Slice s -> {
                yield literals[9] + inputName + literals[11] + s.axis() + literals[53] + s.start() + literals[38] + s.step();
            }
        };

        String inLayoutStr = String.valueOf(layoutOf(vt.input()));
        String outLayoutStr = String.valueOf(vt.layout());
        return outName + literals[25] + kindStr + literals[59] + inType + literals[22] + outType
            + literals[56] + inLayoutStr + literals[28] + outLayoutStr;
    }

    private String contiguousText(Contiguous contiguous, String inputName, String outName) {
        String inType = layoutTypeText(layoutOf(contiguous.input()), contiguous.dataType());
        String outType = layoutTypeText(Layout.rowMajor(contiguous.shape()), contiguous.dataType());
        String inLayoutStr = String.valueOf(layoutOf(contiguous.input()));
        String outLayoutStr = String.valueOf(Layout.rowMajor(contiguous.shape()));
        return outName + literals[33] + inputName + literals[19] + inType + literals[41] + outType
            + literals[52] + inLayoutStr + literals[44] + outLayoutStr;
    }

    private String intsText(int[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(literals[24]);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }

    private String dataTypeText(DataType dataType) {
        return TextRenderUtils.formatDataType(dataType);
    }

    private void writeLine(String text) {
        writeIndent();
        output.append(text);
        output.append("\n");
    }

    private void writeIndent() {
        for (int i = 0; i < indentLevel * indentSize; i++) {
            output.append(" ");
        }
    }

    private void indent() {
        indentLevel++;
    }

    private void outdent() {
        indentLevel--;
    }

    private String assignIndex(TIRNode node) {
        String name = "" + tempCounter++;
        names.put(node, name);
        return name;
    }

    private String assignInputName(TIRNode node) {
        int index;
        index = inputCounter++;
        String name = literals[5] + index;
        names.put(node, name);
        return name;
    }

    private String assignOutputName(TIRNode node) {
        int index;
        index = outputCounter++;
        String name = literals[58] + index;
        names.put(node, name);
        return name;
    }

    @Override
    public String visitTensorInput(TensorInput node) {
        return assignIndex(node);
    }

    @Override
    public String visitScalarInput(ScalarInput node) {
        return assignIndex(node);
    }

    @Override
    public String visitScalarConstant(ScalarConstant node) {
        String name = assignIndex(node);
        String formatted = TextRenderUtils.formatScalarValue(node.rawBits(), node.dataType());
        String suffix = TextRenderUtils.formatOpTypeSuffix(node.dataType());
        writeLine(name + literals[34] + formatted + suffix);
        return name;
    }

    @Override
    public String visitIotaConstant(IotaConstant node) {
        String name = assignIndex(node);
        String dt = TextRenderUtils.formatDataType(node.dataType());
        long count = node.count();
        String dt2 = TextRenderUtils.formatDataType(node.dataType());
        writeLine(name + literals[48] + dt + literals[27] + count + "" + dt2 + "");
        return name;
    }

    @Override
    public String visitRandomUniformOp(RandomUniformOp node) {
        String name = assignIndex(node);
        String key0 = Long.toUnsignedString(node.key0());
        String key1 = Long.toUnsignedString(node.key1());
        String shapeStr = String.valueOf(node.shape());
        String dt = TextRenderUtils.formatDataType(node.dataType());
        writeLine(name + literals[29] + key0 + "" + key1 + literals[1] + shapeStr + "" + dt + "");
        return name;
    }

    @Override
    public String visitUnaryOp(UnaryOp node) {
        String inputName = node.input().accept(this);
        String opName = unaryOpName(node.op());
        String outName = assignIndex(node);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(node.dataType());

        writeLine(outName + literals[25] + opName + " " + inputName + typeSuffix);
        return outName;
    }

    @Override
    public String visitBinaryOp(BinaryOp node) {
        String leftName = node.left().accept(this);
        String rightName = node.right().accept(this);
        String opName = binaryOpName(node.op());
        String outName = assignIndex(node);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(node.dataType());

        writeLine(outName + literals[25] + opName + " " + leftName + literals[24] + rightName + typeSuffix);
        return outName;
    }

    @Override
    public String visitTernaryOp(TernaryOp node) {
        String condName = node.cond().accept(this);
        String trueName = node.trueExpr().accept(this);
        String falseName = node.falseExpr().accept(this);
        String outName = assignIndex(node);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(node.dataType());

        writeLine(outName + literals[49] + condName + literals[24] + trueName + literals[24] + falseName + typeSuffix);
        return outName;
    }

    @Override
    public String visitCastOp(CastOp node) {
        String inputName = node.input().accept(this);
        String targetName = conversionName(node.input().dataType(), node.targetDataType());
        String outName = assignIndex(node);
        String typeSuffix = TextRenderUtils.formatOpTypeSuffix(node.targetDataType());

        writeLine(outName + literals[10] + targetName + " " + inputName + typeSuffix);
        return outName;
    }

    @Override
    public String visitReductionOp(ReductionOp node) {
        String inputName = node.input().accept(this);
        String opName = reductionOpName(node.op());
        String outName = assignIndex(node);
        StringBuilder axesBuilder = new StringBuilder();
        for (int i = 0; i < node.axes().length; i++) {
            if (i > 0) {
                axesBuilder.append(literals[24]);
            }
            axesBuilder.append(node.axes()[i]);
        }
        String axesStr = axesBuilder.toString();
        boolean keepDims = node.keepDims();

        writeLine(outName + literals[25] + opName + " " + inputName + literals[65] + axesStr + literals[64] + keepDims);
        return outName;
    }

    @Override
    public String visitGatherOp(GatherOp node) {
        String inputName = node.input().accept(this);
        String indicesName = node.indices().accept(this);
        String outName = assignIndex(node);
        int axis = node.axis();
        String shapeStr = String.valueOf(node.shape());

        writeLine(outName + literals[57] + inputName + literals[40] + indicesName + literals[6] + axis + literals[46] + shapeStr);
        return outName;
    }

    @Override
    public String visitViewTransform(ViewTransform viewTransform) {
        String inputName = viewTransform.input().accept(this);
        String outName = assignIndex(viewTransform);
        String text = viewTransformText(viewTransform, inputName, outName);
        writeLine(text);
        return outName;
    }

    @Override
    public String visitContiguous(Contiguous contiguous) {
        String inputName = contiguous.input().accept(this);
        String outName = assignIndex(contiguous);
        String text = contiguousText(contiguous, inputName, outName);
        writeLine(text);
        return outName;
    }

    private static final String[] literals;

    // Decodes the renderer's string table from its encoded segments.
    static {
        String[] decoded = new String[68];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int pos = -1;
        outer:
        while (true) {
            int key = 32;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int segment = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 76;
                            break;
                        case 1:
                            mask = 36;
                            break;
                        case 2:
                            mask = 84;
                            break;
                        case 3:
                            mask = 35;
                            break;
                        case 4:
                            mask = 2;
                            break;
                        case 5:
                            mask = 28;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (segment) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\n';
                        pos = -1;
                        break;
                }
                key = 118;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                segment = 0;
            }
        }
        literals = decoded;
    }
}
