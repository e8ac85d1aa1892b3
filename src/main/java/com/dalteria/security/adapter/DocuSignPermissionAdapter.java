/*
 * Grants a DocuSign envelope to the one principal found under the indexer's sender-email key; the
 * indexer's envelope-id key supplies the native permission id, and the collection type is 232.
 */
package com.dalteria.security.adapter;

import com.dalteria.scanner.akka.business.docusign.DocuSignPageIndexer;

import java.util.Map;
import java.util.Set;

/** DocuSign adapter: an envelope is visible to its sender; the envelope id is the permission id. */
public class DocuSignPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        // A missing sender becomes the empty principal, which mapPermission drops, so the envelope
        // then maps to public access.
        users.add(principal(source.get(DocuSignPageIndexer.getPermissionSenderEmailKey())));
    }

    @Override
    String idKey() {
        return DocuSignPageIndexer.getPermissionEnvelopeIdKey();
    }

    @Override
    public int getCollectionType() {
        return 232;
    }
}
