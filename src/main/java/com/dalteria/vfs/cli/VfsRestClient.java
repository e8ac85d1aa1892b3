/*
 * Sends the command-line shell's requests to the VFS server and turns the replies into Jackson
 * trees. A static block fills STRINGS with the header names, path suffixes, JSON keys and fallback
 * values used below, and this runs before any instance exists. The constructor joins the base URL
 * and builds one HttpClient. In insecure mode that client gets a TLS context built around
 * InsecureTrustManager. Each verb method goes through buildRequest, which adds query parameters
 * and the API key header, and then through send, which parses the body. upload builds on postJson,
 * while download reads raw bytes itself.
 */
package com.dalteria.vfs.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * HTTP client wrapping java.net.http.HttpClient.
 * Handles auth headers, base URL prefix, JSON serialization, and TLS configuration.
 */
public class VfsRestClient {

    /**
     * Kept because buildRequest asks it for the API key on every request.
     */
    private final VfsShellConfig config;
    private HttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;
    /**
     * Filled once by the static block; positions are fixed, so each index used below depends on
     * the order in which the block stores its chunks.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table
    static {
        // Sized for 24 entries, matching the highest index used, 23; storing a 25th chunk would
        // throw ArrayIndexOutOfBoundsException.
        String[] decoded = new String[24];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Each chunk is preceded by one char giving its length; the first length is preset here,
        // and later ones are read from encoded at pos.
        char chunkLength = '\b';
        int pos = -1;
        outer:
        while (true) {
            // Decoding runs in two passes over two encoded runs: stage -1 uses seed 87, and when
            // its run ends the loop reloads, sets stage 0 with seed 82, and on finishing stores
            // the table and leaves.
            int seed = 87;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    // When every char of the chunk has been transformed, the result is interned
                    // and appended, and pos jumps past the chunk to the next length char.
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\f';
                                pos = -1;
                                break;
                        }
                        seed = 82;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    // The key cycles every 7 chars by position and is mixed with the pass's seed;
                    // for example, index 8 takes key 125 (8 % 7 = 1), so with seed 87 the char is
                    // XORed with 87 ^ 125 = 42.
                    switch (index % 7) {
                        case 0:
                            key = 74;
                            break;
                        case 1:
                            key = 125;
                            break;
                        case 2:
                            key = 19;
                            break;
                        case 3:
                            key = 42;
                            break;
                        case 4:
                            key = 123;
                            break;
                        case 5:
                            key = 77;
                            break;
                        default:
                            key = 119;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }

    /**
     * Throws only in insecure mode, if SSLContext.getInstance does not know the protocol name or
     * if init fails.
     */
    public VfsRestClient(VfsShellConfig config) throws Exception {
        this.config = config;
        // Joined once here; buildRequest appends each path straight after it with no separator, so
        // paths must fit this suffix.
        this.baseUrl = config.getServer() + STRINGS[5];

        HttpClient.Builder clientBuilder = HttpClient.newBuilder();

        // The trust manager receives this client, and SecureRandom seeds the TLS context.
        if (config.isInsecure()) {
            // Trust all certificates when insecure mode is on
            SSLContext sslContext = SSLContext.getInstance(STRINGS[17]);
            sslContext.init(null, new TrustManager[] {
                new InsecureTrustManager(this)
            }, new SecureRandom());
            clientBuilder.sslContext(sslContext);

            // System.setProperty changes the whole JVM, so other HTTP code in the same process
            // sees this setting too, and it stays set after this client is gone.
            System.setProperty(STRINGS[11], STRINGS[10]);
        }

        // One client is built here and reused by every request this object sends.
        this.httpClient = clientBuilder.build();
    }

    // ---- HTTP Methods ----

    public JsonNode get(String path, Map<String, String> queryParams) throws Exception {
        HttpRequest request = buildRequest(path, queryParams)
            .GET()
            .build();
        return send(request);
    }

    public JsonNode postJson(String path, Map<String, String> queryParams, Object body) throws Exception {
        // A null body sends a fixed text from the table instead of serializing null.
        String json = body != null ? mapper.writeValueAsString(body) : STRINGS[15];
        HttpRequest request = buildRequest(path, queryParams)
            .header(STRINGS[22], STRINGS[4])
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();
        return send(request);
    }

