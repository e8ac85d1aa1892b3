/*
 * Non-negative number of a step result; TIRSchedulePass hands these out densely from zero in
 * topological order.
 */
package com.dalteria.searchai.inference.core.ir.tir;

/**
 * Identifies a value produced by one kernel step of a {@link ScheduledProgram}.
 */
public record ValueId(int id) {
    public ValueId {
        if (id < 0) {
            throw new IllegalArgumentException("negative value id: " + id);
        }
    }
}
