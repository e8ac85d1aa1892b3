/*
 * Forwards a logged click to SearchMetrics after checking with SearchABTestManager that the test
 * exists, returning whether it was counted.
 */
package com.dalteria.searchai.search;

/** Entry of the analytics click log into the metrics of search A/B tests. */
public final class SearchABTestHelper {

    private SearchABTestHelper() {
    }

    /** Counts a click on a result served by a variant of a known search test; clicks of unknown tests are dropped. */
    public static boolean recordClick(String testId, String variant, int position, String url) {
        // The test only has to be registered; its status is not checked, so stopped tests still
        // accept clicks.
        if (testId == null || variant == null || SearchABTestManager.getInstance().getTest(testId) == null) {
            return false;
        }
        SearchMetrics.recordClick(testId, variant, position, url);
        return true;
    }
}
