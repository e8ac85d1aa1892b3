package com.dalteria.searchai.chatbot;

import com.dalteria.searchai.llm.LLMABTestManager;

/**
 * LLM Service wrapper for A/B testing
 */
public class LLMService$LLMServiceWithABTest {
    private final LLMService service;
    private final String testId;
    private final String variant;
    private final String model;

    /**
     * No argument is validated; a null test id turns off all recording.
     */
    public LLMService$LLMServiceWithABTest(LLMService service, String testId, String variant, String model) {
        this.service = service;
        this.testId = testId;
        this.variant = variant;
        this.model = model;
    }

    public LLMService getService() {
        return service;
    }

    public String getTestId() {
        return testId;
    }

    public String getVariant() {
        return variant;
    }

    public String getModel() {
        return model;
    }

    /**
     * A null test id is the only sign that this call is outside an A/B test; variant and model are
     * never checked.
     */
    public boolean isInABTest() {
        return testId != null;
    }

    /**
     * Every record method does nothing outside a test, so callers can report results without
     * checking isInABTest first.
     */
    public void recordMetrics(long latencyMs, int inputTokens, int outputTokens, double cost) {
        if (testId != null) {
            LLMABTestManager.getInstance().recordMetrics(testId, variant, latencyMs, inputTokens, outputTokens, cost);
        }
    }

    public void recordEvaluation(double relevance, double coherence, double accuracy) {
        if (testId != null) {
            LLMABTestManager.getInstance().recordEvaluation(testId, variant, relevance, coherence, accuracy);
        }
    }

    public void recordFeedback(boolean positive) {
        if (testId != null) {
            LLMABTestManager.getInstance().recordFeedback(testId, variant, positive);
        }
    }

    public void recordError(String errorType) {
        if (testId != null) {
            LLMABTestManager.getInstance().recordError(testId, variant, errorType);
        }
    }
}
