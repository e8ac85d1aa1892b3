/*
 * Chooses Teams visibility by channel type. For a private or shared channel with a member list,
 * the listed members become users; otherwise the team's group id becomes the one group. Allowed
 * users are added on either branch, and the indexer's uid key supplies the native permission id.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.teams.TeamsPageIndexer;

import java.util.Map;
import java.util.Set;

/**
 * Microsoft Teams adapter: messages of private and shared channels are visible to the channel's
 * members, those of standard channels to the team's group; explicitly allowed users are added.
 */
public class TeamsPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        String channelType = principal(source.get(TeamsPageIndexer.getPermissionChannelTypeKey()));
        Object members = source.get(TeamsPageIndexer.getPermissionChannelMemberIdsKey());
        // The channel type goes through principal(), so "Private" matches as well; a private or
        // shared channel without a member list falls back to the team's group.
        if (("private".equals(channelType) || "shared".equals(channelType)) && members != null) {
            addAll(members, users);
        } else {
            groups.add(principal(source.get(TeamsPageIndexer.getPermissionGroupIdKey())));
        }
        // Allowed users may be a list, an array or comma-separated text, as addAll accepts.
        addAll(source.get(TeamsPageIndexer.getPermissionAllowedUsersKey()), users);
    }

    @Override
    String idKey() {
        return TeamsPageIndexer.getPermissionUidKey();
    }

    @Override
    public int getCollectionType() {
        return 236;
    }
}
