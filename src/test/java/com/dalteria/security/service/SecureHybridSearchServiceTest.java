/*
 * Checks how alpha trades the given candidate order against matches of the query's words.
 */
package com.dalteria.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalteria.api.restjson.search.SearchResultDocument;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecureHybridSearchServiceTest {

    private static SearchResultDocument doc(String title) {
        SearchResultDocument document = new SearchResultDocument();
        document.setSource(Map.of("t", title));
        return document;
    }

    @Test
    void lexicalMatchesMoveUpOnlyAsFarAsAlphaAllows() {
        SearchResultDocument semanticFirst = doc("Quarterly report");
        SearchResultDocument exactTerms = doc("Travel expense policy");
        List<SearchResultDocument> candidates = List.of(semanticFirst, exactTerms);
        // At 0.5, the title holding both query words overtakes the first candidate. At 1.0, only
        // the given order counts.
        assertEquals(exactTerms, SecureHybridSearchService.rerank("expense policy", candidates, 0.5).get(0));
        assertEquals(semanticFirst, SecureHybridSearchService.rerank("expense policy", candidates, 1.0).get(0));
    }
}
