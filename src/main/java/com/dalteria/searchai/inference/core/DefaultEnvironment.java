/*
 * Holds one inference environment: a native device, a default device, a default floating-point
 * type and a runtime registry, all checked when the record is built. Static methods resolve the
 * environment in force: a value bound by callWith wins, then a global set once through setGlobal,
 * then a shared default instance. createDefault reads include and exclude lists from system
 * properties, then registers, filters and probes each discovered provider, recording a diagnostic
 * for each provider in the registry. It then picks a device from what got registered, and
 * buildFailure turns a failed pick into an IllegalStateException that reports the settings and
 * every diagnostic.
 */
package com.dalteria.searchai.inference.core;

import com.dalteria.searchai.inference.core.runtime.DefaultRuntimeRegistry;
import com.dalteria.searchai.inference.core.runtime.DeviceRuntime;
import com.dalteria.searchai.inference.core.runtime.RuntimeDiagnostic;
import com.dalteria.searchai.inference.core.runtime.RuntimeRegistry;
import com.dalteria.searchai.inference.core.runtime.spi.DeviceRuntimeProvider;
import com.dalteria.searchai.inference.core.runtime.spi.RuntimeProbe;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Immutable, thread-safe implementation of {@link Environment}.
 *
 * <p>Scoped values and the global environment are the only mutable state and they are
 * explicitly synchronized by JDK primitives.</p>
 */
