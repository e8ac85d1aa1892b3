package com.dalteria.searchai.prompt;

/** Result of assigning a query to an A/B test variant. */
public record PromptABTestManager$ABTestAssignment(
        String testId,
        String variant,
        PromptConfig config
) {}
