/*
 * Actor that reads Salesforce objects over the REST API and feeds their records to a child indexer
 * actor. For each object message it signs in if not yet signed in and keeps the token for the
 * actor's life. It runs the object's SOQL query and follows nextRecordsUrl until the result says
 * done, counting each record in the shared index store before sending it. After every object,
 * successful or not, and on every index-completed message, it checks whether all objects are
 * processed and no indexing is running. If so, it terminates the actor system.
 */
package com.dalteria.scanner.akka.actor.salesforce;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dalteria.api.web.ui.collection.configuration.SalesforcePlatformCredentials;
import com.dalteria.index.Collection;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.salesforce.SalesforceRecordIndexer;
import com.dalteria.scanner.akka.to.salesforce.SalesforceIndexStore;
import com.dalteria.scanner.akka.to.salesforce.SalesforceObjectConfig;
import com.dalteria.scanner.akka.to.salesforce.SalesforceRecord;

/**
 * Master of a Salesforce crawl: signs in with the collection's platform credentials (password or client credentials
 * flow), runs the SOQL query of each object it is told (following the next records urls), hands the records to the
 * indexer actor and stops the crawl when every object is read and every record indexed.
 */
public class SalesforceMasterActor extends AbstractActor {

	private static final SBLogger logger = LogManager.getLogger(SalesforceMasterActor.class.getName());

	private final Collection collection;
	private final SalesforceIndexStore store;
	private final SalesforcePlatformCredentials credentials;
	/**
	 * One JDK client serves the sign-in and every query.
	 */
	private final HttpClient http = HttpClient.newHttpClient();
	private final ActorRef indexer;
	/**
	 * Null until the first successful sign-in; signIn returns at once when it is set.
	 */
	private String accessToken;
	private String instanceUrl;

	@SuppressWarnings("rawtypes")
	public SalesforceMasterActor(Collection collection, Hashtable currentIndex, SalesforceIndexStore store) {
		this.collection = collection;
		this.store = store;
		this.credentials = SalesforcePlatformCredentials
				.fromProperties(ConfigFile.getCollectionSalesforcePlatformCredentials(collection.getCollectionID()));
		this.indexer = getContext().actorOf(Props.create(SalesforceIndexerActor.class, new SalesforceRecordIndexer(collection), store));
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(SalesforceObjectConfig.class, this::readObject)
				.matchEquals(SalesforceIndexStore.INDEX_COMPLETED_MSG, done -> finishWhenIndexed()).build();
	}

	private void readObject(SalesforceObjectConfig object) {
		try {
			signIn();
			// The query path is relative to the instance url, and the SOQL is URL-encoded: 'SELECT
			// Id FROM Case' becomes 'SELECT+Id+FROM+Case'.
			String next = "/services/data/v" + credentials.getApiVersion() + "/query?q="
					+ URLEncoder.encode(object.getSoqlQuery(), StandardCharsets.UTF_8);
			while (next != null) {
				JSONObject page = get(next);
				JSONArray records = page.optJSONArray("records");
				for (int i = 0; records != null && i < records.length(); i++) {
					// The record is counted in the store before it is sent to the indexer.
					store.incrementDocs();
					indexer.tell(toRecord(records.getJSONObject(i), object.getObjectName(), instanceUrl), getSelf());
				}
				// A missing 'done' counts as finished, and a page that is not done but has no
				// nextRecordsUrl also ends the loop with null.
				next = page.optBoolean("done", true) ? null : page.optString("nextRecordsUrl", null);
			}
		} catch (Exception e) {
			logger.error(collection.getName() + ": Salesforce object " + object.getObjectName() + " could not be read", e);
		}
		// The object counts as processed even after a failure, so the crawl can still end.
		store.incrementProcessedObjects();
		finishWhenIndexed();
	}

	/** A record of a query result; its url opens the record in Salesforce. */
	static SalesforceRecord toRecord(JSONObject json, String objectName, String instanceUrl) {
		SalesforceRecord record = new SalesforceRecord();
		Map<String, Object> fields = new HashMap<>();
		for (String key : json.keySet()) {
			// The 'attributes' entry and null fields are left out of the field map.
			if (!"attributes".equals(key) && !json.isNull(key)) {
				fields.put(key, json.get(key));
			}
		}
		// A record without an Id gets an empty id and a url that ends in '/'.
		String id = json.optString("Id");
		record.setRecordId(id);
		record.setSobjectType(objectName);
		record.setFields(fields);
		record.setUrl(instanceUrl + "/" + id);
		record.setCreatedDate(json.optString("CreatedDate", null));
		record.setLastModifiedDate(json.optString("LastModifiedDate", null));
		record.setOwnerId(json.optString("OwnerId", null));
		return record;
	}

	private void signIn() throws IOException, InterruptedException {
		if (accessToken != null) {
			return;
		}
		StringBuilder form = new StringBuilder("client_id=").append(encode(credentials.getClientId()))
				.append("&client_secret=").append(encode(credentials.getClientSecret()));
		if (credentials.isClientCredentialsFlow()) {
			// The grant type is put first; the client credentials flow sends only the client id
			// and secret.
			form.insert(0, "grant_type=client_credentials&");
		} else {
			// The password flow appends the security token to the password: password 'pw' with
			// token 'tk' sends 'pwtk', and a null token adds nothing.
			form.insert(0, "grant_type=password&").append("&username=").append(encode(credentials.getUsername()))
					.append("&password=").append(encode(credentials.getPassword()
							+ (credentials.getSecurityToken() == null ? "" : credentials.getSecurityToken())));
		}
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(credentials.getTokenUrl()))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the sign-in, and accessToken stays null, so the next
		// object tries again.
		if (response.statusCode() != 200) {
			throw new IOException("Salesforce sign-in failed: HTTP " + response.statusCode());
		}
		JSONObject token = new JSONObject(response.body());
		accessToken = token.getString("access_token");
		instanceUrl = token.getString("instance_url");
	}

	private JSONObject get(String path) throws IOException, InterruptedException {
		// Query paths, nextRecordsUrl included, are appended to the instance url from the sign-in
		// answer.
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(instanceUrl + path))
				.header("Authorization", "Bearer " + accessToken).GET().build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new IOException("Salesforce query failed: HTTP " + response.statusCode());
		}
		return new JSONObject(response.body());
	}

	private static String encode(String value) {
		// Null becomes an empty string, so a missing credential is sent as an empty form value.
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private void finishWhenIndexed() {
		// Both conditions are required: checking only one could end the crawl while objects are
		// still unread or records are still being indexed.
		if (store.getProcessedObjects().get() >= store.getTotalObjects().get() && !store.isIndexing()) {
			logger.info(collection.getName() + ": Salesforce crawl finished");
			getContext().getSystem().terminate();
		}
	}
}
