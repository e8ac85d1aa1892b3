/*
 * Checks that related answers status 500 for a null or empty key, even when the body names a
 * collection and a query.
 */
package com.dalteria.api.restjson.related;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RelatedQueryServiceTest {

    @Test
    void relatedWithoutTheKeyIsRefused() {
        RelatedQueryService service = new RelatedQueryService();
        assertEquals(500, service.related(null, "{\"col\":\"1\",\"query\":\"news\"}").getStatus());
        assertEquals(500, service.related("", "{\"col\":\"1\",\"query\":\"news\"}").getStatus());
    }
}
