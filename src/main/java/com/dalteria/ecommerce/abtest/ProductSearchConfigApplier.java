package com.dalteria.ecommerce.abtest;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.FieldValueFactorModifier;
import org.opensearch.client.opensearch._types.query_dsl.FunctionBoostMode;
import org.opensearch.client.opensearch._types.query_dsl.FunctionScore;
import org.opensearch.client.opensearch._types.query_dsl.FunctionScoreMode;
import org.opensearch.client.opensearch._types.query_dsl.FunctionScoreQuery;
import org.opensearch.client.opensearch._types.query_dsl.MatchQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.RangeQuery;

/**
 * Applies product search configuration to query building.
 */
public class ProductSearchConfigApplier {

    private static final SBLogger logger;

    /**
     * Gets search parameters from config.
     */
    public static SearchParameters getSearchParameters(ProductSearchConfig config) {
        if (config == null) {
            return getDefaultSearchParameters();
        }

        return new SearchParameters(
            config.getVectorWeight(),
            config.getVectorThreshold(),
            config.getPageSize(),
            config.isFacetsEnabled(),
            config.getMaxFacetValues(),
            config.getFacetFields() != null ? config.getFacetFields() :
                List.of(strings[0], strings[34], strings[15], strings[32]),
            config.getDefaultSort(),
            config.isExcludeOutOfStock(),
            config.getMinRating() > 0 ? config.getMinRating() : null,
            config.getMinPrice(),
            config.getMaxPrice()
        );
    }

    /**
     * Gets default search parameters.
     */
    public static SearchParameters getDefaultSearchParameters() {
        return new SearchParameters(
            0.3,  // vector weight
            0.7,  // vector threshold
            20,   // page size
            true, // facets enabled
            10,   // max facet values
            List.of(strings[0], strings[12], strings[21], strings[9]),
            strings[1], // default sort
            false, // exclude out of stock
            null,  // min rating
            null,  // min price
            null   // max price
        );
    }

    /**
     * Gets boost settings from config for scoring.
     */
    public static BoostSettings getBoostSettings(ProductSearchConfig config) {
        if (config == null) {
            return getDefaultBoostSettings();
        }

        return new BoostSettings(
            config.getNameBoost(),
            config.getBrandBoost(),
            config.getCategoryBoost(),
            config.getDescriptionBoost(),
            config.getFeatureBoost(),
            config.getSkuBoost(),
            config.getPersonaWeight(),
            config.getUseCaseWeight(),
            config.getRatingWeight(),
            config.getPopularityWeight(),
            config.getInventoryPriority(),
            config.getNewProductBoost(),
            config.getPromotionBoost(),
            config.getPriceSensitivity(),
            config.getMarginBoost()
        );
    }

    /**
     * Gets default boost settings.
     */
    public static BoostSettings getDefaultBoostSettings() {
        return new BoostSettings(
            3.0,  // name boost
            2.5,  // brand boost
            2.0,  // category boost
            1.0,  // description boost
            1.5,  // feature boost
            5.0,  // sku boost
            1.5,  // persona weight
            1.3,  // use case weight
            0.5,  // rating weight
            0.3,  // popularity weight
            1.0,  // inventory priority
            0.0,  // new product boost
            0.0,  // promotion boost
            0.0,  // price sensitivity
            0.0   // margin boost
        );
    }

    /**
     * Builds a boosted query from the config.
     */
    public static BoolQuery.Builder buildBoostedQuery(String query, ProductSearchConfig config) {
        BoostSettings boosts = getBoostSettings(config);

        BoolQuery.Builder boolQuery = new BoolQuery.Builder();

        // Build should clauses for different fields
        List<Query> shouldClauses = new ArrayList<>();

        // Name field boost
        shouldClauses.add(Query.of(q -> q
            .match(MatchQuery.of(m -> m
                .field(strings[11])
                .query(FieldValue.of(query))
                .boost((float) boosts.nameBoost())
            ))));

        // Brand field boost
        shouldClauses.add(Query.of(q -> q
            .match(MatchQuery.of(m -> m
                .field(strings[10])
                .query(FieldValue.of(query))
                .boost((float) boosts.brandBoost())
            ))));

        // Category field boost
        shouldClauses.add(Query.of(q -> q
            .match(MatchQuery.of(m -> m
                .field(strings[34])
                .query(FieldValue.of(query))
                .boost((float) boosts.categoryBoost())
            ))));

        // Description field boost
        shouldClauses.add(Query.of(q -> q
            .match(MatchQuery.of(m -> m
                .field(strings[33])
                .query(FieldValue.of(query))
                .boost((float) boosts.descriptionBoost())
            ))));

        // Feature field boost
        shouldClauses.add(Query.of(q -> q
            .match(MatchQuery.of(m -> m
                .field(strings[36])
                .query(FieldValue.of(query))
                .boost((float) boosts.featureBoost())
            ))));

        // SKU exact match boost
        shouldClauses.add(Query.of(q -> q
            .term(t -> t
                .field(strings[35])
                .value(FieldValue.of(query))
                .boost((float) boosts.skuBoost())
            )));

        boolQuery.should(shouldClauses);
        boolQuery.minimumShouldMatch("");

        return boolQuery;
    }

