/*
 * Builds a lookup table from each LLMErrorCode constant's ordinal to a fixed case number from 1 to
 * 11, filled once when the class is initialized and read through the static array.
 */
package com.dalteria.searchai.chatbot;

class ErrorCodeOrdinals {

    /**
     * Sized by the enum's constant count so every ordinal is a valid index; slots not set below
     * stay 0.
     */
    static final int[] ordinalMap = new int[LLMErrorCode.values().length];

    static {
        // Each entry is guarded on its own, so a constant missing at run time skips only its slot
        // and the others keep their numbers.
        try {
            ordinalMap[LLMErrorCode.CONNECTION_TIMEOUT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.MODEL_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.MODEL_UNLOADED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.PROVIDER_UNAVAILABLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.PROVIDER_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.QUOTA_EXCEEDED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.STREAM_INTERRUPTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.MODEL_NOT_FOUND.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.AUTHENTICATION_FAILED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.PROVIDER_NOT_CONFIGURED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}

        try {
            ordinalMap[LLMErrorCode.INSUFFICIENT_CREDITS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
    }
}
