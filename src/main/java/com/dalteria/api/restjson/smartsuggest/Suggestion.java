/*
 * Holds one suggested completion: the text to display and an integer score that is 0 until set.
 * SuggestionComparator orders and deduplicates these by display text.
 */
package com.dalteria.api.restjson.smartsuggest;

/** A suggested completion of a query and its score. */
public class Suggestion {

	private String display;
	private int score;

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
