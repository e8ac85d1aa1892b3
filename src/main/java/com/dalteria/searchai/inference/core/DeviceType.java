/*
 * Names a kind of device by a lower-case id. Instances are interned in a static map, so fromId
 * returns one shared instance per normalised id. The record also compares by id, and predefined
 * constants cover the panama, c and java devices.
 */
package com.dalteria.searchai.inference.core;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Kind of device a runtime drives, named by a lower-case id ({@code panama}, {@code c}, {@code java}, ...).
 */
public record DeviceType(String id) {
    /**
     * The map is declared before the constants because static fields initialise in textual order;
     * if it were placed below them, fromId would run against a null map.
     */
    private static final ConcurrentMap<String, DeviceType> KNOWN = new ConcurrentHashMap<>();

    /** Native memory driven from the JVM through java.lang.foreign. */
    public static final DeviceType PANAMA = fromId("panama");
    /** Native code compiled from C kernels. */
    public static final DeviceType C = fromId("c");
    /** Plain Java heap arrays. */
    public static final DeviceType JAVA = fromId("java");

    public DeviceType {
        Objects.requireNonNull(id, "id");
        // The constructor checks only for null and blank; fromId normalises case and spacing, not
        // this constructor.
        if (id.isBlank()) {
            throw new IllegalArgumentException("blank device type id");
        }
    }

    /** The device type with the given id, created on first use. */
    public static DeviceType fromId(String id) {
        Objects.requireNonNull(id, "id");
        // The id is trimmed and lower-cased before lookup, so " Panama " returns PANAMA. A blank
        // id becomes empty, and the constructor rejects it with IllegalArgumentException.
        return KNOWN.computeIfAbsent(id.trim().toLowerCase(Locale.ROOT), DeviceType::new);
    }

    /** The device of this type with the given ordinal. */
    public Device deviceIndex(long index) {
        return new Device(this, index);
    }

    @Override
    public String toString() {
        return id;
    }
}
