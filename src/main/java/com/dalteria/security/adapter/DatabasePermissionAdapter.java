/*
 * Turns a database row's users and groups columns into principal sets for the shared map-based
 * mapping, and takes the row's id column as the native permission id under collection type 105.
 */
package com.dalteria.security.adapter;

import java.util.Map;
import java.util.Set;

/**
 * Database (JDBC) adapter: a row's permission columns ({@code users}, {@code groups}: lists or
 * comma-separated text) name who may see it; the row's {@code id} is the permission id.
 */
public class DatabasePermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        // Either column may hold a list, an array or comma-separated text; a missing column adds
        // nothing.
        addAll(source.get("users"), users);
        addAll(source.get("groups"), groups);
    }

    @Override
    String idKey() {
        return "id";
    }

    @Override
    public int getCollectionType() {
        return 105;
    }
}
