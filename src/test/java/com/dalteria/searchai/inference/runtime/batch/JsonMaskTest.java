package com.dalteria.searchai.inference.runtime.batch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonMaskTest {

    @Test
    void batchMaskFollowsTheSharedRecogniser() {
        String[] pieces = {"{", "}", "\"a\"", ":", "1", "x"};
        JsonMask mask = new JsonMask(pieces);
        JsonGrammar.St st = new JsonGrammar.St();
        assertTrue(JsonGrammar.advance(st, '{'));
        assertTrue(JsonGrammar.accepts(st, "\"a\":1}"));

        float[] logits = new float[pieces.length];
        mask.mask(logits, st);
        boolean[] allowed = {false, true, true, false, false, false};
        for (int i = 0; i < pieces.length; i++) {
            assertEquals(allowed[i], logits[i] != Float.NEGATIVE_INFINITY, "token " + i);
        }
    }
}
