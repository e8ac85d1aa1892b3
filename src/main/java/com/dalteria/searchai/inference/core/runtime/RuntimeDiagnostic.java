package com.dalteria.searchai.inference.core.runtime;

import com.dalteria.searchai.inference.core.DeviceType;
import com.dalteria.searchai.inference.core.runtime.spi.RuntimeProbe;

import java.util.Objects;

/**
 * Diagnostic snapshot of a runtime provider's capabilities and availability.
 *
 * @param providerId    the provider's unique identifier
 * @param deviceType    the device type this provider handles
 * @param probe         detailed probe result for this provider's hardware
 */
public record RuntimeDiagnostic(
        String providerId,
        DeviceType deviceType,
        RuntimeProbe probe) {

    public RuntimeDiagnostic {
        providerId = Objects.requireNonNull(providerId, messages[1]);
        deviceType = Objects.requireNonNull(deviceType, messages[2]);
        probe = Objects.requireNonNull(probe, messages[0]);
    }


    private static final String[] messages;

    static {
        String[] buf = new String[3];
        int bufIdx = 0;
        String str = "";
        int totalLen = ""
                .length();
        char seg = '\u0005';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = str.substring(offset, offset + seg).toCharArray();
            char[] arr = chars;
            int len = chars.length;
            for (int i = 0; i < len; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 54;
                        break;
                    case 4:
                        key = 85;
                        break;
                    case 5:
                        key = 73;
                        break;
                    default:
                        key = 82;
                        break;
                }
                arr[i] ^= 82 ^ key;
            }
            buf[bufIdx++] = new String(chars).intern();
            if ((offset += seg) >= totalLen)
                break;
            seg = str.charAt(offset);
        }
        messages = buf;
    }
}
