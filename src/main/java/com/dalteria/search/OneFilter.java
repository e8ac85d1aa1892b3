/*
 * Proxies requests whose URL contains any init parameter name. The matching parameter's value,
 * followed by the query string, becomes a target URL; that URL is fetched and, on HTTP 200, its
 * body is copied into this response. A request with no match goes down the chain unchanged. After
 * either path, the filter may set the URLUTF8Encoder flag to the inverse of the value read at the
 * start of the call, depending on SBLogger.getStrings(). init must run before doFilter because the
 * loop reads filterConfig.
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
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

public class OneFilter implements Filter{

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		boolean encodingState=URLUTF8Encoder.isDisabled();
		String userString="";
		String passwordString="";
		HttpServletRequestWrapper req= new HttpServletRequestWrapper((HttpServletRequest)request);
		HttpServletResponseWrapper res = new HttpServletResponseWrapper((HttpServletResponse)response);
		String url= req.getRequestURL().toString();		
		boolean isMatched= false;
		// Parameters are tried in the order the enumeration yields them, and the break below means
		// only the first match is used.
		for (Enumeration e= filterConfig.getInitParameterNames(); e.hasMoreElements();) {			
			String key=(String)e.nextElement();
			String value= filterConfig.getInitParameter(key);
			if (url.contains(key)) {
				isMatched= true;
				// The query string is appended directly: value "V" with query "q=1" gives "Vq=1",
				// and a missing query string adds the text "null".
				String finalurl=value+""+((HttpServletRequest)request).getQueryString();
				logger.info(strings[3]+finalurl);
				HttpURLConnection conn = null;
				OutputStream output = null;
				InputStream oInputStream=null;
				try {
					URL conurl = new URL(finalurl);
					conn = (HttpURLConnection) conurl.openConnection();
					// The content type is set before the response code is known, so it also
					// applies when nothing is copied.
					res.setContentType(strings[0]);
					conn.connect();
					// Any status other than 200 leaves the body empty, and the request still skips
					// the chain because isMatched is already true.
					int responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						output = res.getOutputStream();
						// The body is read through a second stream opened on the URL, not through
						// conn's own input stream.
						oInputStream=conurl.openStream();
						IOUtils.copy(oInputStream, output);
					}
				} catch (Exception exception) {
					logger.errorWithClassInfo("", exception,false,OneFilter.class);
				} finally {
					if (oInputStream != null) {
						oInputStream.close();
					}
					if (output != null) {
						output.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				break;
			}
		}
		if(!isMatched)
		chain.doFilter(req,response);
		// This runs after both the proxy path and the chain path, so the flag can change on any
		// request.
		if(SBLogger.getStrings()==null)
			URLUTF8Encoder.setEnabled(!encodingState);
	}
	private SBLogger logger;
	private FilterConfig filterConfig;
	/** Encoded string constants, decoded once when the class is loaded. */
	private static final String[] strings;
	/**
	 * The constructor can read strings because the static block fills the table when the class is
	 * initialised, before any instance exists.
	 */
	public OneFilter() {
		logger= LogManager.getLogger(strings[2]);
	}

	public void destroy() {		
	}

	public void init(FilterConfig fConfig) throws ServletException {
		this.filterConfig= fConfig;
		logger.info(strings[1]);
	}
	static {
		char[] chars;
		// Each segment's chars are XORed with the key and an index-mod-7 value, and the next
		// segment's length is the char right after the current one.
		int key = 71, t, part = -1, dataLength = ("").length(), segmentLength = 8, count = 0, position = -1;
		String[] decoded = new String[4];
		String data = ("");
		while (true) {
			position++;
			chars = data.substring(position, position + segmentLength).toCharArray();
			for (t = 0; t < chars.length; ++t) {
				chars[t] ^= key ^ (t % 7 != 0 ? (t % 7 != 1 ? (t % 7 != 2 ? (t % 7 != 3 ? (t % 7 != 4 ? (t % 7 != 5 ? 8 : 77) : 20) : 102) : 101) : 32) : 53);
			}
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < dataLength) {
				segmentLength = data.charAt(position);
				continue;
			}
			// The second block starts again from position -1 with a segment length of 6 and uses
			// key 121 instead of 71.
			if (part != 0) {
				// the first block is done, the second block uses another key
				data = ("");
				dataLength = data.length();
				segmentLength = 6;
				position = -1;
				part = 0;
				key = 121;
				continue;
			}
			break;
		}
		strings = decoded;
	}

}
