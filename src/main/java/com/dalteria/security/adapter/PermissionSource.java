/*
 * Lists the principal kinds an ACL entry can name, with UNKNOWN for anything else; because
 * ordinals carry the meaning, inserting or reordering constants changes what existing switches
 * see.
 */
package com.dalteria.security.adapter;

/**
 * Kind of principal a source ACL entry names. Adapters switch on the ordinal:
 * users, team/group principals, directory (AAD) groups, service principals, everyone.
 */
enum PermissionSource {
    USER,
    TEAM,
    GROUP,
    AAD_GROUP,
    SERVICE_PRINCIPAL,
    EVERYONE,
    UNKNOWN
}
