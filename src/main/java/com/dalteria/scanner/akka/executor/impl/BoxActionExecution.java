/*
 * Scans one collection by creating an actor system with a master actor, building a work message,
 * handing the message to that actor and then blocking until the actor system terminates. The
 * message carries an access token and a list of entry maps gathered from the configured folder and
 * every nested folder under it. The token is either read from stored settings and decrypted, or
 * requested over HTTP with client credentials and then saved back encrypted. Folder listings are
 * fetched page by page and each page's JSON is flattened into plain maps. kill only works once
 * scan has stored the master actor.
 */
package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.box.BoxMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.box.BoxURLToIndex;
import com.dalteria.security.AESAlgorithm2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * One scan run per call to scan; the actor system and master actor fields are replaced on each
 * call.
 */
public class BoxActionExecution implements Execution {

	private SBLogger logger = LogManager.getLogger(STRINGS[15]);
	private Collection collection=null;
	/**
	 * Created by scan; its termination is what lets scan return.
	 */
	ActorSystem actorSystem;
	/**
	 * Kept in a field so kill can reach the actor that scan created.
	 */
	ActorRef masterActor;
	private static final String[] STRINGS;

	// Decodes the encoded string table used throughout this class.
	static {
		String[] decoded = new String[73];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u001c';
		int position = -1;
		int key = 27;
		boolean lastPart = false;
		// The loop reads length-prefixed parts from two data strings in turn, XORing each char
		// with the key combined with a mask that repeats every 7 positions.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 18;
					break;
				case 1:
					mask = 53;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 123;
					break;
				default:
					mask = 51;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < dataLength) {
				partLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			data = "";
			dataLength = data.length();
			partLength = '\u0014';
			position = -1;
			key = 110;
		}
		STRINGS = decoded;
	}

	@Override
	public void scan(Collection col, Hashtable urls) {
		try {
			this.collection = col;
			actorSystem = ActorSystem.create();
			// This local shadows the field; the next line copies it across so kill sees the same
			// actor.
			final ActorRef masterActor = actorSystem.actorOf(Props.create(BoxMasterActor.class,this.collection, urls));
			this.masterActor = masterActor;
			BoxURLToIndex uti = new BoxURLToIndex();
			try {
				logger.info(STRINGS[13]+ col.getCollectionID());

				String accessToken = loadAccessToken(col.getCollectionID());
				// Only the token length is logged, never its value; 0 means no token was obtained.
				logger.info(STRINGS[41] + (accessToken == null ? 0 : accessToken.length()));
				uti.setAccessToken(accessToken);

				String folderId = col.getScannerSettings().getProperty(STRINGS[23],"");
				logger.info(STRINGS[4] + folderId);
				List<Map<String,Object>> entries = fetchEntries(accessToken, folderId);
				uti.setEntries(entries);
				uti.setFolderId(folderId);
			} catch (Exception e) {
				logger.errorWithClassInfo(STRINGS[21],e,  true, BoxActionExecution.class);
			}
			masterActor.tell(uti, actorSystem.guardian());
			try {
				// Blocks until the actor system terminates; exceptions from the wait are ignored
				// and scan simply returns.
				Await.result(actorSystem.whenTerminated(), Duration.Inf());
			} catch (Exception e) { }
		} catch (Exception e) {
			logger.error(STRINGS[45], e);
		}
	}

	@Override
	public void kill()  {
		masterActor.tell(Kill.getInstance(), ActorRef.noSender());
	}

	/**
	 * Returns a stored token when one is present, otherwise requests a fresh one and saves it;
	 * returns null when client id or secret is missing or the request fails.
	 */
	private String loadAccessToken(int collectionId) {
		Properties props = ConfigFile.getBoxSettings(collectionId);
		CollectionManager cm = CollectionManager.getInstance();
		String encryptedAccessToken = props.getProperty(STRINGS[70]);
		if (encryptedAccessToken != null && !encryptedAccessToken.isEmpty()) {
			try {
				encryptedAccessToken = cm.getAESAlgorithm().decrypt2(encryptedAccessToken, STRINGS[71]);
			} catch (Exception e) {
				logger.debug(STRINGS[35] + e.getMessage());
			}
			logger.info(STRINGS[50]);
			return encryptedAccessToken;
		}

		String clientId = props.getProperty(STRINGS[16]);
		String clientSecret = props.getProperty(STRINGS[26]);
		String enterpriseId = props.getProperty(STRINGS[51]);
		// Both id and secret must be non-empty; the enterprise id is optional.
		if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
			logger.error(STRINGS[28]);
			return null;
		}
		try {
			clientSecret = cm.getAESAlgorithm().decrypt2(clientSecret, STRINGS[40]);
		} catch (Exception e) {
			logger.debug(STRINGS[2] + e.getMessage());
		}

		String accessToken = requestAccessToken(clientId, clientSecret, enterpriseId);
		if (accessToken != null) {
			logger.info(STRINGS[14]);
			// Saving is best effort: storeAccessToken logs its own errors, so the new token is
			// returned either way.
			storeAccessToken(collectionId, accessToken);
			return accessToken;
		}
		logger.error(STRINGS[52]);
		logger.error(STRINGS[28]);
		return null;
	}

	/**
	 * Builds a form-encoded POST and returns the token field from the JSON reply; any status other
	 * than 200, or any exception, yields null.
	 */
	private String requestAccessToken(String clientId, String clientSecret, String enterpriseId) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost tokenRequest = new HttpPost(STRINGS[62]);
			tokenRequest.setHeader(STRINGS[54], STRINGS[34]);

			// Form-encoded body of the token request
			StringBuilder body = new StringBuilder();
			body.append(STRINGS[46]);
			body.append(STRINGS[55]).append(clientId);
			body.append(STRINGS[64]).append(clientSecret);
			// The enterprise part is appended only when an id is given, so a null or empty id
			// sends just the client credentials.
			if (enterpriseId != null && !enterpriseId.isEmpty()) {
				body.append(STRINGS[0]);
				body.append(STRINGS[29]).append(enterpriseId);
			}
			tokenRequest.setEntity(new StringEntity(body.toString(),  ContentType.APPLICATION_FORM_URLENCODED));

			CloseableHttpResponse response = httpClient.execute(tokenRequest);
			int statusCode = response.getCode();
			String responseBody = EntityUtils.toString(response.getEntity());
			if (statusCode == 200) {
				JSONObject responseJson = new JSONObject(responseBody);
				return responseJson.getString(STRINGS[58]);
			}
			// Logs the status and the raw body so a rejected request can be diagnosed.
			logger.error(STRINGS[67] + statusCode + STRINGS[47] + responseBody);
		} catch (Exception e) {
			logger.errorWithClassInfo(STRINGS[48], e, true, BoxActionExecution.class);
		}
		return null;
	}

	private void storeAccessToken(int collectionId, String accessToken) {
		try {
			CollectionManager cm = CollectionManager.getInstance();
			Collection col = cm.getCollection(collectionId);
			// Existing scanner settings are copied into a fresh Properties so the update keeps all
			// other keys and only adds or replaces the token entry.
			Properties scannerSettings = new Properties();
			Properties existingSettings = col.getScannerSettings();
			if (existingSettings != null) {
				scannerSettings.putAll(existingSettings);
			}
			AESAlgorithm2 ae = cm.getAESAlgorithm();
			String accessTokenS = ae.encrypt2(accessToken, STRINGS[40]);
			scannerSettings.put(STRINGS[1], accessTokenS);
			// Settings are updated first and the config file rewritten second, so the file
			// reflects the new token.
			cm.updateScannerSettings(collectionId, scannerSettings);
			cm.updateConfigFile(collectionId);
		} catch (Exception e) {
			logger.error(STRINGS[30] + e.getMessage());
		}
	}

	/**
	 * Starts a depth-first walk from the given folder into one shared result list.
	 */
	private List<Map<String,Object>> fetchEntries(String accessToken, String folderId){
		List<Map<String,Object>> metaTags = new ArrayList<>();
		collectEntries(accessToken, folderId, metaTags);
		return metaTags;
	}

	// Pages through a folder, keeping matching entries and descending into sub-folders.
	private void collectEntries(String accessToken, String folderId, List<Map<String,Object>> metaTags) {
		int limit = 1000;
		int offset = 0;
		boolean moreResults = true;
		// Paging stops when a request fails (null page), the total is missing, or the offset
		// reaches the total; with a total of 2500, offsets 0, 1000 and 2000 are fetched and 3000
		// ends the loop.
		while (moreResults) {
			Map<String,Object> page = fetchEntryPage(accessToken, folderId, offset, limit);
			if (page == null) {
				moreResults = false;
			} else {
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> entries = (List<Map<String,Object>>) page.get(STRINGS[7]);
				if (entries != null) {
					for (Map<String,Object> entry : entries) {
						String type = (String) entry.get(STRINGS[36]);
						boolean isFile = STRINGS[66].equals(type);
						if (isFile) {
							metaTags.add(entry);
						} else if (STRINGS[37].equals(type)) {
							String subFolderId = (String) entry.get(STRINGS[19]);
							// Recursion depth equals folder nesting depth.
							collectEntries(accessToken, subFolderId, metaTags);
						}
					}
				}
				Integer totalCount = (Integer) page.get(STRINGS[59]);
				offset += limit;
				moreResults = totalCount != null && offset < totalCount.intValue();
			}
		}
	}

	/**
	 * Sends one authorised GET for a slice of the folder listing; a non-200 status or an exception
	 * returns null, which ends paging for that folder.
	 */
	private Map<String,Object> fetchEntryPage(String accessToken, String folderId, int offset, int limit) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String url = STRINGS[18] + folderId + STRINGS[38] + offset + STRINGS[8] + limit;
			HttpGet folderRequest = new HttpGet(url);
			folderRequest.setHeader(STRINGS[63], STRINGS[68] + accessToken);
			CloseableHttpResponse response = httpClient.execute(folderRequest);
			int statusCode = response.getCode();
			if (statusCode == 200) {
				return parseEntryPage(EntityUtils.toString(response.getEntity()));
			}
			// STRINGS[10] stands in for the body when the response has no entity.
			String responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : STRINGS[10];
			logger.error(STRINGS[33] + statusCode + STRINGS[5] + url + STRINGS[9] + responseBody);
		} catch (Exception e) {
			logger.errorWithClassInfo(STRINGS[60], e, true, BoxActionExecution.class);
		}
		return null;
	}

	/**
	 * Flattens one listing reply into a map holding three counters and a list of entry maps.
	 */
	private Map<String,Object> parseEntryPage(String responseBody) {
		JSONObject responseJson = new JSONObject(responseBody);
		Map<String,Object> page = new HashMap<>();
		// Missing counters default to 0, 0 and 100 respectively.
		page.put(STRINGS[6], Integer.valueOf(responseJson.optInt(STRINGS[59], 0)));
		page.put(STRINGS[44], Integer.valueOf(responseJson.optInt(STRINGS[53], 0)));
		page.put(STRINGS[3], Integer.valueOf(responseJson.optInt(STRINGS[22], 100)));

		List<Map<String,Object>> entries = new ArrayList<>();
		JSONArray entriesJson = responseJson.optJSONArray(STRINGS[31]);
		// A reply with no entries array still yields an empty list under STRINGS[7].
		if (entriesJson != null) {
			for (int i = 0; i < entriesJson.length(); i++) {
				JSONObject entryJson = entriesJson.getJSONObject(i);
				Map<String,Object> entry = new HashMap<>();
				// optString and optLong fill missing fields with empty strings or 0, so each entry
				// map has the same keys.
				entry.put(STRINGS[12], entryJson.optString(STRINGS[36]));
				entry.put(STRINGS[42], entryJson.optString(STRINGS[19]));
				entry.put(STRINGS[43], entryJson.optString(STRINGS[56]));
				entry.put(STRINGS[24], entryJson.optString(STRINGS[11]));
				entry.put(STRINGS[17], Long.valueOf(entryJson.optLong(STRINGS[65], 0L)));
				entry.put(STRINGS[69], entryJson.optString(STRINGS[72]));
				entry.put(STRINGS[39], entryJson.optString(STRINGS[27]));
				entry.put(STRINGS[57], entryJson.optString(STRINGS[61]));

				// The nested object is added only when the entry has STRINGS[32]; getJSONObject
				// then throws if STRINGS[20] is absent or not an object, and fetchEntryPage's
				// catch turns that into a null page.
				if (entryJson.has(STRINGS[32])) {
					JSONObject parentJson = entryJson.getJSONObject(STRINGS[20]);
					Map<String,Object> parent = new HashMap<>();
					parent.put(STRINGS[19], parentJson.optString(STRINGS[19]));
					parent.put(STRINGS[49], parentJson.optString(STRINGS[25]));
					parent.put(STRINGS[56], parentJson.optString(STRINGS[56]));
					entry.put(STRINGS[20], parent);
				}
				entries.add(entry);
			}
		}
		page.put(STRINGS[7], entries);
		return page;
	}
}
