/*
 * Merges a keyword search response and a vector search response into one hybrid JSON response.
 * combineSearchResults prints both ranked lists to standard output and derives the keyword weight
 * as one minus the request's vector weight. It fuses the lists through
 * VectorSearch.searchResultsRRF and hands the fused list to buildResponse. buildResponse copies
 * each document's source minus some fields, adds a structured-hit flag, tracks the highest score
 * and echoes paging and filter fields from the request. When the keyword response has facets,
 * buildFacets recounts them over the fused list, with tallyValues counting values per field and
 * countMatches doing looser per-value matching.
 */
package com.dalteria.searchai.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.search.FacetResponseItem;
import com.dalteria.api.restjson.search.SearchRequest;
import com.dalteria.api.restjson.search.SearchResponse;
import com.dalteria.api.restjson.search.SearchResultDocument;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.utils.SearchIndexUtils;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one ObjectMapper for every call; each call's request data lives only in locals and the
 * response object it builds. Labels, field keys and log texts written as strings[n] come from the
 * static table filled once when the class is initialised.
 */
public class HybridSearchImpl {

    /**
     * Serves both the compact and the pretty-printed output paths in combineSearchResults.
     */
    private final ObjectMapper objectMapper;

    /**
     * Reading the static table here works because static initialisation finishes before any
     * constructor runs.
     */
    private final SBLogger logger = LogManager.getLogger(strings[17]);

    public HybridSearchImpl() {
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Returns 200 with a pre-serialised JSON string body, or 500 when anything inside throws,
     * including a null response, a null result list or a non-numeric score found in buildResponse.
     */
    public Response combineSearchResults(SearchResponse keywordResponse, SearchResponse vectorResponse, SearchRequest request) {
        try {

            System.out.println(strings[60]);
            System.out.println(strings[43]);
            System.out.println(strings[57]);
            // Ranks are 1-based and only label the console listing; the counter is reset before
            // the vector list is printed.
            int rank = 1;
            for (SearchResultDocument doc : keywordResponse.getResult()) {
                System.out.println(rank + strings[63] + String.valueOf(doc.getSource().get(strings[0]))
                        + strings[26] + String.valueOf(doc.getSource().get(strings[68]))
                        + " " + String.valueOf(doc.getSource().get(strings[69]))
                        + " " + String.valueOf(doc.getSource().get(strings[52])));
                rank++;
            }
            System.out.println(strings[57]);
            System.out.println(strings[29]);
            System.out.println(strings[57]);
            rank = 1;
            for (SearchResultDocument doc : vectorResponse.getResult()) {
                System.out.println(rank + strings[70] + String.valueOf(doc.getSource().get(strings[23]))
                        + strings[25] + String.valueOf(doc.getSource().get(strings[58]))
                        + " " + String.valueOf(doc.getSource().get(strings[38]))
                        + " " + String.valueOf(doc.getSource().get(strings[67])));
                rank++;
            }
            // The two weights always sum to 1.0; for example, a vector weight of 0.3 gives a
            // keyword weight of 0.7, and both go to the fusion call in that order.
            double keywordWeight = 1.0 - request.getVectorWeight();
            System.out.println(strings[53] + keywordWeight);
            System.out.println(strings[51] + request.getVectorWeight());

            // The fused list is the single source for everything after this point: the console
            // dump, the response documents, hit counts, paging and recomputed facets.
            List<SearchResultDocument> finalResults = VectorSearch.searchResultsRRF(keywordResponse, vectorResponse, keywordWeight, request.getVectorWeight());

            System.out.println(strings[57]);
            System.out.println(strings[61]);
            System.out.println(strings[57]);
            int resultRank = 1;
            for (SearchResultDocument doc : finalResults) {
                // The fused list is printed with the same source keys as the vector listing, so
                // both dumps can be compared side by side.
                System.out.println(resultRank + strings[70] + String.valueOf(doc.getSource().get(strings[23]))
                        + strings[25] + String.valueOf(doc.getSource().get(strings[58]))
                        + " " + String.valueOf(doc.getSource().get(strings[38]))
                        + " " + String.valueOf(doc.getSource().get(strings[67])));
                resultRank++;
            }

            // keywordResponse is passed only for its facets; the documents come from the fused
            // list.
            HybridSearchResponse response = buildResponse(finalResults, keywordResponse, request);

            String jsonResponse;
            // Both branches serialise the same object; only whitespace differs.
            if (request.isPretty()) {
                jsonResponse = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response);
            } else {
                jsonResponse = objectMapper.writeValueAsString(response);
            }

            return Response.ok(jsonResponse).build();

        } catch (Exception e) {
            // The stack trace goes to the log, while the client gets only a fixed prefix plus the
            // exception message.
            logger.error(strings[36], e);
            return Response.serverError().entity(strings[27] + e.getMessage()).build();
        }
    }

