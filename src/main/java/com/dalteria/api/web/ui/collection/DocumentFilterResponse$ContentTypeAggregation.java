package com.dalteria.api.web.ui.collection;

import java.util.Map;

public class DocumentFilterResponse$ContentTypeAggregation {

    private Map<String, Long> buckets;

    public Map<String, Long> getBuckets() {
        return buckets;
    }

    public void setBuckets(Map<String, Long> buckets) {
        this.buckets = buckets;
    }
}
