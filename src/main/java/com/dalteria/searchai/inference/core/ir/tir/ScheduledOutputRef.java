package com.dalteria.searchai.inference.core.ir.tir;

public sealed interface ScheduledOutputRef permits
        ScheduledOutputRef$ValueOutput,
        ScheduledOutputRef$TensorInputOutput,
        ScheduledOutputRef$ScalarInputOutput {
}
