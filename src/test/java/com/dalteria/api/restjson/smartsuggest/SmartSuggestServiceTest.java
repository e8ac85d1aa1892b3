/*
 * Checks by reflection that createSmartSuggestIndex carries the same RolesAllowed roles, in the
 * same order, as deleteIndex.
 */
package com.dalteria.api.restjson.smartsuggest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import jakarta.annotation.security.RolesAllowed;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.Test;

class SmartSuggestServiceTest {

    @Test
    void createIndexNeedsTheRolesOfDeleteIndex() throws Exception {
        RolesAllowed create = SmartSuggestService.class
                .getMethod("createSmartSuggestIndex", String.class, HttpRequest.class).getAnnotation(RolesAllowed.class);
        RolesAllowed delete = SmartSuggestService.class
                .getMethod("deleteIndex", String.class, HttpRequest.class).getAnnotation(RolesAllowed.class);
        // A missing annotation on the create method compares as null, which fails against the
        // roles of delete.
        assertArrayEquals(delete.value(), create == null ? null : create.value());
    }
}
