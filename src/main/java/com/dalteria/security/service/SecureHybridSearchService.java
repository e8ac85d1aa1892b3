/*
 * Runs the secured vector search for up to CANDIDATES hits, then reorders that one pool of results
 * locally and pages through the reordered list itself. Only documents the vector search already
 * let through can appear. The lexical part looks at the words of every string value in a
 * document's source map.
 */
package com.dalteria.security.service;

import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Permission-aware hybrid search: takes the caller's accessible semantic candidates from
 * {@link SecureVectorSearchService} and re-ranks them by a blend of their semantic rank and the share of
 * the query's terms their fields contain ({@code alpha} weighs the semantic part).
 */
@Path("v2/api/secure-hybrid-search")
public class SecureHybridSearchService {

    private static final int CANDIDATES = 50;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response secureHybridSearch(@QueryParam("query") String query,
                                       @DefaultValue("1") @QueryParam("page") int page,
                                       @DefaultValue("10") @QueryParam("pagesize") int pagesize,
                                       @QueryParam("cname") List<String> cname,
                                       @QueryParam("col") List<String> col,
                                       @DefaultValue("0.5") @QueryParam("alpha") double alpha,
                                       @DefaultValue("0.4") @QueryParam("v.threshold") double vectorThreshold,
                                       @DefaultValue("0.6") @QueryParam("minScore") double minScore,
                                       @Context HttpHeaders headers) {
        // Always asks for page 1 of CANDIDATES hits so reranking works on the full pool; the
        // caller's page and pagesize are applied afterwards.
        Response semantic = new SecureVectorSearchService().secureVectorSearch(query, 1, CANDIDATES, cname, col,
                vectorThreshold, minScore, null, null, null, false, headers);
        if (semantic.getStatus() != 200 || !(semantic.getEntity() instanceof SearchResponse response)) {
            // Errors and bodies of any other type from the vector search are passed back
            // unchanged.
            return semantic;
        }
        List<SearchResultDocument> ranked = rerank(query, response.getResult(), alpha);
        // Page numbers below 1 act as page 1, and a start past the end gives an empty page. With
        // 25 ranked documents, page 3 of size 10 covers positions 20 to 24.
        int from = Math.min(Math.max(page - 1, 0) * pagesize, ranked.size());
        response.setResult(new ArrayList<>(ranked.subList(from, Math.min(from + pagesize, ranked.size()))));
        // Hits counts the reranked pool, so it never exceeds the number of documents the vector
        // search returned.
        response.setHits(ranked.size());
        return Response.ok(response).build();
    }

    /** Orders documents by {@code alpha * semantic + (1 - alpha) * lexical}; ties keep the semantic order. */
    static List<SearchResultDocument> rerank(String query, List<SearchResultDocument> documents, double alpha) {
        if (documents == null || documents.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> terms = terms(query);
        Map<SearchResultDocument, Double> scores = new HashMap<>();
        for (int i = 0; i < documents.size(); i++) {
            SearchResultDocument document = documents.get(i);
            // The semantic score depends only on position: with four documents the first gets 1.0
            // and the second gets 1 - 1/4 = 0.75.
            double semantic = 1.0 - (double) i / documents.size();
            Set<String> words = new LinkedHashSet<>();
            if (document.getSource() != null) {
                document.getSource().values().forEach(v -> {
                    if (v instanceof String text) {
                        words.addAll(terms(text));
                    }
                });
            }
            long matched = terms.stream().filter(words::contains).count();
            // Worked case: the query "Quarterly sales report" gives three terms. A document
            // containing "sales" and "report" scores 2/3, and at alpha 0.5 with semantic 0.75 its
            // blend is 0.375 + 0.333 = 0.708. A query with no terms leaves only the semantic part.
            double lexical = terms.isEmpty() ? 0 : (double) matched / terms.size();
            scores.put(document, alpha * semantic + (1 - alpha) * lexical);
        }
        List<SearchResultDocument> ranked = new ArrayList<>(documents);
        // List.sort is stable, so equal scores keep the order the vector search returned; reversed
        // puts the highest score first.
        ranked.sort(Comparator.comparingDouble((SearchResultDocument d) -> scores.get(d)).reversed());
        return ranked;
    }

    private static Set<String> terms(String text) {
        Set<String> terms = new LinkedHashSet<>();
        if (text != null) {
            // Splits on runs of anything that is not a letter or digit, after lowercasing with the
            // root locale. It drops one-character pieces such as "a" and the empty leading piece.
            for (String term : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (term.length() > 1) {
                    terms.add(term);
                }
            }
        }
        return terms;
    }
}