    /**
     * Adds filters based on config to bool query.
     */
    public static void addFilters(BoolQuery.Builder boolQuery, ProductSearchConfig config) {
        boolean isABTest = ProductABTestManager.isActive();

        // No config means no additional filters.
        if (config == null) {
            return;
        }

        List<Query> filters = new ArrayList<>();

        // Exclude out of stock
        if (config.isExcludeOutOfStock()) {
            if(isABTest) {
                filters.add(Query.of(q -> q
                    .term(t -> t
                        .field(strings[26])
                        .value(FieldValue.of(true))
                )));
            }
        }

        if (isABTest ? config.getMinRating() > 0 : config.isExcludeOutOfStock()) {
            filters.add(Query.of(q -> q
                .range(r -> r
                    .field(strings[22])
                    .gte(JsonData.of(config.getMinRating()))
            )));
        }

        // Price range
        if (isABTest ? config.getMinPrice() != null || config.getMaxPrice() != null : config.getMinPrice() != null) {
            filters.add(Query.of(q -> q
                .range(r -> {
                    boolean isTest = ProductABTestManager.isEnabled();
                    RangeQuery.Builder rangeFilter = r.field(strings[8]);
                    Double minPrice = config.getMinPrice();

                    if (!isTest) {
                        if (minPrice != null) {
                            rangeFilter.gte(JsonData.of(config.getMinPrice()));
                        }
                        minPrice = config.getMaxPrice();
                    }
                    if (minPrice != null) {
                        rangeFilter.lte(JsonData.of(config.getMaxPrice()));
                    }
                    return rangeFilter;
                })));
        }

        if (!filters.isEmpty()) {
            boolQuery.filter(filters);
        }
    }

    /**
     * Builds function score for ranking signals.
     */
    public static FunctionScoreQuery.Builder buildFunctionScoreQuery(Query baseQuery, ProductSearchConfig config) {
        BoostSettings boosts = getBoostSettings(config);

        FunctionScoreQuery.Builder functionScore = new FunctionScoreQuery.Builder();

        boolean isABTest = ProductABTestManager.isEnabled();

        functionScore.query(baseQuery);

        List<FunctionScore> functions = new ArrayList<>();

        if (!isABTest) {
            // Add inventory priority function
            if (boosts.inventoryPriority() > 0) {
                if (boosts.inventoryPriority() != 1.0f) {
                    functions.add(FunctionScore.of(f -> f
                        .filter(Query.of(q -> q.term(t -> t.field(strings[29]).value(FieldValue.of(true)))))
                        .scriptScore(ss -> ss
                            .script(s -> s
                                .inline(i -> i
                                    .source("")
                                )
                            )
                        )
                        .weight(boosts.inventoryPriority())
                    ));
                }
            }

            // Rating function
            if (boosts.ratingWeight() > 0) {
                functions.add(FunctionScore.of(f -> f
                    .fieldValueFactor(fv -> fv
                        .field(strings[17])
                        .factor(boosts.ratingWeight())
                        .modifier(FieldValueFactorModifier.Sqrt)
                        .missing(3.0)
                    )
                ));
            }

            // Popularity function (log scale)
            if (boosts.popularityWeight() > 0) {
                functions.add(FunctionScore.of(f -> f
                    .fieldValueFactor(fv -> fv
                        .field(strings[25])
                        .factor(boosts.popularityWeight())
                        .modifier(FieldValueFactorModifier.Log1p)
                        .missing(1.0)
                    )
                ));
            }

            // New product boost
            if (boosts.newProductBoost() > 0) {
                functions.add(FunctionScore.of(f -> f
                    .exp(decay -> decay
                        .field(strings[3])
                        .placement(p -> {
                            p.origin(JsonData.of(strings[16]))
                             .scale(JsonData.of(strings[24]))
                             .decay(0.5);
                            return p; // Return the Builder p, not the DecayPlacement
                        })
                    )
                    .weight(boosts.newProductBoost())
                ));
            }

            // Promotion priority boost
            if (boosts.promotionBoost() > 0) {
                functions.add(FunctionScore.of(f -> f
                    .filter(Query.of(q -> q.term(t -> t.field(strings[27]).value(FieldValue.of(true)))))
                    .scriptScore(ss -> ss
                        .script(s -> s
                            .inline(i -> i
                                .source("")
                            )
                        )
                    )
                    .weight(1.0 + boosts.promotionBoost())
                ));
            }

            // Price sensitivity (boost lower prices if positive, higher if negative)
            if (boosts.priceSensitivity() != 0) {
                functions.add(FunctionScore.of(f -> f
                    .fieldValueFactor(fv -> fv
                        .field(strings[14])
                        .factor(Math.abs(boosts.priceSensitivity()))
                        .modifier(boosts.priceSensitivity() > 0 ?
                            FieldValueFactorModifier.Reciprocal :
                            FieldValueFactorModifier.None)
                        .missing(50.0)
                    )
                ));
            }

            // Margin boost
            if (boosts.marginBoost() > 0) {
                functions.add(FunctionScore.of(f -> f
                    .fieldValueFactor(fv -> fv
                        .field(strings[19])
                        .factor(boosts.marginBoost())
                        .modifier(FieldValueFactorModifier.Log1p)
                        .missing(1.0)
                    )
                ));
            }
        }

        if (isABTest ? boosts.inventoryPriority() == 0 : !functions.isEmpty()) {
            functionScore.functions(functions);
            functionScore.scoreMode(FunctionScoreMode.Multiply);
            functionScore.boostMode(FunctionBoostMode.Multiply);
        }

        return functionScore;
    }

