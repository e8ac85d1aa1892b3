package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;

import java.nio.file.Path;

/**
 * Filesystem-backed {@link KernelCache}.
 */
public record DiskKernelCache(Path root, String packageName) implements KernelCache {
    private static final String defaultPackage;
    private static final String[] constantStrings;

    static {
        String[] decodedStrings = new String[6];
        int stringIndex = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkSize = '2';
        int pos = -1;
        // the packed table is decoded in two passes, each with its own key
        int key = 91;
        boolean secondPass = false;
        while (true) {
            pos++;
            char[] decoded = source.substring(pos, pos + chunkSize).toCharArray();

            for (int index = 0; index < decoded.length; index++) {
                int mask = switch (index % 7) {
                    case 0 -> 76;
                    case 1 -> 32;
                    case 2 -> 86;
                    case 3 -> 12;
                    case 4 -> 52;
                    case 5 -> 42;
                    default -> 114;
                };
                decoded[index] = (char) (decoded[index] ^ (key ^ mask));
            }

            decodedStrings[stringIndex++] = new String(decoded).intern();
            pos += chunkSize;
            if (pos < sourceLength) {
                chunkSize = source.charAt(pos);
                continue;
            }
            if (secondPass) {
                break;
            }
            source = "";
            sourceLength = "".length();
            chunkSize = '\u0006';
            pos = -1;
            key = 93;
            secondPass = true;
        }
        constantStrings = decodedStrings;
        defaultPackage = constantStrings[0];
    }

    /**
     * Use the default disk kernel cache root for one {@link Device}.
     *
     * @param device selected device
     * @return disk cache under the device's default root
     */
    public static DiskKernelCache defaultCache(Device device) {
        return new DiskKernelCache(KernelCachePaths.deviceRoot(device), constantStrings[0]);
    }

    /**
     * Use the default disk kernel cache root for one {@link DeviceType}.
     */
    public static DiskKernelCache defaultCache(DeviceType deviceType) {
        return new DiskKernelCache(KernelCachePaths.deviceRoot(deviceType), constantStrings[5]);
    }

    /**
     * Create a cache with the default package name.
     *
     * @param root cache root directory
     */
    public DiskKernelCache(Path root) {
        this(root, constantStrings[0]);
    }

    @Override
    public KernelCacheEntry entryFor(KernelCacheKey key) {
        String hash = key.value().substring(0, 16);
        String simpleName = constantStrings[1] + hash;
        Path keyDirectory = root.resolve(key.value());
        Path cubinPath = keyDirectory.resolve(simpleName + constantStrings[2]);
        Path classesRoot = keyDirectory.resolve(constantStrings[3]);
        String packageDirectory = packageName.replace('.', '/');
        Path classPath = classesRoot.resolve(packageDirectory).resolve(simpleName + constantStrings[4]);
        return new KernelCacheEntry(key, packageName, simpleName, keyDirectory, cubinPath, classesRoot, classPath);
    }
}
