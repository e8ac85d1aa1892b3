/*
 * Produces kernel source text from an LIR graph by filling the dialect hooks of the shared C-like
 * generator: the preamble, the kernel declaration and its argument list, the prolog that binds
 * inputs, outputs and scratch buffers, and the renderings for types, literals, casts, conversions
 * and buffer reads and writes. Fixed text fragments come from a table decoded once in the static
 * initializer. Type names, literals and float conversions are delegated to the data type model
 * that CudaDialect holds.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.ir.lir.BufferRef;
import com.dalteria.searchai.inference.core.ir.lir.LIRExprNode;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.LIRInput;
import com.dalteria.searchai.inference.core.ir.lir.scratch.ScratchLayout;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeKernelSignatureSupport;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeLirSourceGenerator;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeLirSourceGenerator.BufferBinding;
import com.dalteria.searchai.inference.core.runtime.clike.CLikeParallelLoopSupport.LinearIdSpec;

/**
 * CUDA-dialect emitter over the shared C-like LIR generator.
 */
final class CudaKernelSourceGenerator extends CLikeLirSourceGenerator {
    /**
     * Fragments are read by fixed index, so each index used below depends on the order in which
     * the initializer stores the entries.
     */
    private static final String[] S;

    // Decodes the string table.
    static {
        // Sized for twenty-five entries; decoding more chunks than that would throw
        // ArrayIndexOutOfBoundsException.
        String[] strings = new String[25];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\t';
        // Starts one before the first chunk because the loop increments position before it reads.
        int position = -1;
        int key = 48;
        boolean secondPart = false;
        // Runs two passes, one per data string, each with its own first chunk length and key;
        // after the second pass, secondPart ends the loop.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven characters inside a chunk, so characters at index 0
                // and 7 use the same mask.
                switch (index % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    case 4:
                        mask = 20;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                // Each character is XORed with the pass key combined with the position mask; XOR
                // applied twice with the same value cancels out.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            // The character just after a chunk gives the length of the next chunk, so lengths and
            // chunks alternate in the data.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Switches to the second data string, resetting position and taking a new first length
            // and key.
            data = "";
            dataLength = data.length();
            chunkLength = 'F';
            position = -1;
            key = 24;
            secondPart = true;
        }
        S = strings;
    }

    CudaKernelSourceGenerator(LIRGraph graph, ScratchLayout scratchLayout, String kernelName) {
        super(graph, scratchLayout, kernelName);
    }

    @Override
    protected void appendPreamble(StringBuilder source) {
        // Five fixed fragments are appended in this order at the start of the source.
        source.append(S[1]);
        source.append(S[13]);
        source.append(S[17]);
        source.append(S[9]);
        source.append(S[20]);
    }

    @Override
    protected String kernelDeclaration() {
        return S[16] + kernelName() + "" + kernelArgumentList() + "";
    }

    @Override
    protected void emitProlog() {
        // Inputs are bound first, outputs are then registered under their output names, one fixed
        // line follows, and scratch buffers are declared last.
        emitInputs(this::bindInputArgument);
        emitOutputs((out, index) -> registerBuffer(out, outputBufferName(index)));
        addLine(S[18]);
        emitScratchBindings(this::declareScratchBuffer);
    }

    private void bindInputArgument(LIRInput input, int index) {
        // Buffer inputs are bound read-only; any other input must pass requireScalarInput and is
        // bound under a name made of a fixed fragment and its index.
        if (input instanceof BufferRef buffer) {
            bindReadOnlyInputBuffer(buffer, index);
            return;
        }
        bindScalarInput(requireScalarInput(input), index, S[12] + index);
    }

    private void declareScratchBuffer(BufferRef buffer, long byteOffset, int index) {
        String name = scratchBufferName(index);
        String type = renderDataTypeToken(buffer.dataType());
        // The buffer is registered under its name before its declaration line is added, so later
        // reads and writes can resolve that name.
        registerBuffer(buffer, name);
        // The line joins the type token, the name, the type token again and the byte offset with
        // fixed fragments between them.
        addLine(type + S[4] + name + S[15] + type + S[3] + byteOffset + S[22]);
    }

