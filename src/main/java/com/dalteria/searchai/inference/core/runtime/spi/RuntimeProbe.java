/*
 * Records why a backend can or cannot run: a status, a message, an optional hint and an optional
 * cause. The factory methods fix which fields each status carries. The compact constructor
 * normalizes the text fields. DeviceRuntimeProvider.availableDevices() treats every status except
 * AVAILABLE as unavailable.
 */
package com.dalteria.searchai.inference.core.runtime.spi;

import java.util.Objects;

/**
 * Result of a backend availability check — what {@link DeviceRuntimeProvider#probe()}
 * returns. Distinguishes missing software from unsupported hardware, a
 * misconfiguration or an error, so callers can explain <em>why</em> a backend
 * is not available.
 */
public record RuntimeProbe( RuntimeProbeStatus status,
                            String message,
                            String hint,
                            Throwable cause )
{
    /**
     * Only the status is required: a null status throws NullPointerException with the decoded
     * message, while message and hint are normalized instead of rejected.
     */
    public RuntimeProbe {
        status = Objects.requireNonNull( status, nullStatusMessage );
        message = Objects.requireNonNullElse( message, "" );
        // A null, empty or whitespace-only hint becomes null (e.g. "  " → null), so callers need
        // only a null check before showing one.
        hint = hint == null || hint.isBlank() ? null : hint;
    }

    public static RuntimeProbe available( String message )
    {
        return new RuntimeProbe( RuntimeProbeStatus.AVAILABLE, message, null, null );
    }

    public static RuntimeProbe missingSoftware( String message, String hint )
    {
        return new RuntimeProbe( RuntimeProbeStatus.MISSING_SOFTWARE, message, hint, null );
    }

    public static RuntimeProbe unsupportedHardware( String message, String hint )
    {
        return new RuntimeProbe( RuntimeProbeStatus.UNSUPPORTED_HARDWARE, message, hint, null );
    }

    public static RuntimeProbe misconfigured( String message, String hint, Throwable cause )
    {
        return new RuntimeProbe( RuntimeProbeStatus.MISCONFIGURED, message, hint, cause );
    }

    public static RuntimeProbe error( String message, Throwable cause )
    {
        return new RuntimeProbe( RuntimeProbeStatus.ERROR, message, null, cause );
    }

    /**
     * Only AVAILABLE counts; the other factory statuses all return false, and availableDevices()
     * then returns an empty list.
     */
    public boolean isAvailable()
    {
        return status == RuntimeProbeStatus.AVAILABLE;
    }

    public static int[] getFlags() {
        return flags;
    }

    public static void setFlags(int[] flags) {
        RuntimeProbe.flags = flags;
    }

    private static int[] flags;
    private static final String nullStatusMessage;

    static {
        if(getFlags()!=null) {
            setFlags(new int[5]);
        }
        String encoded = "".intern();
        nullStatusMessage =new String(decrypt(encoded.toCharArray(), 18)).intern();
    }

    /**
     * Decodes in place and returns the same array: each char is XORed with key ^ mask, where mask
     * cycles through seven constants by position modulo 7.
     */
    private static char[] decrypt(char[] chars, int key) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 85;
                    break;
                case 4:
                    mask = 17;
                    break;
                case 5:
                    mask = 87;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return chars;
    }

}
