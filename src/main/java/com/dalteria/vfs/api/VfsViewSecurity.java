package com.dalteria.vfs.api;

import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.safety.Safelist;

/**
 * Applies hardening headers to VFS view/stream responses and, when enabled,
 * sanitizes HTML content. Settings are read from system properties.
 */
public final class VfsViewSecurity {

    /** Encoded string constants, decoded once when the class loads. */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[22];
        int count = decodeChunk("", '\u0017', 9, decoded, 0);
        decodeChunk("", '"', 112, decoded, count);
        STRINGS = decoded;
    }

    private VfsViewSecurity() {
    }

    /**
     * Decodes length-prefixed segments of {@code data} into {@code out},
     * starting at {@code count}, and returns the new count.
     */
    private static int decodeChunk(String data, char firstLength, int key, String[] out, int count) {
        int length = data.length();
        char segmentLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            out[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= length) {
                return count;
            }
            segmentLength = data.charAt(pos);
        }
    }

    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 48;
            case 1:
                return 31;
            case 2:
                return 14;
            case 3:
                return 95;
            case 4:
                return 81;
            case 5:
                return 11;
            default:
                return 115;
        }
    }

    /** Whether HTML sanitization is switched on, read from a system property. */
    public static boolean sanitizeHtmlEnabled() {
        return Boolean.parseBoolean(System.getProperty(STRINGS[11], STRINGS[17]));
    }

    /** Base Content-Security-Policy. Admin-configurable via system property. */
    public static String csp() {
        return System.getProperty(STRINGS[8], STRINGS[14]);
    }

    /** Max age in seconds from a system property; 0 when unset or invalid. */
    public static long maxAgeSec() {
        try {
            return Long.parseLong(System.getProperty(STRINGS[3], "").trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Adds the fixed hardening headers and the max-age header; HTML content
     * also gets the Content-Security-Policy unless disabled.
     */
    public static ResponseBuilder applyHeaders(ResponseBuilder rb, String contentType) {
        boolean disabled = VfsContentType.isDisabled();
        rb.header(STRINGS[18], STRINGS[1]);
        rb.header(STRINGS[5], STRINGS[19]);
        rb.header(STRINGS[21], STRINGS[7]);
        long ma = maxAgeSec();
        rb.header(STRINGS[9], !disabled && ma <= 0 ? STRINGS[20] : (STRINGS[2] + ma));
        if (!disabled) {
            if (VfsContentType.isHtml(contentType)) {
                rb.header(STRINGS[0], csp());
                rb.header(STRINGS[15], STRINGS[16]);
            }
        }
        return rb;
    }

    /**
     * Cleans HTML bytes with a relaxed jsoup safelist. No-op if
     * {@link VfsContentType#getEnabled()} is false, the sanitize toggle
     * is off, the content type is not HTML, or bytes are null.
     */
    public static byte[] sanitizeIfEnabled(byte[] bytes, String contentType) {
        boolean enabled = VfsContentType.getEnabled();
        if (!sanitizeHtmlEnabled() || !enabled || !VfsContentType.isHtml(contentType) || bytes == null) {
            return bytes;
        }
        String html = new String(bytes, StandardCharsets.UTF_8);
        String clean = Jsoup.clean(html, "",
            Safelist.relaxed().addAttributes(STRINGS[6], new String[] { STRINGS[4], STRINGS[13], STRINGS[10] }).addTags(new String[] { STRINGS[12] }),
            new OutputSettings().prettyPrint(false));
        return clean.getBytes(StandardCharsets.UTF_8);
    }
}
