/*
 * Intercepts servlet requests and, when an init parameter switches routing on, forwards three
 * kinds of request to a configured base URL under a new path, each kind matched by a URL fragment
 * and an HTTP method. It then relays the upstream status, headers and body back to the client.
 * Settings are read once in init, so init must run before doFilter, and forwardRequest builds a
 * fresh HTTP client from those settings for each forwarded call. Requests matching no rule, and
 * all requests while routing is off, pass through the normal filter chain. Parameter names, path
 * fragments, method names and log messages all come from the lookupStrings table filled by the
 * static initializer.
 */
package com.dalteria.searchai.chatbot;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.ssl.SSLContextBuilder;

public class ChatBotRequestRoutingFilter implements Filter {
    /**
     * Both loggers are looked up through lookupStrings, which the static initializer fills before
     * any instance field is set.
     */
    private SBLogger errorLogger = LogManager.getLogger(lookupStrings[0]);
    private SBLogger infoLogger = LogManager.getLogger(lookupStrings[11]);
    /**
     * Base URL that each rewritten path is appended to; it stays null if the init parameter is
     * absent.
     */
    private String targetBaseUrl;
    /**
     * Pool limits and millisecond timeouts parsed in init and applied to each client that
     * createHttpClient builds.
     */
    private int maxConnTotal;
    private int maxConnPerRoute;
    private int connectTimeout;
    private int socketTimeout;
    /**
     * Only init can set this to true, and only when the routing parameter is a value
     * Boolean.parseBoolean accepts, such as "true" or "TRUE"; any other value leaves routing off.
     */
    private boolean routingEnabled=false;
    private static final String[] lookupStrings;

    // Decodes the string table: length-prefixed chunks, each XOR-masked with a key and a 7-entry pattern
    static {
        // Room for 22 entries; count advances once per chunk across both passes.
        String[] strings = new String[22];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 7;
        int pos = -1;
        int key = 55;
        boolean secondPart = false;
        while (true) {
            pos++;
            // pos starts at -1 so the first pre-increment reads from index 0; later, pos points at
            // a length character and the increment skips it.
            char[] chunk = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chunk.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 24;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                // The mask for each character combines the pass key with its position in the
                // 7-step cycle; for example, at j = 0 in the first pass the character is XORed
                // with 55 ^ 23 = 32.
                chunk[j] = (char) (chunk[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chunk).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                // The character after each chunk gives the next chunk's length as its char code.
                chunkLength = data.charAt(pos);
                continue;
            }
            // The first pass switches to the second block, with key 60 and a first chunk length of
            // '2' (char code 50); running out of data in the second pass ends the loop.
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '2';
            pos = -1;
            key = 60;
            secondPart = true;
        }
        lookupStrings = strings;
    }

