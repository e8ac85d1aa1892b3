/*
 * Checks the EnrichmentRules helpers: the price and rating tests that relate two products, cosine
 * similarity, and reading a JSON fact list out of free text.
 */
package com.dalteria.ecommerce.enricher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnrichmentRulesTest {

    @Test
    void relationshipRules() {
        // 125 is 25% above 100 and passes with 0.3, while 140 (40% above) does not; a null price
        // never passes.
        assertTrue(EnrichmentRules.isAlternativePrice(100.0, 125.0, 0.3));
        assertFalse(EnrichmentRules.isAlternativePrice(100.0, 140.0, 0.3));
        assertFalse(EnrichmentRules.isAlternativePrice(null, 100.0, 0.3));
        // A dearer product counts as an upgrade only when its rating is higher. With no ratings it
        // is not an upgrade.
        assertTrue(EnrichmentRules.isUpgrade(100.0, 4.0, 150.0, 4.5));
        assertFalse(EnrichmentRules.isUpgrade(100.0, 4.5, 150.0, 4.0));
        assertFalse(EnrichmentRules.isUpgrade(100.0, null, 250.0, null));
        // Parallel vectors give 1 and orthogonal ones give 0.
        assertEquals(1.0, EnrichmentRules.cosine(new float[] { 1, 2 }, new float[] { 2, 4 }), 1e-9);
        assertEquals(0.0, EnrichmentRules.cosine(new float[] { 1, 0 }, new float[] { 0, 1 }), 1e-9);
    }

    @Test
    void factsAreReadFromWrappedAnswers() {
        // The JSON is found between the surrounding text lines. Values are trimmed, repeated
        // values are kept once, and blank values are dropped.
        var facts = EnrichmentRules.parseFacts("Sure:\n{\"features\": [\"waterproof\", \" waterproof \", \"\"]}\nDone");
        assertEquals(List.of("waterproof"), EnrichmentRules.list(facts, "features"));
        // Text with no JSON or with broken JSON gives empty facts rather than an exception.
        assertTrue(EnrichmentRules.parseFacts("no json").isEmpty());
        assertTrue(EnrichmentRules.parseFacts("{broken").isEmpty());
    }
}
