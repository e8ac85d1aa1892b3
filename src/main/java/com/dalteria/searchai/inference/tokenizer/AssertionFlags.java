/*
 * Records once, when the class loads, whether assertions are disabled for Splitter.
 */
package com.dalteria.searchai.inference.tokenizer;

class AssertionFlags {
    static final boolean assertionsDisabled = !Splitter.class.desiredAssertionStatus();
}
