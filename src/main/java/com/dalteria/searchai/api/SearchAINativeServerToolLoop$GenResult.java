package com.dalteria.searchai.api;

public record SearchAINativeServerToolLoop$GenResult(String text, int promptTokens, int completionTokens, String backend) {}
