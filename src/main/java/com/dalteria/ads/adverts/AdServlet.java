/*
 * Intercepts the standard servlet dispatch to store each request's local port in a shared static
 * string before the usual per-method handling runs.
 */
package com.dalteria.ads.adverts;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the advertisement administration; it records the local port the server answers on, which
 * the ad requests the server sends to itself use.
 */
@SuppressWarnings("serial")
public class AdServlet extends HttpServlet {

    /** The local port of the last request served (null before the first). */
    public static String SERVERPORT_STRING;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set before super.service, so the port is already recorded while this request's own
        // handler runs. Each request overwrites the value.
        SERVERPORT_STRING = String.valueOf(request.getLocalPort());
        super.service(request, response);
    }
}
