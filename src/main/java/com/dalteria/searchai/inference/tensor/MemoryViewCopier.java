/*
 * Functional contract for copying a memory view into a target memory domain, laid out with a
 * target shape.
 */
package com.dalteria.searchai.inference.tensor;

import com.dalteria.searchai.inference.core.Shape;
import com.dalteria.searchai.inference.core.memory.MemoryDomain;
import com.dalteria.searchai.inference.core.memory.MemoryView;

@FunctionalInterface
interface MemoryViewCopier {
    MemoryView<?> copy(MemoryDomain<?> targetMemoryDomain, Shape targetShape);
}
