/*
 * Wraps a servlet request so that every parameter value and header value the application reads has
 * first passed through RestXSSFilter. Parameters are cleaned once into a cached map that the other
 * parameter methods read from. Headers are cleaned afresh on each call.
 */
package com.dalteria.web;

import com.dalteria.api.restjson.search.RestXSSFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request whose parameter values and header values are cleaned of markup (tags, scripts, event
 * handlers) before the application reads them.
 */
public class XSSRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Null until getParameterMap first builds it, then reused for the life of the request.
     */
    private Map<String, String[]> cleanParams;

    public XSSRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String name) {
        // Reads from the cleaned map, so when a name is sent twice the cleaned first value is
        // returned.
        String[] values = getParameterMap().get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = getParameterMap().get(name);
        // Returns a copy so that a caller cannot change the cached values.
        return values == null ? null : values.clone();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (cleanParams == null) {
            Map<String, String[]> out = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> e : super.getParameterMap().entrySet()) {
                // Cleans a copy, which leaves the wrapped request's own arrays unchanged.
                String[] values = e.getValue().clone();
                for (int i = 0; i < values.length; i++) {
                    values[i] = RestXSSFilter.cleanString(values[i]);
                }
                out.put(e.getKey(), values);
            }
            // The map is unmodifiable, so callers cannot alter what later lookups see.
            cleanParams = Collections.unmodifiableMap(out);
        }
        return cleanParams;
    }

    @Override
    public String getHeader(String name) {
        return RestXSSFilter.cleanString(super.getHeader(name));
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        Enumeration<String> headers = super.getHeaders(name);
        // The servlet API allows null here when the container denies access to headers.
        if (headers == null) {
            return null;
        }
        List<String> values = Collections.list(headers);
        return Collections.enumeration(RestXSSFilter.cleanList(values));
    }
}
