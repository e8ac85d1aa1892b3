/*
 * Holds the kernel steps of a scheduled graph as an unmodifiable list and the reference to its
 * result, rejecting null steps or output.
 */
package com.dalteria.searchai.inference.core.ir.tir;

import java.util.List;
import java.util.Objects;

/**
 * Kernel steps to run in order, and where the program's result comes from.
 */
public record ScheduledProgram(List<KernelStep> steps, ScheduledOutputRef output) {
    public ScheduledProgram {
        steps = List.copyOf(Objects.requireNonNull(steps, "steps"));
        Objects.requireNonNull(output, "output");
    }
}
