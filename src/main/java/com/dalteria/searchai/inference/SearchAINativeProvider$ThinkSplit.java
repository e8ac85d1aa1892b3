package com.dalteria.searchai.inference;

/** Generated text split into answer and reasoning parts.
 * @param answer     the answer text
 * @param reasoning  the reasoning content
 */
public record SearchAINativeProvider$ThinkSplit(String answer, String reasoning) {}
