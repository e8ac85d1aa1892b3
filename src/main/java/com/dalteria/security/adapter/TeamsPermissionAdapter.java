package com.dalteria.security.adapter;

import java.util.Map;
import java.util.Set;

/**
 * Microsoft Teams adapter: messages of private and shared channels are visible to the channel's
 * members, those of standard channels to the team's group; explicitly allowed users are added.
 */
public class TeamsPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        String channelType = principal(source.get("channelType"));
        if (("private".equals(channelType) || "shared".equals(channelType)) && source.get("channelMemberIds") != null) {
            addAll(source.get("channelMemberIds"), users);
        } else {
            groups.add(principal(source.get("groupId")));
        }
        addAll(source.get("allowedUsers"), users);
    }

    @Override
    String idKey() {
        return "uid";
    }

    @Override
    public int getCollectionType() {
        return 236;
    }
}
