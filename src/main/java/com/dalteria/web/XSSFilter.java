/*
 * Wraps each incoming request in an XSSRequestWrapper and passes the wrapper, not the original
 * request, down the filter chain, so later filters and servlets read through it. A static block
 * fills the string table that supplies the logger name and the init message.
 */
package com.dalteria.web;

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

/**
 * To Detect the XSS attacks
 */
public class XSSFilter implements Filter {

	/**
	 * Static initialization has filled STRINGS before any instance field initializer runs, so this
	 * index is already set.
	 */
	private SBLogger logger = LogManager.getLogger(XSSFilter.STRINGS[1]);

	private static final String[] STRINGS;

	static {
		// the string table is packed, each chunk prefixed by its length
		String[] strings = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0015';
		int offset = -1;
		// Each pass unmasks one chunk, then reads the next chunk's length from the char just after
		// it; the loop stops once the offset reaches the packed length.
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
					case 0:
						key = 18;
						break;
					case 1:
						key = 88;
						break;
					case 2:
						key = 108;
						break;
					case 3:
						key = 49;
						break;
					case 4:
						key = 73;
						break;
					case 5:
						key = 113;
						break;
					default:
						key = 120;
						break;
				}
				chars[index] = (char) (chars[index] ^ (16 ^ key));
			}
			strings[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		STRINGS = strings;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		logger.info(STRINGS[0]);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		// The cast assumes an HTTP request; any other ServletRequest throws ClassCastException.
		HttpServletRequest request = (HttpServletRequest) servletRequest;

		XSSRequestWrapper xssRequestWrapper = new XSSRequestWrapper(request);

		filterChain.doFilter(xssRequestWrapper, servletResponse);
	}

	@Override
	public void destroy() {

	}
}
