/*
 * Runs one ServiceNow crawl as an actor. Each table configuration message triggers a full, paged
 * read of that table, and every row and attachment becomes a record told to a child indexer actor.
 * The shared index store counts the records sent and the tables finished. Once the last table is
 * counted, the store is marked as having every document sent. From then on, whichever comes later
 * (that moment or a String message) finds the store no longer indexing and terminates the actor
 * system.
 */
package com.dalteria.scanner.akka.actor.servicenow;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.pekko.actor.AbstractActor;
import org.apache.pekko.actor.ActorRef;
import org.apache.pekko.actor.Props;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dalteria.api.web.ui.collection.configuration.ServiceNowApiClient;
import com.dalteria.api.web.ui.collection.configuration.ServiceNowCredentials;
import com.dalteria.index.Collection;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.scanner.akka.business.servicenow.ServiceNowRecordIndexer;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowIndexStore;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowRecord;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowTableConfig;

/**
 * Master of a ServiceNow crawl: reads the records of each table it is told through the Table API (page by page, with
 * their attachments when the table asks for them), hands them to the indexer actor and stops the crawl when every
 * table is read and every record indexed.
 */
public class ServiceNowMasterActor extends AbstractActor {

	static final int PAGE_SIZE = 100;
	private static final SBLogger logger = LogManager.getLogger(ServiceNowMasterActor.class.getName());

	private final Collection collection;
	private final ServiceNowIndexStore store;
	private final ServiceNowApiClient client;
	private final ActorRef indexer;

	/**
	 * The client's credentials come from the collection's configuration, keyed by collection ID.
	 * The indexer is a child of this actor and shares the same store, so both sides update one set
	 * of counters.
	 */
	@SuppressWarnings("rawtypes")
	public ServiceNowMasterActor(Collection collection, Hashtable currentIndex, ServiceNowIndexStore store) {
		this.collection = collection;
		this.store = store;
		this.client = new ServiceNowApiClient(
				ServiceNowCredentials.fromProperties(ConfigFile.getCollectionServiceNowCredentials(collection.getCollectionID())));
		this.indexer = getContext().actorOf(Props.create(ServiceNowIndexerActor.class, new ServiceNowRecordIndexer(collection), store));
	}

	@Override
	public Receive createReceive() {
		// Any String message, whatever its text, only triggers the finish check. The check
		// terminates nothing while the store still reports indexing.
		return receiveBuilder().match(ServiceNowTableConfig.class, this::readTable)
				.match(String.class, done -> finishWhenIndexed()).build();
	}

	private void readTable(ServiceNowTableConfig table) {
		String instance = client.getCredentials().getInstanceUrl();
		try {
			// Reads by offset in pages of PAGE_SIZE. With 250 rows, requests go to offsets 0, 100
			// and 200, and the 50-row third page ends the loop without a fourth request. With
			// exactly 200 rows, the request at offset 200 comes back empty and ends it.
			for (int offset = 0;; offset += PAGE_SIZE) {
				JSONArray rows = client.queryTable(table.getTableName(), table.getQuery(), table.getFieldsAsString(), offset,
						PAGE_SIZE).optJSONArray("result");
				if (rows == null || rows.isEmpty()) {
					break;
				}
				for (int i = 0; i < rows.length(); i++) {
					ServiceNowRecord record = toRecord(table.getTableName(), rows.getJSONObject(i), instance);
					send(record);
					// Attachments are fetched record by record, right after their record is sent.
					// A failure here also aborts the rest of the table through the catch below.
					if (table.isIncludeAttachments()) {
						sendAttachments(table.getTableName(), record, instance);
					}
				}
				if (rows.length() < PAGE_SIZE) {
					break;
				}
			}
		} catch (Exception e) {
			// Records already sent stay with the indexer. The table still counts as processed, so
			// one failing table does not keep the crawl from ending.
			logger.error(collection.getName() + ": ServiceNow table " + table.getTableName() + " could not be read", e);
		}
		store.incrementProcessedTables();
		// Uses >= rather than ==, so extra table messages beyond the total cannot skip the finish.
		if (store.getProcessedTables() >= store.getTotalTables()) {
			store.markAllDocsSent();
			finishWhenIndexed();
		}
	}

	private void sendAttachments(String table, ServiceNowRecord record, String instance) throws Exception {
		// One attachment list request per record. Each attachment is downloaded in full and sent
		// as a record of its own, under the table of its parent.
		JSONArray attachments = client.getAttachments(table, record.getSysId()).optJSONArray("result");
		for (int i = 0; attachments != null && i < attachments.length(); i++) {
			JSONObject attachment = attachments.getJSONObject(i);
			String id = attachment.optString("sys_id");
			ServiceNowRecord file = new ServiceNowRecord();
			file.setSysId(id);
			file.setTableName(table);
			file.setUrl(instance + "/sys_attachment.do?sys_id=" + id);
			file.setCreatedDate(attachment.optString("sys_created_on", null));
			file.setLastModifiedDate(attachment.optString("sys_updated_on", null));
			file.setAttachmentName(attachment.optString("file_name"));
			file.setAttachmentContentType(attachment.optString("content_type", null));
			file.setAttachmentData(client.downloadAttachment(id));
			send(file);
		}
	}

	/**
	 * The document count is raised before the message leaves, so a record is counted before the
	 * indexer can process it.
	 */
	private void send(ServiceNowRecord record) {
		store.incrementDocs();
		indexer.tell(record, getSelf());
	}

	/** A record of a row of the Table API answer; its url opens the record in the instance. */
	static ServiceNowRecord toRecord(String table, JSONObject row, String instance) {
		ServiceNowRecord record = new ServiceNowRecord();
		Map<String, Object> fields = new HashMap<>();
		for (String key : row.keySet()) {
			Object value = row.get(key);
			// Reference fields come back as objects. For example, {"display_value":"A
			// B","value":"x1"} is stored as "A B". When display_value is absent, value is used,
			// and when neither exists the result is an empty string.
			fields.put(key, value instanceof JSONObject link ? link.optString("display_value", link.optString("value")) : value);
		}
		String id = row.optString("sys_id");
		record.setSysId(id);
		record.setTableName(table);
		record.setFields(fields);
		record.setUrl(instance + "/nav_to.do?uri=" + table + ".do?sys_id=" + id);
		record.setCreatedDate(row.optString("sys_created_on", null));
		record.setLastModifiedDate(row.optString("sys_updated_on", null));
		Object assigned = fields.get("assigned_to");
		// JSONObject.NULL marks a JSON null, so an empty assignment gives null rather than the
		// text "null".
		record.setAssignedTo(assigned == null || assigned == JSONObject.NULL ? null : assigned.toString());
		return record;
	}

	/**
	 * Terminates the whole actor system, not only this actor. It is called both after the last
	 * table and on every String message.
	 */
	private void finishWhenIndexed() {
		if (!store.isIndexing()) {
			logger.info(collection.getName() + ": ServiceNow crawl finished");
			getContext().getSystem().terminate();
		}
	}
}
