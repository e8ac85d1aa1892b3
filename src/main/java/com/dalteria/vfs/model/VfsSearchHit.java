package com.dalteria.vfs.model;

import java.util.List;

/**
 * One VFS search hit.
 */
public class VfsSearchHit {

    /** Matched node metadata. */
    private final VfsNode node;

    /** Highlighted content snippets. */
    private final List<String> highlights;

    /** Search score. */
    private final float score;

    /**
     * Creates an immutable VFS search hit.
     *
     * @param node matched node metadata
     * @param highlights highlighted snippets
     * @param score search score
     */
    public VfsSearchHit(VfsNode node, List<String> highlights, float score) {
        this.node = node;
        this.highlights = highlights;
        this.score = score;
    }

    /**
     * Returns the matched VFS node metadata.
     *
     * @return node metadata
     */
    public VfsNode getNode() {
        return node;
    }

    /**
     * Returns highlighted snippets.
     *
     * @return highlighted snippets
     */
    public List<String> getHighlights() {
        return highlights;
    }

    /**
     * Returns the search score.
     *
     * @return score
     */
    public float getScore() {
        return score;
    }
}
