/*
 * REST endpoints manage the product knowledge graph at two levels. The global configuration is
 * read and replaced through SearchAIManager, and ProductKGConfig reloads it when available. Each
 * collection's extraction settings live in the collection's "productkg" properties section. They
 * are converted between those string properties and ProductKGSettingsItem with a shared Jackson
 * ObjectMapper, so stored keys must match the item's property names. Settings are range-checked
 * before they are written.
 */
package com.dalteria.api.web.ui.collection;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.ecommerce.ProductKGConfig;
import com.dalteria.index.CollectionManager;
import com.dalteria.searchai.utils.SearchAIManager;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Admin UI settings of the product knowledge graph: the global configuration and each collection's extraction settings. */
@Path("/v1/collection/product-kg")
public class ProductKGServices {

	/** Section of a collection's configuration holding its product KG settings. */
	static final String SECTION = "productkg";
	/**
	 * Unknown properties are ignored, so stored keys that the item lacks do not make a read fail.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	@GET
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response getConfig() {
		return Response.ok(SearchAIManager.getProductKgConfig()).build();
	}

	@PUT
	@Path("/config")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response updateConfig(Map<String, Object> config) {
		SearchAIManager.updateProductKgConfig(config);
		if (ProductKGConfig.isAvailable()) {
			ProductKGConfig.getInstance().reloadConfiguration();
		}
		return Response.ok(new CommonResponse(200, "Product knowledge graph configuration updated", true)).build();
	}

	@GET
	@Path("/settings/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getSettings(@PathParam("colId") int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(colId)) {
			return Response.ok(new CommonResponse(40010, "Collection not found", false)).build();
		}
		// The stored section passes through read, which adds the path's collection id to the
		// result.
		return Response.ok(read(manager.getCollection(colId).getProperties(SECTION), colId)).build();
	}

	@PUT
	@Path("/settings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response updateSettings(ProductKGSettingsItem item) {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(item.getCollectionId())) {
			return Response.ok(new CommonResponse(40010, "Collection not found", false)).build();
		}
		// The confidence and the similarity threshold must lie in [0, 1] inclusive, and the
		// maximum must be at least 0; for example, 1.2 or -1 gives code 400.
		if (item.getMinExtractionConfidence() < 0 || item.getMinExtractionConfidence() > 1
				|| item.getSimilarityThreshold() < 0 || item.getSimilarityThreshold() > 1 || item.getMaxSimilarProducts() < 0) {
			return Response.ok(new CommonResponse(400, "Confidence and threshold lie in [0, 1]; the maximum is not negative", false)).build();
		}
		// The whole section is written from the item, so every non-null property is stored.
		manager.updateCollection(item.getCollectionId(), SECTION, write(item));
		return Response.ok(new CommonResponse(200, "Product knowledge graph settings updated", true)).build();
	}

	/** The stored settings (defaults where none are stored) of the collection. */
	static ProductKGSettingsItem read(Properties stored, int colId) {
		Map<String, Object> values = new HashMap<>();
		// The stored values are strings, and convertValue coerces them to the item's field types.
		stored.forEach((k, v) -> values.put(k.toString(), v));
		// The collection id comes from the caller, not from storage, so it cannot be stale.
		values.put("collectionId", colId);
		return MAPPER.convertValue(values, ProductKGSettingsItem.class);
	}

	@SuppressWarnings("unchecked")
	static Properties write(ProductKGSettingsItem item) {
		Properties properties = new Properties();
		// Null values are skipped, and collectionId is left out because read supplies it again.
		MAPPER.convertValue(item, Map.class).forEach((k, v) -> {
			if (v != null && !"collectionId".equals(k)) {
				properties.setProperty(k.toString(), v.toString());
			}
		});
		return properties;
	}
}
