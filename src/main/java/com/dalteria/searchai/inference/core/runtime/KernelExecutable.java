/*
 * A compiled kernel launched with a configuration, arguments and a stream. close is redeclared
 * without checked exceptions, so try-with-resources needs no catch.
 */
package com.dalteria.searchai.inference.core.runtime;

/**
 * A compiled kernel that can be launched; closing releases it.
 */
public interface KernelExecutable extends AutoCloseable {
    void launch(LaunchConfig config, KernelArgs args, ExecutionStream stream);

    @Override
    void close();
}
