/*
 * Manages Smart FAQ documents in the search index. Writes add, replace, delete or count documents,
 * and all reads build OpenSearch queries that pass through one search method. Every request gets
 * its client from SearchClientFactory through client(). Documents travel as SmartFaqDto through
 * one shared Jackson mapper, and the index document id serves as the FAQ's uid. Reads page by size
 * and offset, sort newest first unless told otherwise, and report the exact number of matches.
 */
package com.dalteria.smartfaq;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.SearchClient;
import com.dalteria.index.SearchClientFactory;
import com.dalteria.smartfaq.SmartFAQConstants.FIELDS;
import com.dalteria.smartfaq.dto.SmartFAQActionDTO;
import com.dalteria.smartfaq.dto.SmartFAQImpressionDTO;
import com.dalteria.smartfaq.dto.SmartFAQListDto;
import com.dalteria.smartfaq.dto.SmartFAQStatusDTO;
import com.dalteria.smartfaq.dto.SmartFaqDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.Operator;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Stores, lists and counts Smart FAQs in the Smart FAQ index.
 */
public class SmartFAQServiceImpl {

    private static final SBLogger logger = LogManager.getLogger(SmartFAQServiceImpl.class.getName());
    private static final SBLogger[] loggers = new SBLogger[1];
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Upper bound on the results of export and URL lookup; any FAQs beyond it are not returned.
     */
    private static final int MAX_RESULTS = 10000;
    private static volatile SmartFAQServiceImpl instance;

