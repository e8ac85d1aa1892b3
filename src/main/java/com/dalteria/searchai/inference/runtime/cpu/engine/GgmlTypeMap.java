/*
 * Maps each GGMLType ordinal to a case number from 1 to 10; any ordinal not assigned here stays 0.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.searchai.inference.model.gguf.GGMLType;

/** Switch case index per {@link GGMLType} ordinal. */
class GgmlTypeMap {
    /**
     * Sized from the enum when the class loads, so every ordinal has a slot, 0 by default.
     */
    static final int[] caseIndex = new int[GGMLType.values().length];

    static {
        // Each assignment has its own NoSuchFieldError guard, so a constant missing from GGMLType
        // at run time leaves only its slot at 0 instead of failing class initialisation.
        try {
            caseIndex[GGMLType.F32.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.F16.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.BF16.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q8_0.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q4_0.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q2_K.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q3_K.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q4_K.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q5_K.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            caseIndex[GGMLType.Q6_K.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
    }
}
