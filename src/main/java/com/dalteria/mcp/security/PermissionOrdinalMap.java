/*
 * Builds, once at class load, a lookup from each McpRolePermissions.Permission ordinal to a switch
 * index: FULL 1, GROUP_ONLY 2, READ_ONLY 3, DENIED 4, and any other constant 0.
 */
package com.dalteria.mcp.security;

/**
 * Maps Permission constants to switch indexes.
 */
class PermissionOrdinalMap {
    static final int[] permissionOrdinals;
    static {
        // Sized to the enum's constant count, so every ordinal is a valid index and starts at 0.
        permissionOrdinals = new int[McpRolePermissions.Permission.values().length];
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0.
        try {
            PermissionOrdinalMap.permissionOrdinals[McpRolePermissions.Permission.FULL.ordinal()] = 1;
        } catch (final NoSuchFieldError noSuchFieldError) {
        }
        try {
            PermissionOrdinalMap.permissionOrdinals[McpRolePermissions.Permission.GROUP_ONLY.ordinal()] = 2;
        } catch (final NoSuchFieldError noSuchFieldError2) {
        }
        try {
            PermissionOrdinalMap.permissionOrdinals[McpRolePermissions.Permission.READ_ONLY.ordinal()] = 3;
        } catch (final NoSuchFieldError noSuchFieldError3) {
        }
        try {
            PermissionOrdinalMap.permissionOrdinals[McpRolePermissions.Permission.DENIED.ordinal()] = 4;
        } catch (final NoSuchFieldError noSuchFieldError4) {
        }
    }
}
