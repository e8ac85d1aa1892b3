/*
 * Subtype of Tokenizer that adds no members of its own.
 */
package com.dalteria.searchai.inference.tokenizer;

public interface TokenizationModel extends Tokenizer {
}
