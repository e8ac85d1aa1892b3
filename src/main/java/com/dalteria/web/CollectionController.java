/*
 * Serves collections/getcollections, a GET that returns the CollectionManager singleton's
 * collection list as JSON with status 200, without the key or readiness checks the v1/api
 * controller applies.
 */
package com.dalteria.web;

import com.dalteria.index.CollectionManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;

@Path("collections")
public class CollectionController {

	@GET
	@Path("getcollections")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCollection()
	{
		ArrayList collections = CollectionManager.getInstance().getCollections();
		return Response.status(200).entity(collections).build();
	}
									
}
