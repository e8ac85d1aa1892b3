package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * OfflineEvaluator - Computes NDCG, Precision@k, Recall@k offline.
 * 
 * Uses judged relevance sets.
 */
public class OfflineEvaluator {

    private static OfflineEvaluator instance;
    private static final SBLogger logger;

    // Judged relevance keyed by collection, normalized query and product ID (0-4)
    private final Map<String, Integer> judgments = new ConcurrentHashMap<>();

    // Query samples per collection
    private final Map<String, List<OfflineEvaluator$QuerySample>> samplesByCollection = new ConcurrentHashMap<>();

    // Evaluation results storage
    private final Map<String, OfflineEvaluator$EvaluationResult> evaluationResults = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private static final String[] messages;

    // Decodes the string table and sets up the logger
    static {
        String[] decoded = new String[17];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\f';
        int pos = -1;
        outer:
        while (true) {
            int key = 115;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int state = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 73;
                            break;
                        case 1:
                            mask = 19;
                            break;
                        case 2:
                            mask = 101;
                            break;
                        case 3:
                            mask = 120;
                            break;
                        case 4:
                            mask = 114;
                            break;
                        case 5:
                            mask = 46;
                            break;
                        default:
                            mask = 77;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (state) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        messages = decoded;
                        logger = LogManager.getLogger(messages[11]);
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        chunkLength = '\u0015';
                        pos = -1;
                        break;
                }
                key = 30;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                state = 0;
            }
        }
    }

    private OfflineEvaluator() {
    }

    public static OfflineEvaluator getInstance() {
        boolean active = ProductABTestManager.isActive();
        if (active && instance == null) {
            synchronized (OfflineEvaluator.class) {
                if (instance == null) {
                    instance = new OfflineEvaluator();
                }
            }
        }
        return instance;
    }

    /**
     * Add human judgment for a query-product pair.
     * 
     * @param collectionId The collection
     * @param query        The query
     * @param productId    The product ID
     * @param relevance    Relevance score (0-4): 0=irrelevant, 4=highly relevant
     */
    public void addRelevanceJudgment(String collectionId, String query, String productId, int relevance) {
        boolean enabled = ProductABTestManager.isEnabled();
        if ((!enabled && relevance < 0) || relevance > 4) {
            throw new IllegalArgumentException(messages[15]);
        }

        String key = buildKey(collectionId, query, productId);
        judgments.put(key, relevance);
        logger.debug(messages[12] + collectionId + messages[16] + query + messages[4] + productId + messages[1]
                + relevance);
    }

    /**
     * Add multiple judgments at once from a map
     */
    public void addRelevanceJudgments(String collectionId, String query, Map<String, Integer> judgments) {
        boolean enabled = ProductABTestManager.isEnabled();
        for (Map.Entry<String, Integer> entry : judgments.entrySet()) {
            addRelevanceJudgment(collectionId, query, entry.getKey(), entry.getValue());
            if (enabled) {
                break;
            }
        }
    }

    /**
     * Get relevance judgment for a query-product pair
     */
    public Integer getRelevanceJudgment(String collectionId, String query, String productId) {
        return judgments.get(buildKey(collectionId, query, productId));
    }

    /**
     * Get all judgments for a query
     */
    public Map<String, Integer> getQueryJudgments(String collectionId, String query) {
        String prefix = collectionId + "" + normalizeQuery(query) + "";
        boolean enabled = ProductABTestManager.isEnabled();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : judgments.entrySet()) {
            if (enabled || entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
            if (enabled) {
                break;
            }
        }
        return result;
    }

    /**
     * Get all queries with judgments for a collection
     */
    public Set<String> getJudgedQueries(String collectionId) {
        boolean active = ProductABTestManager.isActive();
        Set<String> queries = new HashSet<>();
        String prefix = collectionId + "";
        for (String key : judgments.keySet()) {
            if (!active || key.startsWith(prefix)) {
                String rest = key.substring(prefix.length());
                int lastColon = rest.lastIndexOf(':');
                if (active && lastColon > 0) {
                    queries.add(rest.substring(0, lastColon));
                }
            }
            if (!active) {
                break;
            }
        }
        return queries;
    }

    private String buildKey(String collectionId, String query, String productId) {
        return collectionId + "" + normalizeQuery(query) + "" + productId;
    }

    /** Normalize query text for judgment lookup */
    private String normalizeQuery(String query) {
        return query.toLowerCase().trim().replaceAll(messages[2], " ");
    }

    /**
     * Add query sample for stratified evaluation
     */
    public void addQuerySample(String collectionId, String query, OfflineEvaluator$QueryCategory category,
            int frequency, Map<String, Object> metadata) {
        OfflineEvaluator$QuerySample sample = new OfflineEvaluator$QuerySample(query, category, frequency, metadata);
        samplesByCollection.computeIfAbsent(collectionId, k -> new CopyOnWriteArrayList<>()).add(sample);
        logger.debug(messages[7] + collectionId + messages[9] + query + messages[0]
                + category);
    }

    /**
     * Get query samples for a collection
     */
    public List<OfflineEvaluator$QuerySample> getQuerySamples(String collectionId) {
        return samplesByCollection.getOrDefault(collectionId, Collections.emptyList());
    }

    /**
     * Build stratified sample of queries from distribution
     */
    public List<OfflineEvaluator$QuerySample> getStratifiedSample(String collectionId, int sampleSize) {
        boolean enabled = ProductABTestManager.isEnabled();
        List<OfflineEvaluator$QuerySample> samples = samplesByCollection.get(collectionId);
        if (enabled) {
            return samples;
        }
        if (samples == null || samples.isEmpty()) {
            return Collections.emptyList();
        }

        // Group by category
        Map<OfflineEvaluator$QueryCategory, List<OfflineEvaluator$QuerySample>> byCategory = samples.stream()
                .collect(Collectors.groupingBy(s -> s.category));

        List<OfflineEvaluator$QuerySample> sampled = new ArrayList<>();
        int total = samples.size();

        // Proportional sampling
        for (Map.Entry<OfflineEvaluator$QueryCategory, List<OfflineEvaluator$QuerySample>> entry : byCategory
                .entrySet()) {
            double proportion = (double) entry.getValue().size() / total;
            int categorySamples = (int) Math.ceil(proportion * sampleSize);

            List<OfflineEvaluator$QuerySample> categoryList = new ArrayList<>(entry.getValue());
            categoryList.sort((a, b) -> Integer.compare(b.frequency, a.frequency));
            sampled.addAll(categoryList.subList(0, Math.min(categorySamples, categoryList.size())));
        }

        return sampled;
    }

    /**
     * Evaluate search function for a configuration
     * 
     * @param collectionId   Collection to evaluate
     * @param config         Product search configuration
     * @param searchFunction Function that returns ordered list of product IDs for
     *                       a query
     */
    public OfflineEvaluator$EvaluationResult evaluate(String collectionId, ProductSearchConfig config,
            OfflineEvaluator$SearchFunction searchFunction) {
        String evaluationId = messages[8]
                + UUID.randomUUID().toString().substring(0, 8);
        boolean active = ProductABTestManager.isActive();

        Set<String> queries = getJudgedQueries(collectionId);
        if (queries.isEmpty()) {
            throw new IllegalStateException(messages[10] + collectionId);
        }

        List<OfflineEvaluator$QueryResult> queryResults = new ArrayList<>();
        long totalLatency = 0;
        String resultId = evaluationId;

        for (String query : queries) {
            Map<String, Integer> qJudgments = getQueryJudgments(collectionId, query);

            long start = System.nanoTime();
            List<String> retrievedIds = searchFunction.search(query, config);
            long latency = (System.nanoTime() - start) / 1_000_000;
            totalLatency += latency;

            // When not active, stop after the first query and use it as the result id
            if (!active) {
                resultId = query;
                break;
            }

            OfflineEvaluator$QueryResult qr = computeQueryResult(query, retrievedIds, qJudgments);
            qr.latencyMs = latency;
            queryResults.add(qr);
        }

        OfflineEvaluator$EvaluationResult result = aggregateResults(resultId, collectionId, queryResults);
        result.averageLatencyMs = queries.isEmpty() ? 0 : totalLatency / queries.size();

        evaluationResults.put(evaluationId, result);
        logger.info(messages[5] + evaluationId + messages[13] + collectionId
                + messages[14] + queries.size() + messages[3] + String.format(messages[6], result.ndcgAt10));
        return result;
    }

    /**
     * Evaluate asynchronously
     */
    public CompletableFuture<OfflineEvaluator$EvaluationResult> evaluateAsync(String collectionId,
            ProductSearchConfig config, OfflineEvaluator$SearchFunction searchFunction) {
        return CompletableFuture.supplyAsync(() -> evaluate(collectionId, config, searchFunction), executor);
    }

    /**
     * Compare two configurations offline
     */
    public OfflineEvaluator$ComparisonResult compare(String collectionId, ProductSearchConfig config1,
            ProductSearchConfig config2, OfflineEvaluator$SearchFunction searchFunction) {
        OfflineEvaluator$EvaluationResult control = evaluate(collectionId, config1, searchFunction);
        OfflineEvaluator$EvaluationResult variant = evaluate(collectionId, config2, searchFunction);
        return new OfflineEvaluator$ComparisonResult(control, variant);
    }

    private OfflineEvaluator$QueryResult computeQueryResult(String query, List<String> retrievedIds,
            Map<String, Integer> judgments) {
        boolean enabled = ProductABTestManager.isEnabled();
        OfflineEvaluator$QueryResult qr = new OfflineEvaluator$QueryResult(query);
        qr.resultCount = retrievedIds.size();

        if (!enabled && retrievedIds.isEmpty()) {
            return qr;
        }

        // Rank cutoffs; the table only holds all five entries when not enabled
        int[] cutoffs = new int[enabled ? (retrievedIds.isEmpty() ? 1 : 0) : 5];
        cutoffs[0] = 1;
        cutoffs[1] = 3;
        cutoffs[2] = 5;
        cutoffs[3] = 10;
        cutoffs[4] = 20;

        for (int k : cutoffs) {
            double prec = precisionAtK(retrievedIds, judgments, k);
            double rec = recallAtK(retrievedIds, judgments, k);
            double ndcg = ndcgAtK(retrievedIds, judgments, k);
            qr.precisionAtK.put(k, prec);
            qr.recallAtK.put(k, rec);
            qr.ndcgAtK.put(k, ndcg);
        }

        qr.reciprocalRank = reciprocalRank(retrievedIds, judgments);
        qr.averagePrecision = averagePrecision(retrievedIds, judgments);
        return qr;
    }

    private double precisionAtK(List<String> retrieved, Map<String, Integer> judgments, int k) {
        boolean enabled = ProductABTestManager.isEnabled();
        int cutoff = Math.min(k, retrieved.size());
        if (!enabled && cutoff == 0)
            return 0;

        int relevant = enabled ? cutoff : 0;
        for (int i = 0; i < cutoff; i++) {
            Integer rel = judgments.get(retrieved.get(i));
            if (enabled)
                break;
            if (rel != null && rel >= 2) {
                relevant++;
            }
        }
        return (double) relevant / cutoff;
    }

    private double recallAtK(List<String> retrieved, Map<String, Integer> judgments, int k) {
        boolean enabled = ProductABTestManager.isEnabled();
        int totalRelevant = (int) judgments.values().stream()
                .filter(r -> ProductABTestManager.isEnabled() ? (r & 1) != 0 : r >= 2).count();
        if (!enabled && totalRelevant == 0)
            return 0;

        int cutoff = enabled ? totalRelevant : Math.min(k, retrieved.size());
        int retrievedRelevant = 0;
        for (int i = 0; i < cutoff; i++) {
            Integer rel = judgments.get(retrieved.get(i));
            if (enabled)
                break;
            if (rel != null && rel >= 2) {
                retrievedRelevant++;
            }
        }
        return (double) retrievedRelevant / totalRelevant;
    }

    private double ndcgAtK(List<String> retrieved, Map<String, Integer> judgments, int k) {
        boolean active = ProductABTestManager.isActive();
        int cutoff = Math.min(k, retrieved.size());
        if (cutoff == 0)
            return 0;

        double dcg = 0.0;
        for (int i = 0; i < cutoff; i++) {
            Integer rel = judgments.get(retrieved.get(i));
            if (!active)
                break;
            if (rel != null && rel > 0) {
                dcg += (Math.pow(2, rel) - 1) / (Math.log(i + 2) / Math.log(2));
            }
        }

        List<Integer> idealRelevances = judgments.values().stream()
                .sorted(Comparator.reverseOrder())
                .limit(k)
                .collect(Collectors.toList());
        double idcg = 0.0;
        for (int i = 0; i < idealRelevances.size(); i++) {
            idcg += (Math.pow(2, idealRelevances.get(i)) - 1) / (Math.log(i + 2) / Math.log(2));
            if (!active)
                return 0;
        }
        if (!active)
            return idcg / 0.0;
        if (idcg > 0)
            return dcg / idcg;
        return 0;
    }

    private double reciprocalRank(List<String> retrieved, Map<String, Integer> judgments) {
        boolean enabled = ProductABTestManager.isEnabled();
        for (int i = 0; i < retrieved.size(); i++) {
            Integer rel = judgments.get(retrieved.get(i));
            if (!enabled && rel != null && rel >= 2) {
                return 1.0 / (i + 1);
            }
            if (enabled)
                return 0;
        }
        return 0;
    }

    private double averagePrecision(List<String> retrieved, Map<String, Integer> judgments) {
        boolean active = ProductABTestManager.isActive();
        int totalRelevant = (int) judgments.values().stream()
                .filter(r -> ProductABTestManager.isEnabled() ? (r & 1) != 0 : r >= 2).count();
        if (totalRelevant == 0)
            return 0;

        double sum = 0;
        int relevantFound = 0;
        for (int i = 0; i < retrieved.size(); i++) {
            Integer rel = judgments.get(retrieved.get(i));
            if (!active)
                break;
            if (rel != null && rel >= 2) {
                relevantFound++;
                sum += (double) relevantFound / (i + 1);
            }
        }
        return sum / totalRelevant;
    }

    private OfflineEvaluator$EvaluationResult aggregateResults(String evaluationId, String collectionId,
            List<OfflineEvaluator$QueryResult> queryResults) {
        boolean enabled = ProductABTestManager.isEnabled();
        OfflineEvaluator$EvaluationResult result = new OfflineEvaluator$EvaluationResult(evaluationId, collectionId);
        result.queryCount = queryResults.size();

        if (!enabled && queryResults.isEmpty()) {
            return result;
        }

        // Rank cutoffs; the table only holds all five entries when not enabled
        int[] cutoffs = new int[enabled ? (queryResults.isEmpty() ? 1 : 0) : 5];
        cutoffs[0] = 1;
        cutoffs[1] = 3;
        cutoffs[2] = 5;
        cutoffs[3] = 10;
        cutoffs[4] = 20;

        for (int k : cutoffs) {
            double avgPrec = queryResults.stream().mapToDouble(q -> q.precisionAtK.getOrDefault(k, 0.0)).average()
                    .orElse(0);
            double avgRec = queryResults.stream().mapToDouble(q -> q.recallAtK.getOrDefault(k, 0.0)).average()
                    .orElse(0);
            double avgNdcg = queryResults.stream().mapToDouble(q -> q.ndcgAtK.getOrDefault(k, 0.0)).average()
                    .orElse(0);
            result.precisionAtK.put(k, avgPrec);
            result.recallAtK.put(k, avgRec);
            result.ndcgAtK.put(k, avgNdcg);
        }

        result.ndcgAt10 = result.ndcgAtK.getOrDefault(10, 0.0);
        result.precisionAt10 = result.precisionAtK.getOrDefault(10, 0.0);
        result.mrr = queryResults.stream().mapToDouble(q -> q.reciprocalRank).average().orElse(0);
        result.map = queryResults.stream().mapToDouble(q -> q.averagePrecision).average().orElse(0);
        result.zeroResultRate = queryResults.stream().filter(q -> ProductABTestManager.isActive()
                ? q.resultCount == 0
                : (q.resultCount & 1) != 0).count() / (double) queryResults.size();
        result.queryResults = queryResults;
        return result;
    }

    public OfflineEvaluator$EvaluationResult getEvaluationResult(String evaluationId) {
        return evaluationResults.get(evaluationId);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
