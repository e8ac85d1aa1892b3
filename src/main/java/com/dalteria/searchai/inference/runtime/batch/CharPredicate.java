/*
 * Tests one character; each ChildNode holds one as its predicate.
 */
package com.dalteria.searchai.inference.runtime.batch;

interface CharPredicate {
    boolean test(char c);
}
