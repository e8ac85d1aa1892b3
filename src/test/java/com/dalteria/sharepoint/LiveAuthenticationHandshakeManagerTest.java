/*
 * Checks the two text steps around the sign-in call. tokenRequest builds the request with
 * XML-escaped credentials. parseToken takes the BinarySecurityToken from the answer, or throws an
 * IOException carrying the fault's text.
 */
package com.dalteria.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LiveAuthenticationHandshakeManagerTest {

	@Test
	void tokenOfTheTokenServiceAnswerIsUnescaped() throws IOException {
		// The token sits inside BinarySecurityToken with its & written as &amp;, which parseToken
		// turns back into &.
		String answer = "<S:Envelope><wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">t=EwB&amp;p=1</wsse:BinarySecurityToken>";
		assertEquals("t=EwB&p=1", LiveAuthenticationHandshakeManager.parseToken(answer));
	}

	@Test
	void refusedSignInReportsTheReason() {
		IOException e = assertThrows(IOException.class,
				() -> LiveAuthenticationHandshakeManager.parseToken("<S:Fault><psf:text>Invalid password</psf:text></S:Fault>"));
		assertTrue(e.getMessage().contains("Invalid password"));
	}

	@Test
	void credentialsAreEscapedInTheTokenRequest() {
		String request = LiveAuthenticationHandshakeManager.tokenRequest("a&b@x.com", "p<w>", "https://x.sharepoint.com");
		assertTrue(request.contains("<o:Username>a&amp;b@x.com</o:Username><o:Password>p&lt;w&gt;</o:Password>"));
	}
}
