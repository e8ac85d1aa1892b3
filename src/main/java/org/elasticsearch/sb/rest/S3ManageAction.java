/*
 * Exposes start and stop of a collection's Amazon S3 scan over REST under /_s3river, with the
 * shared handler doing lookup and status codes.
 */
package org.elasticsearch.sb.rest;

import com.dalteria.index.Collection;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.sb.river.s3River.S3RiverModule;

/**
 * This Rest Action starts and stops the Amazon S3 scan of a collection: GET /_s3river/{collection}/{start|stop}.
 */
public class S3ManageAction extends CollectionScanAction {

	public static boolean alternateFlow;

	@Inject
	public S3ManageAction(Settings settings, Client client, RestController controller) {
		super(settings, controller, client, "/_s3river");
	}

	@Override
	protected void start(Collection collection) {
		// startScan stops any running S3 scan first, so repeated starts restart rather than stack.
		S3RiverModule.S3River.startScan(collection);
	}

	@Override
	protected void stop(Collection collection) {
		// The same call the S3 river makes on close.
		collection.stopAmazonS3Collection();
	}
}
