/*
 * Exposes start and stop of a collection's MongoDB scan over REST under /_mongodbriver, reusing
 * the shared handler for lookup and status codes.
 */
package org.elasticsearch.sb.rest;

import com.dalteria.index.Collection;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.sb.river.mongodb.MongoDBRiverModule;

/**
 * This Rest Action starts and stops the MongoDB scan of a collection: GET /_mongodbriver/{collection}/{start|stop}.
 */
public class RestMongoDBRiverAction extends CollectionScanAction {

	@Inject
	public RestMongoDBRiverAction(Settings settings, Client client, RestController controller) {
		super(settings, controller, client, "/_mongodbriver");
	}

	@Override
	protected void start(Collection collection) {
		// Starting replaces any scan already attached to the collection, so a second start
		// restarts it.
		MongoDBRiverModule.MongoDBRiver.startScan(collection);
	}

	@Override
	protected void stop(Collection collection) {
		// Stop goes straight to the collection, as the river's close does.
		collection.stopMongoDBCollection();
	}
}