    /**
     * Builds the response object from the fused list; the request supplies paging and the echoed
     * fields, and the keyword response supplies the facets to recount.
     */
    private HybridSearchResponse buildResponse(List<SearchResultDocument> finalResults, SearchResponse keywordResponse, SearchRequest request) {
        HybridSearchResponse response = new HybridSearchResponse();

        response.setQuery(request.getQuery());
        // hits counts the whole fused list, not just the current page.
        response.setHits(finalResults.size());
        response.setCurrentPage(request.getPage());
        response.setPageSize(request.getPageSize());

        // Start and end are 1-based and inclusive; for example, page 3 with a page size of 10
        // gives start 21, and end is min(30, size), so 25 results give end 25.
        int startIndex = ((request.getPage() - 1) * request.getPageSize()) + 1;
        int endIndex = Math.min(startIndex + request.getPageSize() - 1, finalResults.size());
        response.setStart(startIndex);
        response.setEnd(endIndex);
        // With 25 results and a page size of 10 this is ceil(2.5) = 3; an empty fused list gives
        // 0.
        response.setLastPage((int) Math.ceil((double) finalResults.size() / request.getPageSize()));
        // Every fused document is added, not only the page slice; start and end only describe the
        // page.
        List<SearchResultDocument> sanitizedResults = new ArrayList<>();
        float maxScore = 0.0f;

        for (SearchResultDocument doc : finalResults) {
            SearchResultDocument newsDoc = new SearchResultDocument();
            // Works on a shallow copy so that removing keys here leaves the fused documents
            // intact, because buildFacets later scans their original sources, including the
            // removed fields.
            Map<String, Object> source = new HashMap<>(doc.getSource());

            source.remove(strings[35]);
            source.remove(strings[37]);
            source.remove(strings[5]);
            source.remove(strings[33]);

            // The flag is computed from the original document, before any keys were removed from
            // the copy.
            boolean structuredHit = SearchIndexUtils.isStructuredHit(doc);
            source.put(strings[7], structuredHit);

            // Only documents carrying this key affect maxScore, but both branches add the
            // document, so none is dropped. A non-numeric value makes the cast throw and ends in
            // the 500 path. maxScore starts at 0, so all-negative scores report 0.
            if (source.containsKey(strings[23])) {
                float score = ((Number) source.get(strings[23])).floatValue();
                if (score > maxScore) {
                    maxScore = score;
                }
                newsDoc.setSource(source);
                sanitizedResults.add(newsDoc);

            } else {
                newsDoc.setSource(source);
                sanitizedResults.add(newsDoc);
            }
        }
        response.setResult(sanitizedResults);
        response.setMaxScore(maxScore);

        // These fields are copied straight from the request so the client sees which filter and
        // sort produced the page.
        response.setFilter(request.getFilter());
        response.setSort(request.getSort());
        response.setStartdate(request.getStartdate());
        response.setEnddate(request.getEnddate());
        response.setSort1(request.getSort1());
        response.setSort2(request.getSort2());
        response.setSort3(request.getSort3());
        response.setPcode(request.getPcode());
        // Facets are recounted only when the keyword response has a non-empty list; a null or
        // empty list is passed through as it is.
        if (keywordResponse.getFacets() != null && !keywordResponse.getFacets().isEmpty()) {
            List<FacetResponseItem> recomputedFacets = buildFacets(finalResults, keywordResponse.getFacets(), request);
            response.setFacets(recomputedFacets);
            logger.info(strings[22] + recomputedFacets.size() + strings[12]);
        } else {
            response.setFacets(keywordResponse.getFacets());
        }

        // Highlighting is always reported as on, whatever the request asked for.
        response.setHighlight(true);

        // The reported time is the request's total time, not time measured in this class.
        response.setTime(request.getTotalTime());

        return response;
    }

