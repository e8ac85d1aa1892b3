package com.dalteria.searchai.search;

import java.util.Set;

/** Assignment result. */
public record SearchABTestManager$SearchABTestAssignment(
    String testId,
    String variant,
    SearchConfig config,
    Set<String> searchTypes,
    int collectionId
) {}
