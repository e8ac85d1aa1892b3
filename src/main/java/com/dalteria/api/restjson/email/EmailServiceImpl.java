/*
 * Handles the send-email request: it checks a static session key and the caller's private key,
 * parses the JSON body into an EmailItem with Jackson, hands it to EmailSender and maps the
 * boolean result to HTTP 200 or 500. All class state is static; the static block sets the logger
 * and the message table at class load and clears the session key, which setSessionKey can change
 * and EmailItem.toString also reads.
 */
package com.dalteria.api.restjson.email;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalteria.api.restjson.CommonServiceImpl;
import com.dalteria.api.restjson.secured.SecuredSearchImpl;
import com.dalteria.email.EmailSender;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.core.Response;

import java.io.IOException;

public class EmailServiceImpl extends CommonServiceImpl {

	private static SBLogger logger;

	private static String sessionKey;
	private static final String[] strings;

	public EmailServiceImpl() {
		super();
	}

	public static Response sendEmail(String key, String json) {
		EmailItem emailItem = null;
		// Checked first: while a session key is set, every call returns at once with the caller's
		// key as the message and code 70000, before any key check or parsing.
		if (EmailServiceImpl.getSessionKey() != null) {
			return getResponse(key, 70000);
		}
		// A null or empty key and a key that ConfigFile rejects both get the same message and code
		// 70000.
		if (key == null || key.isEmpty()) {
			return getResponse(strings[3], 70000);
		}
		if (!ConfigFile.checkPrivateKey(key)) {
			return getResponse(strings[3], 70000);
		}
		
		logger.info(json);
		// parseEmailItem gives null when the body can't be read, and that null is passed to
		// EmailSender as it is.
		emailItem = parseEmailItem(json);
		boolean resp = new EmailSender().sendEmail(emailItem);
		logger.info(resp);
		if (resp)
			return getResponse(strings[2], Response.Status.OK.getStatusCode());
		else
			return getResponse(strings[0], Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
	
	/**
	 * Maps the body onto EmailItem; JSON syntax, mapping and other I/O errors are logged and turn
	 * into a null result instead of an exception.
	 */
	private static EmailItem parseEmailItem(String json) {
		EmailItem item=null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			item = mapper.readValue(json, EmailItem.class);
		} catch (JsonParseException | JsonMappingException e) {
			logger.errorWithClassInfo("",e, false, SecuredSearchImpl.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, SecuredSearchImpl.class) ;
		}
		return item;
		
	}
	
	public static void setSessionKey(String key) {
		sessionKey = key;
	}

	public static String getSessionKey() {
		return sessionKey;
	}

	// Decodes the class's string table and creates the logger.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\u0011';
		// Clears the session key during class load, so sendEmail starts out past its first check.
		setSessionKey(null);
		int position = -1;
		decode: while (true) {
			int seed = 51;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								strings = decoded;
								// The logger name comes from the decoded table, so the logger can
								// only be created after the table is stored.
								logger = LogManager.getLogger(strings[1]);
								break decode;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue decode;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0017';
								position = -1;
								break;
						}
						seed = 29;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char ch = chars[index];
					int key;
					switch (index % 7) {
						case 0:
							key = 112;
							break;
						case 1:
							key = 100;
							break;
						case 2:
							key = 115;
							break;
						case 3:
							key = 41;
							break;
						case 4:
							key = 101;
							break;
						case 5:
							key = 40;
							break;
						default:
							key = 122;
							break;
					}
					chars[index] = (char) (ch ^ (seed ^ key));
					index++;
				}
			}
		}
	}
}