    public JsonNode putJson(String path, Map<String, String> queryParams, Object body) throws Exception {
        // As in postJson, a null body is replaced with a table entry, here a different index.
        String json = body != null ? mapper.writeValueAsString(body) : STRINGS[13];
        HttpRequest request = buildRequest(path, queryParams)
            .header(STRINGS[8], STRINGS[6])
            .PUT(HttpRequest.BodyPublishers.ofString(json))
            .build();
        return send(request);
    }

    public JsonNode delete(String path, Map<String, String> queryParams) throws Exception {
        HttpRequest request = buildRequest(path, queryParams)
            .DELETE()
            .build();
        return send(request);
    }

    // ---- File Operations ----

    public JsonNode upload(String volume, String destPath, Path localFile, boolean analyze) throws Exception {
        // The whole file is read into memory and Base64-encoded, so the request is about 4/3 of
        // the file size: a 3,000-byte file becomes a 4,000-char field.
        byte[] content = Files.readAllBytes(localFile);
        String base64Content = Base64.getEncoder().encodeToString(content);
        String contentType = guessContentType(localFile);

        ObjectNode body = mapper.createObjectNode();
        body.put(STRINGS[14], destPath);
        body.put(STRINGS[18], base64Content);
        body.put(STRINGS[0], contentType);

        // Map.of rejects null keys and values with NullPointerException, so volume must be
        // non-null here even though buildRequest would skip a null value.
        Map<String, String> params = Map.of(STRINGS[12], volume, STRINGS[3], String.valueOf(analyze));
        return postJson(STRINGS[9], params, body);
    }

    /**
     * Returns the number of bytes written, and holds the whole reply body in memory before writing
     * it.
     */
    public long download(String volume, String vfsPath, Path localDest) throws Exception {
        Map<String, String> params = Map.of(STRINGS[21], volume, STRINGS[19], vfsPath);
        HttpRequest request = buildRequest(STRINGS[20], params)
            .GET()
            .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Only status 200 counts as success; any other code, including other 2xx codes, raises
        // IOException with the status appended, and localDest is left untouched.
        if (response.statusCode() == 200) {
            // Files.write with no options creates localDest or truncates an existing file before
            // writing.
            Files.write(localDest, response.body());
            return response.body().length;
        }
        throw new IOException(STRINGS[2] + response.statusCode());
    }

    // ---- Internal Helpers ----

    private HttpRequest.Builder buildRequest(String path, Map<String, String> queryParams) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        // A null or empty map adds nothing; entries with a null value are skipped, and keys and
        // values are URL-encoded as UTF-8 through urlEncode.
        if (queryParams != null && !queryParams.isEmpty()) {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (entry.getValue() != null) {
                    params.append(params.length() == 0 ? "" : "")
                        .append(urlEncode(entry.getKey()))
                        .append("")
                        .append(urlEncode(entry.getValue()));
                }
            }
            url.append(params);
        }
        // Every request carries the API key header; HttpRequest.Builder.header rejects a null
        // value, so config.getApiKey() must return non-null.
        return HttpRequest.newBuilder()
            .uri(URI.create(url.toString()))
            .header(STRINGS[7], config.getApiKey());
    }

    private JsonNode send(HttpRequest request) throws Exception {
        // The status code is not checked: an error reply with a JSON body is returned like a
        // success, so callers must inspect the tree, and a non-JSON body makes readTree throw.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.body() != null && !response.body().isEmpty()) {
            return mapper.readTree(response.body());
        }
        // An empty body yields an object holding only the status under a table key, so a 204 reply
        // becomes a one-field object with value 204.
        return mapper.createObjectNode().put(STRINGS[1], response.statusCode());
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String guessContentType(Path file) {
        try {
            // probeContentType returns null when the platform cannot tell the type; that case and
            // any exception each fall back to a table value.
            String type = Files.probeContentType(file);
            return type != null ? type : STRINGS[16];
        } catch (Exception e) {
            return STRINGS[23];
        }
    }
}
