/*
 * Keeps A/B test search analytics in static, process-wide state that is never persisted.
 * recordSearch and recordClick add to per test, per arm LongAdder counters created on first use,
 * and the getters turn those counters into rates on demand. A marker keyed by test, arm and
 * session ties clicks to that session's latest search, so only its first click counts toward
 * clicked searches and reciprocal rank. Every search and click is also pushed onto a capped deque
 * for getRecentEvents. clearTest drops the counters, markers and events of one test.
 */
package com.dalteria.searchai.search;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.LongAdder;

/**
 * In-memory counters of the arms of search A/B tests (searches, searches with a click, clicks, zero-result searches,
 * reciprocal rank and latency sums) and a bounded log of the latest search events.
 */
public final class SearchMetrics {

    /**
     * These names are counter keys and also the keys of the map that getVariantMetrics returns.
     * They are package-visible so that other classes here can pass them to count.
     */
    static final String SEARCHES = "searches";
    static final String CLICKED_SEARCHES = "clickedSearches";
    static final String CLICKS = "clicks";
    static final String ZERO_RESULTS = "zeroResults";
    /**
     * This counter is a running sum of milliseconds, not a count; getVariantMetrics divides it by
     * the number of searches.
     */
    private static final String LATENCY_MS = "latencyMs";
    /**
     * Reciprocal rank is stored as integer thousandths so that a LongAdder can hold it; a click at
     * position 3 adds 333, which is read back as 0.333.
     */
    private static final String RECIPROCAL_RANK_MILLI = "reciprocalRankMilli";
    private static final int MAX_EVENTS = 1000;

    /** testId -> arm -> counter -> value. */
    private static final Map<String, Map<String, Map<String, LongAdder>>> COUNTERS = new ConcurrentHashMap<>();
    /** Sessions whose search in an arm already has a click: testId|arm|session. */
    private static final Map<String, Boolean> CLICKED = new ConcurrentHashMap<>();
    /**
     * New events go to the head, so iterating from the front yields the newest first.
     */
    private static final Deque<SearchEvent> EVENTS = new ConcurrentLinkedDeque<>();

    private SearchMetrics() {
    }

