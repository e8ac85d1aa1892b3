package com.dalteria.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XSSRequestWrapperTest {

    @Test
    void parametersAndHeadersLoseTheirMarkup() {
        Map<String, String[]> params = Map.of("q", new String[]{"<script>alert(1)</script>news", "\"exact phrase\""});
        HttpServletRequest raw = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                    case "getParameterMap" -> params;
                    case "getHeader" -> "<img src=x onerror=alert(1)>agent";
                    default -> null;
                });
        XSSRequestWrapper req = new XSSRequestWrapper(raw);
        assertEquals("news", req.getParameter("q"));
        assertArrayEquals(new String[]{"news", "\"exact phrase\""}, req.getParameterValues("q"));
        assertNull(req.getParameter("missing"));
        assertEquals("agent", req.getHeader("User-Agent"));
        assertEquals("<script>alert(1)</script>news", params.get("q")[0]);
    }
}
