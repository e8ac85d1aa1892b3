/*
 * Checks which accounts and roles collect puts into the user and group sets from the security and
 * owner fields.
 */
package com.dalteria.security.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SitecorePermissionAdapterTest {

    @Test
    void grantsAccountsAndRolesWithItemReadAndHonoursDenials() {
        Set<String> users = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();
        // The account whose +item:read is followed by -item:read is left out, and so is the role
        // holding only +item:write. The owner is added, and all names are lowercased.
        new SitecorePermissionAdapter().collect(Map.of(
                "security", "au|sitecore\\Anna|pe|+item:read|pd|+item:read|ar|sitecore\\Authors|pe|+item:read|"
                        + "au|sitecore\\Bob|pe|+item:read|-item:read|ar|sitecore\\Guests|pe|+item:write|",
                "owner", "sitecore\\Owner"), users, groups);
        assertEquals(Set.of("sitecore\\anna", "sitecore\\owner"), users);
        assertEquals(Set.of("sitecore\\authors"), groups);
    }
}
