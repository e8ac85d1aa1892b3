/*
 * Builds one prompt string for a product conversation. It combines fixed text fragments from a
 * static table with data from the caller: products, contexts, relationships, recommendations,
 * passages, chat history and an optional user profile. buildPrompt writes sections in a fixed
 * order: a header chosen by whether a profile is given, the conversation state, one product
 * section picked by the query type, up to five passages, then the history. Every private append
 * method writes into the one StringBuilder that buildPrompt passes down. The only shared state is
 * the fragment table, filled once when the class loads.
 */
package com.dalteria.ecommerce.conversation;

import com.dalteria.ecommerce.model.ProductContext;
import com.dalteria.ecommerce.model.ProductEntity;
import com.dalteria.ecommerce.model.ProductRelationship;
import com.dalteria.ecommerce.query.ProductRecommendationService;
import com.dalteria.searchai.chatbot.Passage;
import com.dalteria.searchai.prompt.UserContext;

import java.util.List;

public class ProductPromptBuilder {
    private static final String PRIMARY_TEXT;
    private static final String SECONDARY_TEXT;
    /**
     * Fragment table read by fixed index throughout the builder; the static initializer fills it
     * and the shown methods only read from it.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the two length-prefixed string blocks into the string table
        String[] table = new String[105];
        // Next free slot in the table; each decoded chunk takes one slot, in reading order, across
        // both blocks.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk of the first block; every later chunk length is read from the
        // character that follows the previous chunk.
        int chunkLength = 8;
        // Starts at -1 because the loop increments pos before reading, so the first chunk begins
        // at index 0 and later increments step past each length character.
        int pos = -1;
        // Per-block key that is XORed with the position mask; the second block resets it.
        int phaseKey = 39;
        boolean secondPart = false;
        // Each pass decodes one chunk, then either reads the next length, moves to the second
        // block, or stops after the second block.
        while (true) {
            pos++;
            // Trace: with pos 0 and length 8, characters 0 to 7 are read; pos then becomes 8, the
            // character there gives the next length, and the next pass starts reading at 9.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven values by the character's position inside the
                // chunk, so position 7 reuses the mask of position 0.
                switch (j % 7) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                // Each character is XORed with the block key combined with its position mask.
                chars[j] = (char) (chars[j] ^ (phaseKey ^ mask));
            }
            // Interned so equal fragments share one String instance.
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            // More data remains, so the character at pos is taken as the next chunk length and the
            // loop continues.
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // Both blocks have been read, so decoding ends.
            if (secondPart) {
                break;
            }
            // Switches to the second block, resetting the read position, the first chunk length
            // and the key, while count keeps growing into the same table.
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = 9;
            pos = -1;
            phaseKey = 89;
        }
        // The table is published only after both blocks have been read.
        STRINGS = table;
        SECONDARY_TEXT = table[48];
        PRIMARY_TEXT = table[14];
    }

    /**
     * Convenience overload that passes a null user context, which selects the non-personalized
     * header and skips the profile section.
     */
    public String buildPrompt(ProductQueryType queryType,
                              String query,
                              ProductConversationState state,
                              List<ProductEntity> products,
                              List<ProductContext> contexts,
                              List<ProductRelationship> relationships,
                              List<ProductRecommendationService.RecommendedProduct> recommendations,
                              List<Passage> passages,
                              String chatHistory) {
        return buildPrompt(queryType, query, state, products, contexts,
                relationships, recommendations, passages, chatHistory, null);
    }

