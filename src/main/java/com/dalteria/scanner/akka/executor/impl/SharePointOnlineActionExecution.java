/*
 * Reads a JSON file of SharePoint sites, turns each listed URL into a work item and sends each one
 * to a master actor. It then blocks until the actor system terminates. All items share one page
 * store and one HTTP client. The initiated-site counter is set to the item count before any item
 * is sent. scan creates the actor system and master actor, and kill relies on them, so scan must
 * reach actor creation before kill is called.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.sharepoint.SharePointMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.sharepoint.SharePointOnlineURLToIndex;
import com.dalteria.scanner.akka.to.sharepoint.SharePointPageStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class SharePointOnlineActionExecution implements Execution {
	ActorSystem actorSystem;
	ActorRef masterActor;
	/**
	 * Both logger names come from the static string table, which is filled at class
	 * initialization, before any instance initializer runs.
	 */
	private SBLogger errorLogger = LogManager.getLogger(strings[11]);
	private SBLogger infoLogger = LogManager.getLogger(strings[7]);

	public SharePointOnlineActionExecution() {
		super();
	}

	@Override
	public void scan(Collection collection, @SuppressWarnings("rawtypes") Hashtable collectionindex) {
		try {
			// A missing setting falls back to a default table entry; the resulting flag only
			// decides whether each URL is info-logged below.
			String enterpriseSearch = collection.getSettings().getProperty(strings[8]);
			if (enterpriseSearch == null)
				enterpriseSearch = strings[4];
			boolean isenterprise = enterpriseSearch.equals(strings[12]);

			// Each scan creates a new actor system and master actor, overwriting the fields that
			// kill uses.
			actorSystem = ActorSystem.create();
			masterActor = actorSystem
					.actorOf(Props.create(SharePointMasterActor.class, collection, collectionindex));

			SharePointPageStore sharePointPageStore = new SharePointPageStore();
			// The client is closed only after the await below returns, so actors can use it until
			// the system terminates.
			try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
				// The file path is the string form of the root URLs with two regex patterns
				// removed; replaceAll treats its first argument as a regex.
				String json = new String(
						Files.readAllBytes(Paths
								.get(String.valueOf(collection.getRootURLs()).replaceAll(strings[2], "").replaceAll(strings[6], ""))),
						StandardCharsets.UTF_8);
				JSONObject siteJson = new JSONObject(json);
				JSONArray sitesArray = siteJson.getJSONArray(strings[3]);
				List<SharePointOnlineURLToIndex> URlsToIndex = new ArrayList<>();
				SharePointOnlineURLToIndex site;
				// One item is built per URL per site; two sites listing 3 and 2 URLs give 5 items,
				// each tagged with its site name.
				for (int i = 0; i < sitesArray.length(); i++) {
					JSONObject sitearray = sitesArray.getJSONObject(i);
					JSONArray urlsArray = sitearray.getJSONArray(strings[1]);
					String site_name = sitearray.getString(strings[10]);
					for (int j = 0; j < urlsArray.length(); j++) {
						site = new SharePointOnlineURLToIndex();
						String urlString = urlsArray.getString(j);
						site.setUrl(urlString);
						site.setRootURL(urlsArray.getString(j));
						site.setRootURL(true);
						site.setStatus(SharePointPageStore.SPIDER);
						site.setSharePointPageStore(sharePointPageStore);
						site.setClient(httpclient);
						site.setSite_name(site_name);
						URlsToIndex.add(site);
					}
				}
				// The total is stored before the first tell, so the count is in place before the
				// master receives any item.
				sharePointPageStore.getInitiatedsite().set(URlsToIndex.size());
				for (SharePointOnlineURLToIndex urlToIndex : URlsToIndex) {
					if (isenterprise) {
						infoLogger.info(strings[9] + urlToIndex.getSite_name() + strings[5] + urlToIndex.getUrl() + strings[0] + collection.getName());
					}
					masterActor.tell(urlToIndex, actorSystem.guardian());
				}

				// Wait until the actor system has terminated
				try {
					// Blocks with no timeout; scan returns only after the actor system terminates
					// or this wait throws.
					Await.result(actorSystem.whenTerminated(), Duration.Inf());
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
			// Read, parse and actor-creation failures are logged here and not rethrown.
			errorLogger.error(strings[13], e);
		}

	}

	@Override
	public void kill() {
		// Sends Kill to the master actor only; scan's wait still depends on the actor system
		// terminating.
		masterActor.tell(Kill.getInstance(), ActorRef.noSender());
	}

	/**
	 * Holds the 14 entries built by the static block below.
	 */
	private static final String[] strings;

	static {
		String[] table = new String[14];
		int index = 0;

		String encodedString = "";
		int len = encodedString.length();
		int value = 19;
		int xorKey = 7;
		int pos = -1;
		boolean secondPart = false;

		while (true) {
			pos += 1;
			// pos starts at -1 and is incremented first, so each entry begins one character after
			// the length character that precedes it.
			char[] chars = encodedString.substring(pos, pos + value).toCharArray();

			for (int charIndex = 0; charIndex < chars.length; charIndex += 1) {
				// Each character is XORed with xorKey XOR a constant picked by its index mod 7;
				// for index 8, 8 % 7 = 1 selects 77, and 77 ^ 7 = 74.
				chars[charIndex] = (char) (chars[charIndex] ^ (xorKey ^ switch (charIndex % 7) {

					case 0 -> 97;
					case 1 -> 77;
					case 2 -> 64;
					case 3 -> 110;
					case 4 -> 27;
					case 5 -> 68;
					default -> 81;
				}));
			}

			table[index++] = new String(chars).intern();

			pos = pos + value;
			if (pos < len) {
				// next entry length is stored right after the current entry
				value = encodedString.charAt(pos);
				continue;
			}

			if (secondPart) {
				break;
			}

			// Once the first source is used up, decoding switches once to a second source that
			// starts with length 4 and key 86; the loop stops when that second source is also used
			// up.
			encodedString = "";
			len = encodedString.length();
			value = 4;
			xorKey = 86;
			pos = -1;
			secondPart = true;
		}

		strings = table;
	}
}
