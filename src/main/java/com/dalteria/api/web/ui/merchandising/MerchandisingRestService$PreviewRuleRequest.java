package com.dalteria.api.web.ui.merchandising;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchandisingRestService$PreviewRuleRequest {
    /** The user's search query. */
    public String query;
    public String q; // accept q as alias of query
    /** Optional result limit (default 24). */
    public Integer limit;
    /** Optional draft rule to evaluate. */
    public MerchandisingRule ruleOverride;

    public String effectiveQuery() {
        if (query != null && !query.trim().isEmpty()) return query;
        return (q != null && !q.trim().isEmpty()) ? q : null;
    }

    public int effectiveLimit() {
        return limit != null ? limit : 24;
    }
}