    /**
     * Count how many finalResults hold the given value in the given field.
     * Fields with the suffix are looked up by their base name and compare
     * string values exactly; other string values also match by containment,
     * prefix or suffix, ignoring case. List, array and map key values match on
     * case-insensitive equality.
     */
    private long countMatches(String fieldName, String fieldValue, List<SearchResultDocument> finalResults) {
        // Null inputs count as zero matches, so buildFacets can fall back to the keyword count or
        // to 0.
        if (fieldName == null) {
            return 0L;
        }

        if (fieldValue == null || finalResults == null) {
            return 0L;
        }

        String targetField = fieldName;
        // A suffixed name is cut down to its base field by dropping the last eight characters; the
        // suffix flag also switches string comparison to exact equality.
        boolean hasSuffix = fieldName.endsWith(strings[34]);
        if (hasSuffix) {
            targetField = fieldName.substring(0, fieldName.length() - 8);
        }

        long count = 0L;
        for (SearchResultDocument doc : finalResults) {
            Map<String, Object> src = doc.getSource();
            // Each document adds at most one to the count: documents without the field are
            // skipped, and the list, array and map loops stop at the first hit.
            if (!src.containsKey(targetField)) {
                continue;
            }

             boolean matches = false;
             Object val = src.get(targetField);

            // Case: string stored in index
            if (val instanceof String) {
                String str = (String) val;

                if (hasSuffix) {
                    // exact equality for suffixed fields
                    if (str.equals(fieldValue)) {
                        matches = true;
                    }
                } else {
                    // partial (contains), prefix, suffix matching for normal fields
                    if (str.equalsIgnoreCase(fieldValue)
                            || str.toLowerCase().contains("" + fieldValue.toLowerCase() + "")
                            || str.toLowerCase().startsWith(fieldValue.toLowerCase() + "")
                            || str.toLowerCase().endsWith("" + fieldValue.toLowerCase())) {
                        matches = true;
                    }
                }

            } // Case: list stored in index
            else if (val instanceof List) {
                List<?> lst = (List<?>) val;

                for (Object o : lst) {
                    if (o != null && o.toString().equalsIgnoreCase(fieldValue)) {
                        matches = true;
                        break;
                    }
                }
            } // Case: stored as string[]
            else if (val instanceof String[]) {
                String[] arr = (String[]) val;
                for (String sv : arr) {
                    if (sv != null && sv.equalsIgnoreCase(fieldValue)) {
                        matches = true;
                        break;
                    }
                }
            } // Case: stored as map
            else if (val instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> mp = (Map<Object, Object>) val;
                for (Object key : mp.keySet()) {
                    if (key != null && key.toString().equalsIgnoreCase(fieldValue)) {
                        matches = true;
                        break;
                    }
                }
            } // Case: stored as any other type
            else {
                // Numbers, booleans and other types compare through toString, so a stored Integer
                // 5 matches the value "5".
                if (val != null && val.toString().equalsIgnoreCase(fieldValue)) {
                    matches = true;
                }
            }

            if (matches) {
                count++;
            }
        }

        return count;
    }