    /**
     * queryType must be non-null because a switch on a null enum throws NullPointerException.
     * state, passages, chatHistory and userContext may be null. products and contexts are
     * dereferenced without null checks on several branches.
     */
    public String buildPrompt(ProductQueryType queryType,
                              String query,
                              ProductConversationState state,
                              List<ProductEntity> products,
                              List<ProductContext> contexts,
                              List<ProductRelationship> relationships,
                              List<ProductRecommendationService.RecommendedProduct> recommendations,
                              List<Passage> passages,
                              String chatHistory,
                              UserContext userContext) {

		/*
		 * Prompt sections, in order:
		 *
		 * System instructions
		 *
		 * User context (if available)
		 *
		 * Conversation state
		 *
		 * Product data (depends on the query type)
		 *
		 * RAG passages
		 *
		 * Conversation history
		 */

        StringBuilder prompt = new StringBuilder();

        // Chooses one of two header fragment pairs. Only the profile branch appends the user
        // section.
        if (userContext == null) {
            prompt.append(STRINGS[86])
                    .append(STRINGS[29]);
        } else {
            // Personalized mode with the user's profile

            prompt.append(STRINGS[74])
                    .append(STRINGS[58]);

            // appendUserContext checks for null again, but here userContext is always non-null.
            appendUserContext(prompt, userContext);
        }


        // 2. Conversation State
        String contextStr = state == null ? "" : state.buildContextString();

        // A null state is treated the same as an empty context string, and either one leaves out
        // the whole section.
        if (!contextStr.isEmpty()) {
            prompt.append(STRINGS[44])
                    .append(contextStr)
                    .append(STRINGS[29]);
        }


        // 3. Product Data (based on type)
        switch (queryType) {
            // Comparison details the first two products side by side.
            case COMPARISON:
                appendProducts(prompt, products, contexts);
                break;

            case BRAND:
            case USE_CASE:
                // BRAND and USE_CASE share one renderer. queryType is passed along so the list
                // label can differ.
                appendRecommendations(prompt, queryType, recommendations);
                break;

            // Lists the pros, cons and review highlights for every product.
            case MULTI_PRODUCT:
                appendProductHighlights(prompt, products, contexts);
                break;

            // The three relationship kinds share one renderer, which picks its own heading from
            // queryType.
            case COMPATIBILITY:
            case BUNDLE:
            case ALTERNATIVE:
                appendRelationships(prompt, queryType, products, relationships);
                break;

            case SINGLE_PRODUCT:
                appendProductSpecs(prompt, products, contexts);
                break;

            // Filter and category browsing both get a numbered list of at most ten products.
            case FILTER:
            case CATEGORY_BROWSE:
                appendNumberedProducts(prompt, products, contexts);
                break;

            case TOP_PRICED:
                appendTopPriced(prompt, recommendations);
                break;

            // Any query type not listed above gets the generic entity section, including its
            // relationships.
            default:
                appendEntityContext(prompt, products, contexts, relationships);
                break;
        }


        // 4. RAG Passages
        if (passages != null && !passages.isEmpty()) {
            // The passage heading is written only when there is at least one passage.
            prompt.append(STRINGS[42]);


            // At most five passages, numbered from 1, so a list of eight yields entries 1 to 5.
            for (int i = 0; i < Math.min(passages.size(), 5); i++) {
                Passage p = passages.get(i);
                prompt.append(STRINGS[75]).append(i + 1).append(STRINGS[23]);
                // The title is optional. Content is appended as is, without a null check.
                if (p.getTitle() != null) {
                    prompt.append(p.getTitle()).append(STRINGS[2]);
                }
                prompt.append(p.getContent()).append(STRINGS[29]);
            }
        }


        // 5. Conversation history
        if (chatHistory != null && !chatHistory.isEmpty()) {
            // History is copied verbatim after its heading and ends with a single newline.
            prompt.append(STRINGS[85])
                    .append(chatHistory)
                    .append("\n");
        }


        return prompt.toString();
    }

    /**
     * Two or more products: only the first two are shown and the rest are ignored. One product:
     * its details are shown without the comparison frame. No products: only the heading is
     * written.
     */
    private void appendProducts(StringBuilder prompt, List<ProductEntity> products, List<ProductContext> contexts) {

        prompt.append(STRINGS[94]);

        // Two or more products: details of the first two, side by side
        if (products.size() >= 2) {
            // Comparison
            ProductEntity p1 = products.get(0);
            ProductEntity p2 = products.get(1);
            prompt.append(STRINGS[4]).append(p1.name()).append(STRINGS[92]);
            appendEntityDetails(prompt, p1);

            // The context is matched by entity id. A missing match simply leaves out the pros and
            // cons for that product.
            ProductContext c1 = findContext(contexts, p1.entityId());
            if (c1 != null)
                appendExtractedInfo(prompt, c1);

            prompt.append(STRINGS[38]).append(p2.name()).append(STRINGS[92]);

            appendEntityDetails(prompt, p2);

            ProductContext c2 = findContext(contexts, p2.entityId());
            if (c2 != null)
                appendExtractedInfo(prompt, c2);


            // The closing comparison fragment is written only on the two-product path.
            prompt.append(STRINGS[56]);
        }

        // Exactly one product: its details and the first available context
        else if (products.size() == 1) {
            ProductEntity p = products.get(0);
            appendEntityDetails(prompt, p);
            // Takes the first context in the list without matching it to the product's id.
            // contexts must be non-null here.
            if (!contexts.isEmpty()) {
                appendExtractedInfo(prompt, contexts.get(0));
            }
        }
    }

