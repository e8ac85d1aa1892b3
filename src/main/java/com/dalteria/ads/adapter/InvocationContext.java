/*
 * Bundles the servlet context, request and response of one call so they travel as one value.
 * InvocationContextFilter builds one per request and keeps it for the current thread.
 */
package com.dalteria.ads.adapter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class InvocationContext {
	private ServletContext servletContext;
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;

    /**
     * @param servletContext
     * @param httpRequest
     * @param httpResponse
     */
    public InvocationContext(ServletContext servletContext,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) {

        // The three references are set only here and have no setters, so an instance keeps the
        // same request and response for its whole life. Null arguments are stored as given.
        this.servletContext = servletContext;
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
    }

    /**
     * @return the servletContext
     */
    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * @return the httpRequest
     */
    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    /**
     * @return the httpResponse
     */
    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

}
