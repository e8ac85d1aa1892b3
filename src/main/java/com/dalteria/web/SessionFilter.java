/*
 * Routes each request by its in-application path, and every request it lets through is wrapped in
 * XSSRequestWrapper. One prefix from the urls table passes regardless of the ready flag; five
 * others pass only once BaseWinkAPIController reports ready. Any other request is forwarded to a
 * target from the table, chosen by whether an HTTP session exists and, when ready, whether it
 * holds a given attribute. Before ready, any existing session is enough to pass. The prefixes,
 * targets and attribute name are unpacked at class load.
 */
package com.dalteria.web;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Servlet Filter implementation class SessionFilter
 */
public class SessionFilter implements Filter {

	private static final String[] urls;

	// string table, unpacked once at class load
	static {
		// Same unpacking scheme as in CustomCollectionController, with its own first lengths, keys
		// and masks; the two blocks must yield exactly nine entries.
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0012';
		int pos = -1;
		int key = 56;
		boolean lastBlock = false;
		while (true) {
			pos++;
			decoded[count++] = decode(packed.substring(pos, pos + partLength), key);
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = '\f';
			pos = -1;
			key = 1;
			lastBlock = true;
		}
		urls = decoded;
	}

	private static String decode(String part, int key)
	{
		char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 98;
					break;
				case 3:
					mask = 15;
					break;
				case 4:
					mask = 46;
					break;
				case 5:
					mask = 120;
					break;
				default:
					mask = 83;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException,
			IOException
	{
		boolean ready = BaseWinkAPIController.isReady();
		HttpServletRequest req = (HttpServletRequest) request;
		// getSession(false) only looks up an existing session and never creates one, so null means
		// the client has none yet.
		HttpSession session = req.getSession(false);

		String requestPath = requestPath(req);

		// Checked first and the only prefix that does not depend on the ready flag.
		boolean isURL = requestPath.startsWith(urls[7]);
		if(isURL){
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}
		isURL = requestPath.startsWith(urls[3]);
		if(ready && isURL){
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}
		isURL = requestPath.startsWith(urls[6]);
		if(ready && isURL){
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}
		
		isURL = requestPath.startsWith(urls[4]);		
		if(ready && isURL)
		{
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}
		
		isURL = requestPath.startsWith(urls[2]);		
		if(ready && isURL)
		{
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}
				
		isURL = requestPath.startsWith(urls[8]);		
		if(ready && isURL)
		{
			chain.doFilter(new XSSRequestWrapper(req), response);
			return;
		}

		// Reached only when no prefix matched; before ready, a session passes without any
		// attribute check.
		if(!ready)
		{
			if(session == null)
			{
				req.getRequestDispatcher(urls[0]).forward(req, response);
			}
			else
			{
				chain.doFilter(new XSSRequestWrapper(req), response);
			}
			return;
		}
				
		// no session yet: forward
		if(session == null)
		{
			// A missing session goes to urls[1], while a session lacking the attribute goes to
			// urls[0].
			req.getRequestDispatcher(urls[1]).forward(req, response);
		}
		else
		{
			// session without the expected attribute: forward
			Object sessionAttribute = session.getAttribute(urls[5]);
			if(sessionAttribute==null)
			{
				req.getRequestDispatcher(urls[0]).forward(req, response);
			}
			else
			{
				// attribute is set, accept the request
				chain.doFilter(new XSSRequestWrapper(req), response);
			}
		}
		
		return;
	}

	/**
	 * Decoded request path inside the application (servlet path and path info),
	 * without context path, path parameters or query string.
	 */
	private static String requestPath(HttpServletRequest req)
	{
		String servletPath = req.getServletPath();
		String pathInfo = req.getPathInfo();
		StringBuilder path = new StringBuilder();
		// Either part can be null depending on how the servlet is mapped, so each is appended only
		// when present.
		if(servletPath != null)
		{
			path.append(servletPath);
		}
		if(pathInfo != null)
		{
			path.append(pathInfo);
		}
		return path.toString();
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
	}

}
