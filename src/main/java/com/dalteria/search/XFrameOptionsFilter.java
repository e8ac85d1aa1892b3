/*
 * Servlet filter that adds one response header, whose name and value come from stringTable, to
 * every response and then passes the request on down the chain. init only logs a message, and
 * destroy does nothing.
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
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class XFrameOptionsFilter implements Filter {
	public void destroy() {

	}

	/**
	 * The response is cast to HttpServletResponse, so a non-HTTP response throws
	 * ClassCastException here.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse sbResponse = (HttpServletResponse) response;
		// The header is added before the chain runs, so it is already present before downstream
		// code can commit the response; addHeader appends rather than replacing an existing value.
		sbResponse.addHeader(stringTable[2], stringTable[1]);
		chain.doFilter(request, sbResponse);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info(stringTable[0]);
	}
	/**
	 * Instance initializers run after the static block, so stringTable is filled before this
	 * logger name is read.
	 */
	private SBLogger logger = LogManager.getLogger(stringTable[3]);
	private static final String[] stringTable;

	// Decodes the encoded string table.
	static {
		String[] strings = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 30;
		int position = -1;
		int key = 22;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] item = data.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < item.length; i++) {
				int ch;
				switch (i % 7) {
					case 0: ch = 103; break;
					case 1: ch = 86; break;
					case 2: ch = 87; break;
					case 3: ch = 4; break;
					case 4: ch = 38; break;
					case 5: ch = 92; break;
					default: ch = 37; break;
				}
				// The mask is key ^ ch with ch chosen by index mod 7; for example index 0 uses 22
				// ^ 103 = 113.
				item[i] = (char) (item[i] ^ (key ^ ch));
			}
			strings[count++] = new String(item).intern();
			position += segmentLength;
			if (position < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = 15;
			position = -1;
			key = 72;
			lastPart = true;
		}
		stringTable = strings;
	}
}
