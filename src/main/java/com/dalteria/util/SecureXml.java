/*
 * Turns off the loading of external entities, DTDs and stylesheets in DOM builder factories,
 * transformer factories, dom4j SAXReaders and plain SAX XMLReaders. Each method changes the object
 * passed in and returns it, so a call can wrap a constructor. The strict DOM and SAXReader
 * variants throw IllegalStateException when the parser rejects the DOCTYPE ban. The transformer
 * and doctype-allowing variants skip unsupported settings and rely on what is left.
 */
package com.dalteria.util;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Configures XML parsers and transformers against XML external entity (XXE) attacks.
 * {@code harden} refuses DOCTYPE declarations; {@code hardenAllowDoctype} accepts them
 * (e.g. XHTML) but loads no external entity or DTD.
 */
public final class SecureXml {

	/**
	 * These are feature URIs of Xerces-based parsers, including the JDK's own; a parser that does
	 * not know one throws from setFeature.
	 */
	private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	private SecureXml() {
	}

	/**
	 * Refuses any DOCTYPE and turns off external entities. If the factory rejects a feature, this
	 * throws IllegalStateException, and the features set before the failing one stay set.
	 */
	public static DocumentBuilderFactory harden(DocumentBuilderFactory factory) {
		try {
			factory.setFeature(DISALLOW_DOCTYPE, true);
			factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// These setters throw no checked exception, so they sit outside the try and always run.
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/** Stops the transformer from loading external DTDs and stylesheets, as far as its implementation allows. */
	public static <T extends TransformerFactory> T harden(T factory) {
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (TransformerConfigurationException e) {
			// not supported by this implementation; the attributes below still apply where supported
		}
		for (String attribute : new String[] { XMLConstants.ACCESS_EXTERNAL_DTD, XMLConstants.ACCESS_EXTERNAL_STYLESHEET }) {
			try {
				// An empty string permits no protocol at all, so any reference to an external DTD
				// or stylesheet fails to load.
				factory.setAttribute(attribute, "");
			} catch (IllegalArgumentException e) {
				// not supported by this implementation
			}
		}
		return factory;
	}

	/**
	 * Adds the DOCTYPE ban on top of the doctype-allowing settings, and the ban is the only step
	 * here whose failure is fatal.
	 */
	public static SAXReader harden(SAXReader reader) {
		try {
			reader.setFeature(DISALLOW_DOCTYPE, true);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
		return hardenAllowDoctype(reader);
	}

	public static SAXReader hardenAllowDoctype(SAXReader reader) {
		for (String feature : new String[] { EXTERNAL_GENERAL_ENTITIES, EXTERNAL_PARAMETER_ENTITIES, LOAD_EXTERNAL_DTD }) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXException e) {
				// not supported by this parser; the entity resolver below still applies
			}
		}
		// The resolver answers every external lookup with empty input, so a parser that ignored
		// the features above still reads nothing from outside.
		reader.setEntityResolver(SecureXml::noEntity);
		return reader;
	}

	/**
	 * Takes the same steps as the SAXReader variant, for a bare SAX reader whose setFeature throws
	 * the two narrower SAX exceptions.
	 */
	public static XMLReader hardenAllowDoctype(XMLReader reader) {
		for (String feature : new String[] { EXTERNAL_GENERAL_ENTITIES, EXTERNAL_PARAMETER_ENTITIES, LOAD_EXTERNAL_DTD }) {
			try {
				reader.setFeature(feature, false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
				// not supported by this parser; the entity resolver below still applies
			}
		}
		reader.setEntityResolver(SecureXml::noEntity);
		return reader;
	}

	/** Resolves every external entity and DTD to empty input. */
	private static InputSource noEntity(String publicId, String systemId) {
		// A new reader is created on each call because a parse consumes the reader of its
		// InputSource.
		return new InputSource(new StringReader(""));
	}
}
