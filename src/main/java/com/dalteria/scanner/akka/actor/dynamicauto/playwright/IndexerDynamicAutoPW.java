/*
 * Actor that indexes what the browser crawl sends. Rendered HTML pages are parsed with jsoup for
 * the title, description, keywords and text. Downloaded PDF files are indexed from their temporary
 * file, which is always deleted afterwards. In both cases it updates the shared index store and
 * tells the sending crawler that one document is finished, whether or not indexing succeeded.
 */
package com.dalteria.scanner.akka.actor.dynamicauto.playwright;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.html.HTMLJSoupParser;
import com.dalteria.scanner.akka.business.dynamicauto.playwright.DynamicAutoPWIndex;
import com.dalteria.scanner.akka.business.dynamicauto.playwright.DynamicAutoPWPDFIndex;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.dynamicauto.DynamicAutoIndexStore;

/**
 * Worker of the browser crawl: indexes the rendered pages (their HTML) and the PDF files downloaded in the browser
 * that its crawler actor sends, and tells the crawler each time one is done.
 */
public class IndexerDynamicAutoPW extends AbstractActor {

	/**
	 * Source label stored with every document indexed by this actor.
	 */
	static final String SOURCE = "Web";
	private static final SBLogger logger = LogManager.getLogger(IndexerDynamicAutoPW.class.getName());

	private final DynamicAutoIndexStore indexStore;
	private final Collection collection;

	public IndexerDynamicAutoPW(DynamicAutoIndexStore indexStore, Collection collection) {
		this.indexStore = indexStore;
		this.collection = collection;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(DynamicAutoPWIndex.class, page -> {
			done(page.getUrl(), indexPage(page), page.getIndexerActorDynamicAutoPW());
		}).match(DynamicAutoPWPDFIndex.class, pdf -> {
			boolean indexed;
			// The file is closed before finally deletes it, because try-with-resources closes its
			// resources before catch and finally run.
			try (InputStream in = new FileInputStream(pdf.getPdfFile())) {
				indexed = IndexerHelper.indexStream(collection, in, pdf.getPdfFile().getName(), pdf.getUrl(), SOURCE);
			} catch (Exception e) {
				logger.error(collection.getName() + ": PDF " + pdf.getUrl() + " could not be indexed: " + e.getMessage());
				indexed = false;
			} finally {
				// The file is deleted even when indexing failed, and the result of the delete is
				// ignored.
				pdf.getPdfFile().delete();
			}
			done(pdf.getUrl(), indexed, pdf.getIndexerActorDynamicAutoPW());
		}).build();
	}

	private boolean indexPage(DynamicAutoPWIndex page) {
		try {
			// The rendered HTML is passed in as UTF-8 text together with the page url.
			HTMLJSoupParser parser = new HTMLJSoupParser(page.getContent(), "UTF-8", page.getUrl());
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put(FieldsEnum.TITLE.toString(), parser.parseTitle());
			fields.put(FieldsEnum.DESCRIPTION.toString(), parser.parseDescription());
			fields.put(FieldsEnum.KEYWORDS.toString(), parser.parseKeywords());
			fields.put(FieldsEnum.CONTENT.toString(), parser.parseContent());
			// Any parsing or indexing exception counts as not indexed instead of escaping the
			// actor.
			return IndexerHelper.indexFields(collection, page.getUrl(), fields, "html", SOURCE);
		} catch (Exception e) {
			logger.error(collection.getName() + ": page " + page.getUrl() + " could not be indexed: " + e.getMessage());
			return false;
		}
	}

	private void done(String url, boolean indexed, ActorRef crawler) {
		if (indexed) {
			indexStore.addToIndexedDoc(DigestUtils.md5Hex(url.toLowerCase(Locale.ROOT).trim()), url);
		}
		// Every document is counted, failed ones included.
		indexStore.docIndexed();
		// No reply is sent when the message carried no crawler.
		if (crawler != null) {
			crawler.tell(DynamicAutoIndexStore.INDEXED_MSG, getSelf());
		}
	}
}
