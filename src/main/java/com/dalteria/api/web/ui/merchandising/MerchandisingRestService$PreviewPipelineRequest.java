package com.dalteria.api.web.ui.merchandising;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchandisingRestService$PreviewPipelineRequest {
    /** The user's search query. */
    public String query;
    public String q; // accept q as alias of query
    /** Target collection ID. */
    public String collectionId;
    /** Optional result limit. Defaults to 24. */
    public Integer limit;
    /** Optional draft rules. */
    public List<MerchandisingRule> draftRules;

    public String effectiveQuery() {
        if (query != null && !query.trim().isEmpty()) return query;
        return (q != null && !q.trim().isEmpty()) ? q : null;
    }

    public int effectiveLimit() {
        return limit != null ? limit : 24;
    }
}