    @Override
    protected boolean tryEmitParallelTopLevel(LIRExprNode root) {
        return emitParallelTopLevel(root);
    }

    @Override
    protected String serialFallbackGuardCondition() {
        return S[19];
    }

    @Override
    protected LinearIdSpec linearIdSpec() {
        // The linear id spec is built from three fixed fragments.
        return new LinearIdSpec(S[10], S[23], S[8]);
    }

    @Override
    protected String indexTypeName() {
        return S[0];
    }

    @Override
    protected String indexLiteral(long value) {
        // The value is followed by a fixed suffix, so 42 renders as 42 with that suffix appended.
        return value + S[11];
    }

    @Override
    protected String renderDataTypeToken(DataType type) {
        // Types are rendered by the same model CudaDialect exposes, so signatures and expressions
        // use the same type names.
        return CudaDialect.dataTypeModel.renderType(type);
    }

    @Override
    protected String renderScalarLiteralFromBits(long bits, DataType type) {
        return renderLiteralFromTypeModel(CudaDialect.dataTypeModel, bits, type);
    }

    @Override
    protected String renderCastExpression(DataType sourceType, DataType targetType, String innerExpr) {
        return renderStandardCastExpression(sourceType, targetType, innerExpr);
    }

    @Override
    protected String renderFloat32ConversionExpression(DataType sourceType, String innerExpr) {
        return CudaDialect.dataTypeModel.renderToFloat32(sourceType, innerExpr);
    }

    @Override
    protected String renderFloat64ConversionExpression(DataType sourceType, String innerExpr) {
        return CudaDialect.dataTypeModel.renderToFloat64(sourceType, innerExpr);
    }

    @Override
    protected String renderBufferReadExpression(BufferBinding buffer, DataType type, String byteOffsetExpr) {
        // A pointer expression at the byte offset is built with a fixed qualifier fragment, then
        // read as the requested element type.
        String typed = byteOffsetPointer(S[14], buffer.name, byteOffsetExpr);
        return derefRead(renderDataTypeToken(type) + "", typed);
    }

    @Override
    protected String renderBufferWriteStatement(BufferBinding buffer, DataType type,
                                                String byteOffsetExpr, String valueExpr, DataType sourceType) {
        String typed = byteOffsetPointer(S[21], buffer.name, byteOffsetExpr);
        // storeValueExpr adapts the value from sourceType to the stored type before the write is
        // rendered.
        String stored = storeValueExpr(type, valueExpr, sourceType);
        return derefWrite(renderDataTypeToken(type) + "", typed, stored);
    }

    @Override
    protected String unsignedShiftCarrierTypeName(DataType type) {
        return CudaDialect.dataTypeModel.renderUnsignedShiftCarrierType(type);
    }

    @Override
    protected String float32MathFunctionName(String baseName) {
        return baseName + "";
    }

    @Override
    protected String float64MathFunctionName(String baseName) {
        return baseName;
    }

    private String kernelArgumentList() {
        // The cast picks the InputArgumentRenderer overload; one fixed extra fragment goes in the
        // first group and none in the second.
        return CLikeKernelSignatureSupport.renderKernelArgumentListGrouped(
                graph(),
                (CLikeKernelSignatureSupport.InputArgumentRenderer) this::renderInputArgument,
                this::renderOutputArgument,
                new String[]{S[2]},
                new String[0]);
    }

    private String renderInputArgument(LIRInput input, int index) {
        // Buffer arguments render as fragment, type, fragment and index, and scalars as type,
        // fragment and index; the index is the argument's position in the graph.
        if (input instanceof BufferRef buffer) {
            String typeToken = renderDataTypeToken(buffer.dataType());
            return S[5] + typeToken + S[6] + index;
        }
        return renderDataTypeToken(requireScalarInput(input).dataType()) + S[7] + index;
    }

    private String renderOutputArgument(BufferRef buffer, int index, int total) {
        return renderDataTypeToken(buffer.dataType()) + S[24] + index;
    }
}
