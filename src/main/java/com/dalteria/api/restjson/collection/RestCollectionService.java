/*
 * POST endpoints under "collection" that each take a JSON body plus an SB-PKEY header and hand the
 * body to RestCollectionImpl or RestCollectionPathImpl, returning that Response unchanged. Every
 * endpoint applies the same gate first: CommonResponse.getFlowGuard() must be non-null and the
 * inherited checkPKHeader must accept the header. When the guard is present but the header fails,
 * the reply is a CommonResponse with code 1110, status 500, or 401 for list-all-collections. The
 * static block fills the message table those rejection replies draw on, once, at class load.
 */
package com.dalteria.api.restjson.collection;

import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;

@Path("collection")
public class RestCollectionService extends BaseWinkAPIController{
	/**
	 * Second entry of labels, used as the rejection message by every endpoint except add.
	 */
	private static final String sharedLabel;
	/**
	 * Message table filled by the static block; addCollection uses entry 0.
	 */
	private static final String[] labels;

	// Decodes the packed message table: each chunk is prefixed by its length and XOR-masked.
	static {
		// Two slots, one per decoded chunk; index counts the chunks written so far.
		String[] decoded = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		// Length of the first chunk. Each later length is read from the char that directly follows
		// the previous chunk.
		char chunkLength = '$';
		// Starts at -1 because the loop increments before reading. The first chunk therefore
		// begins at 0, and each later chunk begins one past its length char. With a first length
		// of 5, chars 0 to 4 form chunk one, char 5 holds the next length, and chunk two starts at
		// 6.
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key cycles with period 7 over positions within a chunk and restarts at each
				// chunk; position 9 takes 9 % 7 = 2, the third key.
				switch (pos % 7) {
					case 0:
						key = 42;
						break;
					case 1:
						key = 71;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 106;
						break;
					case 4:
						key = 16;
						break;
					case 5:
						key = 5;
						break;
					default:
						key = 37;
						break;
				}
				// Applying the same two XORs to the result again restores the input char.
				chars[pos] = (char) (chars[pos] ^ (71 ^ key));
			}
			// intern() returns the pooled canonical String, so an equal literal elsewhere is the
			// same instance.
			decoded[index++] = new String(chars).intern();
			// Moves past the chunk just read. If data remains, the char there is the next length,
			// and the offset++ at the top of the loop skips over it.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		labels = decoded;
		sharedLabel = labels[1];
	}
	
	
	@POST
	@Path("add")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response addCollection(@HeaderParam("SB-PKEY") String pkey,String content){
		// status is a flag at this point, 1 when checkPKHeader accepts the header and 0 when not;
		// it holds an HTTP code only after the rejection step below.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		// Delegation needs both a non-null flow guard and an accepted header. A rejected header
		// with the guard present is answered with 500.
		if (guard != null) {
			if (status != 0) {
				return RestCollectionImpl.addCollection(content);
			}
			status = 500;
		}
		// Unlike the other endpoints, add replies with labels[0] rather than sharedLabel.
		return Response.status(status).entity(new CommonResponse(1110,labels[0])).build();
	}
	@POST
	@Path("delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteCollection(@HeaderParam("SB-PKEY") String pkey,String content){
		// Same gate as addCollection; the rejection message is sharedLabel.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionImpl.deleteCollection(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	@POST
	@Path("list")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response listCollections(@HeaderParam("SB-PKEY") String pkey,String content){
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionImpl.listCollection(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
    /**
     * Unlike its siblings, this endpoint takes the body first, passes the injected HttpRequest on
     * to RestCollectionImpl and rejects with 401 instead of 500.
     */
    @POST
    @Path("/list-all-collections")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAllCollections(String content,@HeaderParam("SB-PKEY") String pkey,@Context HttpRequest request) {
        String guard = CommonResponse.getFlowGuard();
        int status;
        // A missing header is rejected with 401 before checkPKHeader is ever called.
        if (pkey != null) {
            status = checkPKHeader(pkey) ? 1 : 0;
            if (guard != null) {
                if (status != 0) {
                    return RestCollectionImpl.listAllCollections(content,request);
                }
                status = 401;
            }
        } else {
            status = 401;
        }
        return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
    }
	@POST
	@Path("listCollectionsStatus")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response listCollectionsStatus(@HeaderParam("SB-PKEY") String pkey,String content){
		// Same gate as addCollection, delegating to listCollectionsStatus.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionImpl.listCollectionsStatus(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	/*
	 * SmartFAQs
	 */
	@POST
	@Path("getSmartFAQs")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSmartFAQsByUrl(@HeaderParam("SB-PKEY") String pkey,String content) {
		// Same gate, delegating to RestCollectionImpl.getSmartFAQByUrl with the raw body.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionImpl.getSmartFAQByUrl(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	
	@POST
	@Path("updatePath")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})

	public Response pathSettings(@HeaderParam("SB-PKEY") String pkey,String content){
		// From here on the endpoints delegate to RestCollectionPathImpl rather than
		// RestCollectionImpl, behind the same gate and with the same 500 rejection.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionPathImpl.pathSettings(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	@POST
	@Path("updateSettings")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})

	public Response updateSettings(@HeaderParam("SB-PKEY") String pkey,String content){
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionPathImpl.updateSettings(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	@POST
	@Path("updateScheduler")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})

	public Response updateScheduler(@HeaderParam("SB-PKEY") String pkey,String content){
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionPathImpl.updateScheduler(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}
	@POST
	@Path("actions")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({MediaType.APPLICATION_JSON})
	public Response actions(@HeaderParam("SB-PKEY") String pkey,String content){
		// Same gate; the body goes to RestCollectionPathImpl.actions unchanged.
		String guard = CommonResponse.getFlowGuard();
		int status = checkPKHeader(pkey) ? 1 : 0;
		if (guard != null) {
			if (status != 0) {
				return RestCollectionPathImpl.actions(content);
			}
			status = 500;
		}
		return Response.status(status).entity(new CommonResponse(1110,sharedLabel)).build();
	}

}