    /**
     * Build facets for the hybrid response by scanning final results. Facets
     * without values and range facets are kept unchanged; value counts are
     * recomputed from the results and values that only occur in the results
     * are added.
     */
    private List<FacetResponseItem> buildFacets(List<SearchResultDocument> finalResults,
            List<FacetResponseItem> facetsFromKeywordResponse,
            SearchRequest request) {

        // Check if we have a filter applied that might match facet values
        boolean hasFilter = false;
        // The whole filter string is kept; later checks treat it as a facet name followed by one
        // character and a value.
        String filterValue = null;
        if (request.getFilter() != null && !request.getFilter().isEmpty()) {
            hasFilter = true;
            filterValue = request.getFilter();
            logger.info(strings[64] + filterValue);
        } else {
            logger.info(strings[15]);
        }

        // First pass: ensure all facet fields from the keyword response are tracked, even if count = 0
        Map<String, Map<String, Integer>> fieldValueCounts = new HashMap<>();

        // Each facet is tracked under the name of its first Facet entry, and that name later keys
        // the lookup in the building loop. A repeated name gets a fresh empty map.
        for (FacetResponseItem f : facetsFromKeywordResponse) {
            if (f.getFacet() != null && !f.getFacet().isEmpty()) {
                String fieldName = f.getFacet().get(0).getName();
                fieldValueCounts.put(fieldName, new HashMap<>());
                logger.info(strings[24] + fieldName + strings[54] + f.getFacet().get(0).getCount());
            }
        }

        // Count field values from all finalResults documents
        for (SearchResultDocument doc : finalResults) {
            Map<String, Object> docSourceMap = doc.getSource();

            // The tallies count value occurrences across all fused documents, not documents; see
            // tallyValues.
            for (String field : fieldValueCounts.keySet()) {
                String baseField = field;
                // This suffix test uses a different table entry from the one countMatches and
                // tallyValues use, but it also drops the last eight characters to find the source
                // key.
                if (field.endsWith(strings[10])) {
                    baseField = field.substring(0, field.length() - 8);
                    logger.info(strings[30] + field + strings[3] + baseField);
                }

                // The tallies stay keyed by the full facet name even when the base name was read,
                // so the lookup in the building loop matches.
                if (docSourceMap.containsKey(baseField)) {
                    Object value = docSourceMap.get(baseField);
                    tallyValues(field, value, fieldValueCounts);
                }
            }
        }

        for (Map.Entry<String, Map<String, Integer>> fEntry : fieldValueCounts.entrySet()) {
            for (Map.Entry<String, Integer> vEntry : fEntry.getValue().entrySet()) {
            }
        }

        // Build new facet list dynamically using finalResults
        List<FacetResponseItem> newFacets = new ArrayList<>();

        // Builds the output facets in the same order as the keyword response's facets.
        for (FacetResponseItem originalFacet : facetsFromKeywordResponse) {
            if (originalFacet.getFacet() == null || originalFacet.getFacet().isEmpty()) {
                newFacets.add(originalFacet);
                continue;
            }

            FacetResponseItem.Facet firstFacet = originalFacet.getFacet().get(0);
            String facetField = firstFacet.getName();
            // Only for this facet name, compared ignoring case, can an unmatched value keep its
            // keyword-response count, and only when no filter is applied.
            final boolean keepsOriginalCount = facetField.equalsIgnoreCase(strings[72]);
            boolean hasRangeFilter = false;
            List<FacetResponseItem.FacetInnerItem> inner = firstFacet.getFacetinner();
            // A facet counts as a range facet when its first inner item has both from and to; such
            // facets are copied unchanged below.
            if (inner != null && !inner.isEmpty()) {
                FacetResponseItem.FacetInnerItem firstInnerItem = firstFacet.getFacetinner().get(0);
                if (firstInnerItem.getFrom() != null && firstInnerItem.getTo() != null) {
                    hasRangeFilter = true;
                }
            }

            // Range facets are passed through unchanged
            if (hasRangeFilter) {
                System.out.println(strings[41] + facetField + strings[20]);
                newFacets.add(originalFacet);
                continue;
            }

            FacetResponseItem newFacet = new FacetResponseItem();
            List<FacetResponseItem.Facet> updatedFacetList = new ArrayList<>();
            FacetResponseItem.Facet updatedFacet = new FacetResponseItem.Facet(new FacetResponseItem());
            updatedFacet.setName(facetField);
            // The facet's total is the size of the fused list, not the keyword response's total.
            updatedFacet.setCount(finalResults.size());
            // This is never null here, because the first pass tracked every facet that has a first
            // entry.
            Map<String, Integer> valueCounts = fieldValueCounts.get(facetField);
            int originalInnerSize = firstFacet.getFacetinner() == null ? 0 : firstFacet.getFacetinner().size();
            logger.info(strings[59] + facetField + strings[47] + originalInnerSize + strings[49]);
            List<FacetResponseItem.FacetInnerItem> updatedInnerList = new ArrayList<>();

            // Find out whether the applied filter targets this facet and which value it selects
            boolean shouldFilterSpecialField = false;
            String filterFieldValue = null;
            // Finds whether the filter targets this facet. For example, facet brand and filter
            // brand=acme give the value acme: the single character after the field name is skipped
            // and the rest is trimmed.
            if (hasFilter && filterValue != null) {
                // For a suffixed facet, a filter naming the base field is tried first; the
                // unsuffixed check below runs only if it did not match.
                if (facetField.endsWith(strings[34])) {
                    String specialFilterField = facetField.substring(0, facetField.length() - 8);
                    if (filterValue.startsWith(specialFilterField + "")) {
                        shouldFilterSpecialField = true;
                        filterFieldValue = filterValue.substring(specialFilterField.length() + 1).trim();
                        logger.info(strings[39] + facetField + strings[42] + filterFieldValue);
                    }
                }

                if (!shouldFilterSpecialField && filterValue.startsWith(facetField + "")) {
                    shouldFilterSpecialField = true;
                    filterFieldValue = filterValue.substring(facetField.length() + 1).trim();
                    logger.info(strings[28] + facetField + strings[1] + filterFieldValue);
                }
            }

            // Track which values we've added, keyed by lower-cased name
            Map<String, FacetResponseItem.FacetInnerItem> addedInnerItems = new HashMap<>();
            Map<String, String> addedInnerFields = new HashMap<>();

            List<FacetResponseItem.FacetInnerItem> originalInner = firstFacet.getFacetinner();
            if (originalInner != null) {
                for (FacetResponseItem.FacetInnerItem originalInnerItem : originalInner) {
                    String rawField = originalInnerItem.getName();
                    // An item is active if the keyword response already flagged it, or if its name
                    // equals the parsed filter value, ignoring case.
                    boolean isActiveFilter = originalInnerItem.isFilter()
                            || (shouldFilterSpecialField && rawField != null && rawField.equalsIgnoreCase(filterFieldValue));

                    // Handle special range type
                    if (rawField == null) {
                        // An inner item with no name is a range entry; its count is looked up
                        // under from and to joined together, and it is kept only with a positive
                        // count or an active filter.
                        if (originalInnerItem.getFrom() != null) {
                            FacetResponseItem.FacetInnerItem newFacetItem = new FacetResponseItem.FacetInnerItem(new FacetResponseItem());
                            newFacetItem.setFrom(originalInnerItem.getFrom());
                            newFacetItem.setTo(originalInnerItem.getTo());
                            newFacetItem.setFilter(isActiveFilter);
                            long rangeCount = valueCounts.getOrDefault(originalInnerItem.getFrom() + "" + originalInnerItem.getTo(), 0);
                            newFacetItem.setCount(rangeCount);

                            if (rangeCount > 0 || isActiveFilter) {
                                updatedInnerList.add(newFacetItem);
                            }
                        }
                        continue;
                    }

                    FacetResponseItem.FacetInnerItem newFacetItem = new FacetResponseItem.FacetInnerItem(new FacetResponseItem());
                    newFacetItem.setName(rawField);
                    newFacetItem.setFilter(isActiveFilter);
                    long finalCount = 0L;

                    // Active filter values are recounted per document with countMatches rather
                    // than taken from the occurrence tallies.
                    if (isActiveFilter) {
                        finalCount = countMatches(facetField, rawField, finalResults);
                        logger.info(strings[13] + rawField + strings[62] + finalCount);
                    } else {
                        boolean isExactMatch = false;
                        // A linear scan because the tallies are keyed by their stored case, while
                        // the item name may differ in case.
                        for (Map.Entry<String, Integer> vce : valueCounts.entrySet()) {
                            if (vce.getKey().equalsIgnoreCase(rawField)) {
                                finalCount = vce.getValue();
                                isExactMatch = true;
                                logger.info(strings[11] + rawField + strings[9] + finalCount);
                                break;
                            }
                        }

                        // The fallback order is: a positive countMatches result, then the keyword
                        // count for the special facet when no filter applies, and otherwise 0.
                        if (!isExactMatch) {
                            long matchedCount = countMatches(facetField, rawField, finalResults);
                            logger.info(strings[50] + rawField + strings[31] + matchedCount);
                            if (matchedCount > 0) {
                                finalCount = matchedCount;
                                logger.info(strings[65] + rawField + strings[46] + finalCount);
                            } else if (keepsOriginalCount && !hasFilter) {
                                finalCount = originalInnerItem.getCount();
                                logger.info(strings[32] + rawField + strings[46] + finalCount);
                            } else {
                                finalCount = 0L;
                                logger.info(strings[45] + rawField + strings[6]);
                            }
                        }
                    }

                    newFacetItem.setCount(finalCount);
                    logger.info(strings[44] + rawField + strings[66] + originalInnerItem.getCount() + strings[40] + finalCount);

                    // Inactive values with zero count are dropped, while an active filter value
                    // stays even at 0 so the client can still show it as selected.
                    if (finalCount > 0 || isActiveFilter) {
                        updatedInnerList.add(newFacetItem);
                        addedInnerItems.put(rawField.toLowerCase(), newFacetItem);
                        addedInnerFields.put(rawField.toLowerCase(), rawField);
                    }
                }
            }

            // Add values found in the results, or raise counts of values already added
            for (Map.Entry<String, Integer> entry : valueCounts.entrySet()) {
                String key = entry.getKey();
                long count = entry.getValue();
                // A value can tally 0 only if its map entry was never incremented, so such entries
                // are skipped.
                if (count == 0) {
                    continue;
                }
                String lowerCaseName = key.toLowerCase();
                if (addedInnerItems.containsKey(lowerCaseName)) {
                    String storedName = addedInnerFields.get(lowerCaseName);
                    FacetResponseItem.FacetInnerItem existingItem = addedInnerItems.get(lowerCaseName);
                    if (existingItem.getCount() < count) {
                        existingItem.setCount(count);
                        logger.info(strings[8] + storedName + strings[14] + count);
                    }
                    continue;
                }
                FacetResponseItem.FacetInnerItem addedItem = new FacetResponseItem.FacetInnerItem(new FacetResponseItem());
                addedItem.setName(key);
                addedItem.setFilter(false);
                addedItem.setCount(count);
                logger.info(strings[4] + key + strings[46] + count);
                updatedInnerList.add(addedItem);
                addedInnerItems.put(lowerCaseName, addedItem);
                addedInnerFields.put(lowerCaseName, key);
            }

            // Named value lists are sorted by count in descending order; List.sort is stable, so
            // ties keep their insertion order, and lists whose first item has no name keep their
            // original order.
            if (updatedInnerList.size() > 0 && updatedInnerList.get(0).getName() != null) {
                updatedInnerList.sort((a, b) -> Long.compare(b.getCount(), a.getCount()));
            }
            updatedFacet.setFacetinner(updatedInnerList);
            updatedFacetList.add(updatedFacet);
            newFacet.setFacet(updatedFacetList);
            newFacets.add(newFacet);
            logger.info(strings[56] + facetField + strings[73] + updatedInnerList.size() + strings[48]);
        }

        logger.info(strings[19] + newFacets.size() + strings[71]);
        return newFacets;
    }

