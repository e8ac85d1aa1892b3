package com.dalteria.saml;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import org.pac4j.jee.config.AbstractConfigFilter;
import org.pac4j.saml.config.SAML2Configuration;

public class SAMLMetadataFilter extends AbstractConfigFilter {

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
	}

	@Override
	protected void internalFilter(final HttpServletRequest request, final HttpServletResponse response,
			final FilterChain chain) throws IOException, ServletException {

		SAML2Configuration config = new SAML2Configuration();

		config.setServiceProviderMetadataPath(new File(settings[0]).getAbsolutePath());
		SAML2SBClient client = new SAML2SBClient(config);
		client.setCallbackUrl(settings[1]);
		client.init();

		response.getWriter().write(client.getServiceProviderMetadataResolver().getMetadata());
		response.getWriter().flush();
		response.setStatus(HttpServletResponse.SC_OK);
	}

	private static final String[] settings;

	// Decodes the encoded string table
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 82;
					break;
				case 3:
					mask = 37;
					break;
				case 4:
					mask = 43;
					break;
				case 5:
					mask = 25;
					break;
				default:
					mask = 73;
					break;
				}
				chars[index] = (char) (chars[index] ^ (84 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			settings = decoded;
			break;
		}
	}
}