    SmartFAQServiceImpl() {
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static SmartFAQServiceImpl getInstance() {
        if (instance == null) {
            synchronized (SmartFAQServiceImpl.class) {
                if (instance == null) {
                    instance = new SmartFAQServiceImpl();
                }
            }
        }
        return instance;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    private SearchClient client() {
        SmartFAQManager.getInstance();
        return SearchClientFactory.getClient();
    }

    // ---------------------------------------------------------------- writes

    /** Adds or replaces a FAQ; the question and the answer are required. Sets the uid of a new FAQ. */
    public boolean processSmartFAQ(SmartFaqDto faq) throws IOException {
        if (faq == null || isBlank(faq.getQuestion()) || isBlank(faq.getAnswer())) {
            return false;
        }
        String now = Instant.now().toString();
        // A new FAQ gets its uid from SmartFAQManager based on the question. A given uid is kept,
        // so indexing under the same uid replaces the stored document.
        if (isBlank(faq.getUid())) {
            faq.setUid(SmartFAQManager.getInstance().getUniqueID(faq.getQuestion()));
        }
        // created is kept when present, so re-importing an export keeps the original dates;
        // updated is always set to now.
        if (isBlank(faq.getCreated())) {
            faq.setCreated(now);
        }
        faq.setUpdated(now);
        return client().indexDocument(SmartFAQConstants.INDEX, faq.getUid(), mapper.writeValueAsString(faq));
    }

    /** Counter a user action increments, or null for an unknown action. */
    static FIELDS counterFor(String action) {
        if (action == null) {
            return null;
        }
        // The action is trimmed and lowercased with Locale.ROOT, so " Like " counts as an upvote
        // and CLICK still matches click under a Turkish default locale.
        switch (action.trim().toLowerCase(Locale.ROOT)) {
            case "upvote", "like":
                return FIELDS.upvote;
            case "downvote", "dislike":
                return FIELDS.downvote;
            case "click", "clicks":
                return FIELDS.clicks;
            case "open":
                return FIELDS.open;
            case "show", "impression":
                return FIELDS.show;
            default:
                return null;
        }
    }

    private boolean increment(String uid, FIELDS counter) {
        // The field name comes only from the enum, never from the request. For upvote the script
        // is ctx._source.upvote = (ctx._source.upvote == null ? 0 : ctx._source.upvote) + 1, so a
        // missing counter becomes 1.
        String field = "ctx._source." + counter.name();
        return client().updateDocumentScript(SmartFAQConstants.INDEX, uid,
                field + " = (" + field + " == null ? 0 : " + field + ") + 1");
    }

    /** Counts an upvote, downvote, click, open or show; false for an unknown action or a missing uid. */
    public boolean updateAction(SmartFAQActionDTO action) {
        // A null action never reaches getUid: counter is then null and the check stops first.
        FIELDS counter = action == null ? null : counterFor(action.getAction());
        if (counter == null || isBlank(action.getUid())) {
            return false;
        }
        return increment(action.getUid(), counter);
    }

    /** Counts one show for every FAQ of the impression. */
    public void updateSmartFAQImpression(SmartFAQImpressionDTO impression) {
        if (impression == null || impression.getUids() == null) {
            return;
        }
        // Blank uids are skipped and each increment's result is ignored, so one failing FAQ does
        // not stop the rest.
        for (String uid : impression.getUids()) {
            if (!isBlank(uid)) {
                increment(uid, FIELDS.show);
            }
        }
    }

    public boolean updateSmartFAQStatus(SmartFAQStatusDTO status) throws IOException {
        if (status == null || isBlank(status.getUid()) || isBlank(status.getStatus())) {
            return false;
        }
        // Partial update: only status and updated change, and the other fields stay as stored.
        return client().updateDocument(SmartFAQConstants.INDEX, status.getUid(), XContentFactory.jsonBuilder().startObject()
                .field(FIELDS.status.name(), status.getStatus())
                .field(FIELDS.updated.name(), Instant.now().toString())
                .endObject());
    }

    public boolean deleteSmartFAQ(String uid) {
        // A blank uid returns false without sending a request.
        return !isBlank(uid) && client().deleteDocument(SmartFAQConstants.INDEX, uid);
    }

    public boolean deleteAllSmartFAQ() {
        // Removes every document of the Smart FAQ index.
        return client().deleteByQuery(QueryBuilders.matchAllQuery(), SmartFAQConstants.INDEX);
    }

    /** Adds every FAQ of a JSON array (as written by {@link #exportSmartFAQ()}); returns how many were stored. */
    public int importSmartFAQ(String json) throws IOException {
        // Invalid JSON throws before anything is stored. Entries lacking a question or an answer
        // are skipped and left out of the count.
        List<SmartFaqDto> faqs = mapper.readValue(json, new TypeReference<List<SmartFaqDto>>() { });
        int stored = 0;
        for (SmartFaqDto faq : faqs) {
            if (processSmartFAQ(faq)) {
                stored++;
            }
        }
        return stored;
    }

    /** All FAQs as a JSON array. */
    public String exportSmartFAQ() {
        try {
            // Page 1, offset 0, newest first, at most MAX_RESULTS FAQs; a failure is logged and
            // gives an empty array.
            return mapper.writeValueAsString(search(QueryBuilders.matchAllQuery(), 1, MAX_RESULTS, 0, null, null).getSmartFaq());
        } catch (IOException e) {
            logger.error("Smart FAQ export failed: " + e.getMessage(), e);
            return "[]";
        }
    }

    // ---------------------------------------------------------------- reads

    public SmartFaqDto getSmartFAQ(String uid) throws IOException {
        // Null or empty source means no such FAQ. The uid is set from the requested id, since that
        // is the document id.
        Map<String, Object> source = client().getDocument(SmartFAQConstants.INDEX, uid);
        if (source == null || source.isEmpty()) {
            return null;
        }
        SmartFaqDto faq = mapper.convertValue(source, SmartFaqDto.class);
        faq.setUid(uid);
        return faq;
    }

    /** Newest FAQs first; a size of 0 only counts them. */
    public SmartFAQListDto getSmartFAQ(int page, int size, int from) {
        // The offset is used as given; page is only recorded in the result.
        return search(QueryBuilders.matchAllQuery(), page, size, from, null, null);
    }

    /**
     * FAQs matching the query in the given fields, restricted to the collections and the status when given.
     */
    public SmartFAQListDto getSmartFAQ(int page, int size, String sortField, String sortOrder, String query,
                                       String[] queryFields, String[] collections, String status) {
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        // Without a query the bool query has no must clause and matches every FAQ, to which the
        // filters below then apply.
        if (!isBlank(query)) {
            String[] fields = queryFields == null || queryFields.length == 0
                    ? new String[]{FIELDS.question.name(), FIELDS.answer.name()} : queryFields;
            bool.must(QueryBuilders.multiMatchQuery(query, fields));
        }
        addCollections(bool, collections == null ? null : List.of(collections));
        if (!isBlank(status)) {
            // The status must match as an exact term.
            bool.filter(QueryBuilders.termQuery(FIELDS.status.name(), status));
        }
        // The offset is derived from the page: page 3 with size 20 starts at 40, and page 0 or
        // below is treated as page 1.
        return search(bool, page, size, (Math.max(page, 1) - 1) * size, sortField, sortOrder);
    }

    /** FAQs of the collections created between the two dates (either may be empty). */
    public SmartFAQListDto getSmartFAQ(int page, int size, int from, List<String> collections,
                                       String startDate, String endDate) {
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        addCollections(bool, collections);
        // Either bound may be missing, which leaves that side open; a start date alone gives every
        // FAQ created from then on.
        if (!isBlank(startDate) || !isBlank(endDate)) {
            bool.filter(QueryBuilders.rangeQuery(FIELDS.created.name())
                    .from(isBlank(startDate) ? null : startDate).to(isBlank(endDate) ? null : endDate));
        }
        return search(bool, page, size, from, null, null);
    }

    public SmartFAQListDto getSmartFaqByPrefix(int page, int size, String prefix, String field) {
        // Case-insensitive prefix match, sorted ascending by the same field.
        return search(QueryBuilders.prefixQuery(field, prefix).caseInsensitive(true),
                page, size, (Math.max(page, 1) - 1) * size, field, "asc");
    }

    public SmartFAQListDto getSmartFaqByKeyword(int page, int size, String keyword, String field) {
        // The AND operator requires every term of the keyword to occur in the field.
        return search(QueryBuilders.matchQuery(field, keyword).operator(Operator.AND),
                page, size, (Math.max(page, 1) - 1) * size, null, null);
    }

    public List<SmartFaqDto> getSmartFAQListByUrl(String url) {
        // Exact term match on url, returning up to MAX_RESULTS FAQs.
        return search(QueryBuilders.termQuery(FIELDS.url.name(), url), 1, MAX_RESULTS, 0, null, null).getSmartFaq();
    }

    private static void addCollections(BoolQueryBuilder bool, List<String> collections) {
        if (collections == null) {
            return;
        }
        // Blank entries are dropped and the rest trimmed, so [" hr ", ""] filters on hr only; when
        // nothing is left, no filter is added.
        List<String> values = collections.stream().filter(c -> !isBlank(c)).map(String::trim).toList();
        if (!values.isEmpty()) {
            // A FAQ matches when either its collection field or its collections field holds one of
            // the values.
            bool.filter(QueryBuilders.boolQuery().minimumShouldMatch(1)
                    .should(QueryBuilders.termsQuery(FIELDS.collection.name(), values))
                    .should(QueryBuilders.termsQuery(FIELDS.collections.name(), values)));
        }
    }

    private SmartFAQListDto search(QueryBuilder query, int page, int size, int from, String sortField, String sortOrder) {
        // Negative size and offset are clamped to 0. Exact total hits are tracked, so the count
        // stays correct past 10000.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(Math.max(size, 0))
                .from(Math.max(from, 0)).trackTotalHits(true);
        // The default order is newest created first; any sortOrder other than asc, ignoring case,
        // sorts descending.
        if (isBlank(sortField)) {
            source.sort(FIELDS.created.name(), SortOrder.DESC);
        } else {
            source.sort(sortField, "asc".equalsIgnoreCase(sortOrder) ? SortOrder.ASC : SortOrder.DESC);
        }
        SmartFAQListDto list = new SmartFAQListDto();
        list.setPage(page);
        SearchResponse response = client().search(source, SmartFAQConstants.INDEX);
        // A null response gives an empty list that carries only the page.
        if (response == null) {
            return list;
        }
        if (response.getHits().getTotalHits() != null) {
            list.setMaxSmartFaq(response.getHits().getTotalHits().value);
        }
        for (SearchHit hit : response.getHits().getHits()) {
            SmartFaqDto faq = mapper.convertValue(hit.getSourceAsMap(), SmartFaqDto.class);
            // The hit id becomes the uid of the returned FAQ.
            faq.setUid(hit.getId());
            list.getSmartFaq().add(faq);
        }
        return list;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
