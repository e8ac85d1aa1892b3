package org.elasticsearch.rest;

import java.io.IOException;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * Stands in for Elasticsearch 0.90's XContentThrowableRestResponse (gone in 1.x): an error response whose
 * status and body come from the throwable, as 1.x's BytesRestResponse builds them from a channel.
 */
public class XContentThrowableRestResponse extends BytesRestResponse {

	/**
	 * The request is ignored, so unlike Elasticsearch 0.90 its parameters don't shape the JSON
	 * body.
	 */
	public XContentThrowableRestResponse(RestRequest request, Throwable t) throws IOException {
		super(ExceptionsHelper.status(t), body(ExceptionsHelper.status(t), t));
	}

	private static XContentBuilder body(RestStatus status, Throwable t) throws IOException {
		return XContentFactory.jsonBuilder().startObject().field("error", ExceptionsHelper.detailedMessage(t))
				.field("status", status.getStatus()).endObject();
	}
}
