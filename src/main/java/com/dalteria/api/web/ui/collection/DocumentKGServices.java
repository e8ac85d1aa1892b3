/*
 * REST endpoints read and replace the global document knowledge-graph configuration through
 * SearchAIManager, and read or set a collection's own knowledge-graph flag through
 * CollectionManager. After a global update, KnowledgeGraphConfig is told to reload, but only if it
 * is available. A collection's status separates its own flag from whether the graph is actually
 * active for it. Unknown collections get code 40010.
 */
package com.dalteria.api.web.ui.collection;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.kg.integration.KnowledgeGraphConfig;
import com.dalteria.searchai.utils.SearchAIManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/** Admin UI settings of the document knowledge graph: the global configuration and whether each collection builds one. */
@Path("/v1/collection/document-kg")
public class DocumentKGServices {

	@GET
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response getConfig() {
		// The configuration is returned as SearchAIManager gives it.
		return Response.ok(SearchAIManager.getKnowledgeGraphConfig()).build();
	}

	@PUT
	@Path("/config")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response updateConfig(Map<String, Object> config) {
		// The store comes first; reloadConfiguration then reads the updated values, and it is
		// skipped when KnowledgeGraphConfig is unavailable.
		SearchAIManager.updateKnowledgeGraphConfig(config);
		if (KnowledgeGraphConfig.isAvailable()) {
			KnowledgeGraphConfig.getInstance().reloadConfiguration();
		}
		return Response.ok(new CommonResponse(200, "Knowledge graph configuration updated", true)).build();
	}

	/** Whether the collection builds a knowledge graph, and whether it runs (the global switch is on too). */
	@GET
	@Path("/status/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getStatus(@PathParam("colId") int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(colId)) {
			return Response.ok(new CommonResponse(40010, "Collection not found", false)).build();
		}
		Collection collection = manager.getCollection(colId);
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("collectionId", colId);
		// kgEnabled is the collection's own flag; active comes from KnowledgeGraphConfig and may
		// differ from it, as the method's javadoc explains.
		status.put("kgEnabled", collection.isKgEnabled());
		status.put("active", KnowledgeGraphConfig.isEnabledForCollection(collection));
		status.put("success", true);
		return Response.ok(status).build();
	}

	@PUT
	@Path("/status/{colId}/{enabled}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER"})
	public Response setStatus(@PathParam("colId") int colId, @PathParam("enabled") boolean enabled) {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(colId)) {
			return Response.ok(new CommonResponse(40010, "Collection not found", false)).build();
		}
		// Only the collection flag changes; the global configuration is left alone.
		manager.updateCollectionKg(colId, enabled);
		return Response.ok(new CommonResponse(200, enabled ? "Knowledge graph enabled" : "Knowledge graph disabled", true)).build();
	}
}
