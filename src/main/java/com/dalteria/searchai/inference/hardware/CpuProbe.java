/*
 * Decides whether inference may fall back to the CPU. It first checks measured RAM against the
 * configured minimum, then requires at least two cores, and returns a formatted rejection text or
 * null. The message texts are decoded from a packed table once at class load.
 */
package com.dalteria.searchai.inference.hardware;

import com.dalteria.searchai.inference.config.NativeInferenceConfig;

/**
 * CPU fallback availability check.
 */
public final class CpuProbe
{
    private CpuProbe() {}

    /** {@code null} when the CPU fallback is allowed, else the rejection reason. */
    public static String rejectionReason( NativeInferenceConfig config )
    {
        double ram = HardwareProbe.totalRamGb();
        // The RAM check applies only when both the configured minimum and the measured value are
        // positive; e.g. minRamGb 8 with 4 GB measured is rejected, while a reading of 0 skips the
        // check.
        if ( config.minRamGb() > 0 && (ram > 0)&&(ram < config.minRamGb()) )
            return String.format( messages[1], ram, config.minRamGb() );
        int cores = HardwareProbe.cpuCores();
        // Reached only when RAM passes; a single core, or a zero or negative count, is rejected.
        if ( cores < 2 )
            return messages[2] + cores + messages[0];
        return null;
    }

    private static final String[] messages;

    static {
        String packed = "".intern();
        messages = new String[3];
        decrypt(packed, messages);
    }

    /**
     * Decodes a packed table: the first entry has a fixed length, every
     * later entry is preceded by a character holding its length.
     */
    private static void decrypt(String packed, String[] out) {
        int total = packed.length();
        // Fixes the length of the first entry; after each entry, the next char of the packed
        // string holds the length of the following one.
        int length = '\u0016';
        int pos = -1;
        int index = 0;
        while (true) {
            // pos starts at -1, so this step lands on 0 the first time and on later passes steps
            // over the length char just read.
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                // Each char is XORed with 29 ^ mask, where mask cycles through seven constants by
                // position within the entry.
                chars[j] = (char) (chars[j] ^ (29 ^ mask));
            }
            out[index++] = new String(chars).intern();
            pos += length;
            if (pos >= total) {
                return;
            }
            length = packed.charAt(pos);
        }
    }


}
