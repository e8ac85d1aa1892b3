/*
 * Serves two POST endpoints under v2/api/query. Both take the raw JSON body as a String and, after
 * an SB-PKEY header check, hand it to static QueryServicesImpl methods. Only top is also gated by
 * QueryServicesItem.checkState(); topquery depends on the header alone. Refused calls get a
 * CommonResponse with code 1110 and a message unpacked once at class load.
 */
package com.dalteria.api.restjson.querylogs;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

@Path("v2/api/query")
public class QueryServices extends BaseWinkAPIController{
	
	private static final String errorMessage;
	static{
		// Decodes the packed error message
		char[] arr = "".toCharArray();
		// Each character is XORed with 118 ^ mask, and the mask cycles through seven values by
		// index % 7.
		for (int index = 0; index < arr.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 36;
					break;
				case 1:
					mask = 104;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 63;
					break;
				case 5:
					mask = 73;
					break;
				default:
					mask = 105;
					break;
			}
			arr[index] = (char) (arr[index] ^ (118 ^ mask));
		}
		errorMessage = new String(arr).intern();
	}
	
	@POST
	@Path("/top")
	@Produces("application/json")
	@Consumes("application/json")
	public Response top(@HeaderParam("SB-PKEY") String pkey, String request){

		int state = QueryServicesItem.checkState();
		boolean status = checkPKHeader(pkey);
		int code = status ? 1 : 0;
		if (state != 0) {
			if (status) {
				return QueryServicesImpl.topQuery(request);
			}
			// A nonzero state with a rejected header yields HTTP status 500.
			code = 500;
		}
		return Response.status(code).entity(new CommonResponse(1110, errorMessage)).build();
		
	}
	
	@POST
	@Path("/topquery")
	@Produces("application/json")
	@Consumes("application/json")
	public Response topQuery(@HeaderParam("SB-PKEY") String pkey, String request){
		if (checkPKHeader(pkey)) {
			return QueryServicesImpl.topQueryQueries(request);
		}
		// Here a rejected header always maps to INTERNAL_SERVER_ERROR, which is status 500.
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new CommonResponse(1110, errorMessage)).build();
	}

}