    public ChatBotRequestRoutingFilter() {
        // Routing starts off, so a filter whose init has not run passes every request through.
        this.routingEnabled=false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        targetBaseUrl = filterConfig.getInitParameter(lookupStrings[7]);
        // Each numeric parameter goes through Integer.parseInt, so a missing or non-numeric value
        // throws NumberFormatException out of init.
        maxConnTotal = Integer.parseInt(filterConfig.getInitParameter(lookupStrings[19]));
        maxConnPerRoute = Integer.parseInt(filterConfig.getInitParameter(lookupStrings[18]));
        connectTimeout = Integer.parseInt(filterConfig.getInitParameter(lookupStrings[12]));
        socketTimeout = Integer.parseInt(filterConfig.getInitParameter(lookupStrings[3]));
        String routingEnabledParam = filterConfig.getInitParameter(lookupStrings[1]);
        if (routingEnabledParam != null) {
            this.routingEnabled = Boolean.parseBoolean(routingEnabledParam);
        }
        // This check only chooses which messages are logged; it does not change routingEnabled.
        if(targetBaseUrl != null &&  !targetBaseUrl.isEmpty() && this.routingEnabled) {
            errorLogger.info(lookupStrings[17]+targetBaseUrl);
            infoLogger.info(lookupStrings[20]+targetBaseUrl);
        }else {
            infoLogger.info(lookupStrings[8]);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean isRouteEnabled = this.routingEnabled ? true : false;
        if (!isRouteEnabled) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String requestURL = httpRequest.getRequestURL().toString();
        String queryString = httpRequest.getQueryString();
        String method = httpRequest.getMethod();
        String newPath = null;
        // Rules are tried in order and the first match wins; the first and third rules use the
        // same method name, and the second appends the request's path info to its new path.
        if (requestURL.contains(lookupStrings[2]) && lookupStrings[21].equalsIgnoreCase(method)) {
            newPath = lookupStrings[13];
        } else if (requestURL.contains(lookupStrings[6]) && lookupStrings[14].equalsIgnoreCase(method)) {
            String lang = httpRequest.getPathInfo();
            newPath = lookupStrings[10] + lang;
        } else if (requestURL.contains(lookupStrings[15]) && lookupStrings[21].equalsIgnoreCase(method)) {
            newPath = lookupStrings[16];
        }
        boolean requestHandled = false;
        if (newPath != null) {
            // The URL is targetBaseUrl, then newPath, then the raw query string with nothing
            // inserted between them; when there is no query string, nothing is added.
            String fullTargetUrl = targetBaseUrl + newPath + (queryString != null ? "" + queryString : "");
            forwardRequest(fullTargetUrl, httpRequest, httpResponse);
            // Once a request is forwarded, the chain is not invoked, so later filters and the
            // servlet never see it.
            requestHandled = true;
        }
        if (!requestHandled) {
            chain.doFilter(request, response);
        }
    }
    private void forwardRequest(String targetUrl, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A new client and connection pool are built for every forwarded request and closed by
        // try-with-resources when it finishes.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            HttpUriRequestBase httpRequest;
            // Only the method named by lookupStrings[4] carries a body, streamed from the servlet
            // input with a null content type; every other method is sent as a GET.
            if (lookupStrings[4].equalsIgnoreCase(request.getMethod())) {
                httpRequest = new HttpPost(targetUrl);
                httpRequest.setEntity(new InputStreamEntity(request.getInputStream(), null));
            } else {
                httpRequest = new HttpGet(targetUrl);
            }
            copyRequestHeaders(request, httpRequest);
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                // Upstream headers and status are set before the body is written, because writing
                // the body can commit the response.
                for (Header header : httpResponse.getHeaders()) {
                    response.setHeader(header.getName(), header.getValue());
                }
                response.setStatus(httpResponse.getCode());
                // When the upstream response has no entity, only the status and headers are
                // returned.
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().writeTo(response.getOutputStream());
                }
            }
        } catch (Exception e) {
            // Any failure, including building the client, is logged and becomes a 500; if the
            // response is already committed, sendError throws IllegalStateException.
            errorLogger.error(lookupStrings[9], e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    private CloseableHttpClient createHttpClient() throws Exception {
        // The builder is given no key or trust material before build.
        SSLContext sslContext = new SSLContextBuilder()
                .build();
        // Pool limits and both timeouts come from the values init parsed.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                        .setSslContext(sslContext)
                        .build())
                .setMaxConnTotal(maxConnTotal)
                .setMaxConnPerRoute(maxConnPerRoute)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .setSocketTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                   .build())
                .build();
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
    }
    private void copyRequestHeaders(HttpServletRequest request, HttpUriRequestBase httpRequest) {
        // setHeader replaces any earlier value, and getHeader returns only the first value, so a
        // header sent with several values reaches the target with just its first.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // Every incoming header is copied except the one excluded header
            if (!headerName.equalsIgnoreCase(lookupStrings[5])) {
                httpRequest.setHeader(headerName, request.getHeader(headerName));
            }
        }
    }

    /**
     * Nothing needs releasing here because each client is closed inside forwardRequest.
     */
    @Override
    public void destroy() {
    }
}
