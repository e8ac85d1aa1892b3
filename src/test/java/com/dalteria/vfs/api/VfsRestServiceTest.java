/*
 * Checks filename extraction from Content-Disposition, and that listing and download answer 401
 * when the key argument is null or empty.
 */
package com.dalteria.vfs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VfsRestServiceTest {

    @Test
    void filenameFromContentDisposition() {
        assertEquals("a b.txt", VfsRestService.extractFilename("form-data; name=\"file\"; filename=\"a b.txt\""));
        assertEquals("report.pdf", VfsRestService.extractFilename("form-data; filename=\"C:\\\\Users\\\\x\\\\report.pdf\""));
        assertEquals("übersicht.md",
                VfsRestService.extractFilename("attachment; filename=\"x.md\"; filename*=UTF-8''%C3%BCbersicht.md"));
        assertEquals("upload", VfsRestService.extractFilename("form-data; name=\"file\""));
        assertEquals("upload", VfsRestService.extractFilename(null));
    }

    @Test
    void requestsWithoutTheKeyAreRefused() {
        VfsRestService service = new VfsRestService();
        assertEquals(401, service.ls(null, "default", "/", 1, 10).getStatus());
        assertEquals(401, service.download("", "default", "/a.txt").getStatus());
    }
}
