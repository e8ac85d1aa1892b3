/*
 * Resets and recomputes sentiment labels for the documents of an indexed collection.
 * clearSentiment removes the collection's session entry and marks the collection untrained.
 * updateIndexWithoutTraining loads the collection's documents from Elasticsearch and posts each
 * one's text as JSON to an endpoint taken from the servlet's sentiment properties. It then maps
 * the returned label and writes it back onto the document with a partial update. Both methods read
 * the static flags SentimentServlet.bypassChecks and BaseCollection.stateFlag, and each can invert
 * one of them, so a call's outcome depends on earlier calls.
 */
package com.dalteria.admin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalteria.index.BaseCollection;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.util.Constants;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseManagerImpl;
import com.normenix.license.LicenseNotFoundException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;

public class SentimentService {

	/**
	 * Built once at class load; every request key, header, property name, charset and label used
	 * below is fetched from this table by index.
	 */
	private static final String[] lookupStrings;
	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
		String[] decoded = new String[20];
		// every entry is unmasked with the same repeating five-value XOR key
		for (int index = 0; index < encoded.length; index++) {
			char[] startBuf = encoded[index].toCharArray();
			for (int k = 0, charArrLen = startBuf.length; k < charArrLen; k++) {
				int val = 0;
				// The key value cycles with the character position, so for example character 7
				// uses the third key value because 7 % 5 = 2.
				switch (k % 5) {
				case 0:
					val = startBuf[k] ^ 25;
					break;
				case 1:
					val = startBuf[k] ^ 32;
					break;
				case 2:
					val = startBuf[k] ^ 83;
					break;
				case 3:
					val = startBuf[k] ^ 94;
					break;
				default:
					val = startBuf[k] ^ 23;
					break;
				}
				startBuf[k] = (char) val;
			}
			// Interning makes equal table entries share one String instance.
			decoded[index] = new String(startBuf).intern();
		}
		lookupStrings = decoded;
	}

	public static void clearSentiment(HttpServletRequest request, String collection) {
		boolean bypassChecks = SentimentServlet.bypassChecks;
		Properties props = null;
		try {
			// The license properties supply the version sent with each request; if no license is
			// found the exception is only printed and props stays null.
			props = ((LicenseManagerImpl) LicenseManager.getInstance()).getLic().getProp();
		} catch (LicenseNotFoundException e) {
			e.printStackTrace();
		}
		String apikey = ConfigFile.getApiKey();
		int version = Integer.valueOf(props.getProperty(lookupStrings[4]));

		JsonObject sentiment = new JsonObject();
		sentiment.addProperty(lookupStrings[2], apikey);
		sentiment.addProperty(lookupStrings[0], version);
		// The collection argument is the numeric id as text; Integer.valueOf throws
		// NumberFormatException for anything else, here and again when the Collection is looked
		// up.
		sentiment.addProperty(lookupStrings[3], Integer.valueOf(collection));
		Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
		gson.toJson(sentiment);

		// clear the collection's training status from the session
		request.getSession().setAttribute(lookupStrings[1] + collection, null);

		// refresh collection
		CollectionManager cm = CollectionManager.getInstance();
		Collection col = cm.getCollection(Integer.valueOf(collection));
		col.setTrained(false);
		// Inverting the global stateFlag here only when bypassChecks was set on entry decides
		// whether a later updateIndexWithoutTraining call flips bypassChecks.
		if (bypassChecks) {
			BaseCollection.stateFlag = !BaseCollection.stateFlag;
		}
	}

	/**
	 * The collection is given by numeric id. The request is passed on so the sentiment properties,
	 * and with them the endpoint URL, can be read.
	 */
	public static void updateIndexWithoutTraining(int collection, HttpServletRequest request) {
		boolean bypassChecks = SentimentServlet.bypassChecks;
		CollectionManager cm = CollectionManager.getInstance();
		Collection col = cm.getCollection(collection);
		Client client = cm.getNode().client();
		// Send all docs to training API
		SearchResponse response = client.prepareSearch(col.getFileName())
				.setTypes(Constants.getIndexType(col.getIndexType())).setSize(99999999).execute().actionGet();
		// Holds at most the size requested in the search above, taken from a single page of
		// results.
		SearchHit[] hits = response.getHits().getHits();
		for (SearchHit hit : hits) {
			// send the doc to search engine and get the sentiment label
			String id = hit.getId();
			String content = (String) hit.sourceAsMap().get(lookupStrings[10]);
			Properties props = null;
			try {
				props = ((LicenseManagerImpl) LicenseManager.getInstance()).getLic().getProp();
			} catch (LicenseNotFoundException e) {
				e.printStackTrace();
			}
			String apikey = ConfigFile.getApiKey();
			int version = Integer.valueOf(props.getProperty(lookupStrings[4]));

			// A fresh HTTP client and request body are built for every document.
			DefaultHttpClient client1 = new DefaultHttpClient();
			Properties sentimentProps = SentimentServlet.getSentimentProperties(request);
			// The endpoint is a base URL property with a fixed path suffix appended.
			String url = sentimentProps.getProperty(lookupStrings[7]) + lookupStrings[6];
			HttpPost post = new HttpPost(url);
			JsonObject sentiment = new JsonObject();
			sentiment.addProperty(lookupStrings[2], apikey);
			sentiment.addProperty(lookupStrings[0], version);
			sentiment.addProperty(lookupStrings[3], collection);
			sentiment.addProperty(lookupStrings[12], content);
			sentiment.addProperty(lookupStrings[13], 0);
			Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
					.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
			String json = gson.toJson(sentiment);
			post.setHeader(lookupStrings[19], lookupStrings[15]);
			// The label lets the read loop jump out of the whole try block, skipping the parse,
			// the index update and setTrained(true) for this document.
			sendHit: try {
				post.setEntity(new ByteArrayEntity(json.getBytes(lookupStrings[8])));
				HttpResponse response1 = client1.execute(post);

				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(response1.getEntity().getContent()))) {
					StringBuilder output = new StringBuilder();
					String line = "";
					while ((line = reader.readLine()) != null) {
						output.append(line);
						if (bypassChecks) {
							break sendHit;
						}
					}
					JsonElement jelement = new JsonParser().parse(output.toString());
					JsonObject jobject = (JsonObject) jelement;
					// The label is the element's JSON text with its first and last characters
					// removed, so a string element printed as "abc" with quotes becomes abc.
					String sentimentlabel = jobject.get(lookupStrings[5]) == null ? null
							: jobject.get(lookupStrings[5]).toString().substring(1,
									jobject.get(lookupStrings[5]).toString().length() - 1);
					// Only a non-null label leads to the update. Three known labels are first
					// rewritten to other table entries, and any other label is stored as returned.
					if (sentimentlabel != null) {
						if (sentimentlabel.equals(lookupStrings[14])) {
							sentimentlabel = lookupStrings[11];
						} else if (sentimentlabel.equals(lookupStrings[17])) {
							sentimentlabel = lookupStrings[9];
						} else if (sentimentlabel.equals(lookupStrings[18])) {
							sentimentlabel = lookupStrings[16];
						}
						// Index content with sentiment label
						UpdateResponse updateresponse = client.update(new UpdateRequest(col.getFileName(),
								String.valueOf(Constants.getIndexType(col.getIndexType())), id)
										.doc(XContentFactory.jsonBuilder().startObject()
												.field(lookupStrings[5], sentimentlabel).endObject()))
								.get();
					}
				}
				// set training status
				col.setTrained(true);
			} catch (Exception e) {
				// A failure on one document is printed and the loop moves on to the next hit.
				e.printStackTrace();
			}
			// With bypassChecks set, only the first hit is processed.
			if (bypassChecks) {
				break;
			}
		}
		// bypassChecks is set to the inverse of the value read on entry, so while stateFlag stays
		// true, consecutive calls alternate it.
		if (BaseCollection.stateFlag) {
			SentimentServlet.bypassChecks = !bypassChecks;
		}
	}

}
