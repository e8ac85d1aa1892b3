package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Arguments of one kernel launch, in launch order: buffers and scalars.
 */
public final class KernelArgs {

    /** One argument: a buffer view or a scalar. */
    public sealed interface Arg permits BufferArg, ScalarValueArg {
    }

    public record BufferArg(MemoryView<?> view) implements Arg {
    }

    public record ScalarValueArg(ScalarArg scalar) implements Arg {
    }

    private final List<Arg> args = new ArrayList<>();

    public KernelArgs addBuffer(MemoryView<?> view) {
        args.add(new BufferArg(Objects.requireNonNull(view, "view")));
        return this;
    }

    public KernelArgs addScalarBits(long rawBits, DataType dataType) {
        args.add(new ScalarValueArg(new ScalarArg(rawBits, dataType)));
        return this;
    }

    public List<Arg> args() {
        return Collections.unmodifiableList(args);
    }

    public int size() {
        return args.size();
    }

    /** Buffer argument {@code index} (position among all arguments). */
    public MemoryView<?> buffer(int index) {
        if (args.get(index) instanceof BufferArg b) {
            return b.view();
        }
        throw new IllegalArgumentException("argument " + index + " is not a buffer");
    }

    /** Scalar argument {@code index} (position among all arguments). */
    public ScalarArg scalar(int index) {
        if (args.get(index) instanceof ScalarValueArg s) {
            return s.scalar();
        }
        throw new IllegalArgumentException("argument " + index + " is not a scalar");
    }
}
