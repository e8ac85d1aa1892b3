/*
 * Serves the v1/api POST endpoints that add, delete or clear collections and documents or report
 * status, each passing the raw JSON body and an entry of the string table to the matching
 * CustomCollectionService method. Every handler reads the shared ready flag and validates the
 * SB-PKEY header through checkPKHeader before branching. When ready with a valid key, the
 * service's Response is returned unchanged. When ready with an invalid key, a 500 with
 * CommonResponse code 1110 is returned. When not ready, the same error body goes out with status 1
 * or 0, taken from the key check.
 */
package com.dalteria.web;

import com.dalteria.api.restjson.CustomCollectionService;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/*
	WINK - collection services controller 
	attempts authentication using the Private Key Header
 */

@Path("v1/api/")
public class CustomCollectionController extends BaseWinkAPIController{
	/**
	 * Set from strings[3] at the end of the static block; it is the error text for every handler
	 * but addDocument, which uses strings[0].
	 */
	private static final String errorMessage;
	/**
	 * Instance initializers run after class initialization, so the static block has already filled
	 * strings before strings[1] is read here.
	 */
	private SBLogger logger = LogManager.getLogger(strings[1]);
	private static final String[] strings;

	// string table, unpacked once at class load
	static {
		// Each entry is a slice whose length is held in a char: the first length is fixed, and
		// each later one is the char right after the previous slice; when a block is used up, a
		// second block with its own first length and key is read, then the loop stops.
		String[] decoded = new String[5];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '$';
		int pos = -1;
		int key = 50;
		boolean lastBlock = false;
		while (true) {
			pos++;
			// Entries go into decoded in order, so the two blocks together must yield exactly five
			// slices or this index overflows the array.
			decoded[count++] = decode(packed.substring(pos, pos + partLength), key);
			// pos moves past the slice; if it is still inside the block, the char there is the
			// next length, and the pre-increment at the loop top steps over it.
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = '$';
			pos = -1;
			key = 43;
			lastBlock = true;
		}
		strings = decoded;
		errorMessage = strings[3];
	}

	/**
	 * XORs each char with key ^ mask, the mask chosen by position mod 7; for key 50 at position 8,
	 * 8 % 7 = 1 picks 52 and the char is XORed with 50 ^ 52 = 6, so a second pass with the same
	 * key restores the input, and the result is interned.
	 */
	private static String decode(String part, int key)
	{
		char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 111;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 5;
					break;
				case 3:
					mask = 47;
					break;
				case 4:
					mask = 57;
					break;
				case 5:
					mask = 56;
					break;
				default:
					mask = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	@POST
	@Path("coladd")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addCollection (@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		// Both the flag and the key check are evaluated before branching, so checkPKHeader runs
		// even on paths that ignore its result.
		boolean notReady = isNotReady();
		boolean valid = checkPKHeader(pKey);
		if(!notReady){
			if(valid){
				return CustomCollectionService.addCollection(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		
		// In the not-ready case the status is the number 1 or 0 from the key check, not an HTTP
		// error code.
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}


	@POST
	@Path("coldelete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteCollection (@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		// Tests isReady directly instead of negating isNotReady; the branches behave the same as
		// in addCollection.
		boolean ready = isReady();
		boolean valid = checkPKHeader(pKey);
		if(ready){
			if(valid){
				return CustomCollectionService.deleteCollection(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}

	@POST
	@Path("docadd")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addDocument(@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		boolean ready = isReady();
		boolean valid = checkPKHeader(pKey);
		if(ready){
			if(valid){
				// Passes strings[4] where the other handlers pass strings[2], and its error
				// responses carry strings[0] instead of errorMessage.
				return CustomCollectionService.addDocument(object_json, strings[4]);
			}
			return Response.status(500).entity(new CommonResponse(1110, strings[0])).build();
		}
		
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, strings[0])).build();
	}

	@POST
	@Path("docdelete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDocument(@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		boolean notReady = isNotReady();
		boolean valid = checkPKHeader(pKey);
		if(!notReady){
			if(valid){
				return CustomCollectionService.deleteDocument(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}

	@POST
	@Path("clear")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response clearCollection(@HeaderParam("SB-PKEY") String pKey, String object_json)
	{

		boolean notReady = isNotReady();
		boolean valid = checkPKHeader(pKey);
		if(!notReady){
			if(valid){
				return CustomCollectionService.clearCollection(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
		
	}

	@POST
	@Path("status")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getStatus(@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		boolean notReady = isNotReady();
		boolean valid = checkPKHeader(pKey);
		if(!notReady){
			if(valid){
				// Reached only when ready and the key is valid, like every other service call
				// here.
				return CustomCollectionService.getStatus(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}



	@POST
	@Path("add")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response add(@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		boolean ready = isReady();
		boolean valid = checkPKHeader(pKey);
		if(ready){
			if(valid){
				return CustomCollectionService.add(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
			
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}


	@POST
	@Path("delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response delete (@HeaderParam("SB-PKEY") String pKey, String object_json)
	{
		boolean notReady = isNotReady();
		boolean valid = checkPKHeader(pKey);
		if(!notReady){
			if(valid){
				// Same flow as the handlers above, ending in CustomCollectionService.delete.
				return CustomCollectionService.delete(object_json, strings[2]);
			}
			return Response.status(500).entity(new CommonResponse(1110, errorMessage)).build();
		}
		return Response.status(valid ? 1 : 0).entity(new CommonResponse(1110, errorMessage)).build();
	}

}
