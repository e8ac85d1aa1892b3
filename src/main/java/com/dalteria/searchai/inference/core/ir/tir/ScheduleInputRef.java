package com.dalteria.searchai.inference.core.ir.tir;

public sealed interface ScheduleInputRef permits
        ScheduleInputRef$TensorInputRef,
        ScheduleInputRef$ScalarInputRef,
        ScheduleInputRef$ProducedValueRef {
}
