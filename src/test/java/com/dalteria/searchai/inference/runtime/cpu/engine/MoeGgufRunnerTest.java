/*
 * Checks three parts of the runner's decode loop on their own. TextTracker is fed the whole text
 * decoded so far at each step and passes only new text to a sink. Sampler picks a token id from
 * logits. Guide masks logits to the tokens a character constraint accepts, then advances the
 * constraint over the chosen one.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MoeGgufRunnerTest {

    @Test
    void stopStringIsNeverStreamedAndCutsTheText() {
        List<String> pieces = new ArrayList<>();
        MoeGgufRunner.TextTracker tracker = new MoeGgufRunner.TextTracker(List.of("END"), pieces::add);
        assertFalse(tracker.update("Hello"));
        // While the text ends in a prefix of "END", that tail is held back, so the sink never gets
        // characters that a later cut would remove.
        assertFalse(tracker.update("Hello E"));
        assertFalse(tracker.update("Hello EN"));
        assertTrue(tracker.update("Hello END and more"));
        assertEquals("Hello ", tracker.finish());
        assertEquals("Hello ", String.join("", pieces));
    }

    @Test
    void incompleteUtf8IsHeldBack() {
        List<String> pieces = new ArrayList<>();
        MoeGgufRunner.TextTracker tracker = new MoeGgufRunner.TextTracker(null, pieces::add);
        // A trailing U+FFFD counts as a character still incomplete, so only "caf" streams until
        // the next update shows é.
        tracker.update("caf\uFFFD");
        assertEquals(List.of("caf"), pieces);
        tracker.update("caf\u00e9");
        assertEquals("caf\u00e9", String.join("", pieces));
    }

    @Test
    void greedySamplingAppliesBiasPenaltyAndBans() {
        MoeGgufRunner.Sampling sp = MoeGgufRunner.Sampling.greedy(8);
        float[] logits = {1f, 3f, 2.5f, 0f};
        assertEquals(1, new MoeGgufRunner.Sampler(sp).sample(logits, List.of(), Set.of()));
        assertEquals(2, new MoeGgufRunner.Sampler(sp).sample(logits, List.of(), Set.of(1)));
        sp.repetitionPenalty = 2.0;
        // Token 1 was already seen, so a penalty of 2.0 pushes its 3f below 2.5f and index 2 wins.
        assertEquals(2, new MoeGgufRunner.Sampler(sp).sample(logits, List.of(1), Set.of()));
        sp.logitBias = Map.of(3, 10.0);
        assertEquals(3, new MoeGgufRunner.Sampler(sp).sample(logits, List.of(1), Set.of()));
    }

    @Test
    void constraintMasksTokensAndAdvancesOverTheChosenOne() {
        // At most two digits in all.
        Guided.Constraint digits = new Guided.Constraint() {
            public Object start() { return new int[1]; }
            public Object copy(Object state) { return ((int[]) state).clone(); }
            // advance fails on a non-digit, or once ++count passes 2.
            public boolean advance(Object state, char c) { return Character.isDigit(c) && ++((int[]) state)[0] <= 2; }
        };
        String[] pieces = {"1", "23", "123", "a", null};
        MoeGgufRunner.Guide guide = new MoeGgufRunner.Guide(null, new Guided.TokenTrie(pieces), digits);
        float[] logits = guide.mask(new float[pieces.length]);
        assertArrayEquals(new float[]{0, 0, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY}, logits);
        assertFalse(guide.accept(0));
        assertArrayEquals(new float[]{0, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY}, guide.mask(new float[pieces.length]));
        guide.accept(0);
        // With two digits taken, no token can advance the constraint, and mask gives null.
        assertNull(guide.mask(new float[pieces.length]), "nothing left: generation stops");
    }
}