    /**
     * Renders at most five recommendations. A null or empty list writes a fixed fragment and
     * returns before the closing fragment.
     */
    private void appendRecommendations(StringBuilder prompt,
                                       ProductQueryType queryType,
                                       List<ProductRecommendationService.RecommendedProduct> recommendations) {

        prompt.append(STRINGS[98]);

        if (recommendations == null || recommendations.isEmpty()) {
            prompt.append(STRINGS[91]);
            return;
        }

        // The list label differs for USE_CASE; every other type routed here gets the alternative
        // label.
        String recLabel = queryType == ProductQueryType.USE_CASE ? STRINGS[62] : STRINGS[93];

        prompt.append(STRINGS[83]).append(recLabel).append(STRINGS[52]);

        for (int i = 0; i < Math.min(recommendations.size(), 5); i++) {
            var rec = recommendations.get(i);

            prompt.append(i + 1).append(STRINGS[27])
                    .append(rec.product().name());

            // The score is scaled by 100 before formatting with the table's pattern, so a score of
            // 0.874 is formatted as 87.4.
            prompt.append(STRINGS[49]).append(String.format(STRINGS[96], rec.score() * 100.0))
                    .append(STRINGS[19]);

            prompt.append(STRINGS[11])
                    .append(rec.reason()).append("\n");

            if (rec.context() != null) {
                // bestFor is listed in full. Pros below are capped at three.
                if (!rec.context().extractedInfo().bestFor().isEmpty()) {
                    prompt.append(STRINGS[59])
                            .append(String.join(STRINGS[72],
                                    rec.context().extractedInfo().bestFor()))
                            .append("\n");
                }

                if (!rec.context().extractedInfo().pros().isEmpty()) {
                    prompt.append(STRINGS[68])
                            .append(String.join(STRINGS[72],
                                    rec.context().extractedInfo().pros().stream()
                                            .limit(3).toList()))
                            .append("\n");
                }
            }

            prompt.append("\n");
        }

        prompt.append(STRINGS[95]);
    }

    /**
     * Unlike the other renderers, this one has no cap on the number of products and lists full
     * pros and cons without truncation.
     */
    private void appendProductHighlights(StringBuilder prompt,
                                          List<ProductEntity> products,
                                          List<ProductContext> contexts) {

        prompt.append(STRINGS[32]);

        for (ProductEntity product : products) {
            prompt.append(STRINGS[77]).append(product.name()).append(STRINGS[92]);
            // When no usable extracted info is found, the product falls back to its enrichment
            // features.
            ProductContext ctx = findContext(contexts, product.entityId());
            if (ctx != null && ctx.extractedInfo() != null) {
                if (!ctx.extractedInfo().pros().isEmpty()) {
                    prompt.append(STRINGS[66]);
                    for (String pro : ctx.extractedInfo().pros()) {
                        prompt.append(STRINGS[104]).append(pro).append("\n");
                    }
                }
                if (!ctx.extractedInfo().cons().isEmpty()) {
                    prompt.append(STRINGS[26]);
                    for (String con : ctx.extractedInfo().cons()) {
                        prompt.append(STRINGS[69]).append(con).append("\n");
                    }
                }
                if (ctx.extractedInfo().valueProposition() != null) {
                    prompt.append(STRINGS[7]).append(ctx.extractedInfo().valueProposition())
                            .append("\n");
                }
                // The rating line is written only when at least one review exists, so a summary
                // with zero reviews adds nothing.
                if (ctx.reviewSummary() != null && ctx.reviewSummary().totalReviews() > 0) {
                    prompt.append(STRINGS[12]).append(ctx.reviewSummary().avgRating())
                            .append(STRINGS[80]).append(ctx.reviewSummary().totalReviews()).append(STRINGS[64]);
                }
            } else if (product.enrichment() != null) {
                prompt.append(STRINGS[82]).append(String.join(STRINGS[72], product.enrichment().extractedFeatures()))
                        .append("\n");
            }
        }
        prompt.append(STRINGS[21]);

    }

