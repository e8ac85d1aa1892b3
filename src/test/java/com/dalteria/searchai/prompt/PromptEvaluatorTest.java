/*
 * Checks the weighted overall score and the two ways of naming a winner.
 */
package com.dalteria.searchai.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PromptEvaluatorTest {

	@Test
	void overallScoreWeighsAndBoundsTheDimensions() {
		assertEquals(10.0, PromptEvaluator.overall(10, 10, 10, 10, 10));
		// The first and third dimensions together weigh 60%. Below, 15 clamps to 10 and -3 to 0,
		// so the first dimension alone weighs 30%.
		assertEquals(6.0, PromptEvaluator.overall(10, 0, 10, 0, 0));
		assertEquals(3.0, PromptEvaluator.overall(15, -3, 0, 0, 0), "scores are kept within 0 and 10");
	}

	@Test
	void winnersOfScoresAndOfTheJudgesWords() {
		assertEquals("A", PromptEvaluator.winner(7.5, 7.0));
		// A 0.1 gap counts as a tie, while 0.5 does not.
		assertEquals(PromptEvaluator.TIE, PromptEvaluator.winner(7.1, 7.0));
		assertEquals("B", PromptEvaluator.side(" Response b "));
		assertEquals("A", PromptEvaluator.side("A"));
		assertEquals(PromptEvaluator.TIE, PromptEvaluator.side("both"));
		assertEquals(PromptEvaluator.TIE, PromptEvaluator.side(null));
	}
}
