/*
 * Indexes AEM content read directly from the JCR repository, one node at a time, returning the
 * crawl object it is given. Child pages of the node are added to the crawl first. A page with
 * jcr:content is then indexed with its title, description, date, and text gathered recursively
 * from the component nodes below jcr:content. Repository errors are logged, and the crawl is still
 * returned.
 */
package com.dalteria.scanner.akka.business.aem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.aem.AEMUrlToIndex;

/**
 * Indexes the pages of an AEM repository read through JCR: a page node (cq:Page) is indexed with the title and
 * description of its jcr:content and the text properties of its components, under its url on the publish domain;
 * its child pages are queued on the crawl.
 */
public class AEMPageIndexer {

	static final String SOURCE = "AEM";
	static final String PAGE_TYPE = "cq:Page";
	static final String CONTENT = "jcr:content";
	private static final SBLogger logger = LogManager.getLogger(AEMPageIndexer.class.getName());

	private final Collection collection;

	public AEMPageIndexer(Collection collection) {
		this.collection = collection;
	}

	/** Indexes the page and queues its child pages; the crawl itself is handed back. */
	public Object index(AEMUrlToIndex crawl, Node node) {
		try {
			// Children are queued even when this node itself is not indexed, so the crawl can
			// descend through folders that are not pages.
			for (NodeIterator children = node.getNodes(); children.hasNext();) {
				Node child = children.nextNode();
				if (child.isNodeType(PAGE_TYPE)) {
					crawl.add(child);
				}
			}
			if (node.isNodeType(PAGE_TYPE) && node.hasNode(CONTENT)) {
				Node content = node.getNode(CONTENT);
				Map<String, String> fields = new LinkedHashMap<>();
				// The title falls back to the node name, and the description to an empty string.
				fields.put(FieldsEnum.TITLE.toString(), string(content, "jcr:title", node.getName()));
				fields.put(FieldsEnum.DESCRIPTION.toString(), string(content, "jcr:description", ""));
				fields.put(FieldsEnum.LASTMODIFIED.toString(), string(content, "cq:lastModified", null));
				StringBuilder text = new StringBuilder();
				collectText(content, text);
				fields.put(FieldsEnum.CONTENT.toString(), text.toString().trim());
				String domain = crawl.getPublishDomain() != null && !crawl.getPublishDomain().isEmpty()
						? crawl.getPublishDomain() : crawl.getAuthorInstanceUrl();
				// Trailing slashes on the domain are removed, so the URL is domain + node path +
				// ".html".
				IndexerHelper.indexFields(collection, domain.replaceAll("/+$", "") + node.getPath() + ".html", fields, "html",
						SOURCE);
			}
		} catch (RepositoryException e) {
			logger.errorWithClassInfo("", e, false, AEMPageIndexer.class);
		}
		return crawl;
	}

	private static String string(Node node, String name, String otherwise) throws RepositoryException {
		return node.hasProperty(name) ? node.getProperty(name).getString() : otherwise;
	}

	/** The single-valued string properties named text or title of the components under the node. */
	static void collectText(Node node, StringBuilder text) throws RepositoryException {
		// getDepth counts from the repository root, so the depth check excludes only a jcr:title
		// on the root node; the jcr:title of jcr:content itself is collected too.
		for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
			Property property = properties.nextProperty();
			String name = property.getName();
			if (!property.isMultiple() && property.getType() == PropertyType.STRING
					&& (name.equals("text") || name.equals("jcr:title") && node.getDepth() > 0)) {
				// Jsoup reduces rich text markup to plain text. Each value is followed by a space,
				// and index trims the final one.
				text.append(org.jsoup.Jsoup.parse(property.getString()).text()).append(' ');
			}
		}
		// Depth first over all descendants, so text follows the node order of the components.
		for (NodeIterator children = node.getNodes(); children.hasNext();) {
			collectText(children.nextNode(), text);
		}
	}
}
