/*
 * Identifies one device as a device type plus a non-negative ordinal, and renders it as the id of
 * the runtime serving it.
 */
package com.dalteria.searchai.inference.core;

import java.util.Objects;

/**
 * One device of a {@link DeviceType}, e.g. {@code panama:0}.
 */
public record Device(DeviceType type, long index) {

    public Device {
        Objects.requireNonNull(type, "type");
        if (index < 0) {
            throw new IllegalArgumentException("negative device index: " + index);
        }
    }

    /** Id of the runtime serving this device: {@code type:index}. */
    public String runtimeId() {
        // For example, the PANAMA type with index 0 gives "panama:0", and toString returns the
        // same text.
        return type.id() + ":" + index;
    }

    public boolean belongsTo(DeviceType deviceType) {
        return type.equals(deviceType);
    }

    @Override
    public String toString() {
        return runtimeId();
    }
}
