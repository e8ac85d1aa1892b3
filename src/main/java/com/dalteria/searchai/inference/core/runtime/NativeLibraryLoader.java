package com.dalteria.searchai.inference.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads platform-specific native libraries into the JVM.
 *
 * <p>Resolution order:</p>
 * <ol>
 *   <li>{@code System.loadLibrary(name)} — uses {@code java.library.path}</li>
 *   <li>Extract from JAR resources → load from temp directory</li>
 * </ol>
 *
 * <p><strong>Security:</strong> Only native libraries for a supported current platform
 * are extracted. The path is always scoped under a fresh temp
 * directory via {@link Files#createTempDirectory(String, java.nio.file.attribute.FileAttribute[])}.</p>
 */
public final class NativeLibraryLoader {

    private static final Set<String> loadedLibraries = ConcurrentHashMap.newKeySet();

    private static final String[] strings;

    // Decodes the packed string table in two passes
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char segmentLength = '\u000b';
        int offset = -1;
        int seed = 103;
        boolean secondPass = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 3;
                        break;
                    case 4:
                        key = 26;
                        break;
                    case 5:
                        key = 104;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            if (secondPass) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            segmentLength = '\f';
            offset = -1;
            seed = 102;
            secondPass = true;
        }
        strings = decoded;
    }

    private static final String defaultPath = strings[5];

    private static final Set<String> supportedPlatforms =
            Set.of(strings[7], strings[9], strings[13], strings[10]);

    private NativeLibraryLoader() {}

    /**
     * Loads the named native library. Attempts {@code System.loadLibrary}
     * first, then extracts from JAR resources if not found on the library path.
     *
     * @param libName logical library name (without prefix/suffix)
     * @throws UnsatisfiedLinkError if the library cannot be found or loaded
     */
    public static void load(String libName) {
        if (loadedLibraries.contains(libName)) {
            return;
        }
        synchronized (NativeLibraryLoader.class) {
            if (loadedLibraries.contains(libName)) {
                return;
            }

            // Try system library path first
            try {
                System.loadLibrary(libName);
                loadedLibraries.add(libName);
                return;
            } catch (UnsatisfiedLinkError ignored) {
                // Fall through to resource extraction
            }

            // Extract from JAR resources
            extractAndLoad(libName);
            loadedLibraries.add(libName);
        }
    }

    private static void extractAndLoad(String libName) {
        ModelHub hub = ModelHub.instance();
        String mapped = System.mapLibraryName(libName);
        String platformKey = hub.os() + "" + hub.arch();

        // Validate supported platform
        if (!supportedPlatforms.contains(platformKey)) {
            throw new UnsatisfiedLinkError(
                    String.format(strings[8], hub.os(), hub.arch()));
        }

        String resourcePath = String.format(strings[0], strings[11],
                hub.os(), hub.arch(), mapped);

        try (InputStream is = NativeLibraryLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new UnsatisfiedLinkError(
                        String.format(strings[3], resourcePath, hub.os(), hub.arch()));
            }

            Path tmpDir = createTempDir(libName);
            Path extracted = tmpDir.resolve(mapped);
            try {
                Files.copy(is, extracted, StandardCopyOption.REPLACE_EXISTING);

                if (!hub.isWindows()) {
                    extracted.toFile().setExecutable(true, false);
                }
                System.load(extracted.toAbsolutePath().toString());
            } catch (IOException e) {
                throw new UnsatisfiedLinkError(
                        strings[2] + libName + strings[4] + e.getMessage());
            }
        } catch (IOException e) {
            throw new UnsatisfiedLinkError(
                    strings[6] + libName + strings[1] + e.getMessage());
        }
    }

    private static Path createTempDir(String libName) throws IOException {
        long ts = System.nanoTime();
        Path dir = Files.createTempDirectory(strings[12] + libName + "" + ts);
        dir.toFile().deleteOnExit();
        return dir;
    }

    /**
     * Returns {@code true} if the current platform has a bundled native library.
     */
    public static boolean isPlatformSupported() {
        ModelHub hub = ModelHub.instance();
        String key = hub.os() + "" + hub.arch();
        return supportedPlatforms.contains(key);
    }

    /**
     * Returns the current platform identifier.
     */
    public static String currentPlatform() {
        ModelHub hub = ModelHub.instance();
        return hub.os() + "" + hub.arch();
    }
}
