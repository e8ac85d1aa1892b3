package com.dalteria.searchai.prompt;

import java.time.Instant;
import java.util.Map;

/** Full A/B test result with statistical analysis. */
public record PromptABTestManager$ABTestResult(
        String testId,
        String taskType,
        int collectionId,
        PromptABTestManager$ABTestStatus status,
        long totalSamples,
        boolean hasSufficientData,
        double controlScore,
        double variantScore,
        double significance,
        boolean isSignificant,
        String winner,
        double improvement,
        Map<String, Object> controlMetrics,
        Map<String, Object> variantMetrics,
        Instant startTime,
        Instant endTime
) {
    public boolean hasWinner() {
        return winner != null;
    }
}
