/*
 * Turns a licence XML document into flat features: names go into a caller's list in the order
 * first met, and values into a Properties object. read parses the source and adds the root
 * element's attributes. Then, for each direct child, it adds the child's trimmed text under the
 * child's name, followed by the child's attributes. Both targets belong to the caller and may
 * already hold entries.
 */
package com.normenix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.dalteria.util.SecureXml;

/**
 * Reads the features of a licence file: the attributes of its root element, and the text and attributes of each
 * element below it, in document order. Reading checks nothing; the signature and dates are checked by the caller.
 */
public class LicenseReader {

	/**
	 * Exactly one of the two is non-null, fixed by which constructor ran; read uses the stream
	 * when present, else the path.
	 */
	private final InputStream in;
	private final String path;

	public LicenseReader(InputStream in) {
		this.in = in;
		this.path = null;
	}

	public LicenseReader(String path) {
		this.in = null;
		this.path = path;
	}

	public void read(List<String> featureNames, Properties properties) throws IOException {
		Document document;
		try {
			// The SAXReader is hardened before any parsing; a parse failure comes back as an
			// IOException wrapping the DocumentException.
			SAXReader reader = SecureXml.harden(new SAXReader());
			document = in != null ? reader.read(in) : reader.read(new File(path));
		} catch (DocumentException e) {
			throw new IOException(e);
		}
		Element root = document.getRootElement();
		addAttributes(root, featureNames, properties);
		// Only direct children are visited; text and attributes of deeper elements are not read.
		for (Element element : root.elements()) {
			add(element.getName(), element.getTextTrim(), featureNames, properties);
			addAttributes(element, featureNames, properties);
		}
	}

	private static void addAttributes(Element element, List<String> featureNames, Properties properties) {
		for (Attribute attribute : element.attributes()) {
			add(attribute.getName(), attribute.getValue(), featureNames, properties);
		}
	}

	/**
	 * A name seen twice keeps its first place, but the later value wins: a child <a>x</a> followed
	 * by an attribute a="y" on a later element leaves a = y.
	 */
	private static void add(String name, String value, List<String> featureNames, Properties properties) {
		if (!featureNames.contains(name)) {
			featureNames.add(name);
		}
		properties.setProperty(name, value);
	}
}
