/*
 * Maps VfsNode models to response DTOs by copying each field. Zero timestamps and non-positive
 * versions become null, so those DTO fields are left empty. For file nodes it also fills in a
 * document id and looks up a numeric collection id through the CollectionManager singleton. The
 * list and page helpers are built on toDTO.
 */
package com.dalteria.vfs.api;

import com.dalteria.index.CollectionManager;
import com.dalteria.vfs.api.dto.response.VfsListResponse;
import com.dalteria.vfs.api.dto.response.VfsNodeDTO;
import com.dalteria.vfs.model.VfsNode;
import com.dalteria.vfs.model.VfsPage;
import com.dalteria.vfs.util.VfsPathUtils;

import java.util.ArrayList;
import java.util.List;

/** Converts {@link VfsNode} models to public response DTOs. */
public final class VfsNodeMapper {

    private VfsNodeMapper() { }

    public static VfsNodeDTO toDTO(VfsNode n) {
        if (n == null) {
            return null;
        }

        VfsNodeDTO d = new VfsNodeDTO();
        d.setVolume(n.getVolume());
        d.setName(n.getName());
        d.setPath(n.getPath());
        d.setParentPath(n.getParentPath());
        d.setType(n.getNodeType());
        d.setMimeType(n.getMimeType());
        d.setSize(n.getSize());
        d.setChecksum(n.getChecksum());
        // A stored value of 0 means the time is unset, so it is passed on as null rather than as
        // 0.
        d.setCreatedAt(n.getCreatedAt() == 0 ? null : n.getCreatedAt());
        d.setUpdatedAt(n.getUpdatedAt() == 0 ? null : n.getUpdatedAt());
        d.setCreatedBy(n.getCreatedBy());
        d.setTags(n.getTags());
        d.setDescription(n.getDescription());
        d.setCollection(n.getCollection());
        if (n.isFile()) {
            String docId = n.getCollectionDocUid();
            // When a file has no stored document uid, one is derived from its volume and path.
            if(docId == null || docId.isEmpty()) {
                docId = VfsPathUtils.collectionDocUid(n.getVolume(), n.getPath());
            }
            d.setDocumentId(docId);
            if (n.getCollection() != null) {
                int collectionId = CollectionManager.getInstance().getCollectionID(n.getCollection());
                // The id is set only when the lookup returns a positive value; otherwise the DTO's
                // collection id keeps its default.
                if (collectionId > 0) {
                    d.setCollectionId(collectionId);
                }
                d.setAnalysisStatus(n.getAnalysisStatus());
            } else {
                d.setAnalysisStatus(n.getAnalysisStatus());
            }
        } else {
            d.setAnalysisStatus(n.getAnalysisStatus());
        }
        // For example, version 3 is kept, while 0 or -1 becomes null.
        d.setVersion(n.getVersion() <= 0 ? null : n.getVersion());
        return d;
    }

    public static List<VfsNodeDTO> toDTOList(List<VfsNode> nodes) {
        List<VfsNodeDTO> out = new ArrayList<>();
        // A null list gives an empty list; null elements inside a list become null entries,
        // because toDTO returns null for them.
        if (nodes == null) {
            return out;
        }
        for (VfsNode n : nodes) {
            out.add(toDTO(n));
        }
        return out;
    }

    public static VfsListResponse toListResponse(VfsPage page) {
        return new VfsListResponse(
                page.getTotal(),
                page.getPage(),
                page.getLastPage(),
                page.getPageSize(),
                toDTOList(page.getItems())
        );
    }
}
