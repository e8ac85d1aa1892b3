/*
 * Turns an LIR graph's declared inputs, the caller's runtime values and the output views into an
 * ordered KernelArgs list for a C-like kernel launch. Two families of overloads exist: one takes
 * Tensors and reads scalar values straight out of tensor memory through tensorToRawBits, the other
 * takes buffers and ScalarArgs already split apart and checks counts and data types against the
 * graph. Each family has an interleaved order, where arguments follow graph declaration order, and
 * a grouped order, where input buffers come first, then outputs, then an optional workspace, then
 * scalars. When a scalar tensor's memory is not a native MemorySegment, tensorToRawBits uses
 * memoryDomainOf to find its domain and copies it into native memory before reading.
 */
package com.dalteria.searchai.inference.core.runtime.clike;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.ir.lir.LIRGraph;
import com.dalteria.searchai.inference.core.ir.lir.LIRInput;
import com.dalteria.searchai.inference.core.ir.lir.ScalarInput;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;
import com.dalteria.searchai.inference.core.memory.impl.MemoryAllocatorFactory;
import com.dalteria.searchai.inference.core.runtime.KernelArgs;
import com.dalteria.searchai.inference.core.runtime.ScalarArg;
import com.dalteria.searchai.inference.runtime.cpu.engine.BFloat16;
import com.dalteria.searchai.inference.tensor.Tensor;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.util.List;

public final class LIRKernelArgsBuilder {
    /**
     * Filled once by the static initializer; the builders use entries 0 to 17 as fixed fragments
     * of their exception messages.
     */
    private static final String[] MESSAGES;

