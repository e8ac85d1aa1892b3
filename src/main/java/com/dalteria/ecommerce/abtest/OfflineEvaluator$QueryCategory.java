package com.dalteria.ecommerce.abtest;

/** Frequency band of a sampled query: the few frequent head queries, the middle torso, the long tail. */
public enum OfflineEvaluator$QueryCategory {
    HEAD, TORSO, TAIL
}
