/*
 * Supplies the MapPermissionAdapter hooks for Azure Blob hits: no users or groups are collected,
 * and the container name stored under the indexer's key serves as the permission id.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.azureblob.AzureBlobPageIndexer;

import java.util.Map;
import java.util.Set;

/**
 * Azure Blob adapter: blobs carry no per-object ACL, access is that of their container,
 * so a blob maps to the collection's default access with the container as permission id.
 */
public class AzureBlobPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        // container-level access only: no principals
    }

    @Override
    String idKey() {
        return AzureBlobPageIndexer.getPermissionContainerNameKey();
    }

    @Override
    public int getCollectionType() {
        return 234;
    }
}
