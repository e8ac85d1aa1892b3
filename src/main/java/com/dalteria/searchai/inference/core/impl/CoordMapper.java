/*
 * A functional type, so coordinate-to-offset functions can be given as lambdas.
 */
package com.dalteria.searchai.inference.core.impl;

/**
 * Maps a flat coordinate to an element offset.
 */
@FunctionalInterface
interface CoordMapper {
    long apply(long[] coord);
}
