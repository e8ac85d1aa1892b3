/*
 * Grants a OneDrive item to the one principal found under the indexer's created-by key; the
 * indexer's permission-id key supplies the native id, and the collection type is 233.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.onedrive.OneDrivePageIndexer;

import java.util.Map;
import java.util.Set;

/** OneDrive adapter: an item is visible to the user who created it; the item id is the permission id. */
public class OneDrivePermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        // A missing creator becomes the empty principal, which mapPermission drops, so the item
        // then maps to public access.
        users.add(principal(source.get(OneDrivePageIndexer.getPermissionCreatedByKey())));
    }

    @Override
    String idKey() {
        return OneDrivePageIndexer.getPermissionIdKey();
    }

    @Override
    public int getCollectionType() {
        return 233;
    }
}
