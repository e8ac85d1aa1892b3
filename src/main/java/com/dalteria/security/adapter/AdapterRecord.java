/*
 * Holds a permission source paired with a name in two package-visible fields.
 */
package com.dalteria.security.adapter;

class AdapterRecord {
    PermissionSource source;
    String name;
}
