/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.dalteria.searchai.inference.tokenizer;

public interface TokenType {
}
