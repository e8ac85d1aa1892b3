package com.dalteria.security.adapter;

import java.util.Map;
import java.util.Set;

/** OneDrive adapter: an item is visible to the user who created it; the item id is the permission id. */
public class OneDrivePermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        users.add(principal(source.get("createdBy")));
    }

    @Override
    String idKey() {
        return "id";
    }

    @Override
    public int getCollectionType() {
        return 233;
    }
}
