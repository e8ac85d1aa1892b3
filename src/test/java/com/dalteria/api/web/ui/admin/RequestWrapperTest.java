/*
 * Checks that the reader of a RequestWrapper yields the body taken from the request's input
 * stream, not from the request's own reader.
 */
package com.dalteria.api.web.ui.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestWrapperTest {

    @Test
    void readerReturnsTheCopiedBody() throws Exception {
        byte[] body = "{\"username\":\"anna\"}".getBytes(StandardCharsets.UTF_8);
        // The proxied request offers the JSON bytes only through getInputStream and gives an empty
        // reader, so the line read can only come from a copy of the stream.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                    case "getInputStream" -> new ServletInputStreamWrapper(body);
                    case "getReader" -> new BufferedReader(new StringReader(""));
                    case "getCharacterEncoding" -> "UTF-8";
                    default -> null;
                });

        RequestWrapper wrapper = new RequestWrapper(request);

        assertEquals("{\"username\":\"anna\"}", wrapper.getReader().readLine());
    }
}
