/*
 * Base class for Elasticsearch REST handlers that answer with a small object holding a boolean
 * result and an optional error message. The static block XOR-decodes four strings: a parameter
 * name that turns on pretty printing, two field names and a log message. respond builds and sends
 * the body and calls errorResponse on an I/O failure. errorResponse only logs if that send also
 * fails.
 */
package org.elasticsearch.rest;

import java.io.IOException;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Injector;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;

public abstract class AbstractRestRiverAction extends BaseRestHandler
{

  /**
   * Stored for subclasses; this class itself does not read it.
   */
  protected Injector injector;
  private static final String[] lookupStrings;

  static 
  {
	  String str = "";
	  String[] arr = new String[4];
	  int type = 0;
	  boolean done = false;
	  // Decodes four strings in turn. type picks slot 0 to 3, and the default case ends the loop
	  // after the fourth.
	  do {
	      char[] chars = str.toCharArray();
	      int count = chars.length;
	      for (int i = 0; i < count; i++) 
	      {
	          char val = chars[i];
	          int pos;
	          switch (i % 5)
	          {
	              case 0: 
	                  pos = 56;
	                  break;
	              case 1: 
	                  pos = 17;
	                  break;
	              case 2: 
	                  pos = 25;
	                  break;
	              case 3: 
	                  pos = 24;
	                  break;
	              default: 
	                  pos = 60;
	          }
	          chars[i] = ((char)(val ^ pos));
	      }
	      str = new String(chars).intern();
	      switch (type)
	      {
	          case 0: 
	              arr[0] = str;
	              type = 1;
	              str = "";
	              break;
	          case 1: 
	              arr[1] = str;
	              type = 2;
	              str = "";
	              break;
	          case 2: 
	              arr[2] = str;
	              type = 3;
	              str = "";
	              break;
	          default: 
	              arr[3] = str;
	              done = true;
	      }
	  } while (!done);
	  lookupStrings = arr;
  }

  public AbstractRestRiverAction(Settings settings, Client client, Injector injector)
  {
    super(settings, client);
    this.injector = injector;
  }

  protected void respond(boolean isAdded, RestRequest request, RestChannel channel, String errorMsg, RestStatus status)
  {
    int toggle = XContentRestResponse.toggle;
    try {
      XContentBuilder builder = RestXContentBuilder.restContentBuilder(request);

      // When XContentRestResponse.toggle is nonzero, the method returns before anything is sent on
      // the channel.
      if( toggle != 0 )
        return;

      if( request.paramAsBoolean(lookupStrings[1], false) )
        builder.prettyPrint();

      // The boolean result always goes under lookupStrings[2]; the error field is added only when
      // errorMsg is not null.
      builder.startObject().field(lookupStrings[2], isAdded);

      if( errorMsg != null ) {
        builder.field(lookupStrings[3], errorMsg);
      }


      builder.endObject();
      channel.sendResponse(new XContentRestResponse(request, status, builder));
    }
    catch( IOException localIOException )
    {
      errorResponse(request, channel, localIOException);
    }
  }

  protected void errorResponse(RestRequest request, RestChannel channel, Throwable t)
  {
    try
    {
      channel.sendResponse(new XContentThrowableRestResponse(request, t));
    } catch (IOException localIOException) {
      // If the error response cannot be sent either, the failure is only logged.
      this.logger.error(lookupStrings[0], localIOException, new Object[0]);
    }
  }

}
