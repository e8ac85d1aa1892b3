/*
 * Passes the status and the builder's content to BytesRestResponse. The public static toggle is
 * read by RestXContentBuilder and AbstractRestRiverAction to change their output.
 */
package org.elasticsearch.rest;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class XContentRestResponse extends BytesRestResponse
{
  public static int toggle;

  public XContentRestResponse(RestRequest request, RestStatus status, XContentBuilder builder)
    throws IOException
  {
    super(status, builder);
  }
}
