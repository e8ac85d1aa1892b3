/*
 * Checks the tensor layout types: Shape, whose modes may themselves be shapes; Stride, which
 * mirrors a shape's nesting; Indexing, which converts between row-major linear indices and
 * coordinates; and axis wrapping. A nested shape counts modes in rank but leaf dimensions in
 * flatRank. Congruence compares that nesting as well as the counts.
 */
package com.dalteria.searchai.inference.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShapeStrideTest {

    @Test
    void nestedShapeKeepsModesAndFlatDimensions() {
        // Two modes, (2,3) and (4), give rank 2, three leaf dimensions and size 24, and mode 0
        // spans 6 elements.
        Shape shape = Shape.of(Shape.of(2, 3), Shape.of(4));
        assertEquals(2, shape.rank());
        assertEquals(3, shape.flatRank());
        assertEquals(24, shape.size());
        assertEquals(6, shape.size(0));
        assertEquals(Shape.of(2, 3), shape.modeAt(0));
        // Flattening replaces each mode by its size, giving (6,4).
        assertEquals(Shape.of(6, 4), shape.flattenModes());
        assertFalse(shape.isFlat());
        assertFalse(shape.isCongruentWith(Shape.of(2, 3, 4)));
        // A stride templated on the shape copies its nesting, so it is congruent while the flat
        // (2,3,4) is not.
        assertTrue(shape.isCongruentWith(Stride.template(shape, new long[]{12, 4, 1})));
        assertTrue(Shape.scalar().isScalar());
        assertEquals(1, Shape.scalar().size());
    }

    @Test
    void modeEditsAndPermutation() {
        Shape shape = Shape.of(2, 3, 4);
        assertEquals(Shape.of(4, 2, 3), shape.permute(2, 0, 1));
        assertEquals(Shape.of(2, 1, 3, 4), shape.insert(1, Shape.of(1)));
        // -2 counts back from the end of three modes and so removes the 3.
        assertEquals(Shape.of(2, 4), shape.remove(-2));
        // Replacing a mode with a shape nests that shape instead of splicing its dimensions in.
        assertEquals(Shape.of(Shape.of(2), Shape.of(6, 1), Shape.of(4)), shape.replace(1, Shape.of(6, 1)));
        assertThrows(IllegalArgumentException.class, () -> shape.permute(0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> Shape.of(2, -1));
    }

    @Test
    void stridesFollowShapeStructure() {
        Shape shape = Shape.of(Shape.of(2, 3), Shape.of(4));
        Stride zeros = Stride.zeros(shape);
        assertTrue(zeros.isAllZeros());
        assertTrue(zeros.isCongruentWith(shape));
        // (3,1) scaled by -2 gives (-6,-2); scaling that by -1 and swapping gives (2,6).
        Stride strides = Stride.of(3, 1).scale(-2);
        assertArrayEquals(new long[]{-6, -2}, strides.toArray());
        assertEquals(Stride.of(2, 6), strides.scale(-1).permute(1, 0));
    }

    @Test
    void rowMajorIndexingRoundTrips() {
        Shape shape = Shape.of(2, 3, 4);
        // Row-major over (2,3,4): 17 = 1*12 + 1*4 + 1, so the coordinate is (1,1,1).
        long[] coord = Indexing.linearToCoord(shape, 17);
        assertArrayEquals(new long[]{1, 1, 1}, coord);
        assertEquals(17, Indexing.coordToLinear(shape, coord));
        // Index 3 is out of range for a dimension of size 3, and 24 equals the size, which is one
        // past the last index.
        assertThrows(IndexOutOfBoundsException.class, () -> Indexing.coordToLinear(shape, new long[]{0, 3, 0}));
        assertThrows(IndexOutOfBoundsException.class, () -> Indexing.linearToCoord(shape, 24));
    }

    @Test
    void negativeAxesWrapAround() {
        // For rank 3 the valid axes run from -3 to 2: -1 maps to 2, while 3 and -4 fall outside.
        assertEquals(2, Util.wrapAround(-1, 3));
        assertEquals(0, Util.wrapAround(0, 3));
        assertThrows(IllegalArgumentException.class, () -> Util.wrapAround(3, 3));
        assertThrows(IllegalArgumentException.class, () -> Util.wrapAround(-4, 3));
    }
}
