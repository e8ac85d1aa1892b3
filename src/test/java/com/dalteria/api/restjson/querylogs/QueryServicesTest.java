/*
 * Checks that topQuery answers status 500 when the key is null or empty, even with a valid limit
 * body.
 */
package com.dalteria.api.restjson.querylogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryServicesTest {

    @Test
    void topQueryWithoutTheKeyIsRefused() {
        QueryServices service = new QueryServices();
        assertEquals(500, service.topQuery(null, "{\"limit\":10}").getStatus());
        assertEquals(500, service.topQuery("", "{\"limit\":10}").getStatus());
    }
}
