/*
 * Copies a regular file into a staging directory and returns the copy's path, or returns the
 * original path when staging is off, no directory is found, free space is short, or any step
 * throws. The on/off flag and every message and property name come from a string table filled once
 * at class load. The copy is written under a temporary name and only then moved onto the target
 * name.
 */
package com.dalteria.searchai.inference.runtime.cuda.engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file into a local staging directory and returns the staged copy.
 * <p>
 * An existing staged copy of the same size is reused. If staging is disabled or not possible,
 * the original path is returned.
 */
public final class FastStage {

    static final boolean enabled;

    /**
     * Usable space must reach size times this factor, so a 10 GB file needs 12 GB free or the
     * source is returned.
     */
    static final double headroomFactor = 1.2D;

    private static final String[] strings;

    static {
        String[] decoded = new String[11];
        int count = decodeStrings("", '5', 47, decoded, 0);
        decodeStrings("", '\u0017', 61, decoded, count);
        strings = decoded;
        // The property is read once at class load, so later changes to it have no effect.
        enabled = Boolean.parseBoolean(System.getProperty(strings[6], strings[7]));
    }

    private FastStage() {
    }

    // Decodes length-prefixed segments of an encoded blob into out, starting at index count.
    private static int decodeStrings(String blob, int firstLength, int key, String[] out, int count) {
        int segmentLength = firstLength;
        // Starting at -1 lets the increment at the loop top land on 0; after a segment, pos sits
        // on the next length char, which the next increment skips.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 84;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                // The mask cycles with period 7 over character positions and is combined with key
                // before the XOR.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= blob.length()) {
                return count;
            }
            segmentLength = blob.charAt(pos);
        }
    }

    public static Path stage(Path source) {
        try {
            if (!enabled) return source;
            if (source == null || !Files.isRegularFile(source)) return source;

            Path dir = resolveWorkDir();
            if (dir == null) return source;

            long size = Files.size(source);
            // Sources sharing a file name share one staged path.
            Path target = dir.resolve(source.getFileName());

            // Reuse an existing copy of the same size
            if (Files.isRegularFile(target)) {
                long cachedSize = Files.size(target);
                // Only the size is compared, not the content.
                if (cachedSize == size) {
                    System.err.printf(strings[1], target, size / 1e9);
                    return target;
                }
            }

            // Check free space
            long usable = Files.getFileStore(dir).getUsableSpace();
            if (usable < size * headroomFactor) {
                System.err.printf(strings[8], dir, usable / 1e9, (size * headroomFactor) / 1e9);
                return source;
            }

            long t0 = System.nanoTime();
            Path temp = dir.resolve(source.getFileName() + strings[10]);

            // REPLACE_EXISTING overwrites a temp file left by an earlier run.
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException noAtomic) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }

            double elapsedSeconds = (System.nanoTime() - t0) / 1e9;
            System.err.printf(strings[0], source.getFileName(), dir, size / 1e9, elapsedSeconds);

            return target;
        } catch (Exception e) {
            // Any failure is logged and the source returned, so callers get a path instead of an
            // exception.
            System.err.println(strings[5] + e + strings[4] + source);
            return source;
        }
    }

    static Path resolveWorkDir() {
        String override = System.getProperty(strings[9]);
        // A non-blank override wins, and if it cannot be created the result is null with no
        // fallback to the default base.
        if (override != null && !override.isBlank())
            return createDir(Path.of(override));

        Path base = Path.of(strings[3]);
        if (!Files.isDirectory(base) || !Files.isWritable(base)) return null;

        Path dir = base.resolve(strings[2]);
        try {
            Files.createDirectories(dir);
            return dir;
        } catch (IOException e) {
            // If the subdirectory cannot be created, the base itself becomes the staging
            // directory.
            return base;
        }
    }

    private static Path createDir(Path dir) {
        try {
            Files.createDirectories(dir);
            return dir;
        } catch (IOException e) {
            return null;
        }
    }
}
