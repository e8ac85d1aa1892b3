/*
 * Actor that lists an Azure DevOps wiki and feeds its pages to a child indexer actor. On a wiki
 * message it fetches the pages API answer using the message's PAT. It flattens the page tree, and
 * any 'value' list, into one message per page, all sharing one fresh page store that records the
 * page count. It then sends every page to the indexer. If the listing fails or finds nothing, it
 * terminates the actor system at once.
 */
package com.dalteria.scanner.akka.actor.azuredevops;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.azuredevops.AzureDevOpsPageIndexer;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsPageStore;
import com.dalteria.scanner.akka.to.azuredevops.AzureDevOpsURLToIndex;
import com.dalteria.scanner.http.PooledHttpClientFactory;

/**
 * Master of an Azure DevOps wiki crawl: lists the pages of the wiki (the tree the pages API answers with its sub
 * pages), hands each page to the indexer actor and stops the crawl when the indexer has indexed them all.
 */
public class AzureDevOpsMasterActor extends AbstractActor {

	private static final SBLogger logger = LogManager.getLogger(AzureDevOpsMasterActor.class.getName());
	/** String table of the indexer actors (null unless set). */
	private static String[] stringTable;

	private final Collection collection;
	private final ActorRef indexer;

	@SuppressWarnings("rawtypes")
	public AzureDevOpsMasterActor(Collection collection, Hashtable currentIndex) {
		this.collection = collection;
		// The indexer is a child of this actor and wraps a page indexer for this collection.
		this.indexer = getContext().actorOf(Props.create(AzureDevOpsIndexorActor.class, new AzureDevOpsPageIndexer(collection)));
	}

	public static String[] getStringTable() {
		return stringTable;
	}

	@Override
	public Receive createReceive() {
		// Messages of any other type are dropped silently.
		return receiveBuilder().match(AzureDevOpsURLToIndex.class, this::crawl).matchAny(message -> { }).build();
	}

	private void crawl(AzureDevOpsURLToIndex wiki) {
		List<AzureDevOpsURLToIndex> pages = new ArrayList<>();
		try {
			HttpGet get = new HttpGet(wiki.getApiURL());
			// The stored PAT goes into the header verbatim after 'Basic '; no encoding is done
			// here.
			get.setHeader("Authorization", "Basic " + wiki.getPat());
			get.setHeader("Accept", "application/json");
			String body = PooledHttpClientFactory.getClient().execute(get,
					response -> response.getCode() / 100 == 2 ? EntityUtils.toString(response.getEntity()) : null);
			if (body != null) {
				AzureDevOpsPageStore store = new AzureDevOpsPageStore();
				collectPages(new JSONObject(body), wiki, store, pages);
				// The count is set before any page is sent, so it is already in place when the
				// indexer sees the first page.
				store.getInitiatedsite().set(pages.size());
			}
		} catch (Exception e) {
			logger.error(collection.getName() + ": Azure DevOps wiki " + wiki.getApiURL() + " could not be listed", e);
		}
		// With nothing to index, whether from an error, a status outside 2xx or an empty tree, the
		// crawl ends here because no page goes to the indexer.
		if (pages.isEmpty()) {
			getContext().getSystem().terminate();
			return;
		}
		pages.forEach(page -> indexer.tell(page, getSelf()));
	}

	/** The pages of the answer (a page with sub pages, or a list in "value"), each to be read with its content. */
	static void collectPages(JSONObject node, AzureDevOpsURLToIndex wiki, AzureDevOpsPageStore store,
			List<AzureDevOpsURLToIndex> pages) {
		// A 'value' array marks a list answer: each element is walked, and the list node itself is
		// not made a page.
		JSONArray list = node.optJSONArray("value");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				collectPages(list.getJSONObject(i), wiki, store, pages);
			}
			return;
		}
		String api = node.optString("url", "");
		// A node without a url adds no page, but its sub pages are still walked.
		if (!api.isEmpty()) {
			AzureDevOpsURLToIndex page = new AzureDevOpsURLToIndex();
			// Asks the API for the page content as well: '.../pages/1' becomes
			// '.../pages/1?includeContent=true', and '...?path=/' becomes
			// '...?path=/&includeContent=true'.
			page.setApiURL(api + (api.contains("?") ? "&" : "?") + "includeContent=true");
			// The browser url is used when the node gives one; otherwise the API url is used.
			page.setUrl(node.optString("remoteUrl", api));
			page.setPat(wiki.getPat());
			page.setPageStore(store);
			pages.add(page);
		}
		JSONArray subPages = node.optJSONArray("subPages");
		// The walk is depth-first with the parent before its children, so the list follows the
		// order of the wiki tree.
		for (int i = 0; subPages != null && i < subPages.length(); i++) {
			collectPages(subPages.getJSONObject(i), wiki, store, pages);
		}
	}
}
