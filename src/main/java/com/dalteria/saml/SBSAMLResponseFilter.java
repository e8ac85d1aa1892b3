/*
 * Handles a posted SAML response. The parsed attributes must yield a UID, which is looked up as a
 * user and turned into a JWT. The JWT is stored in a named Hazelcast map and returned, along with
 * the user name and password, as three cookies before the request continues down the chain. Any
 * failure in that path is logged and rethrown as an IOException, so the chain is skipped. init
 * must run first, since it sets the logger.
 */
package com.dalteria.saml;

import com.hazelcast.core.Hazelcast;
import com.dalteria.api.web.ui.accounts.AccountsRestServices;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SBSAMLResponseFilter implements Filter {

	/**
	 * Stays null until init runs, and doFilter uses it unconditionally.
	 */
	private SBLogger logger = null;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger = LogManager.getLogger(messages[11]);
	}
	
	

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// A non-null flag lets the request into the UID branch even when the attributes have no
		// UID key.
		String isSamlLogin = SAMLConfigManager.getContextFlag();
		
		HttpServletRequest req=(HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String samlResponse = request.getParameter(messages[2]);
		 logger.info(messages[4] + samlResponse);
		try {
			

			SAML2ResponseParser parser = new SAML2ResponseParser(samlResponse);
			parser.parse();

			Map<String, List<String>> samlAttributeData = parser.getDecryptedData();
			logger.info(messages[13] + samlAttributeData);
			// Both rejection paths throw, so reaching the chain requires a non-empty UID list;
			// only its first entry is used as the user name.
			if (samlAttributeData.containsKey(SAMLConstants.UID) || isSamlLogin != null) {
				List<String> uidList = samlAttributeData.get(SAMLConstants.UID);
				if (uidList!= null && uidList.size() > 0) {
					logger.info(messages[8] + samlAttributeData);
					req.getSession(true);
					String userName = uidList.get(0);
					HashMap<String, String> user = ConfigFile.getUser(userName);
					// An unknown user is not an error: no token or cookies are issued, but the
					// request still continues.
					if ( user != null ) {
						String password = user.get(messages[12]);
						String jwtToken = AccountsRestServices.createJWTToken(userName, user.get(messages[7]),password);
						Map<String, String> activeTokens = Hazelcast.getHazelcastInstanceByName(messages[6]).getMap(messages[5]);
						activeTokens.put(jwtToken, userName);
						Cookie cookie = new Cookie(messages[9], userName);
						cookie.setPath("");
						resp.addCookie(cookie);
						cookie = new Cookie(messages[15], password);
						cookie.setPath("");
						resp.addCookie(cookie);
						cookie = new Cookie(messages[14], jwtToken);
						cookie.setPath("");
						resp.addCookie(cookie);
					}
					
					
				} else {
					throw new Exception(messages[10]);
				}
	
			} else {
				throw new Exception(messages[1]);
			}

		} catch (Exception e) {
			// Every exception here, including the parser's, is logged with its cause and replaced
			// by an IOException with a fixed message.
			logger.error(messages[0] + e.getMessage(), e);
			throw new IOException(messages[3]);
		}
		chain.doFilter(req, resp);
		// The flag is cleared only after the chain returns normally and SBLogger.getStrings() is
		// null.
		if ( SBLogger.getStrings() == null){
			SAMLConfigManager.setContextFlag("");
		}
		
	
	}

	@Override
	public void destroy() {
	}

	private static final String[] messages;

	// Decodes the encoded string table, stored in two parts with different keys
	static {
		// Each chunk follows a char giving its length; each character is XORed with key ^ mask,
		// the mask cycling through seven values by index mod 7, so index 8 uses the case-1 mask.
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u001c';
		int offset = -1;
		int key = 13;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 53;
					break;
				default:
					mask = 91;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			if (secondPart) {
				messages = decoded;
				break;
			}
			// The second part restarts the offsets with key 110 and keeps filling the same array
			// after the first part's entries.
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\f';
			offset = -1;
			key = 110;
			secondPart = true;
		}
	}
}
