package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;

import java.util.Objects;

/**
 * A device-local execution stream.
 *
 * <p>The handle is opaque so each backend can bind its own native queue or
 * stream type.
 */
public record ExecutionStream(Device device, Object handle, boolean isDefault) {
    private static final String deviceNullMessage;

    static {
        char[] decoded = "".toCharArray();
        int key = 75;

        for (int index = 0; index < decoded.length; index++) {
            int mask = switch (index % 7) {
                case 0 -> 79;
                case 1 -> 56;
                case 2 -> 28;
                case 3 -> 62;
                case 4 -> 85;
                case 5 -> 57;
                default -> 113;
            };
            decoded[index] = (char) (decoded[index] ^ (key ^ mask));
        }
        deviceNullMessage = new String(decoded).intern();
    }

    public ExecutionStream {
        Objects.requireNonNull(device, deviceNullMessage);
    }
}
