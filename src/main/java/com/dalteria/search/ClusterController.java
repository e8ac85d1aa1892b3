/*
 * Turns a dom4j result document into Carrot2 documents and clusters them with the Lingo algorithm,
 * writing the serialized clustering result to the given stream. cluster selects elements with an
 * XPath from the strings table, reads title, body and optional summary children from each, and
 * passes the list plus a count attribute to one shared controller. That controller is created once
 * when the class loads and reused by every call.
 */
package com.dalteria.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.carrot2.clustering.lingo.LingoClusteringAlgorithm;
import org.carrot2.core.Controller;
import org.carrot2.core.ControllerFactory;
import org.carrot2.core.IDocumentSource;
import org.carrot2.core.ProcessingResult;
import org.carrot2.core.attribute.CommonAttributesDescriptor;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

public final class ClusterController {
	/**
	 * Caching, pooling controller created at class load; it caches the output of IDocumentSource
	 * components and is shared by every call to cluster.
	 */
	static final Controller controller;

	static {
		controller = ControllerFactory.createCachingPooling(IDocumentSource.class);
	}

	public static void cluster(org.dom4j.Document doc, OutputStream stream) throws Exception {
		XPath xpath = DocumentHelper.createXPath(strings[4]);
		@SuppressWarnings("unchecked")
		List<org.dom4j.Element> list = (List<org.dom4j.Element>) (List<?>) xpath.selectNodes(doc);
		List<org.carrot2.core.Document> documents = Lists.newArrayList();
		int i = 0;
		for (org.dom4j.Element e : list) {
			// the first result is replaced by an empty placeholder document
			if (i == 0) {
				documents.add(new org.carrot2.core.Document("", "", ""));
				i++;
				continue;
			}

			e.attributeValue(strings[5]);
			// The title and body children are required: element returns null when a child is
			// absent, and getTextTrim would then throw.
			String title = e.element(strings[0]).getTextTrim();
			String body = e.element(strings[3]).getTextTrim();

			String summary = "";
			if (e.element(strings[2]) != null) {
				summary = e.element(strings[2]).getTextTrim();
			}
			String url = e.element(strings[1]) == null ? "" : e.element(strings[1]).getTextTrim();

			org.carrot2.core.Document doc1 = new org.carrot2.core.Document(title, summary, body);
			documents.add(doc1);
		}

		Map<String, Object> attributes = Maps.newHashMap();

		// The placeholder is dropped only when at least one real document follows, so four matches
		// give three documents, while a single match leaves only the empty placeholder.
		if (documents.size() > 1)
			documents.remove(0);
		CommonAttributesDescriptor.attributeBuilder(attributes).documents(documents);
		// The count attribute takes the final list size, after the placeholder removal.
		attributes.put(strings[6], documents.size());

		final ProcessingResult byTopicClusters = controller.process(attributes, LingoClusteringAlgorithm.class);
		byTopicClusters.serialize(stream);
	}

	//-------------------------------------------------------------------------

	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		// Same rotating five-character XOR scheme as in CategoryServlet, with a different set of
		// key characters.
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int l = 0; l < chars.length; l++) {
				char cj;
				switch (l % 5) {
					case 0:
						cj = 'y';
						break;
					case 1:
						cj = '~';
						break;
					case 2:
						cj = 'j';
						break;
					case 3:
						cj = 'D';
						break;
					default:
						cj = '&';
						break;
				}
				chars[l] = (char) (chars[l] ^ cj);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}
}
