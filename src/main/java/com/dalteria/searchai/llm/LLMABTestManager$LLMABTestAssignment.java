package com.dalteria.searchai.llm;

/**
 * Assignment of a request to control or variant group
 */
public record LLMABTestManager$LLMABTestAssignment(String testId, String variant, LLMABTestManager$LLMConfig config) {

    public String getProvider() {
        return config.getProvider();
    }

    public String getModel() {
        return config.getModel();
    }

    public double getTemperature() {
        return config.getTemperature();
    }

    public int getMaxTokens() {
        return config.getMaxTokens();
    }
}
