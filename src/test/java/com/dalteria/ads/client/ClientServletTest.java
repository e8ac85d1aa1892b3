/*
 * Checks that a POST with no parameters gets an empty JSON object as its body, from a request
 * whose getters all answer null except the local port 8080.
 */
package com.dalteria.ads.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ClientServletTest {

    @Test
    void answersAFirstPageViewThatNamesNoPreviousAdvertisement() throws Exception {
        StringWriter body = new StringWriter();
        // Dynamic proxies stand in for the servlet objects, and any method other than the one
        // named returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getLocalPort") ? 8080 : null);
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(body) : null);
        new ClientServlet().doPost(req, res);
        assertEquals("{}", body.toString());
    }
}
