package com.dalteria.security.adapter;

import java.util.Map;
import java.util.Set;

/** DocuSign adapter: an envelope is visible to its sender; the envelope id is the permission id. */
public class DocuSignPermissionAdapter extends MapPermissionAdapter {

    @Override
    void collect(Map<String, Object> source, Set<String> users, Set<String> groups) {
        users.add(principal(source.get("senderEmail")));
    }

    @Override
    String idKey() {
        return "envelopeId";
    }

    @Override
    public int getCollectionType() {
        return 232;
    }
}
