package com.dalteria.searchai.inference.core.ir.tir;

import java.util.List;

/**
 * A TIR graph paired with its schedule input references.
 */
record ScheduledGraph(TIRGraph graph, List<ScheduleInputRef> inputs) {}
