package com.dalteria.api.web.ui.collection;

import com.dalteria.DalteRiaException;
import com.dalteria.admin.SAASManager;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.util.Constants;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.jboss.resteasy.spi.HttpRequest;

/** Admin UI collection list, details, creation and deletion. */
@Path("/v1/collection")
public class CollectionServices {

	static final int PAGE_SIZE = 10;

	/** A page (from 1) of the users' collections, of the type when given (its code or its display name; "all": any). */
	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response listCollections(@DefaultValue("1") @QueryParam("page") int page, @QueryParam("type") String type)
			throws DalteRiaException {
		List<Collection> all;
		try {
			all = CollectionManager.getInstance().getCollectionListOnly();
		} catch (RuntimeException e) {
			throw new DalteRiaException("Cannot list the collections: " + e.getMessage(), e);
		}
		List<Collection> matching = new ArrayList<>();
		for (Collection collection : all) {
			if (isOfType(collection, type)) {
				matching.add(collection);
			}
		}
		int lastPage = Math.max(1, (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int current = Math.min(Math.max(1, page), lastPage);
		List<CollectionItem> items = new ArrayList<>();
		for (int i = (current - 1) * PAGE_SIZE; i < matching.size() && i < current * PAGE_SIZE; i++) {
			CollectionItem item = toItem(matching.get(i));
			item.setNo(i + 1);
			items.add(item);
		}
		CollectionListItem list = new CollectionListItem();
		list.setTotalCollections(matching.size());
		list.setCurrentPage(current);
		list.setLastPage(lastPage);
		list.setCollectionItem(items);
		return Response.status(Response.Status.OK).entity(list).build();
	}

	@GET
	@Path("/info/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN", "MANAGER", "CONTENT_MANAGER"})
	public Response getCollection(@PathParam("colId") int colId) {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(colId)) {
			return Response.status(Response.Status.OK).entity(new CommonResponse(40010, "Collection not found", false)).build();
		}
		return Response.status(Response.Status.OK).entity(toItem(manager.getCollection(colId))).build();
	}

	/** Creates a collection of the item's name, type (code), language and options. */
	@POST
	@Path("/create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response createCollection(CollectionItem item, @Context HttpRequest request) throws CollectionException {
		CommonResponse response;
		int type;
		try {
			type = Integer.parseInt(item.getType());
		} catch (NumberFormatException e) {
			type = -1;
		}
		CollectionManager manager = CollectionManager.getInstance();
		if (item.getName() == null || item.getName().isBlank() || !RestUIUtils.checkName(item.getName()) || type < 0) {
			response = new CommonResponse(400, "A valid name and type are required", false);
		} else if (SAASManager.isSaasFile() && manager.getCollectionListOnly().size() >= new SAASManager().getMaxCollection()) {
			response = new CommonResponse(40012, "The collection limit is reached", false);
		} else if (!manager.addCollection(item.getName().trim(), type, 0, item.getLanguage() == null ? "en" : item.getLanguage(),
				null, null, item.isEncrypted(), item.isPublicCollection(), item.isRagEnabled(), item.isKgEnabled())) {
			response = new CommonResponse(40013, "A collection of that name exists", false);
		} else {
			response = new CommonResponse(200, "Collection created", true);
			RestUIUtils.logactivity(request, "create collection", item.getName(), "success");
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	@DELETE
	@Path("/delete/{colId}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"SUPER_ADMIN", "ADMIN"})
	public Response deleteCollection(@PathParam("colId") int colId, @Context HttpRequest request) throws CollectionException {
		CollectionManager manager = CollectionManager.getInstance();
		if (!manager.isCollectionExist(colId)) {
			return Response.status(Response.Status.OK).entity(new CommonResponse(40010, "Collection not found", false)).build();
		}
		String name = manager.getCollectionName(colId);
		manager.deleteCollection(colId);
		RestUIUtils.logactivity(request, "delete collection", name, "success");
		return Response.status(Response.Status.OK).entity(new CommonResponse(200, "Collection deleted", true)).build();
	}

	static boolean isOfType(Collection collection, String type) {
		if (type == null || type.isBlank() || "all".equalsIgnoreCase(type)) {
			return true;
		}
		int code = collection.getCollectionType();
		return type.trim().equals(String.valueOf(code)) || type.trim().equalsIgnoreCase(Constants.getCollectionType(code));
	}

	static CollectionItem toItem(Collection collection) {
		CollectionItem item = new CollectionItem();
		item.setId(collection.getCollectionID());
		item.setName(collection.getName());
		item.setType(String.valueOf(collection.getCollectionType()));
		item.setDisplayType(Constants.getCollectionType(collection.getCollectionType()));
		item.setLanguage(collection.getLanguage());
		item.setDocuments(collection.getSize());
		item.setCrawlerStatus(collection.getScannerStatus() == Collection.SCANNER_RUNNING);
		item.setEncrypted(collection.isEncryptedCollection());
		item.setRagEnabled(collection.isRagEnabled());
		item.setKgEnabled(collection.isKgEnabled());
		item.setStoreRawHtml(collection.isStoreRawHtml());
		return item;
	}
}
