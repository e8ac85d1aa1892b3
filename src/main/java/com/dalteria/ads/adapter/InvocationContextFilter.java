/*
 * Makes the current request reachable from any code on the same thread. init keeps the servlet
 * context, and doFilter bundles it with the request and response into an InvocationContext held in
 * a ThreadLocal. getInvocationContext reads it back while the rest of the chain runs.
 */
package com.dalteria.ads.adapter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class InvocationContextFilter implements Filter {

    private static final ThreadLocal currentContext = new ThreadLocal();

    /**
     * Returns null on a thread that is not inside doFilter.
     */
    public static InvocationContext getInvocationContext() {
        return (InvocationContext) currentContext.get();
    }

    private ServletContext servletContext;

    
    public void init(FilterConfig filterConfig) throws ServletException {
        this.servletContext = filterConfig.getServletContext();
    }

    
    public void destroy() {
        this.servletContext = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see jakarta.servlet.Filter#doFilter(jakarta.servlet.ServletRequest,
     * jakarta.servlet.ServletResponse, jakarta.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {

        // The casts mean a non-HTTP request or response throws ClassCastException before anything
        // is stored.
        currentContext.set(new InvocationContext(servletContext,
                (HttpServletRequest) request, (HttpServletResponse) response));

        try {
            filterChain.doFilter(request, response);
        } finally {
            // Removing in finally, even when the chain throws, stops a pooled thread from carrying
            // this request's context into a later, unrelated request.
            currentContext.remove();
        }

    }
}