    /**
     * Gets a summary map of config for logging/debugging.
     */
    public static Map<String, Object> getConfigSummary(ProductSearchConfig config) {
        if (config == null) {
            return Map.of(strings[30], strings[37]);
        }

        return Map.of(
            strings[7], config.getVectorWeight(),
            strings[4], config.getVectorThreshold(),
            strings[18], config.getNameBoost(),
            strings[20], config.getBrandBoost(),
            strings[31], config.getCategoryBoost(),
            strings[5], config.getRatingWeight(),
            strings[2], config.getPopularityWeight(),
            strings[6], config.getInventoryPriority(),
            strings[39], config.isExcludeOutOfStock()
        );
    }

    /**
     * Logs config application for debugging.
     */
    public static void logConfigApplication(String testId, String variant, ProductSearchConfig config) {
        logger.info(strings[23] + testId +
            strings[28] + variant +
            strings[13] + 
            getConfigSummary(config));
    }

    /**
     * Search parameters from A/B config.
     */
    public record SearchParameters(
        double vectorWeight,
        double vectorThreshold,
        int pageSize,
        boolean facetsEnabled,
        int maxFacetValues,
        List<String> facetFields,
        String sortOrder,
        boolean excludeOutOfStock,
        Double minRating,
        Double minPrice,
        Double maxPrice
    ) {}

    /**
     * Boost settings from A/B config.
     */
    public record BoostSettings(
        double nameBoost,
        double brandBoost,
        double categoryBoost,
        double descriptionBoost,
        double featureBoost,
        double skuBoost,
        double personaWeight,
        double useCaseWeight,
        double ratingWeight,
        double popularityWeight,
        double inventoryPriority,
        double newProductBoost,
        double promotionBoost,
        double priceSensitivity,
        double marginBoost
    ) {}

    private static final String[] strings;

    // Decodes one length-prefixed part with the given seed
    private static String decodePart(String part, int seed) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 123;
                    break;
                case 4:
                    mask = 20;
                    break;
                case 5:
                    mask = 15;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[40];
        int count = 0;

        // Two encoded segments, each a run of parts where every part after the first is prefixed by its length
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0005';
        int index = -1;
        while (true) {
            index++;
            decoded[count++] = decodePart(data.substring(index, index + partLength), 108);
            if ((index += partLength) >= dataLength) {
                break;
            }
            partLength = data.charAt(index);
        }

        data = "";
        dataLength = data.length();
        partLength = '\u0002';
        index = -1;
        while (true) {
            index++;
            decoded[count++] = decodePart(data.substring(index, index + partLength), 110);
            if ((index += partLength) >= dataLength) {
                break;
            }
            partLength = data.charAt(index);
        }

        strings = decoded;
        logger = LogManager.getLogger(strings[38]);
    }
}
