/*
 * Builds a field map from a ServiceNow record and passes it to IndexerHelper.indexFields under the
 * record's url. When the record has an attachment, the attachment's name, parsed text and content
 * type replace the record's title, content and text/plain. The LinkedHashMap keeps insertion
 * order, so the helper receives the fields in the order they are put.
 */
package com.dalteria.scanner.akka.business.servicenow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dalteria.index.Collection;
import com.dalteria.index.FieldsEnum;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.scanner.akka.business.http.IndexerHelper;
import com.dalteria.scanner.akka.to.servicenow.ServiceNowRecord;

/** Indexes ServiceNow records: a record's fields, or the text of an attachment, with its dates and assignee. */
public class ServiceNowRecordIndexer {

	static final String SOURCE = "ServiceNow";

	private final Collection collection;

	public ServiceNowRecordIndexer(Collection collection) {
		this.collection = collection;
	}

	public boolean index(ServiceNowRecord record) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put(FieldsEnum.TITLE.toString(), record.hasAttachment() ? record.getAttachmentName() : record.getTitle());
		// The attachment is parsed before the map is handed on. An IOException from parsing ends
		// the indexing of this record and propagates to the caller.
		fields.put(FieldsEnum.CONTENT.toString(), record.hasAttachment() ? attachmentText(record) : record.getContentString());
		fields.put("table", record.getTableName());
		fields.put("sys_id", record.getSysId());
		fields.put("created", record.getCreatedDate());
		fields.put(FieldsEnum.LASTMODIFIED.toString(), record.getLastModifiedDate());
		fields.put("assigned_to", record.getAssignedTo());
		// Every record without an attachment gets text/plain. So does a record whose attachment
		// has no content type.
		String contentType = record.hasAttachment() && record.getAttachmentContentType() != null
				? record.getAttachmentContentType() : "text/plain";
		return IndexerHelper.indexFields(collection, record.getUrl(), fields, contentType, SOURCE);
	}

	private static String attachmentText(ServiceNowRecord record) throws IOException {
		AutoParser parser = new AutoParser(new ByteArrayInputStream(record.getAttachmentData()));
		try {
			String text = parser.parseContent();
			// When the parser finds no text, the content is indexed as an empty string rather than
			// null.
			return text == null ? "" : text;
		} finally {
			// The parser is closed in finally, so it is released even when parsing throws.
			parser.close();
		}
	}
}
