/*
 * Holds one query pattern with its list of exclusions as a mutable bean, plus a single static
 * token shared by all instances.
 */
package com.dalteria.exclusions;

import java.util.List;

/**
 * Maps a query pattern to a list of exclusions.
 */
public class QueryExclusionMapping {

    private String queryPattern;
    private List<String> exclusions;

    public QueryExclusionMapping() {
    }

    /**
     * Stores the given list reference as is, so changes the caller makes to that list show through
     * getExclusions.
     */
    public QueryExclusionMapping(String queryPattern, List<String> exclusions) {
        this.queryPattern = queryPattern;
        this.exclusions = exclusions;
    }

    public String getQueryPattern() {
        return queryPattern;
    }

    public void setQueryPattern(String queryPattern) {
        this.queryPattern = queryPattern;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

	public static String getSharedToken() {
		return sharedToken;
	}

	public static void setSharedToken(String sharedToken) {
		QueryExclusionMapping.sharedToken = sharedToken;
	}

	private static String sharedToken;

    static {
		// Runs once when the class loads, so getSharedToken returns non-null unless a caller later
		// sets null.
		if(getSharedToken() == null) {
			setSharedToken("");
		}
	}
}
