/*
 * Converts loosely typed configuration values, such as parsed JSON or string maps, into trimmed
 * strings, ints and booleans. Whenever a value is absent, blank or unreadable, it returns the
 * given fallback instead of throwing.
 */
package com.dalteria.searchai.inference.config;

/** Lenient conversion of provider configuration values (JSON numbers, booleans or their string forms). */
final class ConfigValues {
    private ConfigValues() {
    }

    /** The trimmed string form, or {@code fallback} when absent or blank. */
    static String asString(Object value, String fallback) {
        String text = asText(value);
        return text == null ? fallback : text;
    }

    /** The trimmed string form, or null when absent or blank. */
    static String asText(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        // Whitespace-only values count as absent, so "  " gives null.
        return text.isEmpty() ? null : text;
    }

    static int asInt(Object value, int fallback) {
        if (value instanceof Number n) {
            // Numbers are narrowed with intValue, so 2.9 gives 2.
            return n.intValue();
        }
        String text = asText(value);
        if (text != null) {
            try {
                // Parsing as a double accepts "4096.0" or "1e3". The cast truncates toward zero,
                // so "12.7" gives 12, and out-of-range values clamp to the int limits.
                return (int) Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                // fall through to the default
            }
        }
        return fallback;
    }

    static boolean asBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean b) {
            return b;
        }
        String text = asText(value);
        if (text == null) {
            return fallback;
        }
        // Recognised words are case-insensitive, so "Yes" gives true; an unrecognised word such as
        // "maybe" gives the fallback rather than false.
        return switch (text.toLowerCase(java.util.Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
    }
}
