package com.dalteria.security.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TeamsPermissionAdapterTest {

    @Test
    void privateChannelsGoToTheirMembersStandardOnesToTheTeam() {
        Set<String> users = new LinkedHashSet<>();
        Set<String> groups = new LinkedHashSet<>();
        TeamsPermissionAdapter adapter = new TeamsPermissionAdapter();
        adapter.collect(Map.of("channelType", "private", "groupId", "team-1", "channelMemberIds", List.of("U1", "u2")), users, groups);
        assertEquals(Set.of("u1", "u2"), users);
        assertEquals(Set.of(), groups);

        users.clear();
        adapter.collect(Map.of("channelType", "standard", "groupId", "Team-1", "channelMemberIds", List.of("u1")), users, groups);
        assertEquals(Set.of(), users);
        assertEquals(Set.of("team-1"), groups);
    }
}
