/*
 * REST handler that turns a GET request into an index write. It reads a river name and an action
 * parameter, maps the action to an operation word, and stores a small JSON document holding the
 * name and that operation. The static S3ManageAction.alternateFlow flag affects both the debug
 * logging and the operation each action maps to. No response is ever written to the channel.
 */
package org.elasticsearch.sb.rest;

import static org.elasticsearch.rest.RestRequest.Method.GET;

import java.io.IOException;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * This Rest Action can be used to manage GoogleDrive Rivers.
 * 
 */
public class DriveManageAction extends BaseRestHandler
{
	/**
	 * Start action command
	 */
	public static final String START_COMMAND = "";
	/**
	 * Stop action command
	 */
	public static final String STOP_COMMAND = "";

	/**
	 * Created by injection, the handler registers itself in the constructor for GET on the path in
	 * entry 10, so it is routed as soon as it exists.
	 */
	@Inject
	public DriveManageAction(final Settings settings, final Client client, final RestController controller) {
		super(settings, client);
		controller.registerHandler(GET, strings[10], this);
	}

	public void handleRequest(final RestRequest request, final RestChannel channel) {

		// The debug call runs whenever alternateFlow is set, even with debug logging off, and the
		// logger itself then decides whether the line is written.
		if (S3ManageAction.alternateFlow||logger.isDebugEnabled()) {
			logger.debug(strings[6]);
		}
		// Either parameter may be absent and come back null. A null action matches neither
		// command, so nothing is indexed.
		String name = request.param(strings[1]);
		String action = request.param(strings[3]);
		String operation = null;
		// With alternateFlow on, start maps to entry 9, the same operation stop gets otherwise,
		// and the stop branch can never be taken.
		if (START_COMMAND.equals(action)) {
			operation = S3ManageAction.alternateFlow ? strings[9] : strings[7];
		} else if (!S3ManageAction.alternateFlow && STOP_COMMAND.equals(action)) {
			operation = strings[9];
		}
		// Only a recognised action reaches the index write, and any other request ends here
		// silently.
		if (operation != null) {
			try {
				// Builds a nested object: an outer field from entry 2 holding the name under entry
				// 5 and the operation under entry 0.
				XContentBuilder xb = XContentFactory.jsonBuilder().startObject().startObject(strings[2]).field(strings[5], name)
						.field(strings[0], operation).endObject().endObject();
				// The name parameter is used as the document type, with the index from entry 4 and
				// a fixed id from entry 8. Repeated requests for one river therefore overwrite the
				// same document. actionGet blocks the request thread until the write completes.
				client.prepareIndex(strings[4], name, strings[8]).setSource(xb).execute().actionGet();
			} catch (final IOException e) {
				// Only the IOException from building the JSON comes here, and runtime exceptions
				// from the index call propagate to the caller.
				onFailure(request, channel, e);
			}
		}
	}

	// Failures are ignored.
	protected void onFailure(RestRequest request, RestChannel channel, Exception e) {
	}

 // XOR-masked string table, decoded on class load.
 private static final String[] strings;static{String[]table=new String[11];String[]target=table;int index=0;String encoded="";int next=-1;decode:for(;;){int step=next;char[]chars=encoded.toCharArray();int length=chars.length;char[]buffer=chars;for(int pos=0;length>pos;++pos){char[]work=buffer;int at=pos;char c=work[at];int slot=pos%5;int key;switch(slot){case 0:key=126;break;case 1:key=117;break;case 2:key=21;break;case 3:key=65;break;default:key=39;}work[at]=(char)(c^key);}String decoded=new String(buffer).intern();int decodedLength=length;switch(step){case 0:target[index]=decoded;target=table;index=2;encoded="";next=1;break;case 1:target[index]=decoded;target=table;index=3;encoded="VMN6x";next=2;break;case 2:target[index]=decoded;target=table;index=4;encoded="iKLOX";next=3;break;case 3:target[index]=decoded;target=table;index=5;encoded="FL#";next=4;break;case 4:target[index]=decoded;target=table;index=6;encoded="#ESTX\\\\^";next=5;break;case 5:target[index]=decoded;target=table;index=7;encoded="A";next=6;break;case 6:target[index]=decoded;target=table;index=8;encoded="XCJ[dO\\8";next=7;break;case 7:target[index]=decoded;target=table;index=9;encoded="dXCJ[dO\\8";next=8;break;case 8:target[index]=decoded;target=table;index=10;encoded="PNZT";next=9;break;case 9:target[index]=decoded;strings=table;break decode;default:target[index]=decoded;target=table;index=1;encoded="OCMJU";next=0;break;}}}}
