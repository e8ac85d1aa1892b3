/*
 * Walks an IntSequence from index zero up to an exclusive limit, returning unboxed ints; a limit
 * of zero or below yields nothing.
 */
package com.dalteria.searchai.inference.tokenizer;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.PrimitiveIterator;

class IntSequenceIterator implements PrimitiveIterator.OfInt{

    private int position;
    final int limit;
    final IntSequence sequence;

    IntSequenceIterator(IntSequence sequence, int limit){
        this.limit = limit;
        this.sequence = Objects.requireNonNull(sequence);
        position = 0;
    }

    @Override
    public boolean hasNext() {
        return position < limit;
    }

    @Override
    public int nextInt() {
        if(!hasNext())
            throw new NoSuchElementException();
        // Reads the current index before advancing, so limit 3 yields intAt(0), intAt(1),
        // intAt(2), then throws.
        return sequence.intAt(position++);
    }
}
