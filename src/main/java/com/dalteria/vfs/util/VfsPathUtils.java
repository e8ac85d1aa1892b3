package com.dalteria.vfs.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Path rules of the virtual file system: normalised absolute paths ("/a/b"), names, node and
 * document ids, and volume names.
 */
public final class VfsPathUtils {

    /** The root path of every volume. */
    public static final String ROOT = "/";

    private static final Pattern VOLUME_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");

    private VfsPathUtils() {
    }

    /**
     * Normalises a virtual path: backslashes become slashes, empty and "." segments are dropped,
     * ".." goes up one level, the result starts with "/" and has no trailing "/" (except the root).
     *
     * @throws IllegalArgumentException when ".." leaves the root or a segment holds a control character
     */
    public static String normalize(String path) {
        if (path == null || path.isBlank()) {
            return ROOT;
        }
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.trim().replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (parts.isEmpty()) {
                    throw new IllegalArgumentException("Path leaves the root: " + path);
                }
                parts.removeLast();
                continue;
            }
            if (part.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Invalid character in path: " + path);
            }
            parts.addLast(part);
        }
        return parts.isEmpty() ? ROOT : "/" + String.join("/", parts);
    }

    /** The parent of a path, or null for the root. */
    public static String getParentPath(String path) {
        String p = normalize(path);
        if (ROOT.equals(p)) {
            return null;
        }
        int i = p.lastIndexOf('/');
        return i == 0 ? ROOT : p.substring(0, i);
    }

    /** The last segment of a path; empty for the root. */
    public static String getName(String path) {
        String p = normalize(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Whether {@code path} is {@code ancestor} itself or lies below it. */
    public static boolean isSameOrDescendant(String path, String ancestor) {
        String p = normalize(path);
        String a = normalize(ancestor);
        return p.equals(a) || ROOT.equals(a) || p.startsWith(a + "/");
    }

    /** Deterministic document id of the node at {@code path} in {@code volume}. */
    public static String generateNodeId(String volume, String path) {
        return DigestUtils.sha256Hex(volume + '\u0000' + normalize(path));
    }

    /** Document uid of a file's mirror in the volume's managed collection. */
    public static String collectionDocUid(String volume, String path) {
        return DigestUtils.md5Hex("vfs:" + volume + ":" + normalize(path));
    }

    /** Volume names: 1 to 64 letters, digits, '.', '_' or '-', starting with a letter or digit. */
    public static boolean isValidVolumeName(String name) {
        return name != null && VOLUME_NAME.matcher(name).matches();
    }

    /**
     * Makes a file name safe for a quoted Content-Disposition filename: drops quotes, backslashes
     * and control characters and replaces non-ASCII characters by '_'; "download" when nothing remains.
     */
    public static String sanitizeHeaderFilename(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (char c : name.toCharArray()) {
                if (c == '"' || c == '\\' || Character.isISOControl(c)) {
                    continue;
                }
                sb.append(c < 0x80 ? c : '_');
            }
        }
        String s = sb.toString().trim();
        return s.isEmpty() ? "download" : s;
    }
}