    private void appendRelationships(StringBuilder prompt, ProductQueryType queryType, List<ProductEntity> products,
                                     List<ProductRelationship> relationships) {
        // buildPrompt routes only the three listed types here, so each of those gets its own
        // heading.
        String section = switch (queryType) {
            case COMPATIBILITY -> STRINGS[45];
            case BUNDLE -> STRINGS[79];
            case ALTERNATIVE -> STRINGS[51];
            default -> STRINGS[5];
        };
        prompt.append(section).append(STRINGS[28]);

        // The first product is treated as the main product the relationships refer to.
        if (!products.isEmpty()) {
            ProductEntity main = products.get(0);
            prompt.append(STRINGS[8]).append(main.name()).append(STRINGS[46]);
        }

        // With no relationships, the lower-cased enum name is embedded in the message, so BUNDLE
        // appears as "bundle".
        if (relationships == null || relationships.isEmpty()) {
            prompt.append(STRINGS[41]).append(queryType.name().toLowerCase())
                    .append(STRINGS[6]);
        } else {
            // Keeps the first ten relationships in the order supplied. No sorting is applied
            // despite the variable name.
            List<ProductRelationship> sortedRels = relationships.stream()
                    .limit(10)
                    .toList();


            for (ProductRelationship rel : sortedRels) {
                prompt.append(STRINGS[89]).append(rel.targetName());
                prompt.append(STRINGS[25]).append(rel.relationshipType().getDescription()).append(STRINGS[35]);
            }
        }


        // With zero or one product there are no related products to detail, so only the closing
        // fragment is written.
        if (products.size() <= 1) {
            prompt.append(STRINGS[60]);
            return;
        }

        prompt.append(STRINGS[78]);
        // Details products at indices 1 to 5, so a list of eight products shows five related ones
        // and skips the rest.
        for (int i = 1; i < Math.min(products.size(), 6); i++) {
            ProductEntity related = products.get(i);
            prompt.append("\n").append(related.name()).append(STRINGS[18]);
            appendEntityDetails(prompt, related);
        }
        prompt.append(STRINGS[60]);
    }

    /**
     * Renders every product with raw price, rating, review count, features and description. The
     * contexts argument is not read.
     */
    private void appendProductSpecs(StringBuilder prompt, List<ProductEntity> products, List<ProductContext> contexts) {
        prompt.append(STRINGS[15]);
        for (ProductEntity product : products) {
            prompt.append(STRINGS[37]).append(product.name()).append(STRINGS[22]);
            if (product.productData() != null) {
                ProductEntity.ProductData data = product.productData();
                if (data.price() != null) {
                    prompt.append(STRINGS[0]).append(data.price()).append("\n");
                }
                if (data.rating() != null) {
                    // Rating and review count are written independently here, whereas
                    // appendEntityDetails nests the count under the rating.
                    prompt.append(STRINGS[1]).append(data.rating()).append(STRINGS[65]);
                }
                if (data.reviewCount() != null) {
                    prompt.append(STRINGS[33]).append(data.reviewCount()).append("\n");
                }
            }

            if (product.enrichment() != null) {
                ProductEntity.EnrichmentData enrich = product.enrichment();
                if (!enrich.extractedFeatures().isEmpty()) {
                    // Features are listed in full and joined with a different separator fragment
                    // than the other lists use.
                    prompt.append(STRINGS[63]).append(String.join(STRINGS[3], enrich.extractedFeatures())).append("\n");
                }
            }

            if (product.description() != null) {
                prompt.append(STRINGS[50]).append(product.description()).append("\n");
            }

        }
        prompt.append(STRINGS[76]);
    }

    /**
     * An empty list writes a fixed fragment and returns before the closing fragment. Otherwise at
     * most ten products are numbered from 1.
     */
    private void appendNumberedProducts(StringBuilder prompt, List<ProductEntity> products, List<ProductContext> contexts) {

        prompt.append(STRINGS[57]);
        if (products.isEmpty()) {
            prompt.append(STRINGS[36]);
            return;
        }
        for (int i = 0; i < Math.min(products.size(), 10); i++) {
            ProductEntity product = products.get(i);
            prompt.append("\n").append(i + 1).append(STRINGS[27]).append(product.name()).append("\n");
            appendEntityDetails(prompt, product);

            ProductContext context = findContext(contexts, product.entityId());
            // The bestFor line appears only when the matching context has extracted info with at
            // least one entry.
            if (context != null && context.extractedInfo() != null
                    && !context.extractedInfo().bestFor().isEmpty()) {
                prompt.append(STRINGS[81])
                        .append(String.join(STRINGS[72], context.extractedInfo().bestFor()))
                        .append("\n");
            }
        }
        prompt.append(STRINGS[88]);

    }


