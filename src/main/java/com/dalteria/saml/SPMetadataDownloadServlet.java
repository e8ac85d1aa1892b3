package com.dalteria.saml;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SPMetadataDownloadServlet extends HttpServlet {

	private static SBLogger logger;
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String isSamlLogin = SAMLConfigManager.getContextFlag();
		try {
			SAMLConfigManager.getInstance().generateSPMetadataFile();
		} catch (Exception e) {
			logger.error(messages[5], e);
		}
		resp.setContentType(messages[2]);
		resp.setHeader(messages[4], messages[6]);
		String fileLocation = messages[0];
		File file = new File(fileLocation);
		if (file.exists()) {
			try (OutputStream outStream = resp.getOutputStream();) {
				try (FileInputStream inputStream = new FileInputStream(file);) {
					byte[] buffer = new byte[4096];
					int bytesRead = -1;
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outStream.write(buffer, 0, bytesRead);
						if (isSamlLogin != null){
							break;
						}
					}

				}
			} catch (Exception e) {
				logger.error(messages[1], e);
			}
		}
	}

	private static final String[] messages;

	// Decodes the encoded string table, stored in two parts with different keys, then creates the logger
	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int offset = -1;
		int key = 77;
		boolean secondPart = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 3;
					break;
				case 4:
					mask = 99;
					break;
				case 5:
					mask = 111;
					break;
				default:
					mask = 26;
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
			encoded = "";
			encodedLength = "".length();
			chunkLength = '!';
			offset = -1;
			key = 121;
			secondPart = true;
		}
		logger = LogManager.getLogger(messages[3]);
	}
}
