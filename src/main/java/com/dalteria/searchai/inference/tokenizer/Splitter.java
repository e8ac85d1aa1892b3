/*
 * Pre-tokenizer contract in which splitAll reports the pieces of a range one at a time to a
 * SplitConsumer callback, as the text plus start and end offsets, instead of building a list.
 */
package com.dalteria.searchai.inference.tokenizer;

/** Pre-tokenizer: cuts text into pieces that the model encodes independently. */
@FunctionalInterface
public interface Splitter {

    /** Reports every piece of {@code text[startInclusive, endExclusive)} in order, covering the range. */
    void splitAll(CharSequence text, int startInclusive, int endExclusive, SplitConsumer consumer);

    /** Receives one piece {@code text[start, end)}. */
    @FunctionalInterface
    interface SplitConsumer {
        void accept(CharSequence text, int start, int end);
    }
}
