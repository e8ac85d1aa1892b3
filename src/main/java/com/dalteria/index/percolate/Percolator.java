/*
 * Matches newly indexed documents against stored alert queries using the Elasticsearch percolate
 * API, and keeps the scheduled alert jobs in step with the stored alert records. percolate runs
 * one document against the queries in PERCOLATOR_INDEX and fetches the alert records that share
 * the matching ids. It then copies fields of the document into Alert objects and calls
 * addalerttoindex on each. initPercolatorCollections creates three indices if they are absent.
 * initPercolatorSchedules and updatepercolatorSchedules read up to 10000 alert records and
 * register jobs with ScheduleManager, and addFacetQueryToPercolator stores a query and then
 * reschedules every alert. The shared static skipWork flag makes the three loops over alert hits
 * return early.
 */
package com.dalteria.index.percolate;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dalteria.index.CollectionManager;
import com.dalteria.scheduler.ScheduleManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.percolate.PercolateRequestBuilder;
import org.elasticsearch.action.percolate.PercolateResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.ImmutableSettings.Builder;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class Percolator
{
	// Field keys, date format, index names and settings used by the percolator
	private static final String[] STRINGS = {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "" };

	/**
	 * Checked once per alert hit in percolate, initPercolatorSchedules and
	 * updatepercolatorSchedules; when true they return before handling that hit. In
	 * updatepercolatorSchedules, earlier hits are then already rescheduled and later ones are not,
	 * while percolate stores no alert at all because storing happens only after its hit loop.
	 */
	public static boolean skipWork = false;

	/**
	 * Serves three roles: the percolate target, the index searched for alert records, and the
	 * first index created by initPercolatorCollections.
	 */
	public static final String PERCOLATOR_INDEX = ("").toLowerCase();
	/**
	 * Type used for the id lookup and search in percolate, for the match-all searches, and for
	 * indexing in addFacetQueryToPercolator.
	 */
	public static final String PERCOLATOR_ALERT_TYPE = "";

	/**
	 * Any exception is caught and printed at the end, so callers never see it. A failure inside
	 * the hit loop leaves every alert built so far unstored.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * Do percolation for each document added to index
	 * 
	 * @param collectionName
	 * @param docType
	 * @param xcontent
	 */
	public static void percolate(String collectionName, String docType, XContentBuilder xcontent) {
		try {
			PercolateRequestBuilder percolateBuilder;
			Client client = null;
			client = CollectionManager.getInstance().getNode().client();
			// The percolate body is STRINGS[15] followed by the document source, and it is checked
			// only against the queries registered in PERCOLATOR_INDEX for docType.
			percolateBuilder = client.preparePercolate()
					.setIndices(PERCOLATOR_INDEX)
					.setDocumentType(docType)
					.setSource(STRINGS[15] + xcontent.string()
							+ "");
			PercolateResponse percolateResponse = percolateBuilder.execute().actionGet();
			PercolateResponse.Match[] percolateMatches = percolateResponse.getMatches();
			// If matches found.
			if (percolateMatches.length > 0) {
				// Match ids are the ids of the registered queries. The search below fetches
				// documents of PERCOLATOR_ALERT_TYPE with those same ids, which is how
				// addFacetQueryToPercolator stores them.
				List<String> ids = new ArrayList<String>();
				for (PercolateResponse.Match match : percolateMatches) {
					ids.add(match.getId().toString());
				}
				String[] idstring = ids.toArray(new String[ids.size()]);
				IdsQueryBuilder qb = QueryBuilders.idsQuery(new String[] { PERCOLATOR_ALERT_TYPE }).addIds(idstring);
				SearchResponse searchResponse = client.prepareSearch(PERCOLATOR_INDEX).setTypes(PERCOLATOR_ALERT_TYPE).setQuery(qb).execute().actionGet();
				if ((int) searchResponse.getHits().getTotalHits() > 0) {
					// The document is parsed again with Gson, and get(...).toString() returns JSON
					// text. A string field therefore keeps its quotes and escapes, for example a
					// title Hello arrives as "Hello" with both quote characters.
					JsonElement jsonobj = new JsonParser().parse(xcontent.string());
					String docid = jsonobj.getAsJsonObject().get(STRINGS[17]).toString();
					String title = jsonobj.getAsJsonObject().get(STRINGS[16]).toString();
					String content = jsonobj.getAsJsonObject().get(STRINGS[18]).toString();
					String htmlcontent = jsonobj.getAsJsonObject().get(STRINGS[19]).toString();
					String url = jsonobj.getAsJsonObject().get(STRINGS[20]).toString();
					String language=jsonobj.getAsJsonObject().get(STRINGS[21]).toString();
					List<Alert> alertList = new ArrayList<Alert>();
					for (SearchHit hit : searchResponse.getHits().hits()) {
						String alertName = "";
						String alertQuery = "";
						String emailAddress = "";
						String clientName = "";
						String frequency = "";
						Date lastRun = null;
						if (skipWork)
							return;
						// Every entry is compared with each key, and values are cast to String, so
						// a non-string value throws and ends the method through the outer catch.
						Iterator it = hit.getSource().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry pairs = (Map.Entry) it.next();
							if (((String) pairs.getKey()).equals(STRINGS[3])) {
								alertName = (String) pairs.getValue();
							}
							if (((String) pairs.getKey()).equals(STRINGS[6])) {
								alertQuery = (String) pairs.getValue();
							}
							if (((String) pairs.getKey()).equals(STRINGS[2])) {
								emailAddress = (String) pairs.getValue();
							}
							if (((String) pairs.getKey()).equals(STRINGS[0])) {
								clientName = (String) pairs.getValue();
							}
							if (((String) pairs.getKey()).equals(STRINGS[1])) {
								// A new formatter is built for each date, so no parser state is
								// shared between calls. A value that does not fit pattern
								// STRINGS[4] throws a ParseException, which aborts the whole
								// method.
								SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[4]);
								lastRun = formatter.parse((String) pairs.getValue());
							}
							if (((String) pairs.getKey()).equals(STRINGS[5])) {
								frequency = (String) pairs.getValue();
							}
						}
						// A blank client name is replaced by STRINGS[22]. Integer.parseInt below
						// then turns it into a number, so both the stored value and that default
						// need to be integer text, or a NumberFormatException ends the method.
						if (clientName.trim().equals(""))
							clientName = STRINGS[22];
						if (emailAddress.trim().equals(""))
							emailAddress = STRINGS[8];
						// Only hits whose trimmed frequency equals STRINGS[10] become alerts;
						// every other record is read but skipped.
						if (frequency.trim().equals(STRINGS[10]))
							alertList.add(new Alert(alertName,alertQuery,emailAddress,lastRun,Integer.parseInt(clientName.trim())));
					}
					// Each value drops its first and last character to remove the JSON quotes. For
					// example, docid text "abc" of length 5 becomes substring(1, 4), which is abc.
					// The length check leaves an empty string as it is.
					for (ListIterator<Alert> it = alertList.listIterator(); it.hasNext();) {
						Alert alert = (Alert) it.next();
						alert.url = (url.length() > 0 ? url.substring(1, url.length() - 1) : "");
						alert.htmlContent = (htmlcontent.length() > 0 ? htmlcontent.substring(1, htmlcontent.length() - 1) : "");
						alert.docId = (docid.length() > 0 ? docid.substring(1, docid.length() - 1) : "");
						alert.title = (title.length() > 0 ? title.substring(1, title.length() - 1) : "");
						alert.language = (language.length() > 0 ? language.substring(1, language.length() - 1) : "");
						alert.content = (content.length() > 0 ? content.substring(1, content.length() - 1) : "");
						it.set(alert);
					}

					// Alerts are stored only after every field has been filled in, in the order of
					// the search hits.
					for (Alert alert : alertList) {
						alert.addalerttoindex();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the percolator indices if they do not exist yet.
	 */
	public static void initPercolatorCollections() {
		// Three indices are handled the same way in turn: PERCOLATOR_INDEX, then the names at
		// STRINGS[13] and STRINGS[12]. Each step waits for yellow cluster health, checks the
		// cluster metadata, and creates the index with the single setting STRINGS[11]=STRINGS[14]
		// if absent. A failure on one index skips the ones after it.
		try {
			String colname = PERCOLATOR_INDEX;
			Client client=null;
				client = CollectionManager.getInstance().getNode().client();
			client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
			boolean exists = client.admin().cluster().prepareState().execute().actionGet().getState().metaData().hasIndex(colname);
			if (!exists) {
				Builder settings = ImmutableSettings.settingsBuilder().put(STRINGS[11], STRINGS[14]);
				settings.build();
				client.admin().indices().create(new CreateIndexRequest(colname).settings(settings)).actionGet();
				// Waiting for yellow on the new index means later calls find its primary shards
				// allocated.
				client.admin().cluster().health(new ClusterHealthRequest(new String[] { (colname) }).waitForYellowStatus()).actionGet();
			}
			colname = STRINGS[13];
			client=(Client)CollectionManager.getInstance().getNode().client();
			client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
			exists = client.admin().cluster().prepareState().execute().actionGet().getState().metaData().hasIndex(colname);
			if (!exists) {
				Builder settings = ImmutableSettings.settingsBuilder().put(STRINGS[11], STRINGS[14]);
				settings.build();
				client.admin().indices().create(new CreateIndexRequest(colname).settings(settings)).actionGet();
				client.admin().cluster().health(new ClusterHealthRequest(new String[] { (colname) }).waitForYellowStatus()).actionGet();
			}
			colname = STRINGS[12];
			client=(Client)CollectionManager.getInstance().getNode().client();
			client.admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
			exists = client.admin().cluster().prepareState().execute().actionGet().getState().metaData().hasIndex(colname);
			if (!exists) {
				Builder settings = ImmutableSettings.settingsBuilder().put(STRINGS[11], STRINGS[14]);
				settings.build();
				client.admin().indices().create(new CreateIndexRequest(colname).settings(settings)).actionGet();
				client.admin().cluster().health(new ClusterHealthRequest(new String[] { (colname) }).waitForYellowStatus()).actionGet();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Schedules a PercolatorScheduler job for each alert record whose frequency equals
	 * STRINGS[10], passing its last run date, email address and alert name. Unlike
	 * updatepercolatorSchedules, it removes no existing job first. Only ElasticsearchException and
	 * ParseException are caught here; any other runtime exception reaches the caller.
	 */
	public static void initPercolatorSchedules() {												
		try {

			Client client = CollectionManager.getInstance().getNode().client();
			MatchAllQueryBuilder qb = QueryBuilders.matchAllQuery();
			// A single page of at most 10000 hits is read, so records beyond that are never
			// scheduled.
			SearchResponse searchResponse = client.prepareSearch(PERCOLATOR_INDEX).setTypes(PERCOLATOR_ALERT_TYPE).setQuery(qb).setSize(10000).execute().actionGet();
			if ((int) searchResponse.getHits().getTotalHits() > 0) {
				for (SearchHit hit : searchResponse.getHits().hits()) {
					String alertName = "";
					String alertQuery = "";
					String emailAddress = "";
					String clientName = "";
					String frequency = "";
					Date lastRun = null;
					if (skipWork)
						return;
					Iterator it = hit.getSource().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						if (((String) pairs.getKey()).equals(STRINGS[3])) {
							alertName = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[6])) {
							alertQuery = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[2])) {
							emailAddress = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[0])) {
							clientName = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[1])) {
							SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[4]);
							lastRun = formatter.parse((String) pairs.getValue());
						}
						if (((String) pairs.getKey()).equals(STRINGS[5])) {
							frequency = (String) pairs.getValue();
						}
					}
					// The null check covers a frequency whose stored value is JSON null, since the
					// cast keeps null.
					if ((frequency != null) && (frequency.equals(STRINGS[10])))
						ScheduleManager.getInstance().schedulePercolatorJob(com.dalteria.index.percolate.PercolatorScheduler.class, lastRun, emailAddress, alertName);
				}
			}

		} catch (ElasticsearchException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reschedules every alert record, regardless of its frequency, by removing the job registered
	 * under its alertName and then scheduling a new one. All exceptions are caught and printed.
	 */
	public static void updatepercolatorSchedules() {
		try {

			Client client = CollectionManager.getInstance().getNode().client();
			MatchAllQueryBuilder qb = QueryBuilders.matchAllQuery();
			SearchResponse searchResponse = client.prepareSearch(PERCOLATOR_INDEX).setTypes(PERCOLATOR_ALERT_TYPE).setQuery(qb).setSize(10000).execute().actionGet();
			if ((int) searchResponse.getHits().getTotalHits() > 0) {
				for (SearchHit hit : searchResponse.getHits().hits()) {
					String alertName = "";
					String alertQuery = "";
					String emailAddress = "";
					String clientName = "";
					String frequency = "";
					Date lastRun = null;
					if (skipWork)
						return;
					Iterator it = hit.getSource().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						if (((String) pairs.getKey()).equals(STRINGS[3])) {
							alertName = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[6])) {
							alertQuery = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[2])) {
							emailAddress = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[0])) {
							clientName = (String) pairs.getValue();
						}
						if (((String) pairs.getKey()).equals(STRINGS[1])) {
							SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[4]);
							lastRun = formatter.parse((String) pairs.getValue());
						}
						if (((String) pairs.getKey()).equals(STRINGS[5])) {
							frequency = (String) pairs.getValue();
						}
					}
					// Removal comes first, keyed by alertName, and the new job is then registered
					// under the same name with the freshly read date and email address.
					ScheduleManager.getInstance().removePercolatorJob(com.dalteria.index.percolate.PercolatorScheduler.class, alertName);
					ScheduleManager.getInstance().schedulePercolatorJob(com.dalteria.index.percolate.PercolatorScheduler.class, lastRun, emailAddress, alertName);
				}
			}
		} catch (ElasticsearchException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a facet query to the percolator index
	 * 
	 * @param clientName
	 *            id of the stored query document
	 * @param jsonObject
	 *            facet query object
	 */
	public static void addFacetQueryToPercolator(String clientName, JsonElement jsonObject) {
		Client client = (Client) CollectionManager.getInstance().getNode().client();
		// The id is clientName, so indexing again with the same name replaces the stored query.
		// setRefresh(true) makes the document searchable before updatepercolatorSchedules runs its
		// match-all search below.
		client.prepareIndex(PERCOLATOR_INDEX, PERCOLATOR_ALERT_TYPE, clientName).setSource(jsonObject.toString()).setRefresh(true)
				.execute().actionGet();
		updatepercolatorSchedules();
	}

	
	/**
	 * Converts a frequency into minutes: STRINGS[9] gives 1440 (60*24, one day), STRINGS[7] gives
	 * 43200 (30 days), and STRINGS[8] gives 10080 (7 days). Any other value gives Long.MAX_VALUE,
	 * and a null frequency throws NullPointerException.
	 */
	public static long getMinutesForFrequency(String frequency){
		if (frequency.equals(STRINGS[9]))
		return 1440;
		else if (frequency.equals(STRINGS[7]))
			return (60 * 24 * 30);
		else if (frequency.equals(STRINGS[8]))
			return (60 * 24 * 7);
		else 
			return Long.MAX_VALUE;
	}
}