    static {
        // Message table: two blobs of length-prefixed segments, each XOR-decoded with its own blob key.
        String[] decoded = new String[18];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        char segmentLength = '\t';
        // Starting at -1 lets the pos++ at the top of the loop serve both the first segment and
        // every later one, where it steps over the length character.
        int pos = -1;
        int blobKey = 72;
        boolean lastBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mix;
                // The XOR key depends on the character's position modulo 7, combined with the
                // current blob's key, so equal characters at different positions decode
                // differently.
                switch (j % 7) {
                    case 0:
                        mix = 52;
                        break;
                    case 1:
                        mix = 125;
                        break;
                    case 2:
                        mix = 26;
                        break;
                    case 3:
                        mix = 7;
                        break;
                    case 4:
                        mix = 127;
                        break;
                    case 5:
                        mix = 4;
                        break;
                    default:
                        mix = 74;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (blobKey ^ mix));
            }
            // Decoded segments are stored in order, so a message's index in MESSAGES is its
            // position across the two blobs.
            decoded[count++] = new String(chars).intern();
            // After the segment, pos sits on the character that holds the next segment's length.
            pos += segmentLength;
            if (pos < blobLength) {
                segmentLength = blob.charAt(pos);
                continue;
            }
            // When the first blob is used up the loop switches to the second blob and its key;
            // once the second is used up it stops.
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            segmentLength = '\t';
            pos = -1;
            blobKey = 51;
            lastBlob = true;
        }
        MESSAGES = decoded;
    }

    /**
     * Interleaved tensor variant: inputs go in graph order, a scalar input as raw bits and any
     * other input as its materialized buffer, followed by the outputs. For example, inputs
     * [tensor, scalar, tensor] with one output give buffer, scalar, buffer, output.
     */
    public KernelArgs build(LIRGraph graph,
                            List<Tensor> inputs,
                            List<MemoryView<?>> outputs) {
        // Declared inputs and runtime tensors are paired by index, so the two lists must be the
        // same length.
        if (graph.inputs().size() != inputs.size()) {
            throw new IllegalArgumentException(MESSAGES[0]
                    + graph.inputs().size()
                    + MESSAGES[1]
                    + inputs.size());
        }

        KernelArgs args = new KernelArgs();

        /* ------------------------------------------------------------- */
        /* 1. Data-path inputs (graph order)                              */
        /* ------------------------------------------------------------- */
        for (int i = 0; i < graph.inputs().size(); i++) {
            LIRInput declared = graph.inputs().get(i);
            Tensor actual = inputs.get(i);

            // The width and encoding of the scalar come from the declared ScalarInput, not from
            // the tensor's own data type.
            if (declared instanceof ScalarInput) {
                // Runtime value is a Tensor; convert to raw bits only here.
                args.addScalarBits(
                        tensorToRawBits(actual, ((ScalarInput) declared).dataType()),
                        ((ScalarInput) declared).dataType());
            } else {
                // Tensor path: passed as a buffer.
                args.addBuffer(actual.materialize());
            }
        }

        /* ------------------------------------------------------------- */
        /* 2. Output buffers                                              */
        /* ------------------------------------------------------------- */
        for (MemoryView<?> out : outputs) {
            args.addBuffer(out);
        }

        return args;
    }


    /**
     * Grouped variant: tensor inputs first, then outputs, then the optional
     * workspace buffer, and finally the scalar inputs in graph order.
     * Pass {@code null} for {@code workspaceBuffer} when none is needed.
     */
    public KernelArgs buildGrouped(LIRGraph graph, List<Tensor> inputs, List<MemoryView<?>> outputs,
                                    MemoryView<?> workspaceBuffer) {
        if (graph.inputs().size() != inputs.size()) {
            throw new IllegalArgumentException(MESSAGES[0]
                    + graph.inputs().size() + MESSAGES[1] + inputs.size());
        }
        KernelArgs args = new KernelArgs();
        // First pass emits only the non-scalar inputs. For example, inputs [scalar, tensor,
        // scalar] with one output and a workspace give tensor buffer, output, workspace, scalar 0,
        // scalar 2.
        for (int i = 0; i < graph.inputs().size(); i++) {
            if (!(graph.inputs().get(i) instanceof ScalarInput)) {
                Tensor actual = inputs.get(i);
                args.addBuffer(actual.materialize());
            }
        }
        for (MemoryView<?> out : outputs) {
            args.addBuffer(out);
        }
        if (workspaceBuffer != null) {
            args.addBuffer(workspaceBuffer);
        }
        // inputIndex advances for every declared input, not just scalars, so it stays aligned with
        // positions in the inputs list.
        int inputIndex = 0;
        for (LIRInput in : graph.inputs()) {
            if (in instanceof ScalarInput) {
                ScalarInput scalar = (ScalarInput) in;
                args.addScalarBits(
                        tensorToRawBits(inputs.get(inputIndex), scalar.dataType()),
                        scalar.dataType());
            }
            inputIndex++;
        }
        return args;
    }

    /**
     * Grouped variant with a workspace scalar: tensor inputs first, then
     * outputs, then the workspace scalar, and finally the scalar inputs in
     * graph order.
     */
    public KernelArgs buildGroupedWithWorkspaceScalar(LIRGraph graph, List<Tensor> inputs,
                                                       List<MemoryView<?>> outputs,
                                                       long workspaceRawBits,
                                                       DataType workspaceType) {
        // The check matches the other tensor variants, but it builds its message from different
        // MESSAGES entries.
        if (graph.inputs().size() != inputs.size()) {
            throw new IllegalArgumentException(MESSAGES[16]
                    + graph.inputs().size() + MESSAGES[4] + inputs.size());
        }
        KernelArgs args = new KernelArgs();
        for (int i = 0; i < graph.inputs().size(); i++) {
            if (!(graph.inputs().get(i) instanceof ScalarInput)) {
                args.addBuffer(inputs.get(i).materialize());
            }
        }
        for (MemoryView<?> out : outputs) {
            args.addBuffer(out);
        }
        // Unlike the workspace buffer in buildGrouped, this scalar is added unconditionally; it
        // sits between the outputs and the graph's own scalars.
        args.addScalarBits(workspaceRawBits, workspaceType);
        // Scalar inputs follow the workspace scalar.
        int inputIndex = 0;
        for (LIRInput in : graph.inputs()) {
            if (in instanceof ScalarInput) {
                ScalarInput scalar = (ScalarInput) in;
                args.addScalarBits(
                        tensorToRawBits(inputs.get(inputIndex), scalar.dataType()),
                        scalar.dataType());
            }
            inputIndex++;
        }
        return args;
    }


    /**
     * Precomputed interleaved variant: buffers and scalars are consumed from separate lists by two
     * cursors as graph inputs are walked in declaration order. Neither list is indexed by graph
     * position, so the nth scalar input takes scalars[n]. Both lists must be used up exactly, and
     * outputs are appended only after both checks pass.
     */
    public KernelArgs build(LIRGraph graph,
                            List<MemoryView<?>> buffers,
                            List<ScalarArg> scalars,
                            List<MemoryView<?>> outputs) {

        KernelArgs args = new KernelArgs();
        int bufferCursor = 0;
        int scalarCursor = 0;

        /* ---------------------------------------------------------- */
        /* 1. Inputs in declaration order                             */
        /* ---------------------------------------------------------- */
        for (LIRInput in : graph.inputs()) {

            if (in instanceof ScalarInput) {
            ScalarInput scalarInput = (ScalarInput) in;

            // Too few scalars is reported with the cursor value at which the list ran out.
            if (scalarCursor >= scalars.size())
                throw new IllegalArgumentException(MESSAGES[7] + scalarCursor);

            ScalarArg scalar = scalars.get(scalarCursor++);

            // ScalarArg bits are passed through unconverted, so a type mismatch is rejected rather
            // than coerced.
            if (scalar.dataType() != scalarInput.dataType())
                throw new IllegalArgumentException(
                        MESSAGES[10] + scalarInput.dataType() +
                        MESSAGES[5] + scalar.dataType());

            /* Pure value – no memory needed */
            args.addScalarBits(scalar.rawBits(), scalar.dataType());
            } else {

                /* Tensor input */
                if (bufferCursor >= buffers.size())
                    throw new IllegalArgumentException(MESSAGES[17] + bufferCursor);

                args.addBuffer(buffers.get(bufferCursor++));
            }
        }

        /* ---------------------------------------------------------- */
        /* 2. Every buffer and scalar must have been consumed          */
        /* ---------------------------------------------------------- */
        if (bufferCursor != buffers.size()) {
            throw new IllegalArgumentException(
                    MESSAGES[0] +
                    bufferCursor + MESSAGES[6] +
                    buffers.size());
        }
        if (scalarCursor != scalars.size()) {
            throw new IllegalArgumentException(
                    MESSAGES[0] +
                    scalarCursor + MESSAGES[15] +
                    scalars.size());
        }

        /* ---------------------------------------------------------- */
        /* 3. Output buffers                                          */
        /* ---------------------------------------------------------- */
        for (MemoryView<?> out : outputs) {
            args.addBuffer(out);
        }

        return args;
    }


    /**
     * Grouped variant with precomputed buffers and scalars: input buffers,
     * then outputs, then the optional workspace buffer, then the scalars.
     */
    public KernelArgs buildGrouped(LIRGraph graph,
                                    List<MemoryView<?>> buffers,
                                    List<ScalarArg> scalars,
                                    List<MemoryView<?>> outputs,
                                    MemoryView<?> workspaceBuffer) {
        KernelArgs args = new KernelArgs();
        int bufferCursor = 0;
        int scalarCursor = 0;

        // First pass consumes input buffers only, so a surplus or shortage of buffers is reported
        // before any output or workspace is appended.
        for (LIRInput in : graph.inputs()) {
            if (in instanceof ScalarInput) continue;
            if (bufferCursor >= buffers.size())
                throw new IllegalArgumentException(MESSAGES[2] + bufferCursor);
            args.addBuffer(buffers.get(bufferCursor++));
        }
        if (bufferCursor != buffers.size()) {
            throw new IllegalArgumentException(
                    MESSAGES[0] + bufferCursor + MESSAGES[13] + buffers.size());
        }

        for (MemoryView<?> out : outputs) {
            args.addBuffer(out);
        }
        if (workspaceBuffer != null) {
            args.addBuffer(workspaceBuffer);
        }

        // Second pass walks the graph again for scalar inputs alone, so scalars keep declaration
        // order relative to each other while following all buffers.
        for (LIRInput in : graph.inputs()) {
            if (!(in instanceof ScalarInput)) continue;
            ScalarInput scalarInput = (ScalarInput) in;

            if (scalarCursor >= scalars.size())
                throw new IllegalArgumentException(MESSAGES[8] + scalarCursor);

            ScalarArg scalar = scalars.get(scalarCursor++);
            if (scalar.dataType() != scalarInput.dataType())
                throw new IllegalArgumentException(
                        MESSAGES[11] + scalarInput.dataType()
                        + MESSAGES[3] + scalar.dataType());
            args.addScalarBits(scalar.rawBits(), scalar.dataType());
        }
        if (scalarCursor != scalars.size()) {
            throw new IllegalArgumentException(
                    MESSAGES[0] + scalarCursor + MESSAGES[14] + scalars.size());
        }
        return args;
    }

    @SuppressWarnings("unchecked")
    private long tensorToRawBits(Tensor tensor, DataType dt) {
        MemoryView<?> dataView = tensor.materialize();
        long byteOffset = dataView.byteOffset();
        Object base = dataView.memory().base();

        MemorySegment segment;
        // Native memory is read in place; any other backing is first copied whole, with the same
        // data type, shape and layout, into freshly allocated native memory.
        if (base instanceof MemorySegment) {
            segment = (MemorySegment) base;
        } else {
            // Copy into native memory so the value can be read through a MemorySegment.
            MemoryDomain<MemorySegment> nativeDomain = Environment.nativeMemoryDomain();
            MemoryDomain<?> sourceDomain = memoryDomainOf(dataView.memory());
            MemoryView<Object> sourceView = (MemoryView<Object>) dataView;
            Memory<MemorySegment> dst = nativeDomain.memoryAllocator()
                    .allocateMemory(dataView.dataType(), dataView.shape());
            MemoryView<MemorySegment> dstView = MemoryView.of(dst, dataView.dataType(), dataView.layout());
            MemoryDomain.copy((MemoryDomain<Object>) sourceDomain, sourceView, nativeDomain, dstView);
            segment = dstView.memory().base();
            // The copy has its own origin, so reading must use the copy's offset instead of the
            // source offset.
            byteOffset = dstView.byteOffset();
        }

        // floatToRawIntBits yields an int that is sign-extended into the long. For example, -1.0f
        // gives 0xBF800000, which becomes 0xFFFFFFFFBF800000.
        if (dt == DataType.FP32) return Float.floatToRawIntBits(segment.get(ValueLayout.JAVA_FLOAT_UNALIGNED, byteOffset));
        if (dt == DataType.FP64) return Double.doubleToRawLongBits(segment.get(ValueLayout.JAVA_DOUBLE_UNALIGNED, byteOffset));
        // The half value is widened to float and narrowed back, then the resulting short is
        // sign-extended into the long.
        if (dt == DataType.FP16) return Float.floatToFloat16(Float.float16ToFloat(segment.get(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset)));
        // BF16 values make the same round trip through float, using the BFloat16 helpers.
        if (dt == DataType.BF16) return BFloat16.fromFloat(BFloat16.toFloat(segment.get(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset)));
        // BOOL and I8 share a one-byte read that sign-extends, so a stored 0xFF becomes -1.
        if (dt == DataType.I8 || dt == DataType.BOOL) return segment.get(ValueLayout.JAVA_BYTE, byteOffset);
        // Unaligned layouts accept any byteOffset, including offsets into packed or sliced
        // storage.
        if (dt == DataType.I16) return segment.get(ValueLayout.JAVA_SHORT_UNALIGNED, byteOffset);
        if (dt == DataType.I32) return segment.get(ValueLayout.JAVA_INT_UNALIGNED, byteOffset);
        if (dt == DataType.I64) return segment.get(ValueLayout.JAVA_LONG_UNALIGNED, byteOffset);
        // Any data type not matched above, including every unsigned type, ends here.
        throw new UnsupportedOperationException(MESSAGES[9] + dt);
    }

    @SuppressWarnings("unchecked")
    private static <B> MemoryDomain<B> memoryDomainOf(Memory<B> memory) {
        Object base = memory.base();
        if (base instanceof boolean[]) return (MemoryDomain<B>) DomainFactory.ofBooleans();
        if (base instanceof byte[]) return (MemoryDomain<B>) DomainFactory.ofBytes();
        if (base instanceof short[]) return (MemoryDomain<B>) DomainFactory.ofShorts();
        if (base instanceof int[]) return (MemoryDomain<B>) DomainFactory.ofInts();
        if (base instanceof long[]) return (MemoryDomain<B>) DomainFactory.ofLongs();
        if (base instanceof float[]) return (MemoryDomain<B>) DomainFactory.ofFloats();
        if (base instanceof double[]) return (MemoryDomain<B>) DomainFactory.ofDoubles();
        if (base instanceof ByteBuffer bb) {
            return (MemoryDomain<B>) DomainFactory.ofByteBuffer(
                    MemoryAllocatorFactory.ofByteBuffer(bb.isDirect()));
        }
        if (base instanceof MemorySegment) return (MemoryDomain<B>) Environment.nativeMemoryDomain();
        // Any other backing class is rejected, and its class name is added to the message.
        throw new IllegalArgumentException(MESSAGES[12] + base.getClass().getName());
    }
}
