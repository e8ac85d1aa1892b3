/*
 * Builds a servlet request entirely in memory. The constructor wraps a dynamic proxy whose every
 * method answers an empty value, and the overrides supply the method, URL, path info, encoding and
 * body that callers set afterwards. The body is a byte array copied in setContent. getInputStream
 * and getReader each open a fresh stream over that array, so the body can be read more than once.
 * getReader decodes with the encoding given to setCharacterEncoding, or with ISO-8859-1 when none
 * is set. Scheme, remote host and remote address are fixed to loopback values.
 */
package com.dalteria.ads.adapter;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/**
 * A request that this server builds itself (to hand to its own ad services): method, URL, path info and
 * body as set; sent from the local host over "http". Everything else reads as empty.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private final String method;
    private final String url;
    private String pathInfo;
    private String characterEncoding;
    /**
     * Starts empty, so before setContent the content length reads 0 and both streams yield
     * nothing.
     */
    private byte[] content = new byte[0];

    public RequestWrapper(String method, String url) {
        // The wrapper superclass needs a real request to delegate to. The proxy supplies one, so
        // every accessor not overridden here answers empty instead of failing.
        super(blankRequest());
        this.method = method;
        this.url = url;
    }

    /** A request whose every accessor answers empty: null, 0, false or an empty collection. */
    private static HttpServletRequest blankRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(RequestWrapper.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        // Object methods are matched by name. Without this, the return-type rules
                        // below would answer false for equals, 0 for hashCode and null for
                        // toString, so the proxy would not even equal itself.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "blank request";
                        default: break;
                    }
                    // Primitive return types must get a boxed value, because a null returned for a
                    // primitive fails when the proxy unboxes it. Every remaining return type gets
                    // null.
                    Class<?> t = m.getReturnType();
                    if (t == boolean.class) return false;
                    if (t == int.class) return 0;
                    if (t == long.class) return 0L;
                    if (t == Enumeration.class) return Collections.emptyEnumeration();
                    if (t == Map.class) return Collections.emptyMap();
                    // Collection-typed accessors get an empty list.
                    if (Collection.class.isAssignableFrom(t)) return Collections.emptyList();
                    return null;
                });
    }

    public void setContent(byte[] content) {
        // Cloning keeps later changes to the caller's array out of the body. Null becomes an empty
        // body, so the length methods never see a null array.
        this.content = content == null ? new byte[0] : content.clone();
    }

    public void setPathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        return url;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(url);
    }

    @Override
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
        // Null passes the check and clears the encoding, so getReader falls back to ISO-8859-1. An
        // unsupported name throws before the field changes.
        if (env != null && !Charset.isSupported(env)) {
            throw new UnsupportedEncodingException(env);
        }
        this.characterEncoding = env;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public int getContentLength() {
        return content.length;
    }

    @Override
    public long getContentLengthLong() {
        return content.length;
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call wraps a new stream that starts at byte 0, so earlier reads do not consume the
        // body.
        return new DelegatingServletInputStream(new ByteArrayInputStream(content));
    }

    @Override
    public BufferedReader getReader() {
        Charset cs = characterEncoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(characterEncoding);
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), cs));
    }

    /** The scheme this server's own requests use: "http". */
    @Override
    public String getProtocol() {
        return "http";
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getRemoteHost() {
        return "localhost";
    }

    @Override
    public String getRemoteAddr() {
        return "127.0.0.1";
    }
}
