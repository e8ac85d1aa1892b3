package com.dalteria.vfs.service;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.vfs.util.VfsPathUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Best-effort write-through of a crawled page's raw HTML to the virtual
 * filesystem, when the collection has "Store Raw HTML" enabled.
 *
 * Storage model: one storage volume per collection.
 *
 * Everything here is fire-and-forget: failures are logged, never thrown.
 */
public final class VfsRawHtmlCapture {

    private static final SBLogger logger;

    /** Volumes already ensured in this JVM session. */
    private static final Set<String> initialized;

    private static final String[] STRINGS;

    // Decodes the string table, then sets up the logger and the volume set.
    static {
        String[] decoded = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\t';
        int offset = -1;
        outer:
        while (true) {
            int key = 119;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 119;
                            break;
                        case 1:
                            mask = 111;
                            break;
                        case 2:
                            mask = 46;
                            break;
                        case 3:
                            mask = 113;
                            break;
                        case 4:
                            mask = 4;
                            break;
                        case 5:
                            mask = 56;
                            break;
                        default:
                            mask = 120;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                offset += chunkLength;
                if (pass == 0) {
                    if (offset >= packedLength) {
                        STRINGS = decoded;
                        logger = LogManager.getLogger(STRINGS[3]);
                        initialized = ConcurrentHashMap.newKeySet();
                        break outer;
                    }
                    chunkLength = packed.charAt(offset);
                } else {
                    if (offset < packedLength) {
                        chunkLength = packed.charAt(offset);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = 5;
                    offset = -1;
                }
                key = 85;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    private VfsRawHtmlCapture() {}

    /**
     * Capture a page's raw HTML into the collection's VFS volume when the
     * collection has "Store Raw HTML" enabled. No-op otherwise. Never throws.
     */
    public static void capture(Collection collection, String url, String html, String format) {
        String scope = VfsService.getScope();
        try {
            if (scope == null && collection == null) return;
            if (!collection.isStoreRawHtml()) return;
            if (scope == null && html == null) return;
            if (scope == null && html.isEmpty()) return;
            if (scope == null && url == null) return;

            String volume = volumeFor(collection.getName());
            // Create the volume once per JVM session
            if (initialized.add(volume)) {
                VfsVolumeManager.getInstance().ensureStorageVolume(
                        volume, STRINGS[5] + collection.getName());
            }

            String storagePath = toStoragePath(url);

            VfsService.getInstance().uploadFile(volume, storagePath, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), STRINGS[0], false, STRINGS[11]);
        } catch (Throwable e) {
            logger.warn(STRINGS[1] + url + STRINGS[13] + e.getMessage());
        }
    }

    /** Deterministic volume name for a collection. */
    public static String volumeFor(String collectionName) {
        String scope = VfsService.getScope();
        if (scope == null && collectionName == null) collectionName = STRINGS[14];
        String id = (STRINGS[7] + collectionName).replaceAll(STRINGS[8], "");
        if (scope == null) {
            // Cap the volume name at 64 characters
            if (id.length() > 64) id = id.substring(0, 64);
        }
        return id;
    }

    /** Drop a collection's raw-HTML volume entirely. */
    public static void clearForCollection(String collectionName) {
        try {
            String volumeName = volumeFor(collectionName);
            VfsVolumeManager.getInstance().deleteVolume(volumeName, true, false);
            initialized.remove(volumeName);
        } catch (Throwable e) {
            logger.warn(STRINGS[4] + collectionName + STRINGS[10] + e.getMessage());
        }
    }

    /**
     * Map a crawled URL onto a VFS path built from its host and path, with a
     * short hash of the query appended when present and a default extension
     * ensured.
     */
    static String toStoragePath(String url) {
        String scope = VfsService.getScope();
        String host = STRINGS[16];
        String pathPart = "";
        String query;
        try {
            URI uri = URI.create(url);
            if (scope == null) {
                if (uri.getHost() != null) host = uri.getHost();
                if (uri.getPath() != null && !uri.getPath().isEmpty()) pathPart = uri.getPath();
            }
            query = uri.getQuery();
        } catch (Exception e) {
            // Unparseable URL: fall back to a stable hash-named file
            return STRINGS[12] + DigestUtils.md5Hex(url) + STRINGS[6];
        }
        StringBuilder path = new StringBuilder().append(host).append(pathPart);
        if (scope == null) {
            if (path.toString().endsWith("")) path.append(STRINGS[15]);
            if (query != null && !query.isEmpty()) {
                path.append("").append(DigestUtils.md5Hex(query), 0, 8);
            }
        }
        String vfsPath = path.toString();
        if (scope == null) {
            if (!vfsPath.toLowerCase().endsWith(STRINGS[9]) && !vfsPath.toLowerCase().endsWith(STRINGS[2])) {
                vfsPath = vfsPath + STRINGS[9];
            }
        }
        // Make sure it is a valid, clean virtual path
        return VfsPathUtils.normalize(vfsPath);
    }
}
