/*
 * Keeps one factory per device and builds each device's runtime lazily the first time runtimeFor
 * asks for it, then caches it for later calls. A factory must be registered before runtimeFor is
 * called for its device. hasRuntimeFor and devices report registered factories, not built
 * runtimes. Diagnostics go into a copy-on-write list, so readers get snapshots while adds
 * continue.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class DefaultRuntimeRegistry
        implements RuntimeRegistry {

    /**
     * Registered factories, where putIfAbsent keeps the first one registered per device.
     */
    private final Map<Device, Function<Device, DeviceRuntime>> factories =
            new ConcurrentHashMap<>();

    /**
     * Runtimes already built, at most one per device, filled only by runtimeFor.
     */
    private final Map<Device, DeviceRuntime> runtimes =
            new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<RuntimeDiagnostic> diagnostics =
            new CopyOnWriteArrayList<>();

    private static final String[] MESSAGES;

    // Decodes the class's string constants, stored in two blocks with their own keys.
    static {

        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u001b';
        int key = 32;
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask = switch (i % 7) {
                    case 0 -> 1;
                    case 1 -> 47;
                    case 2 -> 107;
                    case 3 -> 7;
                    case 4 -> 108;
                    case 5 -> 77;
                    default -> 44;
                };
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // After the first block ends, the loop resets the offset, chunk length and key for the
            // second block, and it stops when that block ends too.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = ')';
            key = 100;
            offset = -1;
        }
        MESSAGES = decoded;
    }

    public void registerFactory(
            Device device,
            Function<Device, DeviceRuntime> factory) {

        Objects.requireNonNull(device, MESSAGES[2]);

        Objects.requireNonNull(factory, MESSAGES[1]);

        // putIfAbsent makes check and insert one atomic step, so of two concurrent registrations
        // for one device exactly one succeeds and the other throws.
        Function<Device, DeviceRuntime> previous =
                factories.putIfAbsent(device, factory);

        if (previous != null) {

            throw new IllegalStateException(
                    MESSAGES[8]
                            + device);
        }
    }

    @Override
    public DeviceRuntime runtimeFor(Device device) {

        Objects.requireNonNull(device, MESSAGES[4]);

        // computeIfAbsent runs the factory at most once per device even when calls overlap; if the
        // lambda throws, nothing is stored and a later call tries again.
        return runtimes.computeIfAbsent(
                device,
                key -> {

                    Function<Device, DeviceRuntime> factory =
                            factories.get(key);

                    if (factory == null) {
                        throw new IllegalStateException(
                                MESSAGES[6]
                                        + key);
                    }

                    DeviceRuntime runtime =
                            factory.apply(key);

                    if (runtime == null) {
                        throw new IllegalStateException(
                                MESSAGES[7]
                                        + key);
                    }

                    // The runtime must report the device it was built for: a factory for device A
                    // that returns a runtime reporting device B fails here, and nothing is cached.
                    Device runtimeDevice = runtime.device();

                    if (!key.equals(runtimeDevice)) {
                        throw new IllegalStateException(
                                    MESSAGES[5]
                                            + key
                                            + MESSAGES[0]
                                            + runtimeDevice);
                    }

                    return runtime;
                });
    }

    @Override
    public boolean hasRuntimeFor(Device device) {

        // Because this checks factories, it is true for a registered device before its runtime
        // exists, and a null device makes ConcurrentHashMap throw NullPointerException.
        return factories.containsKey(device);
    }

    @Override
    public Set<Device> devices() {

        // Returns a snapshot, so later registrations do not show up in it.
        return Set.copyOf(factories.keySet());
    }

    @Override
    public List<RuntimeDiagnostic> diagnostics() {

        return List.copyOf(diagnostics);
    }

    /**
     * A null diagnostic is rejected with a decoded message before anything is added.
     */
    public void addDiagnostic(RuntimeDiagnostic diagnostic) {

        diagnostics.add(
                Objects.requireNonNull(diagnostic, MESSAGES[3]));
    }
}
