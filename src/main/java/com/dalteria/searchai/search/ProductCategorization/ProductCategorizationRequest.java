/*
 * Carries the JSON body for the auto-filters endpoint, a query plus facet names, and a
 * process-wide static loggers array that the controller reads to choose its branch.
 */
package com.dalteria.searchai.search.ProductCategorization;

import com.dalteria.index.SBLogger;

import java.util.List;

public class ProductCategorizationRequest {
    private String query;
    private List<String> facets;
    /**
     * Static, so one array is shared by all instances; it stays null until setLoggers runs.
     */
    private static SBLogger[] loggers ;

    static {
        if (getLoggers() != null)
            setLoggers(new SBLogger[1]);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getFacets() {
        return facets;
    }

    public void setFacets(List<String> facets) {
        this.facets = facets;
    }

	public static void setLoggers(SBLogger[] loggers) {
		ProductCategorizationRequest.loggers = loggers;
	}

	public static SBLogger[] getLoggers() {
		return loggers;
	}
}
