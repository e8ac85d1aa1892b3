/*
 * Computes the kernel cache directories by reading the system property on each call. A change to
 * the property therefore applies to later lookups.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;

import java.nio.file.Path;

/**
 * Root directories of the on-disk kernel cache: {@code searchai.kernel.cache.dir} or
 * {@code ~/.cache/searchai/kernels}, one folder per device type and device.
 */
final class KernelCachePaths {
    private KernelCachePaths() {
    }

    static Path root() {
        String configured = System.getProperty("searchai.kernel.cache.dir");
        // A missing or blank property falls back to a cache folder under the user's home
        // directory.
        return configured != null && !configured.isBlank()
                ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), ".cache", "searchai", "kernels");
    }

    static Path deviceRoot(DeviceType deviceType) {
        return root().resolve(deviceType.id());
    }

    static Path deviceRoot(Device device) {
        // Adds the device index as a decimal folder under the device type's id. For example, index
        // 2 gives root/id/2.
        return deviceRoot(device.type()).resolve(Long.toString(device.index()));
    }
}