    /**
     * Adds one to the per-value count for every occurrence found in a document's field value. The
     * field is registered even when the value is null or blank, so it still appears in the facet
     * lookups.
     */
    private void tallyValues(String fieldName, Object currentValue,
            Map<String, Map<String, Integer>> fieldCountMap) {
        Map<String, Integer> valueCountsMap = fieldCountMap.get(fieldName);
        if (valueCountsMap == null) {
            valueCountsMap = new HashMap<>();
            fieldCountMap.put(fieldName, valueCountsMap);
        }
        if (currentValue == null) {
            return; // Skip null values
        }
        String baseFieldName = fieldName;
        boolean hasSuffix = false;
        // Suffixed fields count a string value whole; the base name decides the blank check and
        // the lowercasing.
        if (fieldName.endsWith(strings[34])) {
            hasSuffix = true;
            baseFieldName = fieldName.substring(0, fieldName.length() - 8);
        }
        // For this one base field, values whose text is empty or only whitespace are skipped
        // entirely.
        boolean requiresNonBlank = baseFieldName.equalsIgnoreCase(strings[55]);
        boolean lowercaseValues;

        if (requiresNonBlank) {
            boolean isEmptyValue = currentValue.toString().isEmpty();
            if (!isEmptyValue) {
                // The variable first holds the whitespace test and is then reassigned to whether
                // this base field's values are lowercased.
                lowercaseValues = currentValue.toString().trim().isEmpty();
                if (!lowercaseValues) {
                    lowercaseValues = strings[21].equalsIgnoreCase(baseFieldName);
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            lowercaseValues = strings[21].equalsIgnoreCase(baseFieldName);
        }
        // Unsuffixed strings that contain the split text are tokenised, with each token trimmed
        // and empty tokens dropped; a suffixed field's string is counted whole as one value.
        if (currentValue instanceof String) {
            String stringValue = (String) currentValue;
            if (lowercaseValues) {
                stringValue = lowerCase(stringValue);
            }
            if (stringValue.contains("") && !hasSuffix) {
                for (String token : stringValue.split("")) {
                    token = token.trim();
                    if (!(token.isEmpty())) {
                        if (lowercaseValues) {
                            token = lowerCase(token);
                        }
                        valueCountsMap.put(token, valueCountsMap.getOrDefault(token, 0) + 1);
                    }
                }
            } else {
                valueCountsMap.put(stringValue, valueCountsMap.getOrDefault(stringValue, 0) + 1);
            }
        } // Handle List fields (common for facet arrays)
        else if (currentValue instanceof List) {
            // List items are counted through toString, and items containing the split text are
            // tokenised whatever the suffix. A list holding the same value twice adds 2 for one
            // document.
            for (Object item : (List<?>) currentValue) {
                if (item == null) {
                    continue;
                }

                String stringItem = item.toString();
                if (lowercaseValues) {
                    stringItem = lowerCase(stringItem);
                }
                if (stringItem.contains("")) {
                    for (String part : stringItem.split("")) {
                        part = part.trim();
                        if (!part.isEmpty()) {
                            if (lowercaseValues) {
                                part = lowerCase(part);
                            }
                            valueCountsMap.put(part, valueCountsMap.getOrDefault(part, 0) + 1);
                        }
                    }
                } else {
                    valueCountsMap.put(stringItem, valueCountsMap.getOrDefault(stringItem, 0) + 1);
                }
            }
        } // Handle String Array fields
        else if (currentValue instanceof String[]) {
            for (String str : (String[]) currentValue) {
                if (str == null) {
                    continue;
                }
                String singleValue = lowercaseValues ? lowerCase(str) : str;

                // Check if the value should be split into tokens
                if (singleValue.contains("")) {
                    for (String token : singleValue.split("")) {
                        token = token.trim();
                        if (!token.isEmpty()) {
                            if (lowercaseValues) {
                                token = lowerCase(token);
                            }
                            valueCountsMap.put(token, valueCountsMap.getOrDefault(token, 0) + 1);
                        }
                    }
                } else {
                    valueCountsMap.put(singleValue, valueCountsMap.getOrDefault(singleValue, 0) + 1);
                }
            }
        } // Handle Map fields (if any)
        else if (currentValue instanceof Map) {
            // Only the map's keys are counted; its values are ignored, matching how countMatches
            // compares maps.
            for (Object key : ((Map<?, ?>) currentValue).keySet()) {
                if (key == null) {
                    continue;
                }

                String singleValue = key.toString();
                if (lowercaseValues) {
                    singleValue = lowerCase(singleValue);
                }

                valueCountsMap.put(singleValue, valueCountsMap.getOrDefault(singleValue, 0) + 1);
            }
        } // Handle all other types (Number, Boolean, etc.) as single values
        else {
            // For any other type, just count it as a single value
            String singleValue = currentValue.toString();
            if (lowercaseValues) {
                singleValue = lowerCase(singleValue);
            }
            valueCountsMap.put(singleValue, valueCountsMap.getOrDefault(singleValue, 0) + 1);
        }

        // The dump of all counts so far is built only when debug logging is on, because it walks
        // the whole map on every call.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(strings[2]).append(fieldName).append(strings[16]);
            for (Map.Entry<String, Integer> entry : valueCountsMap.entrySet()) {
                sb.append(entry.getKey()).append("").append(entry.getValue()).append(strings[18]);
            }
            logger.debug(sb.toString());
        }

    }

    /**
     * A null-tolerant wrapper for the default-locale toLowerCase, used so every lowercasing path
     * behaves the same.
     */
    private String lowerCase(String str) {
        return str == null ? null : str.toLowerCase();
    }

    /**
     * Holds the 74 texts indexed throughout the class; it is assigned once at the end of the
     * static initialiser and never changed.
     */
    private static final String[] strings;

    static {
        // The size matches the highest index used in the class, 73, plus one.
        String[] decoded = new String[74];
        int idx = 0;
        String s = "";
        int l = "".length();
        // The first chunk is 5 characters long; each later length is read from the source
        // character just after the chunk.
        char sep = 0x0005;
        int i = -1;

        outer:
        while (true) {
            // Chunks read at the top of the outer loop use salt 59, while chunks read at the
            // bottom of the inner loop use 52.
            int salt = 59;
            i++;
            String chunk = s.substring(i, i + sep);
            int mode = -1;

            while (true) {
                int m = mode;
                mode = m;

                char[] chars = chunk.toCharArray();
                int b = chars.length;
                char[] arr = chars;
                int j = salt;
                int k = 0;

                while (b > k) {
                    int d = b;
                    char[] iarr = arr;
                    int t = j;
                    b = d;

                    char c = iarr[k];

                    int shift;
                    // The position key repeats every 7 characters and is XORed with the salt
                    // before being applied to each character.
                    switch (k % 7) {
                        case 0 ->
                            shift = 19;
                        case 1 ->
                            shift = 54;
                        case 2 ->
                            shift = 46;
                        case 3 ->
                            shift = 69;
                        case 4 ->
                            shift = 121;
                        case 5 ->
                            shift = 0x70;
                        default ->
                            shift = 38;
                    }

                    iarr[k] = (char) (c ^ (t ^ shift));
                    k++;
                }

                // Interning makes repeated texts share one instance.
                String dec = new String(arr).intern();

                // The mode picks the path after storing a chunk: 0 stays in the inner loop, and
                // any other value returns to the outer loop or restarts the scan over s with chunk
                // length 8.
                switch (m) {
                    case 0 -> {
                        decoded[idx++] = dec;
                        i += sep;
                        if (i < l) {
                            sep = s.charAt(i);
                        } else {
                            break outer;
                        }
                    }
                    default -> {
                        decoded[idx++] = dec;
                        i += sep;
                        if (i < l) {
                            sep = s.charAt(i);
                            continue outer;
                        } else {
                            s = "";
                            l = "".length();
                            sep = 0x0008;
                            i = -1;
                        }
                    }
                }

                // Sets up the next chunk for the inner loop using the second salt and mode 0.
                salt = 52;
                i++;
                chunk = s.substring(i, i + sep);
                mode = 0;
            }
        }
        strings = decoded;
    }

}
