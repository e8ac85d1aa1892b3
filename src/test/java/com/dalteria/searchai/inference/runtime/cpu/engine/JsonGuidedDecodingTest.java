/*
 * Checks the character-level JSON grammar used to constrain generation, and the mask built on it.
 * The grammar state advances one character at a time. It reports when a top-level object or array
 * is complete and allows only whitespace after that. accepts tests a whole string without changing
 * the state. JsonMask sets to negative infinity the logit of every token whose text the grammar
 * would reject from the current state.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonGuidedDecodingTest {

    /**
     * Stops at the first rejected character, so later characters are never fed.
     */
    private static boolean feed(JsonGrammar.St st, String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!JsonGrammar.advance(st, text.charAt(i))) return false;
        }
        return true;
    }

    @Test
    void grammarAcceptsJsonDocumentsAndKnowsWhenTheyEnd() {
        JsonGrammar.St st = new JsonGrammar.St();
        assertTrue(feed(st, " {\"a\": [1, -0.5e+3, true, null], \"b\\\"\\u00e9\": {\"c\": \"x\"}}"));
        assertTrue(JsonGrammar.complete(st));
        assertTrue(feed(st, " \n"));
        // After a complete document only whitespace is allowed, so a comma is refused.
        assertFalse(JsonGrammar.advance(st, ','));

        JsonGrammar.St open = new JsonGrammar.St();
        assertTrue(feed(open, "[12"));
        assertFalse(JsonGrammar.complete(open));
        assertTrue(JsonGrammar.accepts(open, "]"));
        assertTrue(feed(open, ""), "accepts leaves the state unchanged");
        assertFalse(JsonGrammar.accepts(open, "}"));
    }

    @Test
    void grammarRejectsMalformedJson() {
        // A bare string or number is refused at top level, as are trailing commas, unquoted keys,
        // leading zeros, bad escapes and raw tabs in strings.
        for (String bad : new String[]{"\"top-level string\"", "42", "{\"a\":1,}", "{\"a\" 1}", "{a:1}", "[01]",
                "[1.]", "{\"a\":tru}", "[\"\\x\"]", "[\"\\u12g4\"]", "[1]]", "{\"a\":1]", "[\"tab\there\"]"}) {
            assertFalse(JsonGrammar.accepts(new JsonGrammar.St(), bad), bad);
        }
    }

    @Test
    void maskKeepsOnlyTokensTheGrammarAccepts() {
        String[] pieces = {"{", "}", "\"a\"", ":", "1", "hello", "\"", ",", null, "\"}"};
        // The null piece is never allowed, as every check below shows.
        JsonMask mask = new JsonMask(pieces);
        JsonGrammar.St st = new JsonGrammar.St();

        float[] logits = new float[pieces.length];
        mask.mask(logits, st);
        // At the start only token 0, {, can open a document.
        assertAllowed(logits, 0);

        feed(st, "{");
        logits = new float[pieces.length];
        mask.mask(logits, st);
        // Inside a new object only } or a piece that opens a key is allowed; in "} the } is just a
        // key character.
        assertAllowed(logits, 1, 2, 6, 9);

        feed(st, "\"");
        logits = new float[pieces.length];
        mask.mask(logits, st);
        // Inside the key, plain pieces and a closing quote pass. "a" and "} fail because the
        // closed key would be followed by a letter or } instead of a colon.
        assertAllowed(logits, 0, 1, 3, 4, 5, 6, 7);

        feed(st, "k\":1");
        logits = new float[pieces.length];
        mask.mask(logits, st);
        // After {"k":1 the number may go on with 1, or the object may close or take a comma.
        assertAllowed(logits, 1, 4, 7);
    }

    private static void assertAllowed(float[] logits, int... ids) {
        for (int i = 0; i < logits.length; i++) {
            boolean expected = false;
            for (int id : ids) expected |= id == i;
            assertEquals(expected, logits[i] != Float.NEGATIVE_INFINITY, "token " + i);
        }
    }
}
