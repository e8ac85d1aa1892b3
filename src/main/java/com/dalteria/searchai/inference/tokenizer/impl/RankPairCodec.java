/*
 * Packs a merge rank and a parent id with IntPairCodec, the rank taking the high half.
 */
package com.dalteria.searchai.inference.tokenizer.impl;

/** Packs a merge value as (rank, parent id) so that packed values order by rank. */
final class RankPairCodec {
    private RankPairCodec() {
    }

    static long pack(int rank, int parentId) {
        return IntPairCodec.pack(rank, parentId);
    }
}
