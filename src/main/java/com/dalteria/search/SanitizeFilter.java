/*
 * Wraps every request in a ParameterSanitizingRequest and passes that wrapper down the chain, so
 * later filters and servlets read parameters through it; init and destroy only log.
 */
package com.dalteria.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class SanitizeFilter implements Filter{
	/**
	 * This field initialiser can read strings because static initialisation finishes before any
	 * instance field is set.
	 */
	private SBLogger logger= LogManager.getLogger(strings[1]);

	public void destroy() {
		logger.info(strings[2]);		
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// The wrapper receives this filter as well as the original request.
		ParameterSanitizingRequest sanitizingRequest = new ParameterSanitizingRequest(this, (HttpServletRequest) request);
		chain.doFilter(sanitizingRequest, response);
	}
	/** Encoded string constants, decoded once when the class is loaded. */
	private static final String[] strings;
	public void init(FilterConfig fc) throws ServletException {
		logger.info(strings[0]);
	}
	
	static {
		char[] chars;
		// There is only one block, so no part flag is needed: the first segment is 22 chars, each
		// later length is the char after the previous segment, and the loop stops once position
		// reaches dataLength.
		int key = 45, t, dataLength = ("").length(), segmentLength = 22, count = 0, position = -1;
		String[] decoded = new String[3];
		String data = ("");
		while (true) {
			position++;
			chars = data.substring(position, position + segmentLength).toCharArray();
			for (t = 0; t < chars.length; ++t) {
				chars[t] ^= key ^ (t % 7 != 0 ? (t % 7 != 1 ? (t % 7 != 2 ? (t % 7 != 3 ? (t % 7 != 4 ? (t % 7 != 5 ? 81 : 125) : 112) : 78) : 47) : 73) : 49);
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}

}
