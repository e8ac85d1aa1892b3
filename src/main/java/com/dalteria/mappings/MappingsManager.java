/*
 * Caches the field definitions of each collection's index by collection id. They are read from
 * OpenSearch on first request, merging the properties of every index the request returns, and
 * added fields are written into the cached object. The default fields come from a collection.json
 * file under the web-inf path and are read once and kept, even when the file is missing.
 */
package com.dalteria.mappings;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.client.RequestOptions;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.cluster.metadata.MappingMetadata;

import com.dalteria.api.web.ui.mapping.MappingItem;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ElasticRestClient;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Field mappings of the collections' indices (field name -> definition with type and analyzer), read from the
 * index once and kept up to date as fields are added, and the fields of the default mapping of new collections.
 */
public class MappingsManager {

	private static final SBLogger logger = LogManager.getLogger(MappingsManager.class.getName());
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Entries are created only by getMapping; a failed read leaves no entry, so the read is tried
	 * again on the next call.
	 */
	private final Map<Integer, ObjectNode> mappings = new ConcurrentHashMap<>();
	private volatile JsonNode defaultFields;

	/** The field definitions of the collection's index (empty when the collection or its index is missing). */
	public JsonNode getMapping(int colID) {
		// computeIfAbsent stores nothing when readMapping returns null after an error, so the
		// empty object returned in that case is not cached.
		ObjectNode fields = mappings.computeIfAbsent(colID, this::readMapping);
		return fields != null ? fields : mapper.createObjectNode();
	}

	public boolean exist(int colID, String name) {
		return name != null && getMapping(colID).has(name);
	}

	/** Whether the field is one of the default mapping every collection of the type starts with. */
	public boolean checkDefult(int collectionType, String name) {
		// The collection type is not consulted; every name is checked against the same default
		// fields.
		return name != null && defaultFields().has(name);
	}

	/** Adds the field of the item to the mapping of the collection. */
	public void addMappingJSON(MappingItem item, JsonNode mapping, int colID) {
		// A mapping that is an ObjectNode is changed in place and becomes the cached object;
		// anything else is replaced by a new object holding only this field.
		ObjectNode fields = mapping instanceof ObjectNode node ? node : mapper.createObjectNode();
		// Field names are lower-cased, so "Title" and "title" are the same field, and an existing
		// definition of that name is overwritten.
		ObjectNode field = fields.putObject(item.getName().toLowerCase());
		field.put("type", item.getType());
		if (item.getAnalyzer() != null && !item.getAnalyzer().isEmpty()) {
			field.put("analyzer", item.getAnalyzer());
		}
		// replace acts only when the collection already has a cached mapping; otherwise the next
		// getMapping reads the index.
		mappings.replace(colID, fields);
	}

	private ObjectNode readMapping(int colID) {
		ObjectNode fields = mapper.createObjectNode();
		Collection col = CollectionManager.getInstance().getCollection(colID);
		if (col == null) {
			return fields;
		}
		try {
			Map<String, MappingMetadata> result = ElasticRestClient.getInstance().getClient().indices()
					.getMapping(new GetMappingsRequest().indices(col.getFileName()), RequestOptions.DEFAULT).mappings();
			for (MappingMetadata metadata : result.values()) {
				Object properties = metadata.sourceAsMap().get("properties");
				if (properties != null) {
					fields.setAll((ObjectNode) mapper.valueToTree(properties));
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read the mapping of collection " + colID + ": " + e.getMessage());
			// Null tells getMapping not to cache this failure.
			return null;
		}
		return fields;
	}

	private JsonNode defaultFields() {
		// Read into a local so the check and the return use one value, even if another thread sets
		// the field meanwhile.
		JsonNode fields = defaultFields;
		if (fields == null) {
			fields = mapper.createObjectNode();
			File file = new File(CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
					+ File.separator + "mappings" + File.separator + "collection.json");
			try {
				if (file.exists()) {
					JsonNode root = mapper.readTree(file);
					// Accepts a file with the properties wrapped in a mappings object or a bare
					// properties object; any other shape leaves the default fields empty.
					JsonNode properties = root.has("mappings") ? root.path("mappings").path("properties")
							: root.path("properties");
					if (properties.isObject()) {
						fields = properties;
					}
				}
			} catch (Exception e) {
				logger.error("Cannot read the default mapping " + file + ": " + e.getMessage());
			}
			// Cached even when empty, so a missing or unreadable file is not read again.
			defaultFields = fields;
		}
		return fields;
	}
}
