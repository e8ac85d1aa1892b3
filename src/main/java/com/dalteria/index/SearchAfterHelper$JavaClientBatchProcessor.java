package com.dalteria.index;

import java.util.List;

import org.opensearch.client.opensearch.core.search.Hit;

@FunctionalInterface
public interface SearchAfterHelper$JavaClientBatchProcessor<T> {
    void process(List<Hit<T>> hits) throws Exception;
}
