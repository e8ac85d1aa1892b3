/*
 * Exposes ad operations as REST endpoints. Each POST endpoint reads a gate value from RestAdImpl,
 * checks the SB-PKEY header through the inherited checkPKHeader, and passes the raw JSON body to a
 * matching RestAdImpl method; otherwise it returns a CommonResponse with code 1110. The GET
 * endpoints either validate a query and delegate to RestAdImpl.searchAds, or build a paged
 * FeaturedResultListItem from two FeaturedResultDAO calls. Every endpoint reads its messages from
 * one static table that the class initializer fills once.
 */
package com.dalteria.api.web.ui.featuredresult.ads;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.featuredresult.FeaturedResultListItem;
import com.dalteria.featuredresult.FeaturedResultDAO;
import com.dalteria.index.SBLogger;
import com.dalteria.web.BaseWinkAPIController;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;

/**
 * All endpoint paths below are relative to this base path.
 */
@Path("v2/api/ads/")
public class RestAdService extends BaseWinkAPIController {

	/**
	 * Set from messages[3] once the table is filled.
	 */
	private static final String collectionField;
	/**
	 * Set from messages[7] once the table is filled.
	 */
	private static final String adField;
	/**
	 * Holds the twelve decoded entries; endpoints index into it directly for error and field text.
	 */
	private static final String[] messages;

	static {
		// Decodes the message table: two encoded blocks of length-prefixed segments, each block with its own key
		String[] decoded = new String[12];
		// Index of the next free slot in decoded, shared across both blocks.
		int count = 0;
		String filler = "";
		int length = filler.length();
		// Length of the first segment; each later length is read from the character that follows
		// the previous segment.
		int segmentLength = 5;
		int key = 83;
		int position = -1;
		boolean secondBlock = false;
		while (true) {
			position++;
			// position is incremented before this read, so the segment starts one past its length
			// character.
			char[] q = filler.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < q.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 24;
					break;
				case 1:
					mask = 23;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 88;
					break;
				case 4:
					mask = 36;
					break;
				case 5:
					mask = 27;
					break;
				default:
					mask = 16;
					break;
				}
				// The mask cycles with period 7 by character index; for j = 8, 8 % 7 = 1 picks
				// mask 23, and with key 83 the XOR applied is 83 ^ 23 = 68.
				q[j] = (char) (q[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(q).intern();
			// Moves position onto the character after the segment, which holds the next segment's
			// length if any remains.
			position += segmentLength;
			if (position < length) {
				segmentLength = filler.charAt(position);
				continue;
			}
			// Reaching the end of the second block ends decoding.
			if (secondBlock) {
				break;
			}
			filler = "";
			length = filler.length();
			// The second block's first segment length is the char value of '/', which is 47.
			segmentLength = '/';
			position = -1;
			key = 118;
			secondBlock = true;
		}
		// The constant fields below can only be assigned after the table is complete.
		messages = decoded;
		collectionField = messages[3];
		adField = messages[7];
	}

	   @POST
	    @Path("create")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response createAd( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	// createAd, deleteAd and getFeaturedAd proceed when getFlag returns nonzero; the other
	    	// POST endpoints gate on getFlagCode being zero instead.
	    	int flag = RestAdImpl.getFlag();
	    	// 1 when the key is valid; replaced by 500 when it is not
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	// When the gate is closed, control skips to the fallback response, which then carries
	    	// the header check's 1 or 0 as its status.
	    	if(flag != 0){ 
               if(status != 0){
	        return RestAdImpl.createAds(json);
               }
               else{
            	   // A failed key check becomes HTTP 500 in the fallback response.
            	   status=500; 
		    	  }
	    	}	
	    	// Fallback for a closed gate or a rejected key, with code 1110 and the messages[3]
	    	// text.
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }
	    
	    @POST
	    @Path("update")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response updateAd( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	// Proceeds only when getFlagCode returns zero, the reverse of the check on getFlag.
	    	int flagCode = RestAdImpl.getFlagCode();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flagCode == 0){
               if(status != 0){
	        return RestAdImpl.updateAds(json);
               }
               else{
            	   status=500; 
		    	  }
	    	}	
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }
	    
