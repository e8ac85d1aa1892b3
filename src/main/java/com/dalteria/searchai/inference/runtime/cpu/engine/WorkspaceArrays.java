/*
 * Preallocated arrays for routed expert work, sized once from the runner for at most maxN rows.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.Objects;

final class WorkspaceArrays {
        final float[][] inputs;
        final float[][] outputs;
        final float[][] partials;
        final float[][] weightScales;
        final float[][] rowSums;
        final float[][] partialSums;
        final byte[][] codes;
        final byte[][] tiles;
        final int[][] idx;
        final int[][] packedIdx;
        final int[] rows;
        final int[] blocks;
        final int[] offsets;
        final int[] tail;
        final int[] parallel;

        WorkspaceArrays(MoeGgufRunner runner, int maxN) {
            Objects.requireNonNull(runner);
            // One work slot per row and used expert: maxN 4 with 8 experts used gives 32 slots.
            int work = maxN * runner.expertsUsed;
            // One float per expert for each row here, and one per used expert in outputs.
            inputs = new float[maxN][runner.expertCount];
            outputs = new float[maxN][runner.expertsUsed];
            partials = new float[work][runner.expertFfnDim];
            weightScales = new float[work][runner.embeddingDim];
            codes = new byte[maxN][runner.embeddingDim];
            // Per-256 and per-32 counts truncate: an embeddingDim of 2048 gives 8 sums and 64
            // indices per row.
            rowSums = new float[maxN][runner.embeddingDim / 256];
            idx = new int[maxN][runner.embeddingDim / 32];
            tiles = new byte[work][runner.expertFfnDim];
            partialSums = new float[work][runner.expertFfnDim / 256];
            packedIdx = new int[work][runner.expertFfnDim / 32];
            rows = new int[work];
            blocks = new int[work];
            // One entry more than expertCount, while tail and parallel hold exactly one per
            // expert.
            offsets = new int[runner.expertCount + 1];
            tail = new int[runner.expertCount];
            parallel = new int[runner.expertCount];
        }
    }
