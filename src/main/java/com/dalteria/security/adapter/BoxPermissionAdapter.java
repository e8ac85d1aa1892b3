/*
 * Fills the user and group sets from the list stored under BoxPageIndexer's permission entries
 * key, skipping items that are not maps, and uses the source's "id" value as permission id.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.box.BoxPageIndexer;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Box adapter: maps a file's collaborations (entries of role, principal type, id and login)
 * to users (by login, else id) and groups (by id).
 */
public class BoxPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        // A missing or non-list value leaves both sets untouched.
        if (!(source.get(BoxPageIndexer.getPermissionEntriesKey()) instanceof List<?> entries)) {
            return;
        }
        for (Object item : entries) {
            if (!(item instanceof Map<?, ?> entry)) {
                continue;
            }
            String login = principal(entry.get("login"));
            String id = principal(entry.get("id"));
            // Only type "group" goes to groups; any other type counts as a user, keyed by login
            // unless that value is empty, then by id.
            if ("group".equals(principal(entry.get("type")))) {
                groups.add(id);
            } else {
                users.add(login.isEmpty() ? id : login);
            }
        }
    }

    @Override
    String idKey() {
        return "id";
    }

    @Override
    public int getCollectionType() {
        return 230;
    }

    @Override
    public SyncStrategy getRecommendedSyncStrategy() {
        return SyncStrategy.HYBRID;
    }
}
