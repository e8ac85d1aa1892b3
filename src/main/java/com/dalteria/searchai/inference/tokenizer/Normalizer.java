/*
 * Single-method hook that maps input text to rewritten text before it is split.
 */
package com.dalteria.searchai.inference.tokenizer;

/** Rewrites input text before it is split and encoded. */
@FunctionalInterface
public interface Normalizer {
    CharSequence normalize(CharSequence text);
}