record DefaultEnvironment(
        Device nativeDevice,
        Device defaultDevice,
        DataType defaultFloat,
        RuntimeRegistry runtimes) implements Environment {
    /**
     * Per-call binding set only by callWith; current() reads it before falling back to the global.
     */
    private static final ScopedValue<Environment> currentEnvironment;
    /**
     * Starts null and is set at most once, by the compareAndSet in setGlobal.
     */
    private static final AtomicReference<Environment> globalEnvironment;
    /**
     * Read once at class initialization from a system property; it only gates the stderr output in
     * logProbe.
     */
    private static final boolean verbose;
    /**
     * Lookup table for every system property name and message fragment used below; code refers to
     * entries only by index.
     */
    private static final String[] strings;

    static {
        // Decodes the packed string table: each chunk is prefixed by its length and XOR-masked.
        String[] table = new String[75];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        int chunkLength = '/';
        int position = -1;
        int key = 39;
        boolean secondBlock = false;
        // Decodes two blocks in turn, each with its own starting chunk length and key; the loop
        // ends after the last chunk of the second block.
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 99;
                        break;
                    case 5:
                        mask = 55;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                // The mask cycles through seven constants by position within the chunk and is
                // combined with the block's key before each char is XORed.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            // The char just past a chunk holds the next chunk's length; position is then advanced
            // past it by the increment at the top of the loop.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\n';
            position = -1;
            key = 63;
        }
        // Must be assigned before the verbose lookup below, which reads a property name from the
        // table.
        strings = table;
        currentEnvironment = ScopedValue.newInstance();
        globalEnvironment = new AtomicReference<>();
        // Boolean.parseBoolean yields true only for "true" in any case, so any other value leaves
        // logging off.
        verbose = Boolean.parseBoolean(System.getProperty(strings[59], strings[50]));
    }

    /**
     * Rejects nulls, a non-floating-point default type, and either device lacking a runtime in the
     * registry at construction time.
     */
    DefaultEnvironment {
        nativeDevice = Objects.requireNonNull(nativeDevice, strings[58]);
        defaultDevice = Objects.requireNonNull(defaultDevice, strings[47]);
        defaultFloat = Objects.requireNonNull(defaultFloat, strings[66]);
        runtimes = Objects.requireNonNull(runtimes, strings[65]);
        if (!defaultFloat.isFloatingPoint()) {
            throw new IllegalArgumentException(strings[11] + defaultFloat);
        }
        if (!runtimes.hasRuntimeFor(nativeDevice)) {
            throw new IllegalArgumentException(strings[52] + nativeDevice);
        }
        if (!runtimes.hasRuntimeFor(defaultDevice)) {
            throw new IllegalArgumentException(strings[62] + defaultDevice);
        }
    }

    /**
     * Inside callWith the bound environment wins; anywhere else the global or default is returned.
     */
    static Environment current() {
        return currentEnvironment.isBound() ? currentEnvironment.get() : globalOrDefault();
    }

    static Environment globalOrDefault() {
        Environment environment = globalEnvironment.get();
        // With no global set, callers get the shared default instance instead of null.
        return environment == null ? Alfresco.defaultInstance : environment;
    }

    /**
     * One-shot: once a global is set, any later call throws, even with the same environment.
     */
    static void setGlobal(Environment environment) {
        Objects.requireNonNull(environment, strings[51]);
        if (!globalEnvironment.compareAndSet(null, environment)) {
            throw new IllegalStateException(strings[67]);
        }
    }

    static <T> T callWith(Environment environment, Supplier<T> body) {
        Objects.requireNonNull(environment, strings[36]);
        Objects.requireNonNull(body, strings[64]);
        // The binding is seen by body and everything it calls on this thread, and it ends when
        // call returns; nested callWith calls shadow outer ones.
        return ScopedValue.where(currentEnvironment, environment).call(body::get);
    }

    /**
     * Order matters: providers must be registered before selectDevice, which only looks at
     * registered devices; the chosen device serves as both native and default.
     */
    static Environment createDefault() {
        DefaultRuntimeRegistry runtimes = new DefaultRuntimeRegistry();
        Set<String> include = parseList(System.getProperty(strings[44]));
        Set<String> exclude = parseList(System.getProperty(strings[23]));
        DeviceRuntimeProvider.availableProviders().forEach(provider ->
                registerProvider(runtimes, provider, include, exclude));
        Device device = selectDevice(runtimes);
        return new DefaultEnvironment(device, device, Aem.ModelHub(), runtimes);
    }

    /**
     * Precedence: an explicitly configured device, then PANAMA index 0 when no override property
     * is set, or C index 0 when it is, then the first registered device whose runtime supports the
     * native alias.
     */
    static Device selectDevice(DefaultRuntimeRegistry runtimes) {
        Device configured = parseDevice(System.getProperty(strings[27]));
        if (configured != null) {
            // A configured device fails in two distinct ways: it is not registered, or its runtime
            // does not support the native alias.
            if (runtimes.hasRuntimeFor(configured)) {
                DeviceRuntime runtime = runtimes.runtimeFor(configured);
                if (runtime.supportsNativeRuntimeAlias()) {
                    return configured;
                }
                throw buildFailure(runtimes, strings[57] + configured
                        + strings[35]);
            }
            throw buildFailure(runtimes, strings[1] + configured);
        }

        Device panama = DeviceType.PANAMA.deviceIndex(0L);
        Device c = DeviceType.C.deviceIndex(0L);
        // The override property flips the preference: unset tries PANAMA first, set tries C first;
        // either way the alias search below runs next.
        if (!hasDeviceOverride() && runtimes.hasRuntimeFor(panama)) {
            return panama;
        }
        if (hasDeviceOverride() && runtimes.hasRuntimeFor(c)) {
            return c;
        }
        Device nativeDevice = findNativeDevice(runtimes);
        if (nativeDevice != null) {
            return nativeDevice;
        }
        String reason = hasDeviceOverride() ? strings[31] : strings[8];
        throw buildFailure(runtimes, strings[20] + reason);
    }

    /**
     * Returns null for blank input and for two table values, so selection falls through to the
     * automatic order; three other values map to PANAMA index 0, and anything unrecognised throws
     * with the original text.
     */
    static Device parseDevice(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase();
        if (normalized.equals(strings[19]) || normalized.equals(strings[3])) {
            return null;
        }
        if (normalized.equals(strings[24]) || normalized.equals(strings[69]) || normalized.equals(strings[28])) {
            return DeviceType.PANAMA.deviceIndex(0L);
        }
        if (normalized.equals("")) {
            return DeviceType.C.deviceIndex(0L);
        }
        throw new IllegalArgumentException(strings[63]
                + value + strings[32]);
    }

    /**
     * Splits on a table separator, trims, lowercases in the root locale and drops blank parts; the
     * LinkedHashSet keeps first-seen order and collapses duplicates, so " Foo " and "foo" become
     * one entry "foo".
     */
    private static Set<String> parseList(String value) {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        Set<String> values = new LinkedHashSet<>();
        for (String part : value.split(strings[10])) {
            if (!part.isBlank()) {
                values.add(part.trim().toLowerCase(Locale.ROOT));
            }
        }
        return values;
    }

    /**
     * Filter entries are compared exactly against the provider's device type id.
     */
    private static boolean matchesFilter(DeviceRuntimeProvider provider, Set<String> filter) {
        DeviceType type = provider.deviceType();
        return filter.contains(type.id());
    }

    /**
     * An empty include list admits every provider. Inclusion is checked before exclusion, so a
     * provider that fails both reports only the not-included probe; null means the provider
     * passes.
     */
    private static RuntimeProbe checkFilters(
            DeviceRuntimeProvider provider,
            Set<String> include,
            Set<String> exclude) {
        boolean included = include.isEmpty() || matchesFilter(provider, include);
        boolean excluded = !exclude.isEmpty() && matchesFilter(provider, exclude);
        if (!included) {
            return RuntimeProbe.misconfigured(
                    strings[6],
                    strings[25],
                    null);
        }
        if (excluded) {
            return RuntimeProbe.misconfigured(
                    strings[40],
                    strings[43],
                    null);
        }
        return null;
    }

    /**
     * Any non-blank value counts as an override, whatever it says.
     */
    private static boolean hasDeviceOverride() {
        String value = System.getProperty(strings[37]);
        return value != null && !value.isBlank();
    }

    /**
     * Walks devices in the registry's own order and returns the first whose runtime supports the
     * native alias, or null.
     */
    private static Device findNativeDevice(DefaultRuntimeRegistry runtimes) {
        for (Device device : runtimes.devices()) {
            DeviceRuntime runtime = runtimes.runtimeFor(device);
            if (runtime.supportsNativeRuntimeAlias()) {
                return device;
            }
        }
        return null;
    }

    /**
     * Only builds the exception; callers throw it. The message gives the reason, the mode, three
     * property values with table fallbacks when unset or blank, the registered runtime ids, any
     * diagnostics, and fixed guidance lines.
     */
    static IllegalStateException buildFailure(RuntimeRegistry runtimes, String failureReason) {
        StringBuilder message = new StringBuilder();
        message.append(strings[49])
                .append(failureReason)
                .append('.');

        String mode = hasDeviceOverride() ? strings[7] : strings[14];
        message.append('\n').append(strings[17]).append(mode);

        String propertyValue = System.getProperty(strings[30]);
        message.append('\n').append(strings[33])
                .append(propertyValue != null && !propertyValue.isBlank() ? propertyValue : strings[4]);

        String secondPropertyValue = System.getProperty(strings[15]);
        message.append('\n').append(strings[45])
                .append(secondPropertyValue != null && !secondPropertyValue.isBlank() ? secondPropertyValue : strings[39]);

        String thirdPropertyValue = System.getProperty(strings[71]);
        message.append('\n').append(strings[18])
                .append(thirdPropertyValue != null && !thirdPropertyValue.isBlank() ? thirdPropertyValue : strings[34]);

        message.append('\n')
                .append(strings[74])
                .append(joinRuntimeIds(runtimes.devices()));

        List<RuntimeDiagnostic> diagnostics = runtimes.diagnostics();
        // The diagnostics heading is left out entirely when nothing was recorded.
        if (!diagnostics.isEmpty()) {
            message.append('\n').append(strings[26]);
            for (RuntimeDiagnostic diagnostic : diagnostics) {
                RuntimeProbe probe = diagnostic.probe();
                message.append('\n')
                        .append(strings[29]).append(diagnostic.providerId())
                        .append(strings[22]).append(diagnostic.deviceType().id())
                        .append(strings[21]).append(probe.status().name().toLowerCase())
                        .append(strings[38]).append(probe.message());
                if (probe.hint() != null) {
                    message.append(strings[5]).append(probe.hint());
                }
                if (probe.cause() != null) {
                    // Only the cause's simple class name and message appear, not its stack trace.
                    message.append(strings[73]).append(probe.cause().getClass().getSimpleName())
                            .append(strings[53]).append(probe.cause().getMessage());
                }
            }
        }

        message.append('\n')
                .append(strings[55]);
        message.append(strings[42]);
        message.append('\n').append(strings[46]);
        message.append('\n').append(strings[9]);
        message.append('\n').append(strings[0]);
        message.append('\n').append(strings[41]);
        message.append('\n').append(strings[12]);
        message.append('\n').append(strings[13]);
        message.append('\n').append(strings[68]);

        return new IllegalStateException(message.toString());
    }

    private static String joinRuntimeIds(Iterable<Device> devices) {
        // Device runtime ids are joined with a table separator; a placeholder replaces the result
        // when there are no devices.
        StringJoiner joiner = new StringJoiner(strings[61]);
        for (Device device : devices) {
            joiner.add(device.runtimeId());
        }
        String result = joiner.toString();
        return result.isEmpty() ? strings[72] : result;
    }

    /**
     * Filtered-out providers get one diagnostic and are never probed. Every probed provider gets a
     * diagnostic, whether its probe passed or not, and unavailable ones are logged and skipped.
     */
    static void registerProvider(
            DefaultRuntimeRegistry runtimes,
            DeviceRuntimeProvider provider,
            Set<String> include,
            Set<String> exclude) {
        DeviceType deviceType = provider.deviceType();
        String providerId = deviceType.id();
        RuntimeProbe filterProbe = checkFilters(provider, include, exclude);
        if (filterProbe != null) {
            runtimes.addDiagnostic(new RuntimeDiagnostic(providerId, deviceType, filterProbe));
            return;
        }
        RuntimeProbe probe = safeProbe(provider);
        runtimes.addDiagnostic(new RuntimeDiagnostic(providerId, deviceType, probe));

        if (!probe.isAvailable()) {
            logProbe(providerId, deviceType, probe);
            return;
        }

        try {
            int deviceCount = provider.deviceCount();
            // Registers provider::create under device indices 0 through count-1, so a count of
            // zero registers nothing.
            for (int index = 0; index < deviceCount; ++index) {
                Device device = deviceType.deviceIndex(index);
                runtimes.registerFactory(device, provider::create);
            }
        } catch (Throwable throwable) {
            RuntimeProbe probeError = RuntimeProbe.error(
                    strings[60],
                    throwable);
            runtimes.addDiagnostic(new RuntimeDiagnostic(providerId, deviceType, probeError));
            logProbe(providerId, deviceType, probeError);
        }
    }

    /**
     * Catches every Throwable, Errors included, and turns it into an error probe, so one failing
     * provider cannot abort discovery of the rest.
     */
    private static RuntimeProbe safeProbe(DeviceRuntimeProvider provider) {
        try {
            return provider.probe();
        } catch (Throwable throwable) {
            return RuntimeProbe.error(
                    strings[2],
                    throwable);
        }
    }

    /**
     * No-op unless verbose is set; otherwise it writes one line to stderr with the provider, type,
     * message, and the hint and cause when present.
     */
    private static void logProbe(String providerId, DeviceType deviceType, RuntimeProbe probe) {
        if (!verbose) {
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append(strings[56])
                .append(providerId)
                .append(strings[48])
                .append(deviceType.id())
                .append(strings[70])
                .append(probe.message());
        if (probe.hint() != null) {
            message.append(strings[16]).append(probe.hint());
        }
        if (probe.cause() != null) {
            message.append(strings[54])
                    .append(probe.cause().getClass().getSimpleName())
                    .append(strings[53])
                    .append(probe.cause().getMessage());
        }
        System.err.println(message);
    }

}
