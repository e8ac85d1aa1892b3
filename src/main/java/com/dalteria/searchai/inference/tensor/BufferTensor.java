/*
 * Lazily computed tensor. It keeps an operation together with the type, layout and device the
 * operation promises, and runs the operation at most once on first materialize, under
 * double-checked locking. The result is checked against the promised data type and shape before it
 * is cached.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.Layout;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.Objects;
import java.util.Optional;

/**
 * Tensor defined by an {@link Operation}, run once on first {@link #materialize()}.
 */
final class BufferTensor extends TensorBase {
    private final Operation operation;
    private final DataType dataType;
    private final Layout layout;
    private final Device device;
    /**
     * Volatile, so the unsynchronised reads in layout and materialize see a fully published view.
     */
    private volatile MemoryView<?> view;

    BufferTensor(Operation operation, DataType dataType, Layout layout, Device device) {
        this.operation = Objects.requireNonNull(operation);
        this.dataType = Objects.requireNonNull(dataType);
        this.layout = Objects.requireNonNull(layout);
        this.device = Objects.requireNonNull(device);
    }

    @Override
    public DataType dataType() {
        return dataType;
    }

    @Override
    public Layout layout() {
        MemoryView<?> v = view;
        // Reports the promised layout until materialised, then the actual view's layout. Only the
        // shape is checked, so the strides may differ.
        return v != null ? v.layout() : layout;
    }

    @Override
    public Device device() {
        return device;
    }

    @Override
    public MemoryView<?> materialize() {
        MemoryView<?> v = view;
        if (v == null) {
            synchronized (this) {
                v = view;
                if (v == null) {
                    v = operation.execute();
                    // On a mismatch the exception leaves view null, so a later call runs the
                    // operation again.
                    if (v.dataType() != dataType || !v.shape().equals(layout.shape())) {
                        throw new IllegalStateException("operation produced " + v + " for " + dataType + " " + layout.shape());
                    }
                    view = v;
                }
            }
        }
        return v;
    }

    @Override
    boolean isBacked() {
        return view != null;
    }

    @Override
    Optional<Operation> asConstant() {
        // Returns the defining operation even after the value is cached.
        return Optional.of(operation);
    }
}
