package com.dalteria.searchai.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SearchABTestManagerTest {

    private final SearchABTestManager manager = SearchABTestManager.getInstance();

    private SearchABTestManager.SearchABTest start(int collectionId, int split, int minSample, boolean autoPromote) {
        SearchABTestManager.SearchABTest test = new SearchABTestManager.SearchABTest("t-" + UUID.randomUUID(), collectionId,
                -1, "t", null, Set.of("rag"), null, null, split, minSample, 24, 0.95, autoPromote, "ctr", null);
        return manager.register(test);
    }

    private static void traffic(String testId, String arm, int searches, int clicked) {
        for (int i = 0; i < searches; i++) {
            SearchMetrics.recordSearch(testId, arm, arm + i, "rag", 5, 10);
            if (i < clicked) {
                SearchMetrics.recordClick(testId, arm, arm + i, 1, "u");
            }
        }
    }

    @Test
    void assignmentIsStickyAndFollowsSplitAndSearchType() {
        SearchABTestManager.SearchABTest test = start(9101, 100, 10, false);
        SearchABTestManager.SearchABTestAssignment a = manager.getAssignment(9101, "rag", "s1");
        assertEquals(SearchABTestManager.VARIANT, a.variant());
        manager.updateTrafficSplit(test.getId(), 0);
        assertEquals(SearchABTestManager.VARIANT, manager.getAssignment(9101, "rag", "s1").variant(), "sticky");
        assertEquals(SearchABTestManager.CONTROL, manager.getAssignment(9101, "rag", "s2").variant());
        assertNull(manager.getAssignment(9101, "keyword", "s3"));
        assertFalse(manager.updateTrafficSplit(test.getId(), 101));
        manager.deleteTest(test.getId());
    }

    @Test
    void evaluationNeedsSamplesThenPromotesSignificantWinner() {
        SearchABTestManager.SearchABTest test = start(9102, 50, 200, true);
        traffic(test.getId(), SearchABTestManager.CONTROL, 100, 10);
        traffic(test.getId(), SearchABTestManager.VARIANT, 100, 40);
        assertEquals(SearchABTestManager.INSUFFICIENT_DATA, manager.evaluateTest(test.getId()).winner());
        traffic(test.getId(), SearchABTestManager.CONTROL, 200, 20);
        traffic(test.getId(), SearchABTestManager.VARIANT, 200, 80);
        SearchABTestManager.SearchABTestResult result = manager.evaluateTest(test.getId());
        assertTrue(result.significant());
        assertEquals(SearchABTestManager.VARIANT, result.winner());
        assertEquals(300.0, result.improvement(), 1e-6);
        assertEquals(SearchABTestManager.TestStatus.COMPLETED, test.getStatus());
        assertTrue(manager.getActiveTestsForCollection(9102).isEmpty());
    }

    @Test
    void closeRatesAreInconclusive() {
        SearchABTestManager.SearchABTest test = start(9103, 50, 10, true);
        traffic(test.getId(), SearchABTestManager.CONTROL, 100, 30);
        traffic(test.getId(), SearchABTestManager.VARIANT, 100, 32);
        assertEquals(SearchABTestManager.INCONCLUSIVE, manager.evaluateTest(test.getId()).winner());
        assertFalse(manager.promoteWinner(test.getId()));
        assertEquals(SearchABTestManager.TestStatus.RUNNING, test.getStatus());
        manager.deleteTest(test.getId());
    }

    @Test
    void clicksNeedAnAssignedSessionAndCountOncePerSearch() {
        SearchABTestManager.SearchABTest test = start(9104, 100, 10, false);
        assertThrows(IllegalArgumentException.class, () -> manager.recordClick(test.getId(), "nobody", 1, "u"));
        manager.getAssignment(9104, "rag", "s1");
        SearchMetrics.recordSearch(test.getId(), SearchABTestManager.VARIANT, "s1", "rag", 3, 5);
        manager.recordClick(test.getId(), "s1", 2, "u1");
        manager.recordClick(test.getId(), "s1", 1, "u2");
        Map<String, Object> m = SearchMetrics.getVariantMetrics(test.getId(), SearchABTestManager.VARIANT);
        assertEquals(2L, m.get("clicks"));
        assertEquals(1.0, (double) m.get("ctr"));
        assertEquals(0.5, (double) m.get("mrr"), 1e-9);
        assertFalse(SearchABTestHelper.recordClick("unknown", "variant", 1, "u"));
        manager.deleteTest(test.getId());
        assertTrue(SearchMetrics.getTestMetrics(test.getId()).isEmpty());
    }
}
