/*
 * Wraps each HTTP request in an AuthRequestWrapper built around a new empty TreeMap and passes the
 * wrapper, together with the unchanged response, down the chain. The static block sets loggerName
 * when the class loads, before init hands that name to LogManager.
 */
package com.dalteria.saml;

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
import java.util.TreeMap;

public class SAMLAuthFilter implements Filter {

    private SBLogger logger = null;
    private static final String loggerName;

    // Decodes the logger name
    static {
        char[] chars = "".toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 7) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 84;
                    break;
                case 4:
                    key = 35;
                    break;
                case 5:
                    key = 52;
                    break;
                default:
                    key = 127;
                    break;
            }
            // Each char is XORed with 54 ^ key, where the key cycles through seven values by
            // index; for example j = 0 uses key 48, giving mask 54 ^ 48 = 6.
            chars[j] = (char) (chars[j] ^ (54 ^ key));
        }
        loggerName = new String(chars).intern();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.logger = LogManager.getLogger(loggerName);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // These casts make doFilter throw ClassCastException for any non-HTTP request or response.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // A fresh map for each call, so no map state is shared between requests or threads.
        TreeMap headers = new TreeMap<>();

        chain.doFilter(new AuthRequestWrapper(httpRequest, headers), httpResponse);
    }

    @Override
    public void destroy() {
    }
}