    private void appendTopPriced(StringBuilder prompt, List<ProductRecommendationService.RecommendedProduct> recommendations) {

        prompt.append(STRINGS[71]);

        // A null or empty list writes a fixed fragment and returns before the closing fragment.
        if (recommendations == null || recommendations.isEmpty()) {
            prompt.append(STRINGS[99]);
            return;
        }

        // Ascending by price; products without a price go last
        List<ProductRecommendationService.RecommendedProduct> sortedProducts = recommendations.stream()
                .sorted((a, b) -> {
                    Double priceA = a.product().productData() == null ? null : a.product().productData().price();
                    Double priceB = b.product().productData() == null ? null : b.product().productData().price();
                    if (priceA == null) {
                        return 1;
                    }
                    if (priceB == null) {
                        return -1;
                    }
                    return priceA.compareTo(priceB);
                })
                .limit(5)
                .toList();

        for (int i = 0; i < sortedProducts.size(); i++) {
            var rec = sortedProducts.get(i);
            prompt.append("\n").append(i + 1).append(STRINGS[67]).append(rec.product().name());

            // The price suffix is written only when a price exists. Unpriced entries still show
            // their name and reason.
            if (rec.product().productData() != null && rec.product().productData().price() != null) {
                prompt.append(STRINGS[10]).append(rec.product().productData().price());
            }

            prompt.append(STRINGS[90]).append(rec.reason()).append("\n");
        }

        prompt.append(STRINGS[100]);
    }

    /**
     * Shows at most five products and at most five relationships, both taken in the order
     * supplied.
     */
    private void appendEntityContext(StringBuilder prompt,
                                      List<ProductEntity> products,
                                      List<ProductContext> contexts,
                                      List<ProductRelationship> relationships) {

        prompt.append(STRINGS[24]);

        for (ProductEntity product : products.stream().limit(5).toList()) {
            prompt.append(STRINGS[77]).append(product.name()).append(STRINGS[92]);
            appendEntityDetails(prompt, product);
            ProductContext ctx = findContext(contexts, product.entityId());
            if (ctx != null) {
                appendExtractedInfo(prompt, ctx);
            }
        }

        if (relationships != null && !relationships.isEmpty()) {
            prompt.append(STRINGS[39]);
            List<ProductRelationship> sortedRelationships = relationships
                    .stream()
                    .limit(5)
                    .toList();
            // Each relationship is written as source name, relationship value and target name,
            // separated by spaces.
            for (ProductRelationship relationship : sortedRelationships) {
                prompt.append(STRINGS[16]).append(relationship.sourceName())
                        .append(" ").append(relationship.relationshipType().getValue())
                        .append(" ").append(relationship.targetName()).append("\n");
            }
        }
        prompt.append(STRINGS[97]);
    }

    /**
     * Price and rating come from product data; features and use cases come from enrichment. Either
     * part may be missing independently.
     */
    private void appendEntityDetails(StringBuilder prompt, ProductEntity product) {
        if (product.productData() != null) {
            ProductEntity.ProductData data = product.productData();
            if (data.price() != null) {
                prompt.append(STRINGS[17]).append(data.price());
                // The sale price is shown only when it is strictly lower. For example, 80 against
                // 100 is shown, but 100 against 100 is not.
                if (data.salePrice() != null && data.salePrice() < data.price()) {
                    prompt.append(STRINGS[43]).append(data.salePrice()).append("");
                }
                prompt.append("\n");
            }
            if (data.rating() != null) {
                prompt.append(STRINGS[102]).append(data.rating()).append(STRINGS[61]);
                // The review count is written only inside the rating line, so a count without a
                // rating is never shown.
                if (data.reviewCount() != null) {
                    prompt.append(STRINGS[54]).append(data.reviewCount()).append(STRINGS[20]);
                }
                prompt.append("\n");
            }
        }
        ProductEntity.EnrichmentData enrichment = product.enrichment();
        // Without enrichment, only the price and rating lines are written.
        if (enrichment == null) {
            return;
        }
        if (!enrichment.extractedFeatures().isEmpty()) {
            // Features are capped at five and use cases at three.
            prompt.append(STRINGS[55])
                    .append(String.join(STRINGS[72], enrichment.extractedFeatures().stream().limit(5).toList()))
                    .append("\n");
        }

        if (!enrichment.extractedUseCases().isEmpty()) {
            prompt.append(STRINGS[87])
                    .append(String.join(STRINGS[72], enrichment.extractedUseCases().stream().limit(3).toList()))
                    .append("\n");
        }
    }

