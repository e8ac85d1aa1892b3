/*
 * Checks SecureXml on dom4j SAXReader and JAXP DocumentBuilderFactory, using a DOCTYPE that
 * declares an external entity pointing at a temp file. harden refuses any DOCTYPE.
 * hardenAllowDoctype parses the document but leaves the file's text out of the result.
 */
package com.dalteria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class SecureXmlTest {

	@TempDir
	Path dir;

	/**
	 * Writes a marker into a temp file and returns XML whose &x; entity refers to that file's URI,
	 * so any output containing the marker shows the file was read.
	 */
	private String xxe() throws Exception {
		File secret = dir.resolve("secret.txt").toFile();
		Files.writeString(secret.toPath(), "TOPSECRET");
		return "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>&x;</r>";
	}

	@Test
	void hardenedReadersRefuseDoctype() throws Exception {
		String xml = xxe();
		assertThrows(DocumentException.class, () -> SecureXml.harden(new SAXReader()).read(new StringReader(xml)));
		assertThrows(SAXParseException.class, () -> SecureXml.harden(DocumentBuilderFactory.newInstance())
				.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void doctypeAllowedButExternalEntitiesNotLoaded() throws Exception {
		String text = SecureXml.hardenAllowDoctype(new SAXReader()).read(new StringReader(xxe())).getRootElement().getText();
		assertFalse(text.contains("TOPSECRET"));
	}
}
