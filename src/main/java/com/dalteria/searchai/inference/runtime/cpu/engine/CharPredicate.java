/*
 * Single-method test on one char, so a lambda can serve as a character matcher.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

interface CharPredicate { boolean test(char c); }
