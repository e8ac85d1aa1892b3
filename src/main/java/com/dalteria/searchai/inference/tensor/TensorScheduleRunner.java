package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.ir.tir.KernelStep;
import com.dalteria.searchai.inference.core.ir.tir.ScheduleInputRef;
import com.dalteria.searchai.inference.core.ir.tir.ScheduledOutputRef;
import com.dalteria.searchai.inference.core.ir.tir.ScheduledProgram;
import com.dalteria.searchai.inference.core.ir.tir.ValueId;
import com.dalteria.searchai.inference.core.memory.Memory;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.memory.impl.DomainFactory;
import com.dalteria.searchai.inference.core.memory.impl.MemoryAllocatorFactory;
import com.dalteria.searchai.inference.core.runtime.ComputeEngine;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Executes a {@link ScheduledProgram} against a list of concrete {@link Tensor} inputs.
 *
 * <h2>Kernel precompilation</h2>
 * Before execution begins, every step is submitted to a virtual-thread pool via
 * {@link ComputeEngine#precompile} when the engine supports parallel compilation and the
 * program has at least two steps.
 *
 * <p>This class is stateless: a single instance can run any number of programs.
 */
final class TensorScheduleRunner {

    private static final String[] MESSAGES;

    // Decodes the message table: XOR-masked chunks, each preceded by its length.
    static {
        String[] table = new String[11];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0016';
        int pos = -1;
        int key = 93;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask = switch (j % 7) {
                    case 0 -> 46;
                    case 1 -> 88;
                    case 2 -> 19;
                    case 3 -> 26;
                    case 4 -> 2;
                    case 5 -> 91;
                    default -> 86;
                };
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u0013';
            pos = -1;
            key = 123;
        }
        MESSAGES = table;
    }

    MemoryView<?> run(ScheduledProgram program, ComputeEngine engine,
                      List<Tensor> concreteInputs) {

        Objects.requireNonNull(program, MESSAGES[6]);
        Objects.requireNonNull(concreteInputs, MESSAGES[1]);

        if (!program.steps().isEmpty() && engine == null)
            throw new IllegalStateException(
                MESSAGES[8] + program.steps().size() + MESSAGES[7]);

        // Pre-compile all steps before running any of them.
        precompileAll(program, engine);

        // Track output values of completed steps keyed by their ValueId.
        Map<ValueId, MemoryView<?>> produced = new HashMap<>();

        int stepCount = program.steps().size();
        for (int i = 0; i < stepCount; i++) {
            KernelStep step = program.steps().get(i);
            List<Tensor> stepInputs = resolveInputs(step.inputs(), concreteInputs, produced);
            MemoryView<?> output = engine.execute(step.graph(), stepInputs);
            // Middle (non-final) outputs are moved onto the engine's device for the following steps.
            boolean isFinal = (i == stepCount - 1);
            if (!isFinal) output = moveToDevice(output, engine.device());
            produced.put(step.output(), output);
        }

        // Return the requested output from the final step or concrete passthrough.
        ScheduledOutputRef outputRef = program.output();
        return switch (outputRef) {
            case ScheduledOutputRef.ValueOutput vo ->
                    lookupValue(produced, vo.valueId());
            case ScheduledOutputRef.TensorInputOutput tio ->
                    getInput(concreteInputs, tio.inputId()).materialize();
            case ScheduledOutputRef.ScalarInputOutput sio ->
                    getInput(concreteInputs, sio.inputId()).materialize();
        };
    }

    // -------------------------------------------------------------------------

    /**
     * Submits every step's kernel to a virtual-thread pool and waits for all compilations to
     * complete.
     */
    private static void precompileAll(ScheduledProgram program, ComputeEngine engine) {
        if (engine == null || !engine.supportsParallelPrecompile() || program.steps().size() < 2)
            return;
        try (var executor = Executors.newVirtualThreadPerTaskExecutor()) {
            var futures = new ArrayList<Future<?>>(program.steps().size());
            for (KernelStep step : program.steps()) {
                futures.add(executor.submit(() -> {
                    engine.precompile(step.graph());
                }));
            }
            for (Future<?> f : futures) f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(MESSAGES[2], e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(MESSAGES[3], e.getCause());
        }
    }

    /**
     * Resolves the input tensors for one step; produced values are wrapped in a {@link Tensor}
     * view.
     */
    private static List<Tensor> resolveInputs(List<ScheduleInputRef> refs,
                                              List<Tensor> concreteInputs,
                                              Map<ValueId, MemoryView<?>> produced) {
        List<Tensor> resolved = new ArrayList<>(refs.size());
        for (ScheduleInputRef ref : refs) {
            Tensor t = switch (ref) {
                case ScheduleInputRef.TensorInputRef tir ->
                    getInput(concreteInputs, tir.inputId());
                case ScheduleInputRef.ScalarInputRef sir ->
                    getInput(concreteInputs, sir.inputId());
                case ScheduleInputRef.ProducedValueRef pvr ->
                    Tensor.of(lookupValue(produced, pvr.valueId()));
            };
            resolved.add(t);
        }
        return resolved;
    }

    /**
     * Returns the tensor input at {@code position}, validating the position is in range.
     */
    private static Tensor getInput(List<Tensor> inputs, int position) {
        if (position < 0 || position >= inputs.size())
            throw new IllegalStateException(
                MESSAGES[9] + position +
                MESSAGES[0] + inputs.size() + MESSAGES[10]);
        return inputs.get(position);
    }

    private static MemoryView<?> lookupValue(Map<ValueId, MemoryView<?>> produced, ValueId id) {
        MemoryView<?> v = produced.get(id);
        if (v == null)
            throw new IllegalStateException(MESSAGES[4] + id);
        return v;
    }

    /**
     * Migrates {@code src} to a {@link MemoryView} on {@code target}; returns {@code src} unchanged
     * if it already lives on {@code target}, otherwise allocates a new buffer on the target domain
     * and copies the data.
     */
    private static MemoryView<?> moveToDevice(MemoryView<?> src, Device target) {
        Memory<?> sourceMemory = src.memory();
        if (sourceMemory.device().equals(target)) return src;
        MemoryDomain<?> sourceDomain = domainFor(sourceMemory);
        MemoryDomain<?> targetDomain = Environment.memoryDomainFor(target);
        MemoryView<?> dst = MemoryView.of(
            targetDomain.memoryAllocator().allocateMemory(src.dataType(), src.shape()),
            src.dataType(),
            Layout.rowMajor(src.shape())
        );
        MemoryDomain.copy(sourceDomain, src, targetDomain, dst);
        return dst;
    }

    @SuppressWarnings("unchecked")
    private static <B> MemoryDomain<B> domainFor(Memory<B> memory) {
        B base = memory.base();
        if (base instanceof boolean[]) return (MemoryDomain<B>) DomainFactory.ofBooleans();
        if (base instanceof byte[]) return (MemoryDomain<B>) DomainFactory.ofBytes();
        if (base instanceof short[]) return (MemoryDomain<B>) DomainFactory.ofShorts();
        if (base instanceof int[]) return (MemoryDomain<B>) DomainFactory.ofInts();
        if (base instanceof long[]) return (MemoryDomain<B>) DomainFactory.ofLongs();
        if (base instanceof float[]) return (MemoryDomain<B>) DomainFactory.ofFloats();
        if (base instanceof double[]) return (MemoryDomain<B>) DomainFactory.ofDoubles();
        if (base instanceof ByteBuffer bb)
            return (MemoryDomain<B>) DomainFactory.ofByteBuffer(
                MemoryAllocatorFactory.ofByteBuffer(bb.isDirect()));
        if (base instanceof MemorySegment) return (MemoryDomain<B>) Environment.nativeMemoryDomain();
        throw new IllegalArgumentException(
            MESSAGES[5] + base.getClass().getName());
    }
}
