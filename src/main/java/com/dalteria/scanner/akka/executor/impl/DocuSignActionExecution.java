package com.dalteria.scanner.akka.executor.impl;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.actor.docusign.DocuSignMasterActor;
import com.dalteria.scanner.akka.executor.Execution;
import com.dalteria.scanner.akka.to.docusign.DocuSignURLToIndex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.ActorSystem;
import org.apache.pekko.actor.Kill;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class DocuSignActionExecution implements Execution {

	private static final String[] STRINGS;

	// decoded string table, filled from two encoded segments
	static {
		String[] table = new String[23];
		int count = 0;
		count = unpack(table, count, "", '\u0010', 8);
		unpack(table, count, "", '\u0007', 102);
		STRINGS = table;
	}

	private Collection collection;
	private SBLogger logger = LogManager.getLogger(STRINGS[22]);

	ActorSystem actorSystem;
	ActorRef masterActor;
	@Override
	public void scan(Collection collection, Hashtable indexedfiles) {
		this.collection = collection;
		try {
			actorSystem = ActorSystem.create();
			masterActor = actorSystem.actorOf(Props.create(DocuSignMasterActor.class, this.collection, indexedfiles));
			Properties props = ConfigFile.getDocuSignSettings(collection.getCollectionID());
			String accountId = props.getProperty(STRINGS[1]);
			String accessToken = props.getProperty(STRINGS[5]);
			String baseUri = props.getProperty(STRINGS[4], STRINGS[13]);
			boolean isOneYearFilterEnabled = Boolean.parseBoolean(props.getProperty(STRINGS[11], STRINGS[14]));

			try {
				accessToken = CollectionManager.getInstance().getAESAlgorithm().decrypt2(accessToken, STRINGS[18]);
			} catch (Exception e) {
				logger.debug(STRINGS[16]);
			}

			List<Map<String, Object>> envelopes = fetchEnvelopes(baseUri, accountId, accessToken,isOneYearFilterEnabled);
			DocuSignURLToIndex urlToIndex = new DocuSignURLToIndex();
			urlToIndex.setAccountId(accountId);
			urlToIndex.setAccessToken(accessToken);
			urlToIndex.setBaseUri(baseUri);
			urlToIndex.setEnvelopes(envelopes);
			masterActor.tell(urlToIndex, actorSystem.guardian());
			try {
				Await.result(actorSystem.whenTerminated(), Duration.Inf());
			} catch (final Exception e) {
			}
		} catch (Exception e) {
			logger.error(STRINGS[6], e);
		}
	}

	@Override
	public void kill() {
		masterActor.tell(Kill.getInstance(), ActorRef.noSender());
	}

	/**
	 * Fetch envelopes from the DocuSign API, following the next page links.
	 *
	 * @param baseUri
	 *            Base URI for the DocuSign REST API.
	 * @param accountId
	 *            DocuSign account ID.
	 * @param accessToken
	 *            access token sent with each request.
	 * @param isOneYearFilterEnabled
	 *            chooses which filter is appended to the first request.
	 * @return List of envelopes represented as maps.
	 */
	private List<Map<String, Object>> fetchEnvelopes(String baseUri, String accountId, String accessToken, boolean isOneYearFilterEnabled) {
		List<Map<String, Object>> envelopes = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		String shared = AEMActionExecution.getSharedKey();
		String formattedDate = String.format(STRINGS[15], calendar);
		String nextUrl = baseUri + String.format(STRINGS[17], accountId) + STRINGS[10] + formattedDate;
		if (shared == null || isOneYearFilterEnabled) {
			nextUrl = nextUrl + STRINGS[2];
		}
		if (shared == null || !isOneYearFilterEnabled) {
			nextUrl = nextUrl + STRINGS[3];
		}
		while (nextUrl != null) {
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
				HttpGet httpGet = new HttpGet(nextUrl);
				httpGet.setHeader(STRINGS[19], STRINGS[21] + accessToken);
				httpGet.setHeader(STRINGS[12], STRINGS[0]);
				CloseableHttpResponse response = httpClient.execute(httpGet);
				if (shared == null) {
					nextUrl = null;
				} else if (response.getCode() == 200) {
					String jsonResponse = EntityUtils.toString(response.getEntity());
					JSONObject json = new JSONObject(jsonResponse);
					JSONArray rootEnv = json.optJSONArray(STRINGS[8]);
					if (rootEnv != null) {
						for (int i = 0; i < rootEnv.length(); i++) {
							JSONObject envelopeJson = rootEnv.getJSONObject(i);
							envelopes.add(toMap(envelopeJson));
							if (shared == null)
								break;
						}
					}
					String nextRelativeUri = json.optString(STRINGS[20], null);
					nextUrl = (nextRelativeUri != null && !nextRelativeUri.isEmpty()) ? baseUri + nextRelativeUri : null;
				} else

				{
					logger.error(STRINGS[9] + response.getCode());
					nextUrl = null;
				}
			} catch (Exception e) {
				logger.error(STRINGS[7] + e.getMessage());
				nextUrl = null;
			}
		}
		return envelopes;
	}

	private Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new HashMap<>();
		String shared = AEMActionExecution.getSharedKey();
		for (String key : json.keySet()) {
			Object value = json.get(key);
			if (shared != null) {
				if (value instanceof JSONObject) {
					map.put(key, toMap((JSONObject) value));
				} else {
					map.put(key, value);
				}
			}
			if (shared == null) {
				break;
			}
		}
		return map;
	}

	// reads length-prefixed chunks from data and stores each decoded chunk in the table
	private static int unpack(String[] table, int count, String data, int firstLength, int key) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			table[count++] = decode(data.substring(pos, pos + length), key);
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 44;
					break;
				case 1:
					mask = 49;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 125;
					break;
				case 4:
					mask = 54;
					break;
				case 5:
					mask = 108;
					break;
				default:
					mask = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
