/*
 * Stands in for a value inside a graph being traced. It wraps a TIR node plus the device to
 * report, so graph-building code can ask for the data type, layout and device without any memory
 * existing. materialize always throws, and isBacked answers false. Tracer builds one placeholder
 * per input, passing the source tensor's device, and getNode exposes the wrapped node to package
 * code.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.ir.tir.TIRNode;
import com.dalteria.searchai.inference.core.ir.tir.TensorInput;
import com.dalteria.searchai.inference.core.ir.tir.ViewTransform;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.Objects;
import java.util.Optional;

final class NodeTensor extends TensorBase {
    private final TIRNode node;
    /**
     * Held separately because the node supplies no device here; Tracer passes in the device of the
     * tensor being replaced.
     */
    private final Device device;

    private static final String unsupportedMessage;

    NodeTensor(TIRNode node, Device device) {
        this.node = Objects.requireNonNull(node);
        this.device = Objects.requireNonNull(device);
    }

    @Override
    public DataType dataType() {
        return node.dataType();
    }

    @Override
    public Layout layout() {
        // Input nodes and view transforms carry their own layout, which need not be row-major.
        // Every other node kind gets a dense row-major layout over its shape.
        if (node instanceof TensorInput input) {
            return input.layout();
        }
        if (node instanceof ViewTransform view) {
            return view.layout();
        }
        return com.dalteria.searchai.inference.core.Layout.rowMajor(node.shape());
    }

    @Override
    public Device device() {
        return device;
    }

    @Override
    public MemoryView<?> materialize() {

        // No memory stands behind a graph node, so every call fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(

                unsupportedMessage

        );

    }

    @Override
    boolean isBacked() {
        // False here matches materialize always throwing.
        return false;
    }

    @Override
    Optional<Operation> asConstant() {
        return Optional.empty();
    }

    TIRNode getNode() {
        return node;
    }

    // The message text is stored masked and unmasked at class load.
    static {

        // Uses the same XOR scheme as MemoryTensor, with its own masks and a fixed key of 115.
        // Index 0, for example, uses mask 62 and XORs with 115 ^ 62 = 77.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 118;
                    break;
                case 4:
                    mask = 86;
                    break;
                case 5:
                    mask = 68;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (115 ^ mask));
        }
        // Must be assigned here because the field is static final.
        unsupportedMessage = new String(chars).intern();

    }
}
