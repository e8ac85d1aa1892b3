/*
 * Derives Sitecore read access from the item's pipe-delimited security field. Each au or ar entry
 * is followed by its rights, and the entry's account joins users or groups only when its last read
 * right is a grant. The item's owner is always added as a user, and the indexer's item-id key
 * supplies the native permission id.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.sitecore.SitecorePageIndexer;

import java.util.Map;
import java.util.Set;

/**
 * Sitecore adapter: reads the item's security field ({@code au|&lt;account&gt;|pe|+item:read|} for accounts,
 * {@code ar|&lt;role&gt;|...} for roles) and owner; accounts and roles granted item read become users and groups.
 */
public class SitecorePermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        Object security = source.get("security");
        if (security != null) {
            String[] parts = security.toString().split("\\|");
            // The bound i + 1 < length ensures an account token follows the kind, so a trailing au
            // or ar is ignored.
            for (int i = 0; i + 1 < parts.length; i++) {
                String kind = parts[i].trim();
                if (!kind.equals("au") && !kind.equals("ar")) {
                    continue;
                }
                // Pre-incrementing consumes the account token; the outer loop then walks through
                // the rights tokens too, and skips them because they are neither au nor ar.
                String account = principal(parts[++i]);
                boolean read = false;
                // rights run until the next account entry; a later denial wins
                for (int j = i + 1; j < parts.length && !parts[j].equals("au") && !parts[j].equals("ar"); j++) {
                    if (parts[j].equals("+item:read")) {
                        read = true;
                    } else if (parts[j].equals("-item:read")) {
                        read = false;
                    }
                }
                if (read) {
                    (kind.equals("au") ? users : groups).add(account);
                }
            }
        }
        // Added even without a security field; a missing owner becomes the empty principal, which
        // mapPermission removes.
        users.add(principal(source.get("owner")));
    }

    @Override
    String idKey() {
        return SitecorePageIndexer.getPermissionItemIdKey();
    }

    @Override
    public int getCollectionType() {
        return 235;
    }
}
