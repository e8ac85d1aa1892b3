/*
 * Signs outgoing Apache HttpClient requests with AWS Signature Version 4 using the SDK v2
 * Aws4Signer. For each request, process rebuilds it as an SdkHttpFullRequest from the method, a
 * URI from buildUri and all but a few excluded headers. It buffers any body and swaps in an
 * equivalent entity, signs with freshly resolved credentials, and copies selected signed headers
 * back onto the original request. Header names and message fragments come from a string table
 * filled once by the static initializer.
 */
package com.dalteria.index;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HttpContext;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.signer.Aws4Signer;
import software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.regions.Region;

/**
 * HTTP client request interceptor that signs the request
 */
public class AwsSdk2SigningInterceptor implements HttpRequestInterceptor {

    /**
     * Credentials are resolved again on every call to process, so a provider that rotates keys is
     * picked up per request.
     */
    private final AwsCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final Region region;
    /**
     * A single signer instance is created per interceptor and reused for every request it signs.
     */
    private final Aws4Signer signer = Aws4Signer.create();

    /**
     * No argument is checked here; a null only surfaces later, when process uses it.
     */
    public AwsSdk2SigningInterceptor(String serviceName, AwsCredentialsProvider credentialsProvider, Region region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        this.region = region;
    }

    /**
     * Process a request, signing it with sigv4
     *
     * @param request the http request to sign
     * @param context the context of the http call
     * @throws IOException if the request cannot be processed
     */
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        String method = request.getRequestLine().getMethod();
        // The signer needs an absolute URI, because the host forms part of what is signed.
        URI uri = buildUri(request, context);
        SdkHttpFullRequest.Builder httpFullRequest = SdkHttpFullRequest.builder()
                .method(SdkHttpMethod.fromValue(method)).uri(uri);
        Header[] headers = request.getAllHeaders();
        for (Header header : headers) {
            String headerName = header.getName();
            // some headers are left out of the request that gets signed
            if (!headerName.equalsIgnoreCase(strings[4])
                    && !headerName.equalsIgnoreCase(strings[8])
                    && !headerName.equalsIgnoreCase(strings[7])
                    && !headerName.equalsIgnoreCase(strings[11])
                    && !headerName.equalsIgnoreCase(strings[1])
                    && !headerName.equalsIgnoreCase(strings[6])) {
                httpFullRequest.putHeader(headerName, header.getValue());
            }
        }
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest httpEntityEnclosingRequest =
                    (HttpEntityEnclosingRequest) request;
            HttpEntity entity = httpEntityEnclosingRequest.getEntity();
            if (entity != null) {
                // The body is read fully into memory so the signer can hash it; the original
                // entity's stream may be readable only once, so the same bytes must also be
                // re-sent.
                byte[] body = entity.getContent().readAllBytes();
                httpFullRequest.contentStreamProvider(() -> new ByteArrayInputStream(body));
                // A replacement entity over the same bytes keeps the request sendable after the
                // original stream has been drained.
                BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
                basicHttpEntity.setContent(new ByteArrayInputStream(body));
                // A length is set only when the original declared one; an unknown length of -1
                // stays unknown because BasicHttpEntity defaults to -1.
                if (entity.getContentLength() >= 0) {
                    basicHttpEntity.setContentLength(body.length);
                }
                if (entity.getContentType() != null) {
                    basicHttpEntity.setContentType(entity.getContentType().getValue());
                }
                httpEntityEnclosingRequest.setEntity(basicHttpEntity);
            }
        }
        // Any failure from the credentials provider propagates out of process unchanged.
        Aws4SignerParams signerParams = Aws4SignerParams.builder()
                .signingName(this.serviceName)
                .signingRegion(this.region)
                .awsCredentials(this.credentialsProvider.resolveCredentials())
                .build();
        // Only the headers of the signed copy are used; the original request keeps its own URI and
        // body.
        Map<String, List<String>> signedHeaders = signer.sign(httpFullRequest.build(), signerParams).headers();
        for (Map.Entry<String, List<String>> headerGroup : signedHeaders.entrySet()) {
            String headerKey = headerGroup.getKey();
            // Only headers that match one exact name or either of two prefixes are copied back,
            // and each existing one is removed first so no stale duplicate is sent alongside the
            // new values.
            if (headerKey.equalsIgnoreCase(strings[2]) ||
                    headerKey.startsWith(strings[3]) ||
                    headerKey.startsWith(strings[5])) {
                request.removeHeaders(headerKey);
                for (String headerValue : headerGroup.getValue()) {
                    request.addHeader(headerKey, headerValue);
                }
            }
        }
    }

    /**
     * Build the request URI from http request and context
     *
     * @param request the http request
     * @param context the http context
     * @return the URI request
     * @throws IOException in the case of a URI build error
     */
    private URI buildUri(HttpRequest request, HttpContext context) throws IOException {
        try {
            // The target host is taken from the context; when it is absent, the request-line URI
            // is used as it stands.
            HttpHost host = (HttpHost) context.getAttribute(strings[10]);
            String rawPath = request.getRequestLine().getUri();
            if (host != null) {
                StringBuilder uri = new StringBuilder();
                uri.append(host.getSchemeName())
                        .append(strings[9])
                        .append(host.getHostName());
                int port = host.getPort();
                // HttpHost reports -1 when no port is set, so the port is appended only when
                // positive; for example, port 9200 yields the host name followed by ":9200".
                if (port > 0) {
                    uri.append(':').append(port);
                }
                if (!rawPath.startsWith("")) {
                    uri.append('/');
                }
                uri.append(rawPath);
                return URI.create(uri.toString());
            }
            return URI.create(rawPath);
        } catch (IllegalArgumentException ex) {
            // URI.create throws IllegalArgumentException on a malformed path; wrapping it as
            // IOException keeps within the exceptions process declares.
            throw new IOException(strings[0] + ex.getMessage(), ex);
        }
    }

    /**
     * Filled once at class load and read by fixed index in process and buildUri.
     */
    private static final String[] strings;
    // decodes the string table from two packed segments
    static {
        String[] decoded = new String[12];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int position = -1;
        int key = 70;
        boolean lastSegment = false;
        // Each pass takes one chunk whose length comes from the character after the previous
        // chunk, and XORs every character with the segment key combined with a mask that cycles
        // every seven positions. After the first segment it switches to the second, with its own
        // key, and then stops.
        while (true) {
            position++;
            char[] c = packed.substring(position, position + chunkLength).toCharArray();
            for (int a = 0; a < c.length; a++) {
                int mask;
                switch (a % 7) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                c[a] = (char) (c[a] ^ (key ^ mask));
            }
            // Interning lets equal decoded names share one String instance.
            decoded[index++] = new String(c).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0010';
            position = -1;
            key = 52;
            lastSegment = true;
        }
        strings = decoded;
    }
}
