package com.dalteria.searchai.inference.core.ir.tir;

import com.dalteria.searchai.inference.core.Layout;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class InputGraphBuilder {
    private final TIRNode root;
    private final Map<TIRNode, ValueId> valueIds;
    private final IdentityHashMap<TIRNode, TIRNode> nodeMap = new IdentityHashMap<>();
    private final LinkedHashMap<ScheduleInputRef, TIRNode> inputRefs = new LinkedHashMap<>();
    private final InputGraphVisitor visitor = new InputGraphVisitor(this);
    private int tensorCount;
    private int scalarCount;
    private static final String[] STRINGS;

    // Decodes the class's constant strings at load time.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int key;
                switch (charIndex % 7) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 34;
                        break;
                    case 4:
                        key = 31;
                        break;
                    case 5:
                        key = 9;
                        break;
                    default:
                        key = 67;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (31 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    private InputGraphBuilder(TIRNode root, Map<TIRNode, ValueId> valueIds) {
        String[] strings = InputGraphBuilder.STRINGS;
        this.root = Objects.requireNonNull(root, strings[0]);
        this.valueIds = Objects.requireNonNull(valueIds, strings[1]);
    }

    static ScheduledGraph buildGraph(TIRNode root, Map<TIRNode, ValueId> valueIds) {
        return new InputGraphBuilder(root, valueIds).assemble();
    }

    private ScheduledGraph assemble() {
        TIRNode scheduledRoot = remapNode(root);
        ArrayList<ScheduleInputRef> refs = new ArrayList<>(inputRefs.size());
        ArrayList<TIRNode> inputs = new ArrayList<>(inputRefs.size());
        for (Map.Entry<ScheduleInputRef, TIRNode> entry : inputRefs.entrySet()) {
            refs.add(entry.getKey());
            inputs.add(entry.getValue());
        }
        return new ScheduledGraph(new TIRGraph(inputs, scheduledRoot), refs);
    }

    TIRNode remapNode(TIRNode node) {
        TIRNode result = nodeMap.get(node);
        if (result != null) {
            return result;
        }

        ValueId sourceId = valueIds.get(node);
        if (sourceId == null || node == root) {
            result = node.accept(visitor);
        } else {
            result = resolveInput(new ScheduleInputRef.ProducedValueRef(sourceId), node);
        }
        nodeMap.put(node, result);
        return result;
    }

    private TIRNode resolveInput(ScheduleInputRef ref, TIRNode source) {
        TIRNode existing = inputRefs.get(ref);
        if (existing != null) {
            return existing;
        }

        TIRNode input = switch (ref) {
            case ScheduleInputRef.ProducedValueRef _ -> new TensorInput(tensorCount++, source.dataType(), Layout.rowMajor(source.shape()));
            case ScheduleInputRef.TensorInputRef _ -> new TensorInput(tensorCount++, source.dataType(), layoutOf(source));
            case ScheduleInputRef.ScalarInputRef _ -> new ScalarInput(scalarCount++, source.dataType(), source.shape());
        };
        inputRefs.put(ref, input);
        return input;
    }

    TIRNode remapTensorInput(TensorInput input) {
        return resolveInput(new ScheduleInputRef.TensorInputRef(input.id()), input);
    }

    TIRNode remapScalarInput(ScalarInput input) {
        return resolveInput(new ScheduleInputRef.ScalarInputRef(input.id()), input);
    }

    private static Layout layoutOf(TIRNode node) {
        return switch (node) {
            case TensorInput input -> input.layout();
            case ViewTransform view -> view.layout();
            default -> Layout.rowMajor(node.shape());
        };
    }
}