    /**
     * computeIfAbsent at every level creates a missing map or adder atomically, so two threads
     * recording the same new counter share one adder and neither count is lost.
     */
    private static LongAdder counter(String testId, String arm, String name) {
        return COUNTERS.computeIfAbsent(testId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(arm, k -> new ConcurrentHashMap<>()).computeIfAbsent(name, k -> new LongAdder());
    }

    /**
     * Unlike counter, this lookup never creates entries. Querying an unknown test or arm returns 0
     * and does not make it appear in getAllMetrics.
     */
    static long count(String testId, String arm, String name) {
        Map<String, Map<String, LongAdder>> arms = COUNTERS.get(testId);
        Map<String, LongAdder> counters = arms == null ? null : arms.get(arm);
        LongAdder adder = counters == null ? null : counters.get(name);
        return adder == null ? 0 : adder.sum();
    }

    /** Records a search of a session served by an arm. */
    public static void recordSearch(String testId, String arm, String sessionId, String searchType, int resultCount,
            long latencyMs) {
        counter(testId, arm, SEARCHES).increment();
        counter(testId, arm, LATENCY_MS).add(latencyMs);
        if (resultCount == 0) {
            counter(testId, arm, ZERO_RESULTS).increment();
        }
        // Removing the session's marker starts a new search for click counting, so the session's
        // next click in this arm counts as a clicked search again.
        if (sessionId != null) {
            CLICKED.remove(testId + '|' + arm + '|' + sessionId);
        }
        // A position of -1 and a null url mark a search event, which has no click.
        addEvent(new SearchEvent(System.currentTimeMillis(), testId, arm, "search", searchType, resultCount, -1, null));
    }

    /** Records a click at a 1-based position; the first click after a search counts the search as clicked. */
    public static void recordClick(String testId, String arm, int position, String url) {
        // With no session there is no marker to check, so every click made through this overload
        // counts as a clicked search.
        recordClick(testId, arm, null, position, url);
    }

    static void recordClick(String testId, String arm, String sessionId, int position, String url) {
        counter(testId, arm, CLICKS).increment();
        // putIfAbsent returns null only for the first click since the session's last search. Later
        // clicks add to CLICKS but not to CLICKED_SEARCHES or reciprocal rank.
        if (sessionId == null || CLICKED.putIfAbsent(testId + '|' + arm + '|' + sessionId, Boolean.TRUE) == null) {
            counter(testId, arm, CLICKED_SEARCHES).increment();
            // A position of 0 or below still counts as a clicked search but adds no reciprocal
            // rank, which pulls mrr down.
            if (position > 0) {
                // This uses integer division: position 1 adds 1000, 2 adds 500 and 7 adds 142,
                // while positions above 1000 add 0.
                counter(testId, arm, RECIPROCAL_RANK_MILLI).add(1000 / position);
            }
        }
        addEvent(new SearchEvent(System.currentTimeMillis(), testId, arm, "click", null, -1, position, url));
    }

    private static void addEvent(SearchEvent event) {
        // The trim removes from the tail, where the oldest events are, until the deque holds at
        // most MAX_EVENTS.
        EVENTS.addFirst(event);
        while (EVENTS.size() > MAX_EVENTS) {
            EVENTS.pollLast();
        }
    }

    /** Rates of an arm: CTR (share of searches with a click), zero-result rate, mean reciprocal rank, mean latency. */
    public static Map<String, Object> getVariantMetrics(String testId, String arm) {
        long searches = count(testId, arm, SEARCHES);
        long clicked = count(testId, arm, CLICKED_SEARCHES);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(SEARCHES, searches);
        m.put(CLICKS, count(testId, arm, CLICKS));
        m.put(CLICKED_SEARCHES, clicked);
        m.put(ZERO_RESULTS, count(testId, arm, ZERO_RESULTS));
        // clicked can exceed searches when clicks come without a session, so CTR is capped at 1.0:
        // 4 searches and 5 clicked gives 1.0.
        m.put("ctr", searches == 0 ? 0.0 : Math.min(1.0, (double) clicked / searches));
        m.put("zeroResultRate", searches == 0 ? 0.0 : (double) count(testId, arm, ZERO_RESULTS) / searches);
        // Sum of thousandths / 1000 / clicked searches: clicks at positions 1 and 4 add 1000 +
        // 250, giving 1.25 / 2 = 0.625.
        m.put("mrr", clicked == 0 ? 0.0 : count(testId, arm, RECIPROCAL_RANK_MILLI) / 1000.0 / clicked);
        m.put("avgLatencyMs", searches == 0 ? 0.0 : (double) count(testId, arm, LATENCY_MS) / searches);
        return m;
    }

    /** Metrics of every arm of a test, by arm. */
    public static Map<String, Object> getTestMetrics(String testId) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Map<String, LongAdder>> arms = COUNTERS.get(testId);
        if (arms != null) {
            // Each arm's counters are read separately while recording may go on, so the figures of
            // one arm are not a single snapshot.
            arms.keySet().forEach(arm -> m.put(arm, getVariantMetrics(testId, arm)));
        }
        return m;
    }

    public static Map<String, Map<String, Object>> getAllMetrics() {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        COUNTERS.keySet().forEach(testId -> m.put(testId, getTestMetrics(testId)));
        return m;
    }

    /** The latest events, newest first. */
    public static List<SearchEvent> getRecentEvents(int limit) {
        List<SearchEvent> events = new ArrayList<>();
        // If limit is 0 or below, the result is empty. Otherwise it holds at most limit events,
        // newest first.
        for (SearchEvent e : EVENTS) {
            if (events.size() >= limit) {
                break;
            }
            events.add(e);
        }
        return events;
    }

    static void clearTest(String testId) {
        if (testId != null) {
            COUNTERS.remove(testId);
            // The '|' suffix on the prefix stops clearing test "a" from also removing the markers
            // of test "ab".
            CLICKED.keySet().removeIf(k -> k.startsWith(testId + '|'));
            EVENTS.removeIf(e -> testId.equals(e.testId()));
        }
    }

    /** A search or click of an arm. */
    public record SearchEvent(long timestamp, String testId, String variant, String type, String searchType,
            int resultCount, int position, String url) {
        /**
         * A LinkedHashMap keeps the fields in declaration order. For a search, position is -1 and
         * url is null; for a click, resultCount is -1 and searchType is null.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestamp", timestamp);
            m.put("testId", testId);
            m.put("variant", variant);
            m.put("type", type);
            m.put("searchType", searchType);
            m.put("resultCount", resultCount);
            m.put("position", position);
            m.put("url", url);
            return m;
        }
    }
}
