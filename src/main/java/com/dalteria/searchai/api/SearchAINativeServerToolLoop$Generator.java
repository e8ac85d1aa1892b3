package com.dalteria.searchai.api;

import com.dalteria.searchai.inference.NativeInferenceException;

import java.util.Map;

@FunctionalInterface
public interface SearchAINativeServerToolLoop$Generator {
    SearchAINativeServerToolLoop$GenResult generate(Map<String, Object> body) throws NativeInferenceException;
}
