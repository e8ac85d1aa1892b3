/*
 * Holds one page of Smart FAQ entries as SmartFaqDto objects, with the page number and the count
 * of matches across all pages.
 */
package com.dalteria.smartfaq.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of Smart FAQs with the total number of matching entries.
 */
public class SmartFAQListDto {
    private int page;
    /**
     * Total number of matching entries over all pages. It is a long, so it can be larger than the
     * size of this page's list.
     */
    private long maxSmartFaq;
    /**
     * Starts as an empty list, so a page with no results still has a list to iterate.
     */
    private List<SmartFaqDto> smartFaq = new ArrayList<>();

    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public long getMaxSmartFaq() { return maxSmartFaq; }
    public void setMaxSmartFaq(long maxSmartFaq) { this.maxSmartFaq = maxSmartFaq; }
    public List<SmartFaqDto> getSmartFaq() { return smartFaq; }
    public void setSmartFaq(List<SmartFaqDto> smartFaq) { this.smartFaq = smartFaq; }
}
