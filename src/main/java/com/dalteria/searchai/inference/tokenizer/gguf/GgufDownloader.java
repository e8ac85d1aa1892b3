/*
 * Fetches the header of a remote GGUF file into a local cache and returns the cached path. Both
 * entry points build a URL and a cache location from user, repository, revision and file, then
 * share fetch. fetch answers from the cache when it can; otherwise it feeds the response body to
 * GGUF.read through a BoundedCopyingChannel that has a temporary file as its sink and
 * MAX_HEADER_BYTES as its limit. The temporary file is moved into place only after GGUF.read
 * returns.
 */
package com.dalteria.searchai.inference.tokenizer.gguf;

import com.dalteria.searchai.inference.model.gguf.GGUF;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Fetches the header of a remote GGUF file (metadata and tensor table, where the tokenizer lives) into a local
 * cache; the tensor data is never downloaded. The cached file is a valid GGUF header for {@link GGUF#read(Path)}.
 */
final class GgufDownloader {
    /**
     * System property that overrides the cache root; without it the root is .cache/searchai/gguf
     * under user.home.
     */
    static final String CACHE_DIR_PROPERTY = "searchai.gguf.cache";
    /**
     * 512 << 20 bytes, which is 512 MiB.
     */
    private static final long MAX_HEADER_BYTES = 512L << 20;
    private static final String HUB_BASE = "https://huggingface.co/";
    private static final String MODELSCOPE_BASE = "https://modelscope.cn/models/";

    private final Path cacheDir;
    private final HttpClient client;

    private GgufDownloader(Path cacheDir, HttpClient client) {
        this.cacheDir = cacheDir;
        this.client = client;
    }

    static GgufDownloader create() {
        String dir = System.getProperty(CACHE_DIR_PROPERTY);
        Path cache = dir != null ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".cache", "searchai", "gguf");
        return new GgufDownloader(cache, HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build());
    }

    /** Header of {@code file} in a Hugging Face model repository. */
    Path downloadModel(String user, String repository, String revision, String file, boolean useCacheOnly,
                       boolean forceRefresh) throws IOException {
        String rev = revision == null ? "main" : revision;
        // User, repository and revision are percent-encoded, but file is appended as is, so it may
        // name a path inside the repository.
        return fetch("huggingface", HUB_BASE + enc(user) + "/" + enc(repository) + "/resolve/" + enc(rev) + "/" + file,
                user, repository, rev, file, useCacheOnly, forceRefresh);
    }

    /** Header of {@code file} in a ModelScope model repository. */
    Path downloadTokenizer(String user, String repository, String revision, String file, boolean useCacheOnly,
                           boolean forceRefresh) throws IOException {
        String rev = revision == null ? "master" : revision;
        return fetch("modelscope", MODELSCOPE_BASE + enc(user) + "/" + enc(repository) + "/resolve/" + enc(rev) + "/" + file,
                user, repository, rev, file, useCacheOnly, forceRefresh);
    }

    private Path fetch(String source, String url, String user, String repository, String revision, String file,
                       boolean useCacheOnly, boolean forceRefresh) throws IOException {
        // The same segments are used unencoded as path parts, for example
        // cacheDir/huggingface/u/r/main/model.gguf.
        Path target = cacheDir.resolve(source).resolve(user).resolve(repository).resolve(revision).resolve(file).normalize();
        // After normalize, a ".." that climbs out of cacheDir is rejected before any directory is
        // created.
        if (!target.startsWith(cacheDir.normalize())) {
            throw new IOException("File path escapes the cache directory: " + file);
        }
        // A cached file is returned unless forceRefresh is set; with both forceRefresh and
        // useCacheOnly set, the call always throws.
        if (Files.exists(target) && !forceRefresh) {
            return target;
        }
        if (useCacheOnly) {
            throw new IOException("Not cached: " + target);
        }
        Files.createDirectories(target.getParent());
        // The temporary file sits beside the target so that the atomic move stays on one file
        // store.
        Path partial = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".part");
        try {
            HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body(); OutputStream sink = Files.newOutputStream(partial)) {
                // Checked inside the try-with-resources, so a non-200 response still closes the
                // body and the output stream.
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode() + " for " + url);
                }
                GGUF.read(new BoundedCopyingChannel(Channels.newChannel(body), sink, MAX_HEADER_BYTES));
            }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading " + url, e);
        } finally {
            // After a successful move this finds nothing; after any failure it removes the partial
            // file, so no half-written target is left behind.
            Files.deleteIfExists(partial);
        }
    }

    private static String enc(String segment) {
        // URLEncoder writes a space as '+', which a path reads literally, so it is changed to %20:
        // "my model" gives "my%20model", and a literal '+' was already encoded as %2B.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