	    @POST
	    @Path("delete")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response deleteAd( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	int flag = RestAdImpl.getFlag();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flag != 0){
               if(status != 0){
	        return RestAdImpl.deleteAd(json);
               }
               else{
            	   status=500; 
		    	  }
	    	}	
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }
	    
	    @POST
	    @Path("list")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response listAds( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	int flagCode = RestAdImpl.getFlagCode();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flagCode == 0){
               if(status != 0){
	        return RestAdImpl.listAd(json);
               }
               else{
            	   status=500; 
		    	  }
	    	}	
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }
	    
	    @POST
	    @Path("activate")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response activateAd( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	int flagCode = RestAdImpl.getFlagCode();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flagCode == 0){
               if(status != 0){
	        return RestAdImpl.activate(json);
               }
               else{
            	   status=500; 
		    	  }
	    	}	
	    	// Unlike the other POST endpoints, this fallback uses messages[1].
	    	return Response.status(status).entity(new CommonResponse(1110, messages[1])).build();
	    }
	    
	    @POST
	    @Path("clear")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response clear( @HeaderParam("SB-PKEY") String pkHeader, String json){
	    	int flagCode = RestAdImpl.getFlagCode();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flagCode == 0){
               if(status != 0){
	        return RestAdImpl.clear(json);
               }
               else{
            	   status=500; 
		    	  }
	    	}	
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }
	    
	    @POST
	    @Path("getaduid")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response getFeaturedAd(@HeaderParam("SB-PKEY") String pkHeader, String json){
	    	int flag = RestAdImpl.getFlag();
	    	int status = checkPKHeader(pkHeader) ? 1 : 0;
	    	if(flag != 0){   
                 if(status != 0){
	        return RestAdImpl.getFeaturedAd(json);
             }
             else{
          	   status=500; 
		    	  }
	    	}	
	    	return Response.status(status).entity(new CommonResponse(1110, messages[3])).build();
	    }

	    @GET
	    @Path("adsfilter")
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response adsFilter(@QueryParam(value = "query") String query, @QueryParam(value = "col") @DefaultValue("") String collections, @QueryParam(value = "cname") @DefaultValue("") String collectionNames, @QueryParam(value = "adsize") @DefaultValue("0") int adSize)throws DalteRiaException {
		// Query validation runs only when getFlag is nonzero; otherwise the query reaches
		// searchAds unchecked, possibly null.
		int flag = RestAdImpl.getFlag();
		if (flag != 0) {
			// A missing and a blank query are rejected with the same message.
			if (query == null) {
				throw new DalteRiaException(messages[4]);
			}
			if (query.trim().isEmpty()) {
				throw new DalteRiaException(messages[4]);
			}
		}
		return RestAdImpl.searchAds(query, collections, collectionNames, adSize);
	}
	    
	    @GET
	    @Path("filter")
	    @Consumes(MediaType.APPLICATION_JSON)
	    @Produces(MediaType.APPLICATION_JSON)
	    public Response filter(@QueryParam(value = "page") @DefaultValue("1") int page, @QueryParam(value = "query") @DefaultValue("") String query, @QueryParam(value = "col") @DefaultValue("") String collectionString) throws DalteRiaException {
	    	int flag = RestAdImpl.getFlag();
	    	// size starts equal to page and is only replaced by the fixed page size 10 when the
	    	// flag is nonzero.
	    	int size=page;
	    	if(flag != 0){
	    		// Page numbers start at 1; zero or negative pages are rejected.
	    		if (page <= 0) {
					throw new DalteRiaException(messages[10]);
				}
	    		size=10;
	    	}
    		FeaturedResultListItem frl = new FeaturedResultListItem();//Creating an instance of FeaturedResultListItem
    		frl.setCurrentPage(page);//Setting the current page number
    		
    		// The same two field names go to both DAO calls so the list and the count use one
    		// filter.
    		String[] fields={messages[9],messages[11]};
    		String[] arr = null;
						
			if (flag == 0) {
				arr = new String[collectionString.isEmpty() ? 1 : 0];
				arr[0] = collectionString;
			} else if (collectionString != null && !collectionString.isEmpty()) {
				if (collectionString.contains("")) {
					arr = collectionString.trim().split("");//Splitting the collection string into an array and saving it in array of strings(arr)
				} else {
					arr = new String[1];		//The whole collection string is taken as a single collection
					arr[0] = collectionString;
				}
			}
			
			// size is the number of items per page requested from the DAO.
			List ar = FeaturedResultDAO.getInstance().getAdList(page, size, messages[2],messages[0],query,fields,arr);//	Function call getAdList to get list of the  Advertisements
			int total = FeaturedResultDAO.getInstance().getFilterAdList(page, messages[8], messages[5], query, fields, arr);//Number of advertisements matching the filter
			                                         																															
			frl.setTotalFeaturedResults(total);						
			int previousPage = page - 1;
			// Integer division already rounds up here, so with total 25 and size 10, (25 + 9) / 10
			// = 3 pages.
			int lastpage = (int) (Math.ceil((total + size - 1) / size));
			if (flag == 0) {
				// With the flag at zero no range check is done and the last page is reported as
				// page - 1.
				lastpage = previousPage;
			} else {
				// Rejects pages past the end, but only once page - 1 exceeds the last page: with 3
				// pages, page 4 passes (3 > 3 is false) and page 5 throws.
				if (previousPage > lastpage) {
					throw new DalteRiaException(messages[6]);
				}
				// A total of 0 gives 0 pages, so an empty result still reports one page; page 1
				// passes the check above because 0 > 0 is false.
				if (lastpage == 0) {
					lastpage = 1;
				}
			}
		
			frl.setLastPage(lastpage);
			frl.setFeaturedResult(ar);	    		
    		// The response is built before the logger call below, so that call cannot change it.
    		Response response = Response.status(Status.OK).entity(frl).build();
    		
    		if (flag == 0) {
				// Passes an array of four null entries to SBLogger when the flag is zero.
				SBLogger.setStrings(new String[4]);
    		}
    		return response;	    		
  	}

}
