package com.dalteria.searchai.inference.tokenizer;

@FunctionalInterface
public interface Splitter$SplitConsumer {
    void accept(CharSequence text, int start, int end);
}