    private void appendExtractedInfo(StringBuilder prompt, ProductContext context) {
        // Writes nothing when the context has no extracted info. Pros and cons are capped at three
        // each, while bestFor is listed in full.
        if (context.extractedInfo() == null)
            return;
        ProductContext.ExtractedInfo info = context.extractedInfo();
        if (!info.pros().isEmpty()) {
            prompt.append(STRINGS[103])
                    .append(String.join(STRINGS[72], info.pros().stream().limit(3).toList()))
                    .append("\n");
        }

        if (!info.cons().isEmpty()) {
            prompt.append(STRINGS[47])
                    .append(String.join(STRINGS[72], info.cons().stream().limit(3).toList()))
                    .append("\n");
        }

        if (!info.bestFor().isEmpty()) {
            prompt.append(STRINGS[59])
                    .append(String.join(STRINGS[72], info.bestFor()))
                    .append("\n");
        }
    }

    /**
     * A linear scan where the first context with an equal productId wins if ids repeat. A null
     * list returns null, and so does a list with no match.
     */
    private ProductContext findContext(List<ProductContext> contexts, String productId) {
        if (contexts == null)
            return null;
        return contexts.stream()
                .filter(c -> c.productId().equals(productId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Each profile attribute is written only when present. The collection getters are expected to
     * return non-null values because isEmpty is called on them directly.
     */
    private void appendUserContext(StringBuilder prompt, UserContext userContext) {
        if (userContext == null)
            return;
        prompt.append(STRINGS[70]);

        if (userContext.getUserRole() != null) {
            prompt.append(STRINGS[53]).append(userContext.getUserRole()).append("\n");
        }

        if (!userContext.getFavoriteCategories().isEmpty()) {
            prompt.append(STRINGS[31])
                    .append(String.join(STRINGS[72], userContext.getFavoriteCategories()))
                    .append("\n");
        }

        if (!userContext.getFavoriteBrands().isEmpty()) {
            prompt.append(STRINGS[73])
                    .append(String.join(STRINGS[72], userContext.getFavoriteBrands()))
                    .append("\n");
        }

        if (userContext.getPricePreference() != null) {
            prompt.append(STRINGS[40])
                    .append(userContext.getPricePreference())
                    .append("\n");
        }

        // Only the interest keys are listed; the map values are not written.
        if (!userContext.getTopicInterests().isEmpty()) {
            prompt.append(STRINGS[34])
                    .append(String.join(STRINGS[72], userContext.getTopicInterests().keySet()))
                    .append("\n");
        }

        if (!userContext.getCartItems().isEmpty()) {
            prompt.append(STRINGS[101]);
            // Each cart item becomes its name, plus its category joined by the separator fragment
            // when a category exists. At most five items are kept.
            List<String> cartDesc = userContext.getCartItems().stream()
                    .map(i -> i.name + (i.category != null ? STRINGS[25] + i.category + "" : ""))
                    .limit(5)
                    .toList();
            prompt.append(String.join(STRINGS[72], cartDesc)).append("\n");
        }

        if (!userContext.getViewedProducts().isEmpty()) {
            // Lists at most five viewed products, in the order supplied.
            prompt.append(STRINGS[13])
                    .append(String.join(STRINGS[72], userContext.getViewedProducts().stream().limit(5).toList()))
                    .append("\n");
        }

        if (!userContext.getPurchaseHistory().isEmpty()) {
            prompt.append(STRINGS[30]);
            // Purchase history uses the same name and category format as the cart, again capped at
            // five entries.
            List<String> historyDesc = userContext.getPurchaseHistory().stream()
                    .map(i -> i.name + (i.category != null ? STRINGS[25] + i.category + "" : ""))
                    .limit(5)
                    .toList();
            prompt.append(String.join(STRINGS[72], historyDesc)).append("\n");
        }

        if (userContext.getResponseStyle() != null) {
            prompt.append(STRINGS[9])
                    .append(userContext.getResponseStyle())
                    .append(STRINGS[84]);
        }

        // A trailing newline separates the profile from the conversation state section that
        // follows.
        prompt.append("\n");
    }
}
