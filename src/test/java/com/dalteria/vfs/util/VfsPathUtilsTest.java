package com.dalteria.vfs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VfsPathUtilsTest {

    @Test
    void normalizesSeparatorsDotsAndTrailingSlash() {
        assertEquals("/a/c/d", VfsPathUtils.normalize("a//b/../c/./d/"));
        assertEquals("/x/y", VfsPathUtils.normalize("\\x\\y"));
        assertEquals("/", VfsPathUtils.normalize(""));
        assertEquals("/", VfsPathUtils.normalize("/a/.."));
    }

    @Test
    void rejectsLeavingTheRootAndControlCharacters() {
        assertThrows(IllegalArgumentException.class, () -> VfsPathUtils.normalize("/a/../../etc"));
        assertThrows(IllegalArgumentException.class, () -> VfsPathUtils.normalize("/a\u0000b"));
    }

    @Test
    void parentAndName() {
        assertEquals("/docs", VfsPathUtils.getParentPath("/docs/report.pdf"));
        assertEquals("/", VfsPathUtils.getParentPath("/docs"));
        assertNull(VfsPathUtils.getParentPath("/"));
        assertEquals("report.pdf", VfsPathUtils.getName("docs//report.pdf"));
    }

    @Test
    void nodeIdsFollowTheNormalisedPathAndTheVolume() {
        assertEquals(VfsPathUtils.generateNodeId("v", "/a/b"), VfsPathUtils.generateNodeId("v", "a/./b/"));
        assertFalse(VfsPathUtils.generateNodeId("v", "/a").equals(VfsPathUtils.generateNodeId("w", "/a")));
        assertEquals(VfsPathUtils.collectionDocUid("v", "/a"), VfsPathUtils.collectionDocUid("v", "a"));
    }

    @Test
    void descendantRule() {
        assertTrue(VfsPathUtils.isSameOrDescendant("/a/b", "/a"));
        assertFalse(VfsPathUtils.isSameOrDescendant("/ab", "/a"));
        assertTrue(VfsPathUtils.isSameOrDescendant("/ab", "/"));
    }

    @Test
    void volumeNames() {
        assertTrue(VfsPathUtils.isValidVolumeName("default"));
        assertTrue(VfsPathUtils.isValidVolumeName("raw_html-site.1"));
        assertFalse(VfsPathUtils.isValidVolumeName(".hidden"));
        assertFalse(VfsPathUtils.isValidVolumeName("a/b"));
        assertFalse(VfsPathUtils.isValidVolumeName("x".repeat(65)));
        assertFalse(VfsPathUtils.isValidVolumeName(null));
    }

    @Test
    void headerFilenames() {
        assertEquals("evil.txt", VfsPathUtils.sanitizeHeaderFilename("ev\"il\r\n.txt"));
        assertEquals("r_sum_.pdf", VfsPathUtils.sanitizeHeaderFilename("résumé.pdf"));
        assertEquals("download", VfsPathUtils.sanitizeHeaderFilename("\"\""));
    }
}
