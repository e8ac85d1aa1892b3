/*
 * Runs a captured TIR graph as one Operation. Executing it picks the device from the first input
 * tensor, or the environment's default device when there are no inputs, and looks up that device's
 * compute engine. It then optimises the graph, schedules it and hands the program, the engine and
 * the inputs to a TensorScheduleRunner, whose result is returned. Optimisation and scheduling are
 * repeated on every execute call; nothing is cached.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Environment;
import com.dalteria.searchai.inference.core.ir.tir.ScheduledProgram;
import com.dalteria.searchai.inference.core.ir.tir.TIRCSEPass;
import com.dalteria.searchai.inference.core.ir.tir.TIRConstantFoldingPass;
import com.dalteria.searchai.inference.core.ir.tir.TIRGraph;
import com.dalteria.searchai.inference.core.ir.tir.TIRSchedulePass;
import com.dalteria.searchai.inference.core.memory.MemoryView;
import com.dalteria.searchai.inference.core.runtime.ComputeEngine;

import java.util.List;
import java.util.Map;
import java.util.Objects;

record TirGraphExecutor(TIRGraph graph, List<Tensor> inputTensors) implements Operation {

    private static final String[] MESSAGES;

    static {
        String[] decoded = new String[2];
        decodeInto(decoded, 0, "", 'C', 98);
        MESSAGES = decoded;
    }

    /**
     * Decodes the length-prefixed, XOR-masked chunks of {@code blob} into {@code out},
     * starting at {@code index}, and returns the next free index.
     */
    private static int decodeInto(String[] out, int index, String blob, int chunkLength, int key) {
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the key combined with a per-position mask that repeats
                // every seven characters.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            out[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= blob.length()) {
                return index;
            }
            // The char after each chunk is the length of the next chunk.
            chunkLength = blob.charAt(pos++);
        }
    }

    private static int mask(int position) {
        switch (position) {
            case 0:
                return 107;
            case 1:
                return 125;
            case 2:
                return 85;
            case 3:
                return 53;
            case 4:
                return 27;
            case 5:
                return 74;
            default:
                return 9;
        }
    }

    TirGraphExecutor(TIRGraph graph, List<Tensor> inputTensors) {
        this.graph = Objects.requireNonNull(graph);
        // List.copyOf makes an unmodifiable copy and rejects null elements, so inputs() can return
        // the field directly.
        this.inputTensors = List.copyOf(Objects.requireNonNull(inputTensors));
    }

    @Override
    public List<Tensor> inputs() {
        return inputTensors;
    }

    @Override
    public Map<String, Object> attributes() {
        // Exposes the original captured graph under a single key, not the optimised one.
        return Map.of(MESSAGES[1], graph);
    }

    @Override
    public MemoryView<?> execute() {
        // Only the first input decides the device, even when later inputs sit elsewhere.
        Device device = inputTensors.isEmpty()
                ? Environment.current().defaultDevice()
                : inputTensors.get(0).device();
        ComputeEngine computeEngine = Environment.computeEngineFor(device);
        TIRGraph optimized = applyOptimizationPasses(graph);
        ScheduledProgram program = new TIRSchedulePass().run(optimized);
        // A missing engine is tolerated when the schedule has zero steps; the runner then receives
        // a null engine.
        if (!program.steps().isEmpty() && computeEngine == null) {
            throw new IllegalStateException(
                    MESSAGES[0] + device);
        }
        return new TensorScheduleRunner().run(program, computeEngine, inputTensors);
    }

    /**
     * Runs common-subexpression elimination and then constant folding over the
     * captured graph before scheduling.
     */
    TIRGraph applyOptimizationPasses(TIRGraph input) {
        // CSE runs first, so constant folding sees the deduplicated graph.
        TIRGraph afterCse = new TIRCSEPass().run(input);
        return new TIRConstantFoldingPass().run(afterCse);
    }
}
