package com.dalteria.api.web.ui.merchandising;

import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.ecommerce.index.ProductEntityIndexer;
import com.dalteria.ecommerce.query.EnhancedQueryExecutor;
import com.dalteria.ecommerce.query.EnhancedSearchResult;
import com.dalteria.ecommerce.query.SmartSearchParams;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.rag.OpensearchJavaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MerchandisingPreviewService {

    private static final SBLogger log;

    private static volatile MerchandisingPreviewService instance;

    private MerchandisingPreviewService() {}

    public static MerchandisingPreviewService getInstance() {
        if (MerchandisingDirectives.getStringTable() == null && instance == null) {
            synchronized (MerchandisingPreviewService.class) {
                if (MerchandisingDirectives.getStringTable() == null && instance == null) {
                    instance = new MerchandisingPreviewService();
                }
            }
        }
        return instance;
    }

    public Map<String,Object> previewRule(MerchandisingRule rule, String query, int maxResults) {
        if (rule == null) {
            return errorResponse(strings[1]);
        }
        if (query == null || query.isBlank()) {
            return errorResponse(strings[40]);
        }
        if (rule.getColId() == null || rule.getColId().isBlank()) {
            return errorResponse(strings[31]);
        }

        int limit = clampLimit(maxResults);
        try {
            List<EnhancedSearchResult.ScoredProduct> corpus = searchProducts(rule.getColId(), query, limit);
            MerchandisingDirectives directives = MerchandisingEngine.getInstance().evaluateRules(List.of(rule), query, true);
            List<Map<String,Object>> products = toProductMaps(
                    MerchandisingResultAssembler.apply(corpus, directives, true));
            List<Map<String,Object>> targets = toTargetMaps(List.of(rule), corpus, directives);

            Map<String,Object> data = new LinkedHashMap<>();
            data.put(strings[45], products);
            data.put(strings[7], targets);
            data.put(strings[41], toAppliedRuleMaps(directives));
            data.put(strings[23], toConflictMaps(directives));
            data.put(strings[29], products.size());

            Map<String,Object> out = new LinkedHashMap<>();
            out.put(strings[8], true);
            out.put(strings[26], 200);
            out.put(strings[2], data);
            return out;
        } catch (Exception e) {
            log.error(strings[53] + rule.getId() + strings[50] + truncateQuery(query) + strings[48] + e.getMessage(), e);
            return errorResponse(strings[32] + e.getMessage());
        }
    }

    public Map<String,Object> previewPipeline(String colId, String query, int maxResults,
                                               List<MerchandisingRule> draftRules) {
        if (colId == null || colId.isBlank()) {
            return errorResponse(strings[10]);
        }
        if (query == null || query.isBlank()) {
            return errorResponse(strings[27]);
        }

        int limit = clampLimit(maxResults);
        try {
            List<EnhancedSearchResult.ScoredProduct> corpus = searchProducts(colId, query, limit);
            List<MerchandisingRule> pipelineRules = listRules(colId);
            if (draftRules != null && !draftRules.isEmpty()) {
                Set<String> replacedIds = new LinkedHashSet<>();
                for (MerchandisingRule draft : draftRules) {
                    if (draft != null && draft.getId() != null) {
                        replacedIds.add(draft.getId());
                    }
                }
                if (!replacedIds.isEmpty()) {
                    pipelineRules.removeIf(r -> r != null && r.getId() != null && replacedIds.contains(r.getId()));
                }
                for (MerchandisingRule draft : draftRules) {
                    if (draft != null) {
                        pipelineRules.add(draft);
                    }
                }
            }

            MerchandisingDirectives directives = MerchandisingEngine.getInstance().evaluateRules(pipelineRules, query, true);
            List<Map<String,Object>> products = toProductMaps(
                    MerchandisingResultAssembler.apply(corpus, directives, true));
            List<Map<String,Object>> targets = toTargetMaps(pipelineRules, corpus, directives);

            Map<String,Object> data = new LinkedHashMap<>();
            data.put(strings[58], products);
            data.put(strings[24], toAppliedRuleMaps(directives));
            data.put(strings[22], toConflictMaps(directives));
            data.put(strings[18], targets);
            data.put(strings[42], products.size());

            Map<String,Object> out = new LinkedHashMap<>();
            out.put(strings[8], true);
            out.put(strings[26], 200);
            out.put(strings[12], data);
            return out;
        } catch (Exception e) {
            log.error(strings[34] + colId + strings[25] + truncateQuery(query) + strings[48] + e.getMessage(), e);
            return errorResponse(strings[30] + e.getMessage());
        }
    }

    private List<EnhancedSearchResult.ScoredProduct> searchProducts(String colId, String query, int limit) {
        SmartSearchParams params = new SmartSearchParams();
        EnhancedSearchResult result = EnhancedQueryExecutor.getInstance()
                .search(query, colId, limit, null, true, null, 0.5, 0.0, params);
        if (result != null && result.products() != null) {
            return new ArrayList<>(result.products());
        }
        return new ArrayList<>();
    }

    private List<MerchandisingRule> listRules(String colId) {
        MerchandisingRuleStore.SearchResult listed = MerchandisingRuleStore.getInstance()
                .list(colId, null, null, 1, 500);
        if (listed != null && listed.rules != null) {
            return new ArrayList<>(listed.rules);
        }
        return new ArrayList<>();
    }

    private List<Map<String,Object>> toProductMaps(MerchandisingResultAssembler.AssemblyResult assembly) {
        List<Map<String,Object>> products = new ArrayList<>(assembly.products.size());
        for (int i = 0; i < assembly.products.size(); i++) {
            EnhancedSearchResult.ScoredProduct p = assembly.products.get(i);
            if (p == null) {
                continue;
            }
            Map<String,Object> row = new LinkedHashMap<>();
            row.put(strings[6], p.productId());
            row.put(strings[55], p.entityId());
            row.put(strings[4], p.name());
            row.put(strings[35], p.description());
            row.put(strings[38], p.brand());
            row.put(strings[28], p.category());
            row.put(strings[15], p.price());
            row.put(strings[60], p.salePrice());
            row.put(strings[64], p.currency());
            row.put(strings[36], p.rating());
            row.put(strings[33], p.reviewCount());
            row.put(strings[65], p.imageUrl());
            row.put(strings[13], p.productUrl());
            row.put(strings[52], p.availability());
            row.put(strings[49], p.gender());
            row.put(strings[14], p.features());
            row.put(strings[43], p.useCases());
            row.put(strings[47], p.matchScore());
            List<?> actions = assembly.actionsAt(i);
            row.put(strings[51], actions == null ? List.of() : actions);
            products.add(row);
        }
        return products;
    }

    private List<Map<String,Object>> toAppliedRuleMaps(MerchandisingDirectives directives) {
        List<Map<String,Object>> out = new ArrayList<>();
        for (MerchandisingDirectives.AppliedRule applied : directives.getAppliedRules()) {
            Map<String,Object> row = new LinkedHashMap<>();
            row.put(strings[57], applied.ruleId);
            row.put(strings[39], applied.name);
            row.put(strings[21], applied.ruleType);
            if (applied.matchedBy != null) {
                row.put(strings[44], applied.matchedBy);
            }
            if (applied.matchedTerm != null) {
                row.put(strings[20], applied.matchedTerm);
            }
            out.add(row);
        }
        return out;
    }

    private List<Map<String,Object>> toConflictMaps(MerchandisingDirectives directives) {
        List<Map<String,Object>> out = new ArrayList<>();
        for (MerchandisingDirectives.Conflict conflict : directives.getConflicts()) {
            Map<String,Object> row = new LinkedHashMap<>();
            row.put(strings[19], conflict.type);
            if (conflict.position != null) {
                row.put(strings[16], conflict.position);
            }
            if (conflict.productId != null) {
                row.put(strings[3], conflict.productId);
            }
            row.put(strings[5], conflict.ruleIds);
            out.add(row);
        }
        return out;
    }

    private List<Map<String,Object>> toTargetMaps(List<MerchandisingRule> rules,
                                                   List<EnhancedSearchResult.ScoredProduct> corpus,
                                                   MerchandisingDirectives directives) {
        List<Map<String,Object>> targets = new ArrayList<>();
        if (rules == null || rules.isEmpty()) {
            return targets;
        }

        Set<String> corpusIds = new LinkedHashSet<>();
        if (corpus != null) {
            for (EnhancedSearchResult.ScoredProduct p : corpus) {
                if (p == null) {
                    continue;
                }
                if (p.productId() != null) {
                    corpusIds.add(p.productId());
                }
                if (p.entityId() != null) {
                    corpusIds.add(p.entityId());
                }
            }
        }

        Set<String> appliedRuleIds = new LinkedHashSet<>();
        for (MerchandisingDirectives.AppliedRule applied : directives.getAppliedRules()) {
            if (applied.ruleId != null) {
                appliedRuleIds.add(applied.ruleId);
            }
        }

        ProductEntityIndexer indexer = resolveIndexer();
        Map<String,Boolean> indexMembership = new HashMap<>();

        for (MerchandisingRule rule : rules) {
            if (rule == null || rule.getId() == null || !appliedRuleIds.contains(rule.getId())) {
                continue;
            }
            List<MerchandisingRule.Target> ruleTargets = rule.getTargets();
            if (ruleTargets == null) {
                continue;
            }
            String colId = rule.getColId();
            for (MerchandisingRule.Target target : ruleTargets) {
                if (target == null || target.getProductId() == null || target.getProductId().isBlank()) {
                    continue;
                }
                String productId = target.getProductId().trim();
                // Targets already present in the search results are not reported
                if (corpusIds.contains(productId)) {
                    continue;
                }
                boolean inIndex = isInIndex(indexer, indexMembership, colId, productId);
                String status = inIndex ? strings[11] : strings[63];
                Map<String,Object> row = new LinkedHashMap<>();
                row.put(strings[59], status);
                row.put(strings[3], productId);
                row.put(strings[54], rule.getId());
                targets.add(row);
            }
        }
        return targets;
    }

    private static ProductEntityIndexer resolveIndexer() {
        try {
            if (ProductKGConfig.isAvailable()) {
                return ProductKGConfig.getInstance().getEntityIndexer();
            }
            return new ProductEntityIndexer(OpensearchJavaClient.getInstance().getClient());
        } catch (Exception e) {
            log.warn(strings[9] + e.getMessage());
            return null;
        }
    }

    private static boolean isInIndex(ProductEntityIndexer indexer, Map<String,Boolean> cache,
                                      String colId, String productId) {
        if (indexer == null || colId == null || colId.isBlank() || productId == null) {
            return true;
        }

        String key = colId + "" + productId;
        Boolean cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        try {
            boolean exists = indexer.findByProductId(productId, colId).isPresent();
            cache.put(key, exists);
            return exists;
        } catch (Exception e) {
            log.warn(strings[61] + colId + strings[37] + productId + strings[56] + e.getMessage());
            cache.put(key, true);
            return true;
        }
    }

    private static int clampLimit(int maxResults) {
        if (maxResults <= 0) {
            return 24;
        }
        return Math.min(maxResults, 200);
    }

    private static String truncateQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.length() > 80 ? query.substring(0, 80) + "" : query;
    }

    private static Map<String,Object> errorResponse(String message) {
        Map<String,Object> out = new LinkedHashMap<>();
        out.put(strings[17], false);
        out.put(strings[46], 400);
        out.put(strings[0], message);
        return out;
    }

    private static final String[] strings;
    static {
        String[] table = new String[66];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        decode:
        while (true) {
            int key = 4;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 97;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 127;
                            break;
                        case 3:
                            mask = 86;
                            break;
                        case 4:
                            mask = 60;
                            break;
                        case 5:
                            mask = 78;
                            break;
                        default:
                            mask = 84;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                table[count++] = new String(chars).intern();
                pos += chunkLength;
                if (stage == 0) {
                    if (pos >= packedLength) {
                        break decode;
                    }
                    chunkLength = packed.charAt(pos);
                } else {
                    if (pos < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue decode;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\b';
                    pos = -1;
                }
                key = 107;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        strings = table;
        log = LogManager.getLogger(strings[62]);
    }
}
