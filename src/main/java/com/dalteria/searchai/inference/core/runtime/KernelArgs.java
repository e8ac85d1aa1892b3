package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.DataType;
import com.dalteria.searchai.inference.core.memory.MemoryView;

import java.util.ArrayList;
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
}
