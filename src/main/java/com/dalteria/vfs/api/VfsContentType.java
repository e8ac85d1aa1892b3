/*
 * Chooses a content type for a virtual file path and turns a file's bytes into text that can be
 * shown. resolve tries a fixed extension table first, then a stored type unless it is blank or
 * equal to the default, and otherwise falls back to the default. readable calls resolve, then uses
 * isTextual to decide between decoding the bytes as UTF-8 and handing them to a parser for
 * extraction, and records which path it took in CatContent. The table is filled once in a static
 * block and only read after that; a separate static flag can be switched on and off.
 */
package com.dalteria.vfs.api;

import com.dalteria.parser.tika.AutoParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class VfsContentType {

    private VfsContentType() {
    }

    /**
     * Filled by the static initializer and only read through get afterward. Lookups come from
     * extensionOf, which lowercases and drops the dot, so keys must be in that form to match.
     * Several keys share one value.
     */
    private static final Map<String, String> MIME_TYPE_BY_EXTENSION = new HashMap<>();

    /**
     * Fallback result of resolve. A stored type equal to it, ignoring case and surrounding spaces,
     * is treated as if no type were stored.
     */
    private static final String DEFAULT_MIME_TYPE = (Main.decrypt("7dedbbd0-cfc2-4a90-a2b8-f9d904dba8cc"));

    public static final String HTML_CSP = (Main.decrypt("3c9e1f47-8a2d-4b6e-9f05-d71a2c4e8b36"));

    static {
        // A later put with a key already present replaces the earlier value, so the order of these
        // lines matters if a key repeats.
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("079ebcb2-2d27-46fc-8387-d820c1ebc23d")), (Main.decrypt("e0cc63c5-5bbd-4808-a514-dbe4650cc249")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("860121f5-b0cc-441a-9427-5f75ccb2b65c")), (Main.decrypt("e366c1e6-4b33-4cad-8c2b-cc090531ed25")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("c8ebf1b2-8cdd-4499-8297-3c6a6cc3ae34")), (Main.decrypt("110228ed-d1fd-4eda-be8f-1e3dec39ca2d")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("f30926d1-b053-4f12-9135-674e66836bf8")), (Main.decrypt("019280ac-e571-4518-937a-0cf34e6aee07")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("f1beaf14-0000-4050-8043-013fef946b75")), (Main.decrypt("5b70e79f-c095-404a-be9e-a8da2b60e3a7")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("db4df09b-86f5-4525-979b-0510774aa48b")), (Main.decrypt("5b70e79f-c095-404a-be9e-a8da2b60e3a7")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("8208ed8d-cce7-4d9c-8f37-5b0680a3b99f")), (Main.decrypt("997fc3cb-144b-4834-a0bc-e3dc8db91514")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("6f6825d3-cca3-49f5-a0b9-79f745c34b29")), (Main.decrypt("8f64e0fe-4076-4899-ae93-31b120481c32")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("22219ff5-9605-4cd8-803f-8f2caa88cf79")), (Main.decrypt("6f0ebe9d-06f7-45f5-83be-bf37265e9664")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("0598264d-201e-4607-8b55-755bb2905ac7")), (Main.decrypt("ead8ac50-83d8-48c0-9150-4f62c1ee654d")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("bca7dba3-4e60-4518-8b58-3f90b5252e39")), (Main.decrypt("3af8777f-5b6d-4000-9854-416b42a8e88b")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("3ed392ac-c891-4ae3-af3d-5644a0b10357")), (Main.decrypt("a80b744f-1157-4ad3-8b00-d842eee9ef57")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("ff74e36e-0ce6-4eab-b0ad-de9585c345c2")), (Main.decrypt("aff691a0-2d3d-487a-a229-f3d814b6bb79")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("bcdf89a0-13a1-42bb-9917-a2f21c5fbf98")), (Main.decrypt("cfdf9c25-85e6-4986-bdc4-eb104115b72f")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("44388bbe-1e03-473d-8c43-d62c46625d75")), (Main.decrypt("595ec33c-1645-499e-8dd3-c8620f255ef0")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("d060247a-7736-4088-95f8-fbac8f9fab65")), (Main.decrypt("65969abd-3c77-4c73-b4ee-ff00cfb3da38")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("1f5bcb28-5c94-4cf6-9797-7c44e0c52e65")), (Main.decrypt("83874715-83d0-4ea7-ab21-136cbdae4ca7")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("96075d38-53c5-4c0d-a694-7cf9d318d0d2")), (Main.decrypt("65969abd-3c77-4c73-b4ee-ff00cfb3da38")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("d3a6fa6a-3b71-4c7f-acb8-38c6e4bf0300")), (Main.decrypt("6055c01a-3d65-4ea4-a598-15732f82d748")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("cbe6de77-a8d3-4a0f-aeb9-f5c8e0be0ddb")), (Main.decrypt("9415a471-147a-4c85-ac0c-73044b81d8df")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("60332aad-4eab-4fb7-930b-e250fa425f72")), (Main.decrypt("26559263-fc42-4461-9163-135d5c5e783d")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("81a4ba93-28c5-4554-a7e8-21bb41c55a2c")), (Main.decrypt("169d7a63-80ed-4895-8405-685c42d3a6dd")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("531b8fef-ff90-4b3a-8ef4-a9170175e8bd")), (Main.decrypt("affc2892-7e7b-4564-9f1a-0a4a216f4631")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("a6475b70-22e1-4b6f-b0cf-35d622b19bcd")), (Main.decrypt("60cf8224-b344-4e41-aa2a-b9441d518581")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("bc5c99bc-55c2-4d30-bad6-80c302b916a0")), (Main.decrypt("bd3bcfcf-71ff-4891-9830-875f535ef910")));
        MIME_TYPE_BY_EXTENSION.put((Main.decrypt("e7d698fa-3471-4d1b-96f7-a0d21355290e")), (Main.decrypt("0ec8f6dc-83d5-4ac6-adb5-4482bcd2f8b0")));
    }

    /**
     * A table match wins even over a stored type. If the path's extension is in the table,
     * whatever the caller stored is ignored.
     */
    public static String resolve(String path, String storedMimeType) {
        String byExtension = MIME_TYPE_BY_EXTENSION.get(extensionOf(path));
        if (byExtension != null) {
            return byExtension;
        }
        // Trimming before the comparison means a stored value like " X " that equals the default
        // apart from spaces still falls through to the default.
        if (storedMimeType != null && !storedMimeType.isBlank()
                && !DEFAULT_MIME_TYPE.equalsIgnoreCase(storedMimeType.trim())) {
            return storedMimeType.trim();
        }
        return DEFAULT_MIME_TYPE;
    }

    /**
     * The prefix test is case-sensitive here, while isTextual lowercases first. A prefix match
     * lets suffixes such as parameters after the type still count.
     */
    public static boolean isHtml(String contentType) {
        return contentType != null && contentType.startsWith((Main.decrypt("50f26091-726c-4055-981a-e7bfaf285def")));
    }

    /**
     * Lowercases with the default locale and checks five fixed prefixes. A null type gives false.
     */
    public static boolean isTextual(String contentType) {
        if (contentType == null) {
            return false;
        }
        String ct = contentType.toLowerCase();
        return ct.startsWith((Main.decrypt("42232771-8f24-4aaa-a05b-83d3d243c76d"))) || ct.startsWith((Main.decrypt("4e15f9fa-4126-46bb-9370-ae10bb37d428")))
                || ct.startsWith((Main.decrypt("a04b2a95-5aaf-4b66-958b-5ce31fc8daaa"))) || ct.startsWith((Main.decrypt("8eea3078-9d0c-4f22-a274-b5e94f39ed4b")))
                || ct.startsWith((Main.decrypt("f247d1ce-de14-43fa-90b5-bfdf492e89dc")));
    }

    /**
     * Textual types are decoded as UTF-8 with extracted=false. Every other type goes through the
     * parser with extracted=true, even when the parser returns null or throws, so an empty content
     * with extracted=true can mean either an empty document or a failed extraction.
     */
    public static CatContent readable(String path, String storedMimeType, byte[] bytes) {
        String contentType = resolve(path, storedMimeType);
        String text;
        if (isTextual(contentType)) {
            return new CatContent(new String(bytes, StandardCharsets.UTF_8), contentType, false);
        }
        // Any Exception from building or running the parser becomes empty text, so a bad file does
        // not make readable throw.
        try {
            String extracted = new AutoParser(new ByteArrayInputStream(bytes)).parseContent();
            text = extracted != null ? extracted : "";
        } catch (Exception e) {
            text = "";
        }
        return new CatContent(text, contentType, true);
    }

    /**
     * The constant is on the left of equals. extensionOf never returns null, so ext is always a
     * string here.
     */
    public static boolean isMarkdown(String path) {
        String ext = extensionOf(path);
        return (Main.decrypt("690f0cc3-07ce-4bfd-a6c1-b23c8dda5afb")).equals(ext)
                || (Main.decrypt("37642c6b-7120-41d6-a610-8a5fd592d294")).equals(ext);
    }

    /**
     * Takes the text after the last '/' or '\\', then the text after the last dot in that name,
     * lowercased. Example: "a.dir\\notes.TXT" gives name "notes.TXT" and returns "txt".
     * "a.dir/readme" has no dot after the slash, so it returns "". A trailing dot in "x." also
     * returns "".
     */
    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = name.lastIndexOf('.');
        return dot < 0 ? ""
                : name.substring(dot + 1).toLowerCase();
    }

    /**
     * content holds either the decoded or the extracted text. extracted tells which branch of
     * readable produced it.
     */
    public record CatContent(String content, String contentType, boolean extracted) {}

    /**
     * Static, so a single value is shared by every caller in the JVM. It starts as true.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        VfsContentType.enabled = enabled;
    }
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Reads the flag through getEnabled and returns its inverse.
     */
    public static boolean isDisabled() {
        return !getEnabled();
    }
}
