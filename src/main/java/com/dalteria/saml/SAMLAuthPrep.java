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
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Set;

public class SAMLAuthPrep implements Filter {

	private SBLogger logger = null;
	private static final String sessionIdAttribute;
	private static final Set<String> excludedSuffixes;
	private static final String[] stringTable;

	// Decodes the string table: two encoded blocks, each split into length-prefixed segments
	static {
		String[] table = new String[26];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = '\u0005';
		int offset = -1;
		int key = 27;
		boolean secondBlock = false;
		while (true) {
			offset++;
			String segment = data.substring(offset, offset + segmentLength);
			char[] chars = segment.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ SAMLAuthPrep.xorKey(i)));
			}
			table[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < dataLength) {
				segmentLength = data.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\t';
			offset = -1;
			key = 31;
			secondBlock = true;
		}
		stringTable = table;
		sessionIdAttribute = stringTable[19];
		excludedSuffixes = Set.of(stringTable[14], stringTable[9], stringTable[25], stringTable[21], stringTable[0], stringTable[7], stringTable[2], stringTable[18], stringTable[1], stringTable[5], stringTable[12], stringTable[10], stringTable[23], stringTable[13]);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.logger = LogManager.getLogger(SAMLAuthPrep.stringTable[20]);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String contextFlag = SAMLConfigManager.getContextFlag();
		try {
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			String requestUri = httpRequest.getRequestURI();
			if (contextFlag != null) {
				return;
			}
			if (this.isExcludedUri(requestUri)) {
				chain.doFilter(request, response);
				return;
			}
			SAMLConfigManager configManager = SAMLConfigManager.getInstance();
			SAMLConfigItem configItem = contextFlag == null ? (configManager == null ? null : configManager.getSamlConfigItem()) : configManager.getSamlConfigItem();
			if (configItem == null) {
				chain.doFilter(request, response);
				return;
			}
			if (configItem.isEnablesamlauth()) {
				HttpServletResponse httpResponse = (HttpServletResponse)response;
				HttpSession session = httpRequest.getSession();
				String sessionId = session.getId();
				String storedAttribute = (String)session.getAttribute(SAMLAuthPrep.stringTable[22]);
				boolean headerMatched = false;
				String header = httpRequest.getHeader(SAMLAuthPrep.stringTable[16]);
				if (header != null && !header.isEmpty() && header.contains(SAMLAuthPrep.stringTable[3])) {
					headerMatched = true;
				}
				String queryString = httpRequest.getQueryString();
				boolean emptyQuery = queryString == null || queryString.isEmpty();
				if (requestUri.endsWith(SAMLAuthPrep.stringTable[17]) && emptyQuery && !headerMatched) {
					session.setAttribute(SAMLAuthPrep.stringTable[19], sessionId);
				}
				if (requestUri.endsWith(SAMLAuthPrep.stringTable[24]) && emptyQuery && headerMatched && storedAttribute != null) {
					logger.debug(SAMLAuthPrep.stringTable[6]);
					session.removeAttribute(SAMLAuthPrep.stringTable[19]);
					String context = configItem.getSearchbloxcontext();
					String location;
					if (context != null) {
						String base = context.endsWith("") ? context : context + "";
						location = base + SAMLAuthPrep.stringTable[4];
					} else {
						location = SAMLAuthPrep.stringTable[11];
					}
					httpResponse.setStatus(302);
					httpResponse.setHeader(SAMLAuthPrep.stringTable[15], location);
					return;
				}
			}
			chain.doFilter(request, response);
		}
		catch (Exception e) {
			this.logger.error(SAMLAuthPrep.stringTable[8] + e.getMessage(), e);
			if (!response.isCommitted()) {
				chain.doFilter(request, response);
			}
		}
	}

	private boolean isExcludedUri(String requestUri) {
		String contextFlag = SAMLConfigManager.getContextFlag();
		String uri = requestUri;
		if (contextFlag == null) {
			if (uri == null) {
				return false;
			}
			uri = requestUri.toLowerCase();
		}
		for (String suffix : excludedSuffixes) {
			boolean matches = uri.endsWith(suffix);
			if (contextFlag != null) {
				return matches;
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {
	}

	private static char xorKey(int n) {
		int n2 = 0;
		switch (n % 7) {
			case 0: {
				n2 = 22;
				break;
			}
			case 1: {
				n2 = 10;
				break;
			}
			case 2: {
				n2 = 86;
				break;
			}
			case 3: {
				n2 = 85;
				break;
			}
			case 4: {
				n2 = 7;
				break;
			}
			case 5: {
				n2 = 20;
				break;
			}
			default: {
				n2 = 20;
			}
		}
		return (char)n2;
	}
}
