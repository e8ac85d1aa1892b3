package com.dalteria.index;

import org.opensearch.search.SearchHit;

@FunctionalInterface
public interface SearchAfterHelper$BatchProcessor {
    void process(SearchHit[] hits) throws Exception;
}
