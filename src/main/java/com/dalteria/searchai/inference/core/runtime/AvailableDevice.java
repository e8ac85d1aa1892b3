/*
 * Immutable description of an available device, made up of the device itself, string properties
 * and a set of capability names. The compact constructor rejects null components with messages
 * from a decoded table and stores unmodifiable copies, so later changes to the caller's
 * collections are not seen.
 */
package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.Device;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record AvailableDevice(
        Device device,
        Map<String, String> properties,
        Set<String> capabilities) {

    private static final String[] MESSAGES;

    // Decodes the record's string constants.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\n';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask = switch (i % 7) {
                    case 0 -> 38;
                    case 1 -> 80;
                    case 2 -> 97;
                    case 3 -> 81;
                    case 4 -> 60;
                    case 5 -> 60;
                    default -> 89;
                };
                chars[i] = (char) (chars[i] ^ (73 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        MESSAGES = decoded;
    }

    /**
     * Map.copyOf and Set.copyOf also throw NullPointerException on null keys, values or elements,
     * and Set.copyOf throws IllegalArgumentException on duplicates, though a set passed in cannot
     * hold any.
     */
    public AvailableDevice {
        Objects.requireNonNull(device, MESSAGES[1]);
        // Reassigning the parameter in a compact constructor makes the copy, not the caller's map,
        // the stored field value.
        properties = Map.copyOf(Objects.requireNonNull(properties, MESSAGES[0]));
        capabilities = Set.copyOf(Objects.requireNonNull(capabilities, MESSAGES[2]));
    }
}
