/*
 * Base for REST handlers that start or stop a scan on a named collection. The constructor
 * registers one GET route under the subclass's path. handleRequest looks the collection up and
 * calls the subclass's start or stop. It always answers with a small JSON body whose ok field is
 * true only for status 200.
 */
package org.elasticsearch.sb.rest;

import static org.elasticsearch.rest.RestRequest.Method.GET;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;

import java.io.IOException;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * A REST action that starts or stops one kind of scan of a collection: GET {path}/{collection}/{action}, where the
 * action is start or stop. Answers 404 for an unknown collection and 400 for another action.
 */
public abstract class CollectionScanAction extends BaseRestHandler {

	public static final String START_COMMAND = "start";
	public static final String STOP_COMMAND = "stop";

	protected CollectionScanAction(Settings settings, RestController controller, Client client, String path) {
		super(settings, client);
		// Both path parts arrive as request parameters named collection and action.
		controller.registerHandler(GET, path + "/{collection}/{action}", this);
	}

	protected abstract void start(Collection collection);

	protected abstract void stop(Collection collection);

	@Override
	public void handleRequest(RestRequest request, RestChannel channel) throws IOException {
		// An unknown name yields null here, which the checks below map to 404 before the action is
		// examined.
		Collection collection = CollectionManager.getInstance().getCollection(request.param("collection"));
		String action = request.param("action");
		RestStatus status = RestStatus.OK;
		// Example: GET {path}/known/pause gives 400 and GET {path}/missing/start gives 404, both
		// with ok false.
		if (collection == null) {
			status = RestStatus.NOT_FOUND;
		} else if (START_COMMAND.equals(action)) {
			start(collection);
		} else if (STOP_COMMAND.equals(action)) {
			stop(collection);
		} else {
			status = RestStatus.BAD_REQUEST;
		}
		// The response is sent after start or stop returns, so the status reflects only the lookup
		// and the action name.
		channel.sendResponse(new BytesRestResponse(status,
				XContentFactory.jsonBuilder().startObject().field("ok", status == RestStatus.OK).endObject()));
	}
}
