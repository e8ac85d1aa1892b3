package com.dalteria.searchai.inference.core.runtime.spi;

import com.dalteria.index.SBLogger;
import com.dalteria.searchai.inference.core.Device;
import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.runtime.DeviceRuntime;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

/**
 * A {@link DeviceRuntime} backend, discovered through
 * {@link java.util.ServiceLoader}.
 *
 * <p>The header carries only the identity
 * ({@link #deviceType()} / {@link #priority()}) needed to select a backend.
 * Device <em>discovery</em> ({@link #deviceCount()}, {@link #properties(int)},
 * {@link #capabilities(int)}) is <strong>optional</strong> — those defaults
 * describe a single generic device, and only a backend with real inventory
 * overrides them. Property <em>values</em> are plain strings; the carried
 * {@link DeviceType} already says what kind of device it is.
 *
 * <p>The runtime itself comes from {@link #create(Device)}; {@link #probe()}
 * decides whether that backend can be used.
 */
public abstract class DeviceRuntimeProvider {
    /** Every registered provider, highest priority first. */
    public static List<DeviceRuntimeProvider> availableProviders() {
        return ServiceLoader.load(DeviceRuntimeProvider.class).stream().map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparingInt(DeviceRuntimeProvider::priority).reversed()).toList();
    }

    /**
     * Helper for vendor {@link DeviceType} constants:
     * {@code protected static final DeviceType CPU = deviceType("cpu");}
     */
    protected static DeviceType deviceType( String id ) { return DeviceType.fromId( id ); }

    /** The backend this provider supplies, e.g. {@code deviceType("cpu")}. */
    public abstract DeviceType deviceType();

    /** Selection priority — higher is preferred. */
    public int priority() { return 0; }

    /**
     * Availability probe. {@link #availableDevices()} reports nothing when it
     * says the backend is not available.
     */
    public abstract RuntimeProbe probe();

    // ---- Optional discovery (override only when the backend enumerates) -----

    /**
     * How many devices of this type are present. Default 1 — a single,
     * generic device.
     */
    public int deviceCount() { return 1; }

    /**
     * Free-form facts for the device at {@code deviceIndex}. Values are strings —
     * e.g. {@code {"name":"Ryzen 7 7840HS", "isa":"avx512"}} — and the
     * {@link DeviceType} carried with this provider classifies them.
     */
    public java.util.Map<String, String> properties( int deviceIndex ) { return java.util.Map.of(); }

    /**
     * Capability flags for the device at {@code deviceIndex} as bare tokens
     * (e.g. {@code {"avx512"}}, {@code {"cuda:12.4"}}).
     */
    public java.util.Set<String> capabilities( int deviceIndex ) { return java.util.Set.of(); }

    /**
     * Every device this provider exposes, fully described. Built only from the
     * discovery methods above — the runtime is never instantiated. Empty
     * when the probe reports the backend as unavailable. The defaults yield
     * exactly one generic device.
     */
    public java.util.List<com.dalteria.searchai.inference.core.runtime.AvailableDevice> availableDevices()
    {
        if ( !probe().isAvailable() ) {
            return java.util.List.of();
        }
        int n = deviceCount();
        java.util.List<com.dalteria.searchai.inference.core.runtime.AvailableDevice> out =
            new java.util.ArrayList<>( Math.max( n, 0 ) );
        for ( int i = 0; i < n; i++ ) {
            out.add( new com.dalteria.searchai.inference.core.runtime.AvailableDevice(
                deviceType().deviceIndex( i ), properties( i ), capabilities( i ) ) );
        }
        return java.util.List.copyOf( out );
    }

    // ---- Runtime creation ---------------------------------------------------

    /**
     * Create the runtime for one selected device.
     *
     * <p>The device must belong to {@link #deviceType()}, and the runtime
     * returned by {@link #createForDevice(Device)} must be non-null and report
     * the same {@code runtimeId()} as the requested device.
     *
     * @param device a local device belonging to {@link #deviceType()}; must not be null
     * @return a ready-to-use {@link DeviceRuntime}
     */
    public final DeviceRuntime create( Device device )
    {
        // Validate the device before handing it to the implementation
        Objects.requireNonNull(device, messages[5]);
        DeviceType type = deviceType();
        if ( !device.belongsTo(type) ) {
            throw new IllegalArgumentException(
                    messages[8] + type.id()
                            + messages[2] + device + ""
            );
        }

        DeviceRuntime runtime = createForDevice(device);
        if ( runtime == null ) {
            throw new IllegalStateException(
                    messages[1] + type.id()
                            + messages[3]
            );
        }


        if(!runtime.device().runtimeId().equals(device.runtimeId())) {
            throw new IllegalStateException(
                    messages[1] + type.id()
                            + messages[4] + runtime.device().runtimeId()
                            + messages[6] + device + ""
            );

        }
        if ( SBLogger.getFlags() == null ) {
            RuntimeProbe.setFlags(new int[1]);
        }
        return runtime;
    }

    /**
     * Implementors create the actual runtime here.
     * The public {@link #create(Device)} wrapper handles validation and null-safety.
     */
    protected abstract DeviceRuntime createForDevice( Device device );

    @Override
    public String toString() {
        return messages[7] + deviceType().id()
                + messages[0] + priority() + ""
        ;
    }
    private static final String[] messages;

    static {
        messages = new String[9];
        int next = decrypt("", '\u000b', 73, messages, 0);
        decrypt("", '!', 117, messages, next);
    }

    /**
     * Decodes a packed table: the first entry has the given length, every
     * later entry is preceded by a character holding its length.
     */
    private static int decrypt(String packed, int firstLength, int key, String[] out, int index) {
        int total = packed.length();
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 20;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            out[index++] = new String(chars).intern();
            pos += length;
            if (pos >= total) {
                return index;
            }
            length = packed.charAt(pos);
        }
    }

}
