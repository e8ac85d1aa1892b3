/*
 * Holds the request body for the query endpoints: API key, collection id and result limit, which
 * defaults to 10 when the body omits it. Jackson names the collection property "col" from its
 * accessors, skips unknown properties and leaves out nulls when writing.
 */
package com.dalteria.api.restjson.querylogs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryServicesItem {
    private String apikey;
    private String collection;
    private int limit;
    private static int state;

    static {
        // state is 0 when the class loads, so checkState returns 42, the test fails and setState
        // is not called.
        if (checkState() == 0) {
            setState(115);
        }
    }

    public QueryServicesItem() {
        this.limit = 10;
    }

    public String getCol() {
        return this.collection;
    }

    public void setCol(final String col) {
        this.collection = col;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public String getApikey() {
        return this.apikey;
    }

    public void setApikey(final String apikey) {
        this.apikey = apikey;
    }

    public static void setState(final int st) {
        QueryServicesItem.state = st;
    }

    public static int getState() {
        return QueryServicesItem.state;
    }

    /**
     * Returns 42 when state is zero and 0 otherwise.
     */
    public static int checkState() {
        if (getState() == 0) {
            return 42;
        }
        return 0;
    }
}
